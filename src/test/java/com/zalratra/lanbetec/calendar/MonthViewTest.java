/*
 * Robolectric tests of the calendar month screen. Each test starts from a fresh app built by
 * AppHost.freshApp, and Fixtures seeds appointments and tasks. The main activity is then started
 * on tab 0, whose page is the month activity. Shared static helpers find a day's cell in the month
 * grid by its Date tag and read the category markers inside it; FacebookTest uses them too. The
 * tests cover the markers, the list filled by tapping a day, month navigation, double-tap into the
 * day view, and menu items that pass the selected day to other screens.
 */
package com.zalratra.lanbetec.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalratra.lanbetec.AppHost;
import com.zalratra.lanbetec.Fixtures;
import com.zalratra.lanbetec.MainActivity;
import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.filter.FilterActivity;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.Priority;
import com.zalratra.lanbetec.model.appt.Appointment;
import com.zalratra.lanbetec.model.task.Task;
import com.zalratra.lanbetec.tasks.TaskEditActivity;

import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonthViewTest {

	@Before
	public void setUp() {
		AppHost.freshApp();
	}

	/**
	 * Treats the first child of the month flipper as a grid of week rows whose cells carry Dates
	 * as tags. A match needs the same instant, so a Date at any other time of day than the cell's
	 * tag misses every cell and ends in the AssertionError.
	 */
	public static View cellFor(CalendarMonthActivity month, Date day) {
		ViewGroup grid = (ViewGroup) ((ViewFlipper) month.findViewById(R.id.calendarMonthHolder)).getChildAt(0);
		for (int row = 0; row < grid.getChildCount(); row++) {
			ViewGroup week = (ViewGroup) grid.getChildAt(row);
			for (int i = 0; i < week.getChildCount(); i++) {
				if (week.getChildAt(i).getTag().equals(day)) {
					return week.getChildAt(i);
				}
			}
		}
		throw new AssertionError("No cell for " + day);
	}

	/** Whether the cell shows the category's marker in its task (1001) or appointment (1002) row. */
	public static boolean marked(View cell, int rowId, Category category) {
		// Looks up the row by its id, then the marker whose id is the category's ordinal. Only
		// visibility counts, so a marker that exists but is hidden reads as unmarked.
		return cell.findViewById(rowId).findViewById(category.ordinal()).getVisibility() == View.VISIBLE;
	}

	static String title(CalendarMonthActivity month) {
		return ((TextView) month.findViewById(R.id.calendarMonthTitle)).getText().toString();
	}

	/**
	 * Builds the expected header text: the long month name, a space, then the year. March 2028
	 * gives "March 2028" in an English locale.
	 */
	static String monthTitle(Calendar cal) {
		return DateUtils.getMonthString(cal.get(Calendar.MONTH), DateUtils.LENGTH_LONG) + " " + cal.get(Calendar.YEAR);
	}

	@Test
	public void marksDaysByCategoryListsTheTappedDayAndMovesByMonth() {
		// Day 10 holds two RED appointments, one in calendar 1 and one in a newly added "Work"
		// calendar, plus a BLUE task due at 17:00. This lets the test check both calendars and
		// both marker rows.
		Calendar day = Fixtures.day(10);
		Fixtures.appointment(1, Category.RED, "Dentist", Fixtures.at(day, 9, 0), Fixtures.at(day, 10, 0));
		Fixtures.appointment(AppHost.addCalendar("Work", 700), Category.RED, "Standup", Fixtures.at(day, 8, 0),
				Fixtures.at(day, 8, 30));
		Fixtures.task("Pay rent", Category.BLUE, Priority.NORMAL, null, Fixtures.at(day, 17, 0), false);
		// Items that end earlier in the day than they began still mark their last day.
		Fixtures.appointment(1, Category.GREEN, "Conference", Fixtures.at(Fixtures.day(21), 10, 0),
				Fixtures.at(Fixtures.day(23), 9, 0));
		Fixtures.task("Night run", Category.RED, Priority.NORMAL, Fixtures.at(Fixtures.day(25), 20, 0),
				Fixtures.at(Fixtures.day(26), 8, 0), false);
		MainActivity main = AppHost.startMain(0);
		CalendarMonthActivity month = (CalendarMonthActivity) AppHost.page(main);
		// The Conference ends on the 23rd at 9:00, earlier than its 10:00 start time, yet it still
		// marks the 23rd and not the 24th. The Night run task marks the 26th in the task row.
		assertTrue(marked(cellFor(month, Fixtures.day(23).getTime()), 1002, Category.GREEN));
		assertTrue(!marked(cellFor(month, Fixtures.day(24).getTime()), 1002, Category.GREEN));
		assertTrue(marked(cellFor(month, Fixtures.day(26).getTime()), 1001, Category.RED));

		View cell = cellFor(month, day.getTime());
		assertTrue(marked(cell, 1002, Category.RED));
		// BLUE shows only in the task row, because the blue item is a task, not an appointment.
		assertTrue(!marked(cell, 1002, Category.BLUE));
		assertTrue(marked(cell, 1001, Category.BLUE));
		// The day after holds no RED appointment marker, so marks stay on the days their items
		// touch.
		assertTrue(!marked(cellFor(month, Fixtures.day(11).getTime()), 1002, Category.RED));

		// Clicking the cell selects the day and fills the list below the grid. Standup (8:00)
		// comes before Dentist (9:00) even though it was added later, and the task follows both
		// appointments.
		cell.performClick();
		ListAdapter list = month.getListView().getAdapter();
		// Appointments of both calendars in order of their start.
		assertEquals(3, list.getCount());
		assertEquals("Standup", ((Appointment) list.getItem(0)).event.getTitle());
		assertEquals("Dentist", ((Appointment) list.getItem(1)).event.getTitle());
		assertEquals("Pay rent", ((Task) list.getItem(2)).title);
		// Clicking the task row opens a page whose intent carries that task's _id.
		month.getListView().performItemClick(null, 2, 2);
		assertEquals(((Task) list.getItem(2))._id, AppHost.page(main).getIntent().getLongExtra("_id", -1));
		AppHost.back(main);
		// The page is read again from the host after going back, so the later clicks reach the
		// month page that is now showing.
		month = (CalendarMonthActivity) AppHost.page(main);

		month.findViewById(R.id.calendarMonthForwardButton).performClick();
		// Forward moves one month from the month of day 1. Going back twice then lands one month
		// before the start, hence the -2; a start in March shows April, then February.
		Calendar next = Fixtures.day(1);
		next.add(Calendar.MONTH, 1);
		assertEquals(monthTitle(next), title(month));
		month.findViewById(R.id.calendarMonthBackButton).performClick();
		month.findViewById(R.id.calendarMonthBackButton).performClick();
		next.add(Calendar.MONTH, -2);
		assertEquals(monthTitle(next), title(month));
	}

	@Test
	public void doubleTapOpensTheDay() {
		MainActivity main = AppHost.startMain(0);
		CalendarMonthActivity month = (CalendarMonthActivity) AppHost.page(main);
		Calendar day = Fixtures.day(12);
		View cell = cellFor(month, day.getTime());
		// Four touch events share down time t and are offset 0, 50, 150 and 200 ms at point (5,5),
		// making two taps 100 ms apart. The main looper is idled after each event so posted
		// gesture callbacks run before the next one.
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_UP, 50 },
				{ MotionEvent.ACTION_DOWN, 150 }, { MotionEvent.ACTION_UP, 200 } }) {
			cell.dispatchTouchEvent(MotionEvent.obtain(t, t + e[1], e[0], 5, 5, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		CalendarDayActivity dayView = (CalendarDayActivity) AppHost.page(main);
		assertEquals(day.getTime(), dayView.getIntent().getSerializableExtra("dateExtra"));
	}

	@Test
	public void menuOpensWeekDayNewAppointmentNewTaskFilterAndToday() {
		MainActivity main = AppHost.startMain(0);
		CalendarMonthActivity month = (CalendarMonthActivity) AppHost.page(main);
		Calendar day = Fixtures.day(3);
		// Selecting day 3 first makes it the date that the week, add-appointment and add-task
		// items pass as extras.
		cellFor(month, day.getTime()).performClick();

		AppHost.chooseMenuItem(main, R.id.monthMenuWeekButton);
		assertEquals(day.getTime(), AppHost.page(main).getIntent().getSerializableExtra("dateExtra"));
		assertTrue(AppHost.page(main) instanceof CalendarWeekActivity);
		AppHost.back(main);
		AppHost.chooseMenuItem(main, R.id.monthMenuDayButton);
		assertTrue(AppHost.page(main) instanceof CalendarDayActivity);
		AppHost.back(main);
		AppHost.chooseMenuItem(main, R.id.monthMenuAddApptButton);
		assertEquals(day.getTime(), AppHost.page(main).getIntent().getSerializableExtra("apptDateExtra"));
		assertTrue(AppHost.page(main) instanceof ApptEditActivity);
		AppHost.back(main);
		AppHost.chooseMenuItem(main, R.id.monthMenuAddTaskButton);
		assertEquals(day.getTime(), AppHost.page(main).getIntent().getSerializableExtra("taskDateExtra"));
		assertTrue(AppHost.page(main) instanceof TaskEditActivity);
		AppHost.back(main);
		AppHost.chooseMenuItem(main, R.id.monthMenuFilterButton);
		assertEquals("both", ((FilterActivity) AppHost.page(main)).getIntent().getStringExtra("mode"));
		AppHost.back(main);

		month = (CalendarMonthActivity) AppHost.page(main);
		// Moving forward first means the Today item has to bring the header back to the current
		// month.
		month.findViewById(R.id.calendarMonthForwardButton).performClick();
		AppHost.chooseMenuItem(main, R.id.monthMenuTodayButton);
		assertEquals(monthTitle(Calendar.getInstance()), title(month));
	}
}
