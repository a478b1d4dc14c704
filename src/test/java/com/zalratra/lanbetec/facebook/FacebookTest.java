/*
 * Robolectric tests of Facebook sign-in, event import, birthday import, RSVP answers and sign-out.
 * Before each test, setUp builds a JSON object keyed by Graph paths, writes it to a temp file and
 * sets the "facebook.graph" system property to that file's path. Background Graph requests run on
 * threads named AsyncFacebookRunner. waitForFacebook waits until none of them is alive, then
 * drains the main looper so their results reach the UI and database. Each test signs in, answers
 * any dialogs and waits, then checks the appointments database or the month page's listing for the
 * party's day.
 */
package com.zalratra.lanbetec.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;
import com.zalratra.lanbetec.AppHost;
import com.zalratra.lanbetec.MainActivity;
import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.calendar.ApptEditActivity;
import com.zalratra.lanbetec.calendar.AppointmentTest;
import com.zalratra.lanbetec.calendar.CalendarMonthActivity;
import com.zalratra.lanbetec.calendar.MonthViewTest;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.appt.Appointment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	private JSONObject graph;
	private Calendar party;

	@Before
	public void setUp() throws Exception {
		AppHost.freshApp();
		// The party starts tomorrow at 19:00 with seconds and milliseconds zeroed, so the stored
		// start can equal party.getTime() exactly. It ends 3 × 3,600,000 ms, that is 3 hours,
		// later.
		party = Calendar.getInstance();
		party.add(Calendar.DAY_OF_MONTH, 1);
		party.set(Calendar.HOUR_OF_DAY, 19);
		party.set(Calendar.MINUTE, 0);
		party.set(Calendar.SECOND, 0);
		party.set(Calendar.MILLISECOND, 0);
		SimpleDateFormat graphTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// Each key is a Graph path, and list responses are wrapped by data(). Friend 201 has a
		// month/day birthday, 202 also has a year, and 203 has none.
		graph = new JSONObject()
				.put("me", new JSONObject().put("id", "100").put("username", "ann.lee"))
				.put("me/events", data(new JSONObject().put("id", "301").put("rsvp_status", "attending")))
				.put("301", new JSONObject().put("name", "Party").put("location", "Bo's place")
						.put("start_time", graphTime.format(party.getTime()))
						.put("end_time", graphTime.format(party.getTime().getTime() + 3 * 3600000L)))
				.put("301/attending", data(new JSONObject().put("name", "Bo"), new JSONObject().put("name", "Cy")))
				.put("me/friends", data(new JSONObject().put("id", "201"), new JSONObject().put("id", "202"),
						new JSONObject().put("id", "203")))
				.put("201", new JSONObject().put("name", "Bo").put("birthday", "07/15"))
				.put("202", new JSONObject().put("name", "Cy").put("birthday", "02/03/1990"))
				.put("203", new JSONObject().put("name", "Di"));
		writeGraph();
	}

	static JSONObject data(JSONObject... items) throws Exception {
		// Produces the list shape {"data": [items...]}.
		return new JSONObject().put("data", new JSONArray(java.util.Arrays.asList(items)));
	}

	void writeGraph() throws Exception {
		// The file is a snapshot of graph at call time, so the graph must be written again after
		// any change. Each call makes a new temp file, deleted when the JVM exits.
		File file = File.createTempFile("graph", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), graph.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("facebook.graph", file.getPath());
	}

	/** Waits until no Graph request is under way, then delivers what it broadcast. */
	static void waitForFacebook() {
		AppHost.idleUntil(() -> {
			// Checks every live thread by name, so any AsyncFacebookRunner thread still running
			// holds the wait. Only after the wait is the main looper drained.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().equals("AsyncFacebookRunner") && thread.isAlive()) {
					return false;
				}
			}
			return true;
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String facebookRow(MainActivity main) {
		return ((TextView) AppHost.page(main).findViewById(R.id.settingsFacebookUsername)).getText().toString();
	}

	/** Signs in from the Settings tab and answers the birthdays question with Cancel. */
	static MainActivity signIn() {
		// Tab 4 opens on the Settings page, whose Facebook button starts sign-in.
		MainActivity main = AppHost.startMain(4);
		AppHost.page(main).findViewById(R.id.settingsFacebookButton).performClick();
		waitForFacebook();
		return main;
	}

	static List<Appointment> appointmentsOn(Calendar day) {
		Calendar midnight = (Calendar) day.clone();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// Queries from the day's local midnight, so the time of day in the passed Calendar does
		// not matter.
		return AppHost.db().getAppointmentsWithinRange(midnight.getTimeInMillis(), 1);
	}

	static List<String> titles(List<Appointment> appts) {
		List<String> titles = new ArrayList<String>();
		for (Appointment appt : appts) {
			titles.add(appt.event.getTitle());
		}
		return titles;
	}

	@Test
	public void signInShowsTheUserAsksAboutBirthdaysAndImportsEvents() {
		MainActivity main = signIn();
		// After sign-in the Settings row shows the username from "me", and the birthdays question
		// is the newest dialog.
		assertEquals("ann.lee", facebookRow(main));
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Would you like to download your friends' birthdays?", shadowOf(question).getMessage().toString());

		// Event 301 lands in calendar 1 with category FACEBOOK and its exact start time.
		List<Appointment> imported = appointmentsOn(party);
		assertEquals(1, imported.size());
		assertEquals("Party", imported.get(0).event.getTitle());
		assertEquals(Category.FACEBOOK, imported.get(0).category);
		assertEquals(1, imported.get(0).event.getCalendarId());
		assertEquals(party.getTime(), imported.get(0).event.getStartDate());

		CalendarMonthActivity month = monthListing(main, party);
		assertEquals("Party", month.getListView().getItemAtPosition(0).toString());
		assertEquals(1, month.getListView().getCount());
	}

	/** Opens the calendar tab (which imports again), waits, and taps the day in its month grid. */
	static CalendarMonthActivity monthListing(MainActivity main, Calendar day) {
		// Opening tab 0 triggers another import, which is why the helper waits before reading the
		// page.
		main.getTabHost().setCurrentTab(0);
		waitForFacebook();
		CalendarMonthActivity month = (CalendarMonthActivity) AppHost.page(main);
		// When the day falls in next month (the party is tomorrow and today is the month's last
		// day), the grid is first moved forward once.
		if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
			month.findViewById(R.id.calendarMonthForwardButton).performClick();
		}
		Calendar midnight = (Calendar) day.clone();
		// Only the hour is reset. That is enough for party, whose minutes, seconds and
		// milliseconds setUp already zeroed, but another day may need more to match a cell tag.
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		MonthViewTest.cellFor(month, midnight.getTime()).performClick();
		return month;
	}

	@Test
	public void birthdaysGoToThePickedCalendarOnceEach() {
		long family = AppHost.addCalendar("Family", 700);
		MainActivity main = null;
		// Two full rounds of sign-in, birthday import and sign-out check that importing again does
		// not duplicate birthdays. The later assertions show that item 1 of the chooser leads to
		// the Family calendar.
		for (int round = 0; round < 2; round++) {
			main = signIn();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Which account would you like to sync with?", shadowOf(chooser).getTitle().toString());
			shadowOf(chooser).clickOnItem(1);
			waitForFacebook();
			// Sign out so that the next round signs in again.
			AppHost.page(main).findViewById(R.id.settingsFacebookButton).performClick();
			waitForFacebook();
		}

		// July 15 in the current year, at the current time of day; appointmentsOn resets it to
		// midnight.
		Calendar july15 = Calendar.getInstance();
		july15.set(Calendar.MONTH, Calendar.JULY);
		july15.set(Calendar.DAY_OF_MONTH, 15);
		List<Appointment> bo = appointmentsOn(july15);
		assertEquals(1, bo.size());
		assertEquals("Bo's Birthday", bo.get(0).event.getTitle());
		assertTrue(bo.get(0).event.isAllDay());
		assertEquals(family, bo.get(0).event.getCalendarId());
		Calendar feb3 = (Calendar) july15.clone();
		feb3.set(Calendar.MONTH, Calendar.FEBRUARY);
		feb3.set(Calendar.DAY_OF_MONTH, 3);
		// Cy's birthday, given with a year, still appears on Feb 3 of the current year. Friend 203
		// has no birthday, which leaves two stored in total.
		assertEquals("Cy's Birthday", appointmentsOn(feb3).get(0).event.getTitle());
		assertEquals(2, AppHost.db().getFacebookBirthdays().length());
	}

	@Test
	public void anImportedEventOpensLockedWithItsAnswerAndAttendeesAndSendsANewAnswer() throws Exception {
		MainActivity main = signIn();
		AppointmentTest.openFromList(monthListing(main, party), "Party");
		AppHost.chooseMenuItem(main, R.id.editApptButton);
		ApptEditActivity edit = (ApptEditActivity) AppHost.page(main);
		// The wait lets the background requests that fill the form's answer and attendee fields
		// finish.
		waitForFacebook();

		assertFalse(edit.findViewById(R.id.apptTitle).isEnabled());
		assertFalse(edit.findViewById(R.id.apptStartDateButton).isEnabled());
		Spinner category = (Spinner) edit.findViewById(R.id.apptCategory);
		assertFalse(category.isEnabled());
		assertEquals("Facebook", category.getSelectedItem().toString());
		Spinner rsvp = (Spinner) edit.findViewById(R.id.apptRSVPStatus);
		assertEquals("Attending", rsvp.getSelectedItem().toString());
		Spinner attendees = (Spinner) edit.findViewById(R.id.apptAttendees);
		// The attendees spinner lists the two names from 301/attending.
		assertEquals(2, attendees.getCount());
		assertEquals("Cy", attendees.getItemAtPosition(1));

		// Spinner index 3 is saved as "declined" and is later shown as "Not Attending", as the
		// checks below confirm.
		rsvp.setSelection(3);
		edit.findViewById(R.id.saveApptButton).performClick();
		waitForFacebook();
		Cursor row = AppHost.db().getReadableDatabase().query("appointments", null, "facebookEventId = '301'",
				null, null, null, null);
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals("declined", row.getString(row.getColumnIndex("rsvpStatus")));

		// Opened again, the form shows the answer that was sent.
		while (!(AppHost.page(main) instanceof CalendarMonthActivity)) {
			AppHost.back(main);
		}
		AppointmentTest.openFromList(monthListing(main, party), "Party");
		AppHost.chooseMenuItem(main, R.id.editApptButton);
		waitForFacebook();
		assertEquals("Not Attending", ((Spinner) AppHost.page(main).findViewById(R.id.apptRSVPStatus))
				.getSelectedItem().toString());
	}

	@Test
	public void withoutAWritableCalendarSignInAndTheMonthViewImportNothing() {
		// Registers CalendarProvider for this test and adds only a calendar named Holidays.
		// Sign-in still shows the user, but no event should be imported.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
		AppHost.addCalendar("Holidays", 200);
		MainActivity main = signIn();
		assertEquals("ann.lee", facebookRow(main));
		// Starting main on tab 0 gives the month view a chance to import as well, which must also
		// add nothing.
		assertTrue(AppHost.page(AppHost.startMain(0)) instanceof CalendarMonthActivity);
		waitForFacebook();
		assertTrue(appointmentsOn(party).isEmpty());
	}

	@Test
	public void signOutShowsSignInAndTheMonthViewStopsImporting() {
		MainActivity main = signIn();
		AppHost.page(main).findViewById(R.id.settingsFacebookButton).performClick();
		// The row switches to "Sign In" as soon as the button is clicked. The stored username
		// becomes null once the background work finishes.
		assertEquals("Sign In", facebookRow(main));
		waitForFacebook();
		assertNull(FacebookManager.getInstance(main).getUsername());

		// Deletes the imported event so that any new import would show up. Reopening tab 0 must
		// leave the day empty.
		assertTrue(AppHost.db().deleteAppointment(appointmentsOn(party).get(0)));
		main.getTabHost().setCurrentTab(0);
		waitForFacebook();
		assertTrue(appointmentsOn(party).isEmpty());
	}
}
