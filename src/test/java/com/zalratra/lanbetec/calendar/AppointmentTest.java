/*
 * Drives the appointment screens inside MainActivity's month tab and checks their effect on the
 * calendar provider's events and reminders and on the app's own appointments table. Each test
 * starts from a fresh app with a "Work" calendar, then either stores appointments directly through
 * series or Fixtures, or fills ApptEditActivity with the Forms helpers, and reads rows back
 * through query and times. openFromList needs the day already tapped so its row is in the list;
 * deleteOccurrence taps the day itself and ends back on the month page, so calls can be chained.
 * Cases cover saving and reloading, all-day and endless repeats, validation, the detail page's
 * clock formats and refresh, and deleting a whole series or one occurrence.
 */
package com.zalratra.lanbetec.calendar;

import static com.zalratra.lanbetec.Forms.pickDate;
import static com.zalratra.lanbetec.Forms.pickTime;
import static com.zalratra.lanbetec.Forms.select;
import static com.zalratra.lanbetec.Forms.selected;
import static com.zalratra.lanbetec.Forms.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratra.lanbetec.AppHost;
import com.zalratra.lanbetec.Fixtures;
import com.zalratra.lanbetec.MainActivity;
import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.ClockType;
import com.zalratra.lanbetec.model.appt.Appointment;
import com.zalratra.lanbetec.settings.SettingsManager;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppointmentTest {

	/**
	 * Id returned by AppHost.addCalendar in setUp, compared with the calendar_id of events saved
	 * from the form.
	 */
	private long workCalendar;

	@Before
	public void setUp() {
		AppHost.freshApp();
		workCalendar = AppHost.addCalendar("Work", 700);
	}

	/**
	 * Queries the calendar provider for a path such as "events", "events/<id>" or "reminders",
	 * with an optional raw selection and no arguments.
	 */
	static Cursor query(String path, String selection) {
		return RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.android.calendar/" + path), null, selection, null, null);
	}

	/** Taps the row of the month list that shows the title. */
	public static void openFromList(CalendarMonthActivity month, String title) {
		// Only Appointment rows are matched, since the list can hold items of other types; the
		// first row with the exact title is clicked, and a missing title fails the test.
		ListView list = month.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Appointment && ((Appointment) item).event.getTitle().equals(title)) {
				list.performItemClick(null, i, i);
				// Idled so the detail page opened by the click is showing before the caller
				// continues.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("No row " + title);
	}

	@Test
	public void newAppointmentIsSavedShownAndReloadedForEditing() {
		MainActivity main = AppHost.startMain(0);
		CalendarMonthActivity month = (CalendarMonthActivity) AppHost.page(main);
		Calendar day = Fixtures.day(8);
		// Tapping the 8th selects it, so the new appointment starts on that day.
		MonthViewTest.cellFor(month, day.getTime()).performClick();
		AppHost.chooseMenuItem(main, R.id.monthMenuAddApptButton);
		ApptEditActivity edit = (ApptEditActivity) AppHost.page(main);
		assertEquals("Edit Appointment", AppHost.visibleTexts(edit.findViewById(R.id.titleViewLayout)).get(0));

		((EditText) edit.findViewById(R.id.apptTitle)).setText("Book club");
		((EditText) edit.findViewById(R.id.apptLocation)).setText("Library");
		((EditText) edit.findViewById(R.id.apptNotes)).setText("Bring the book");
		// Starts at 18:00 and ends at 20:30, a length of 2.5 hours.
		pickTime(edit, R.id.apptStartTimeButton, 18, 0);
		pickTime(edit, R.id.apptEndTimeButton, 20, 30);
		select(edit, R.id.apptRepeat, "Every Week");
		assertFalse(((CheckBox) edit.findViewById(R.id.apptRepeatForever)).isChecked());
		// The repeat ends 14 days after the start, so the weekly series has three occurrences: the
		// day itself, one week on and two weeks on.
		Calendar until = (Calendar) day.clone();
		until.add(Calendar.DAY_OF_MONTH, 14);
		pickDate(edit, R.id.apptRepeatEndDateButton, until);
		select(edit, R.id.apptAlert, "15 Minutes before");
		select(edit, R.id.apptCategory, "Green");
		select(edit, R.id.apptCalendar, "Work");
		edit.findViewById(R.id.saveApptButton).performClick();
		// Idled so the save and the return to the month page finish first.
		shadowOf(Looper.getMainLooper()).idle();

		// The app is fresh, so the first event is the one just saved.
		Cursor event = query("events", null);
		assertTrue(event.moveToFirst());
		assertEquals("Book club", event.getString(event.getColumnIndex("title")));
		assertEquals(workCalendar, event.getLong(event.getColumnIndex("calendar_id")));
		assertEquals(Fixtures.at(day, 18, 0).getTime(), event.getLong(event.getColumnIndex("dtstart")));
		// A repeating event stores its length instead of an end: 18:00 to 20:30 is 9000 seconds.
		assertEquals("P9000S", event.getString(event.getColumnIndex("duration")));
		// Only the prefix is checked, not how the end date is formatted.
		assertTrue(event.getString(event.getColumnIndex("rrule")).startsWith("FREQ=WEEKLY;UNTIL="));
		long eventId = event.getLong(event.getColumnIndex("_id"));
		Cursor reminder = query("reminders", "event_id = " + eventId);
		assertTrue(reminder.moveToFirst());
		assertEquals(15, reminder.getInt(reminder.getColumnIndex("minutes")));
		// The category is kept in the app's own table, keyed by the provider's event id, as the
		// enum's name.
		Cursor row = AppHost.db().getReadableDatabase().query("appointments", null, "eventId = " + eventId,
				null, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals("GREEN", row.getString(row.getColumnIndex("category")));

		// Back on the month view: the day lists it, and it repeats weekly until its end.
		month = (CalendarMonthActivity) AppHost.page(main);
		// Weeks 0 to 2 must be marked and week 3 must not, since the series ends after week 2:
		// from the 8th, the 8th, 15th and 22nd are marked and the 29th is not. Weeks that fall
		// into the next month are skipped, since that cell is not on this page.
		for (int weeks = 0; weeks <= 3; weeks++) {
			Calendar repeat = (Calendar) day.clone();
			repeat.add(Calendar.DAY_OF_MONTH, 7 * weeks);
			if (repeat.get(Calendar.MONTH) == day.get(Calendar.MONTH)) {
				assertEquals(weeks <= 2, MonthViewTest.marked(MonthViewTest.cellFor(month, repeat.getTime()), 1002,
						Category.GREEN));
			}
		}
		// Reopening the saved appointment fills the form with every stored value, including the
		// end date button left enabled.
		MonthViewTest.cellFor(month, day.getTime()).performClick();
		openFromList(month, "Book club");
		AppHost.chooseMenuItem(main, R.id.editApptButton);
		edit = (ApptEditActivity) AppHost.page(main);
		assertEquals("Book club", text(edit, R.id.apptTitle));
		assertEquals("Library", text(edit, R.id.apptLocation));
		assertEquals("Every Week", selected(edit, R.id.apptRepeat));
		assertFalse(((CheckBox) edit.findViewById(R.id.apptRepeatForever)).isChecked());
		assertTrue(edit.findViewById(R.id.apptRepeatEndDateButton).isEnabled());
		assertEquals("15 Minutes before", selected(edit, R.id.apptAlert));
		assertEquals("Green", selected(edit, R.id.apptCategory));
		assertEquals("Work", selected(edit, R.id.apptCalendar));

		// A stored appointment whose row has gone keeps its event when the save fails.
		Appointment kept = series("Kept", null, Fixtures.at(day, 8, 0), Fixtures.at(day, 9, 0));
		AppHost.db().getWritableDatabase().delete("appointments", "_id = " + kept._id, null);
		assertFalse(AppHost.db().saveAppointment(kept));
		assertTrue(times(kept) != null);
	}

	@Test
	public void allDayAppointmentRepeatingForeverShowsEveryDay() {
		MainActivity main = AppHost.startMain(0);
		CalendarMonthActivity month = (CalendarMonthActivity) AppHost.page(main);
		Calendar day = Fixtures.day(2);
		MonthViewTest.cellFor(month, day.getTime()).performClick();
		AppHost.chooseMenuItem(main, R.id.monthMenuAddApptButton);
		ApptEditActivity edit = (ApptEditActivity) AppHost.page(main);
		((EditText) edit.findViewById(R.id.apptTitle)).setText("Vitamins");
		((CheckBox) edit.findViewById(R.id.apptAllDay)).setChecked(true);
		// All day hides the time buttons.
		assertFalse(edit.findViewById(R.id.apptStartTimeButton).isShown());
		select(edit, R.id.apptRepeat, "Every Day");
		((CheckBox) edit.findViewById(R.id.apptRepeatForever)).setChecked(true);
		// Repeating forever disables the repeat end date.
		assertFalse(edit.findViewById(R.id.apptRepeatEndDateButton).isEnabled());
		edit.findViewById(R.id.saveApptButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The saved event has allDay 1, a daily rule with no UNTIL, and no description because the
		// notes were left empty.
		Cursor event = query("events", null);
		assertTrue(event.moveToFirst());
		assertEquals(1, event.getInt(event.getColumnIndex("allDay")));
		assertEquals("FREQ=DAILY", event.getString(event.getColumnIndex("rrule")));
		assertNull(event.getString(event.getColumnIndex("description")));
		month = (CalendarMonthActivity) AppHost.page(main);
		Calendar later = Fixtures.day(20);
		// From the 2nd, a daily series with no end marks the 20th as well.
		assertTrue(MonthViewTest.marked(MonthViewTest.cellFor(month, later.getTime()), 1002, Category.NONE));
		MonthViewTest.cellFor(month, later.getTime()).performClick();
		ListView list = month.getListView();
		// The list shows "All Day" in place of a time for such an appointment.
		assertEquals("All Day", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.calApptListTimeText)).getText().toString());

		// A date-only UNTIL, as other calendar apps write it, is kept through the form.
		Appointment fest = series("Fest", "FREQ=DAILY;UNTIL=" + new java.text.SimpleDateFormat("yyyyMMdd")
				.format(Fixtures.day(25).getTime()), Fixtures.at(later, 9, 0), Fixtures.at(later, 10, 0));
		// "Fest" has a date-only UNTIL; opening it in the form shows it as not forever, and saving
		// keeps an UNTIL in the rule.
		MonthViewTest.cellFor(month, later.getTime()).performClick();
		openFromList(month, "Fest");
		AppHost.chooseMenuItem(main, R.id.editApptButton);
		edit = (ApptEditActivity) AppHost.page(main);
		assertFalse(((CheckBox) edit.findViewById(R.id.apptRepeatForever)).isChecked());
		edit.findViewById(R.id.saveApptButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Cursor saved = query("events/" + fest.event.getEventId(), null);
		assertTrue(saved.moveToFirst());
		assertTrue(saved.getString(saved.getColumnIndex("rrule")).startsWith("FREQ=DAILY;UNTIL="));
	}

	@Test
	public void saveRefusesAnEmptyTitleOrAnEndBeforeTheStart() {
		MainActivity main = AppHost.startMain(0);
		AppHost.chooseMenuItem(main, R.id.monthMenuAddApptButton);
		ApptEditActivity edit = (ApptEditActivity) AppHost.page(main);
		// Saving with an empty title shows an error dialog titled "Error".
		edit.findViewById(R.id.saveApptButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		dialog.dismiss();

		((EditText) edit.findViewById(R.id.apptTitle)).setText("Late");
		// An end time of 14:00 before a 15:00 start is refused too: a dialog shows, no event is
		// written, and the form stays the tab's page.
		pickTime(edit, R.id.apptStartTimeButton, 15, 0);
		pickTime(edit, R.id.apptEndTimeButton, 14, 0);
		edit.findViewById(R.id.saveApptButton).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(query("events", null).moveToFirst());
		assertTrue(AppHost.page(main) == edit);
	}

	@Test
	public void detailShowsTheOccurrenceInTheClockFormat() {
		Calendar day = Fixtures.day(9);
		// Stored directly with a one-hour reminder and the clock set to 24 hours before the main
		// screen opens, so the detail page shows the times in that format.
		Appointment appt = new Appointment();
		appt.category = Category.BLUE;
		appt.event.setTitle("Piano");
		appt.event.setCalendarId(workCalendar);
		appt.event.setLocation("Hall B");
		appt.event.setDescription("Scales");
		appt.event.setStartDate(Fixtures.at(day, 15, 5));
		appt.event.setEndDate(Fixtures.at(day, 16, 0));
		appt.event.getReminderMinutes().add(60);
		assertTrue(AppHost.db().saveAppointment(appt));
		SettingsManager.getInstance(RuntimeEnvironment.getApplication()).setDefaultClockType(ClockType.CLOCK_24_HOUR);
		MainActivity main = AppHost.startMain(0);
		CalendarMonthActivity month = (CalendarMonthActivity) AppHost.page(main);
		MonthViewTest.cellFor(month, day.getTime()).performClick();
		openFromList(month, "Piano");

		ApptDetailActivity detail = (ApptDetailActivity) AppHost.page(main);
		assertEquals("Piano", text(detail, R.id.apptDetailTitle));
		// Only the time suffix is checked, since the date part depends on the day.
		assertTrue(text(detail, R.id.apptDetailStartDate).endsWith(" 15:05"));
		assertTrue(text(detail, R.id.apptDetailDueDate).endsWith(" 16:00"));
		assertEquals("Hall B", text(detail, R.id.apptDetailLocation));
		assertEquals("Work", text(detail, R.id.apptDetailCalendar));
		assertEquals("1 Hour before", text(detail, R.id.apptDetailAlert));
		assertEquals("Scales", text(detail, R.id.apptDetailNotes));
		// After the stored appointment changes, the TASK_UPDATED broadcast makes the open detail
		// page reload it.
		appt.event.setLocation("Hall C");
		assertTrue(AppHost.db().saveAppointment(appt));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ApptDetailActivity.TASK_UPDATED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Hall C", text(detail, R.id.apptDetailLocation));

		// After the time is changed in the form, the detail page and the form show the new times.
		AppHost.chooseMenuItem(main, R.id.editApptButton);
		// Moving the start to 17:00 moves the end to 18:00, keeping the one-hour length, and
		// reopening the form shows the new start.
		pickTime(AppHost.page(main), R.id.apptStartTimeButton, 17, 0);
		AppHost.page(main).findViewById(R.id.saveApptButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		detail = (ApptDetailActivity) AppHost.page(main);
		assertTrue(text(detail, R.id.apptDetailStartDate).endsWith(" 17:00"));
		assertTrue(text(detail, R.id.apptDetailDueDate).endsWith(" 18:00"));
		AppHost.chooseMenuItem(main, R.id.editApptButton);
		assertEquals("17:00", text(AppHost.page(main), R.id.apptStartTimeButton));
		// The first back closes the form, the second closes the detail page; the month page still
		// has the 9th selected, so "Piano" can be opened again.
		AppHost.back(main);

		AppHost.back(main);
		SettingsManager.getInstance(main).setDefaultClockType(ClockType.CLOCK_12_HOUR);
		openFromList((CalendarMonthActivity) AppHost.page(main), "Piano");
		// With the 12-hour clock the same start reads "5:00 PM".
		assertTrue(text(AppHost.page(main), R.id.apptDetailStartDate).endsWith(" 5:00 PM"));

		// An all-day holiday of a read-only calendar, without a reminder.
		AppHost.back(main);
		// Fixtures.appointment saves once, then all day is set and saved again; the detail shows
		// equal start and end, the calendar name, and "None" with no reminder.
		Appointment fair = Fixtures.appointment(AppHost.addCalendar("Holidays", 200), Category.NONE, "Fair",
				day.getTime(), day.getTime());
		fair.event.setAllDay(true);
		assertTrue(AppHost.db().saveAppointment(fair));
		MonthViewTest.cellFor((CalendarMonthActivity) AppHost.page(main), day.getTime()).performClick();
		openFromList((CalendarMonthActivity) AppHost.page(main), "Fair");
		assertEquals(text(AppHost.page(main), R.id.apptDetailStartDate), text(AppHost.page(main), R.id.apptDetailDueDate));
		assertEquals("Holidays", text(AppHost.page(main), R.id.apptDetailCalendar));
		assertEquals("None", text(AppHost.page(main), R.id.apptDetailAlert));
	}

	/**
	 * Stores an appointment in calendar 1 with the given rule, where null gives a single event,
	 * and no category.
	 */
	static Appointment series(String title, String rrule, java.util.Date start, java.util.Date end) {
		Appointment appt = new Appointment();
		appt.event.setTitle(title);
		appt.event.setCalendarId(1);
		appt.event.setRRule(rrule);
		appt.event.setStartDate(start);
		appt.event.setEndDate(end);
		assertTrue(AppHost.db().saveAppointment(appt));
		return appt;
	}

	/** Opens the occurrence on the day from the month list, deletes it and answers the question. */
	static void deleteOccurrence(MainActivity main, Calendar day, String title, int menuItem, int answer) {
		CalendarMonthActivity month = (CalendarMonthActivity) AppHost.page(main);
		MonthViewTest.cellFor(month, day.getTime()).performClick();
		openFromList(month, title);
		// Deletion is reached either from the form's delete button or from the menu's delete item;
		// either way the same question shows, and answer is the button pressed on it.
		if (menuItem == R.id.editApptButton) {
			AppHost.chooseMenuItem(main, R.id.editApptButton);
			AppHost.page(main).findViewById(R.id.deleteApptButton).performClick();
		} else {
			AppHost.chooseMenuItem(main, R.id.deleteApptButton);
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Also delete all future recurring events?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(answer).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Backs out of any form or detail page left open, so the month page is showing for the
		// next call.
		while (!(AppHost.page(main) instanceof CalendarMonthActivity)) {
			AppHost.back(main);
		}
	}

	static long[] times(Appointment appt) {
		// Returns null once the event is gone, otherwise its start and end in milliseconds.
		Cursor event = query("events/" + appt.event.getEventId(), null);
		if (!event.moveToFirst()) {
			return null;
		}
		long start = event.getLong(event.getColumnIndex("dtstart"));
		String duration = event.getString(event.getColumnIndex("duration"));
		// A series stores its length as "P<seconds>S" in place of dtend.
		return new long[] { start, duration == null ? event.getLong(event.getColumnIndex("dtend"))
				: start + 1000 * Long.parseLong(duration.substring(1, duration.length() - 1)) };
	}

	@Test
	public void deleteYesRemovesTheWholeSeries() {
		Calendar day = Fixtures.day(1);
		Appointment appt = series("Yoga", "FREQ=WEEKLY", Fixtures.at(day, 10, 0), Fixtures.at(day, 11, 0));
		Appointment fromForm = series("Swim", "FREQ=WEEKLY", Fixtures.at(day, 12, 0), Fixtures.at(day, 13, 0));
		MainActivity main = AppHost.startMain(0);
		deleteOccurrence(main, day, "Yoga", R.id.deleteApptButton, DialogInterface.BUTTON_POSITIVE);
		assertNull(times(appt));
		// From the form, the detail page it returns to finds no event and closes as well.
		deleteOccurrence(main, day, "Swim", R.id.editApptButton, DialogInterface.BUTTON_POSITIVE);
		assertNull(times(fromForm));
		// The month page the deletes return to is still open and not finishing.
		assertFalse(main.getCurrentActivity().isFinishing());
		// Both series' rows are gone from the appointments table, and the 8th, a week after the
		// first occurrence, is no longer marked.
		assertFalse(AppHost.db().getReadableDatabase().query("appointments", null, null, null, null, null, null)
				.moveToFirst());
		CalendarMonthActivity month = (CalendarMonthActivity) AppHost.page(main);
		assertFalse(MonthViewTest.marked(MonthViewTest.cellFor(month, Fixtures.day(8).getTime()), 1002, Category.NONE));
	}

	@Test
	public void deleteNoMovesTheSeriesPastThisOccurrence() {
		Calendar day = Fixtures.day(1);
		Appointment fortnightly = series("Team", "FREQ=WEEKLY;INTERVAL=2", Fixtures.at(day, 10, 0),
				Fixtures.at(day, 11, 0));
		Appointment daily = series("Walk", "FREQ=DAILY", Fixtures.at(day, 7, 0), Fixtures.at(day, 7, 30));
		Appointment once = series("Once", null, Fixtures.at(day, 12, 0), Fixtures.at(day, 13, 0));
		MainActivity main = AppHost.startMain(0);

		// The neutral answer deletes only this occurrence by moving the series start to the next
		// one: a fortnightly series from the 1st moves to the 15th, keeping its times.
		deleteOccurrence(main, day, "Team", R.id.deleteApptButton, DialogInterface.BUTTON_NEUTRAL);
		Calendar twoWeeks = Fixtures.day(15);
		assertEquals(Fixtures.at(twoWeeks, 10, 0).getTime(), times(fortnightly)[0]);
		assertEquals(Fixtures.at(twoWeeks, 11, 0).getTime(), times(fortnightly)[1]);

		// A daily series from the 1st moves to the 2nd, with the same 7:00 to 7:30.
		deleteOccurrence(main, day, "Walk", R.id.editApptButton, DialogInterface.BUTTON_NEUTRAL);
		Calendar nextDay = Fixtures.day(2);
		assertEquals(Fixtures.at(nextDay, 7, 0).getTime(), times(daily)[0]);
		assertEquals(Fixtures.at(nextDay, 7, 30).getTime(), times(daily)[1]);

		// Without a rule there is no next occurrence: the appointment goes.
		deleteOccurrence(main, day, "Once", R.id.deleteApptButton, DialogInterface.BUTTON_NEUTRAL);
		assertNull(times(once));
	}
}
