/*
 * Drives the filter screen through the app's own UI under Robolectric and checks that today's list
 * in the month view follows the calendar, category and priority toggles. Each test starts from a
 * fresh app with one extra calendar. Helpers find a filter row by its label inside a section
 * holder, read its checkmark, and tap it, idling the main looper so posted work runs before the
 * next assertion. Today's list is read again only after AppHost.back leaves the filter screen. A
 * second test opens the screen in each mode and checks which section titles are shown.
 */
package com.zalratra.lanbetec.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratra.lanbetec.AppHost;
import com.zalratra.lanbetec.Fixtures;
import com.zalratra.lanbetec.MainActivity;
import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.calendar.CalendarMonthActivity;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.Priority;
import com.zalratra.lanbetec.model.task.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

	/**
	 * Id returned by AppHost.addCalendar for the "Work" calendar; the Standup appointment is
	 * placed in it, so toggling "Work" hides or shows Standup.
	 */
	private long workCalendar;

	@Before
	public void setUp() {
		AppHost.freshApp();
		// Adding "Work" before each test gives the calendar filter section a row with that label
		// to tap.
		workCalendar = AppHost.addCalendar("Work", 700);
	}

	/** The titles the month view lists for today. */
	static List<String> todaysList(MainActivity main) {
		// The cast requires the month view to be the current page. Task items contribute their
		// title field; any other item falls back to toString, which the assertions compare against
		// appointment titles such as "Dentist".
		ListView list = ((CalendarMonthActivity) AppHost.page(main)).getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			titles.add(item instanceof Task ? ((Task) item).title : item.toString());
		}
		return titles;
	}

	/**
	 * Scans the holder's rows for an exact label match. A missing label fails the test with an
	 * AssertionError instead of returning null.
	 */
	static View row(FilterActivity filter, int holderId, String text) {
		ViewGroup holder = (ViewGroup) filter.findViewById(holderId);
		for (int i = 0; i < holder.getChildCount(); i++) {
			View row = holder.getChildAt(i);
			if (((TextView) row.findViewById(R.id.filter_item_text)).getText().toString().equals(text)) {
				return row;
			}
		}
		throw new AssertionError("No row " + text);
	}

	static boolean ticked(FilterActivity filter, int holderId, String text) {
		// A row counts as ticked only when its checkmark view is VISIBLE, so INVISIBLE and GONE
		// both read as unticked.
		return row(filter, holderId, text).findViewById(R.id.filter_item_checkmark).getVisibility() == View.VISIBLE;
	}

	static void tap(FilterActivity filter, int holderId, String text) {
		row(filter, holderId, text).performClick();
		// Idling the main looper lets the click's posted work finish, so the next ticked() or
		// FilterManager read sees the new state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void togglesAreSavedAndTheCalendarFollowsThem() {
		Calendar today = Fixtures.daysFromToday(0);
		Fixtures.appointment(1, Category.RED, "Dentist", Fixtures.at(today, 9, 0), Fixtures.at(today, 10, 0));
		Fixtures.appointment(workCalendar, Category.GREEN, "Standup", Fixtures.at(today, 10, 0), Fixtures.at(today, 11, 0));
		Fixtures.task("Pay rent", Category.BLUE, Priority.NORMAL, null, Fixtures.at(today, 17, 0), false);
		MainActivity main = AppHost.startMain(0);
		// Baseline: with no filters set, all three of today's items show, in this order.
		assertEquals(Arrays.asList("Dentist", "Standup", "Pay rent"), todaysList(main));

		AppHost.chooseMenuItem(main, R.id.monthMenuFilterButton);
		FilterActivity filter = (FilterActivity) AppHost.page(main);
		assertTrue(ticked(filter, R.id.calendar_filter_items_holder, "Work"));
		// Turning "Work" off hides Standup, the only item in that calendar, leaving Dentist and
		// Pay rent.
		tap(filter, R.id.calendar_filter_items_holder, "Work");
		assertTrue(!ticked(filter, R.id.calendar_filter_items_holder, "Work"));
		AppHost.back(main);
		assertEquals(Arrays.asList("Dentist", "Pay rent"), todaysList(main));

		// With every category on, tapping one keeps only that one; tapping it again turns all on.
		AppHost.chooseMenuItem(main, R.id.monthMenuFilterButton);
		filter = (FilterActivity) AppHost.page(main);
		assertTrue(ticked(filter, R.id.category_filter_items_holder, "All"));
		assertTrue(!ticked(filter, R.id.category_filter_items_holder, "Blue"));
		// "Blue" starts unticked while "All" is ticked, so this tap is the keep-only-one case and
		// leaves only the blue task, Pay rent.
		tap(filter, R.id.category_filter_items_holder, "Blue");
		assertTrue(ticked(filter, R.id.category_filter_items_holder, "Blue"));
		assertTrue(!ticked(filter, R.id.category_filter_items_holder, "All"));
		AppHost.back(main);
		assertEquals(Arrays.asList("Pay rent"), todaysList(main));

		AppHost.chooseMenuItem(main, R.id.monthMenuFilterButton);
		filter = (FilterActivity) AppHost.page(main);
		// Starting from Blue alone, tapping Red, then Blue, then Red again ends with "All" ticked,
		// as the assertion below checks.
		tap(filter, R.id.category_filter_items_holder, "Red");
		tap(filter, R.id.category_filter_items_holder, "Blue");
		tap(filter, R.id.category_filter_items_holder, "Red");
		assertTrue(ticked(filter, R.id.category_filter_items_holder, "All"));
		// With every category on, tapping "High" leaves HIGH as the only stored priority, and
		// Dentist is then the only item left in today's list.
		tap(filter, R.id.priority_filter_items_holder, "High");
		assertEquals(Arrays.asList(Priority.HIGH), FilterManager.getInstance(filter).getFiltersForPriorities());
		// The calendar views follow the priorities too.
		AppHost.back(main);
		assertEquals(Arrays.asList("Dentist"), todaysList(main));
		AppHost.chooseMenuItem(main, R.id.monthMenuFilterButton);
		filter = (FilterActivity) AppHost.page(main);
		// Tapping "All" stores every Priority value again, and re-ticking "Work" brings the list
		// back to the three-item baseline.
		tap(filter, R.id.priority_filter_items_holder, "All");
		assertEquals(Priority.values().length, FilterManager.getInstance(filter).getFiltersForPriorities().size());
		tap(filter, R.id.calendar_filter_items_holder, "Work");
		AppHost.back(main);
		assertEquals(Arrays.asList("Dentist", "Standup", "Pay rent"), todaysList(main));
	}

	@Test
	public void eachModeShowsItsSections() {
		MainActivity main = AppHost.startMain(0);
		int[] titles = { R.id.calendar_filter_title, R.id.category_filter_title, R.id.priority_filter_title };
		// Each pair holds a mode extra and a visibility pattern for the calendar, category and
		// priority titles, in that order: 'V' expects VISIBLE and 'G' expects GONE. So "task"
		// hides the calendar section and "appt" hides the priority section.
		String[][] modes = { { "appt", "VVG" }, { "task", "GVV" }, { "both", "VVV" } };
		for (String[] mode : modes) {
			FilterActivity filter = (FilterActivity) AppHost.open(main, FilterActivity.class, "mode", mode[0]);
			for (int i = 0; i < titles.length; i++) {
				// The mode name is the assertion message, so a failure reports which mode broke.
				assertEquals(mode[0], mode[1].charAt(i) == 'V' ? View.VISIBLE : View.GONE,
						filter.findViewById(titles[i]).getVisibility());
			}
			AppHost.back(main);
		}
	}
}
