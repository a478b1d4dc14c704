/*
 * Robolectric tests of the week and day calendar screens, plus helpers that CalendarTaskBubbles
 * also uses. shownView idles the main looper and draws the flipper's current view so its bubbles
 * get bounds. bubbles flattens the view's start-time-to-bubbles map into one list. tap sends a
 * single ACTION_UP at the centre of some bounds. Tests seed items through Fixtures, open a week or
 * day activity with a "dateExtra" Date, and then check headers, bubble lists and how multi-day
 * items are split. They also check next/previous navigation and its 500 ms lock, menu targets, and
 * the scroll offset measured from the configured day start.
 */
package com.zalratra.lanbetec.calendar;

import static com.zalratra.lanbetec.Forms.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.zalratra.lanbetec.AppHost;
import com.zalratra.lanbetec.Fixtures;
import com.zalratra.lanbetec.MainActivity;
import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.Priority;
import com.zalratra.lanbetec.settings.SettingsManager;
import com.zalratra.lanbetec.tasks.TaskEditActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeekDayViewTest {

	@Before
	public void setUp() {
		AppHost.freshApp();
	}

	/**
	 * Expects the flipper's current child to be a ScrollView whose first child is the calendar
	 * view. Idling 100 ms of looper time lets posted work run before the draw.
	 */
	static View shownView(android.app.Activity page, int flipperId) {
		ViewFlipper flipper = (ViewFlipper) page.findViewById(flipperId);
		View view = ((ScrollView) flipper.getCurrentView()).getChildAt(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Bubble bounds are laid out when the view draws.
		view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		return view;
	}

	static List<CalendarWeekView.Bubble> bubbles(CalendarWeekView view) {
		List<CalendarWeekView.Bubble> all = new ArrayList<CalendarWeekView.Bubble>();
		// The order follows the map's own iteration over its values. Tests that index the result
		// with get(0) or get(1) rely on earlier starts coming first.
		for (List<CalendarWeekView.Bubble> list : view.mStartTimeToBubblesMap.values()) {
			all.addAll(list);
		}
		return all;
	}

	/**
	 * Same flattening as for the week view, for the day view's map.
	 */
	static List<CalendarDayView.Bubble> bubbles(CalendarDayView view) {
		List<CalendarDayView.Bubble> all = new ArrayList<CalendarDayView.Bubble>();
		for (List<CalendarDayView.Bubble> list : view.mStartTimeToBubblesMap.values()) {
			all.addAll(list);
		}
		return all;
	}

	static void tap(View view, RectF bounds) {
		// The view gets one ACTION_UP and no ACTION_DOWN, straight through onTouchEvent, so
		// ordinary touch dispatch is bypassed. A tap lands only if the bounds were filled by an
		// earlier draw.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bounds.centerX(), bounds.centerY(), 0));
	}

	/** Sunday of the week holding the given day, at midnight. */
	static Calendar sundayOf(Calendar day) {
		Calendar sunday = (Calendar) day.clone();
		// Moves back by DAY_OF_WEEK minus Sunday's value; a Wednesday (value 4) moves back 3 days.
		// The input's time of day is kept, so the result is midnight only when the input is.
		sunday.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - sunday.get(Calendar.DAY_OF_WEEK));
		return sunday;
	}

	@Test
	public void weekShowsItsBubblesMovesByWeekAndOpensATappedAppointment() throws Exception {
		// One appointment at Wednesday 10:00 and one task due at 15:00 the same day give exactly
		// two bubbles in that week.
		Calendar sunday = sundayOf(Fixtures.day(15));
		Calendar wednesday = (Calendar) sunday.clone();
		wednesday.add(Calendar.DAY_OF_MONTH, 3);
		Fixtures.appointment(1, Category.RED, "Dentist", Fixtures.at(wednesday, 10, 0), Fixtures.at(wednesday, 11, 0));
		Fixtures.task("Pay rent", Category.BLUE, Priority.NORMAL, null, Fixtures.at(wednesday, 15, 0), false);
		MainActivity main = AppHost.startMain(0);
		CalendarWeekActivity week = (CalendarWeekActivity) AppHost.open(main, CalendarWeekActivity.class,
				"dateExtra", wednesday.getTime());

		Calendar saturday = (Calendar) sunday.clone();
		saturday.add(Calendar.DAY_OF_MONTH, 6);
		// The header formats Sunday as "MMM dd", so its day is zero-padded. Saturday contributes
		// only its unpadded day of month and the year, after " - ".
		assertEquals(new SimpleDateFormat("MMM dd").format(sunday.getTime()) + " - "
				+ saturday.get(Calendar.DAY_OF_MONTH) + ", " + saturday.get(Calendar.YEAR),
				text(week, R.id.calendarWeekTitle));
		assertEquals("Su " + sunday.get(Calendar.DAY_OF_MONTH), text(week, R.id.calendarWeekSunDateText));
		CalendarWeekView view = (CalendarWeekView) shownView(week, R.id.calendarWeekViewFlipper);
		List<CalendarWeekView.Bubble> bubbles = bubbles(view);
		assertEquals(2, bubbles.size());
		// Bubble 0 is the 10:00 appointment and bubble 1 is the 15:00 task, matching their start
		// order.
		CalendarWeekView.Bubble appt = bubbles.get(0);
		assertEquals("Dentist", appt.title);
		assertEquals(CalendarWeekView.BubbleType.APPOINTMENT, appt.type);
		assertEquals(CalendarWeekView.BubbleType.TASK, bubbles.get(1).type);

		week.findViewById(R.id.calendarWeekRight).performClick();
		Calendar nextSunday = (Calendar) sunday.clone();
		nextSunday.add(Calendar.DAY_OF_MONTH, 7);
		assertEquals("Su " + nextSunday.get(Calendar.DAY_OF_MONTH), text(week, R.id.calendarWeekSunDateText));
		// A second change within 500 ms is ignored.
		week.findViewById(R.id.calendarWeekLeft).performClick();
		assertEquals("Su " + nextSunday.get(Calendar.DAY_OF_MONTH), text(week, R.id.calendarWeekSunDateText));
		// The next week has no items, so its view shows no bubbles.
		assertTrue(bubbles((CalendarWeekView) shownView(week, R.id.calendarWeekViewFlipper)).isEmpty());
		// Waits just past the 500 ms window so that the move back is accepted.
		Thread.sleep(550);
		week.findViewById(R.id.calendarWeekLeft).performClick();
		assertEquals("Su " + sunday.get(Calendar.DAY_OF_MONTH), text(week, R.id.calendarWeekSunDateText));

		view = (CalendarWeekView) shownView(week, R.id.calendarWeekViewFlipper);
		// Tapping the appointment bubble opens the detail page. Its intent carries the event id
		// and the instance start in milliseconds, which here is Wednesday 10:00.
		tap(view, bubbles(view).get(0).bubbleBounds);
		ApptDetailActivity detail = (ApptDetailActivity) AppHost.page(main);
		assertEquals(bubbles(view).get(0).appt.event.getEventId(), detail.getIntent().getLongExtra("eventId", -1));
		assertEquals(Fixtures.at(wednesday, 10, 0).getTime(), detail.getIntent().getLongExtra("eventInstanceStart", -1));
	}

	@Test
	public void dayShowsClippedBubblesMovesByDayAndOpensATappedAppointment() throws Exception {
		Calendar day = Fixtures.day(15);
		Calendar before = (Calendar) day.clone();
		before.add(Calendar.DAY_OF_MONTH, -1);
		// Night shift starts the evening before, so its bubble is clipped to start at the day's
		// midnight.
		Fixtures.appointment(1, Category.GREEN, "Night shift", Fixtures.at(before, 22, 0), Fixtures.at(day, 2, 0));
		Fixtures.appointment(1, Category.RED, "Standup", Fixtures.at(day, 9, 0), Fixtures.at(day, 9, 30));
		Fixtures.appointment(1, Category.BLUE, "Review", Fixtures.at(day, 9, 15), Fixtures.at(day, 10, 0));
		// A task with no start and no due date produces no bubble, so the three bubbles are the
		// three appointments.
		Fixtures.task("Undated", Category.YELLOW, Priority.NORMAL, null, null, false);
		MainActivity main = AppHost.startMain(0);
		CalendarDayActivity dayPage = (CalendarDayActivity) AppHost.open(main, CalendarDayActivity.class,
				"dateExtra", day.getTime());

		assertEquals(new SimpleDateFormat("EEEE MMM d yyyy").format(day.getTime()), text(dayPage, R.id.calendarDayTitle));
		CalendarDayView view = (CalendarDayView) shownView(dayPage, R.id.calendarDayViewFlipper);
		List<CalendarDayView.Bubble> bubbles = bubbles(view);
		assertEquals(3, bubbles.size());
		assertEquals("Night shift", bubbles.get(0).title);
		assertEquals(day.getTime(), bubbles.get(0).startTime);
		// Bubbles starting within 30 minutes of each other share the width side by side.
		RectF standup = bubbles.get(1).bubbleBounds;
		RectF review = bubbles.get(2).bubbleBounds;
		assertEquals(standup.width(), review.width(), 0.01);
		assertTrue(review.left >= standup.right - 0.01);

		dayPage.findViewById(R.id.calendarDayRight).performClick();
		Calendar next = (Calendar) day.clone();
		next.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(new SimpleDateFormat("EEEE MMM d yyyy").format(next.getTime()), text(dayPage, R.id.calendarDayTitle));
		// The day after has no items, so after moving right the view shows no bubbles.
		assertTrue(bubbles((CalendarDayView) shownView(dayPage, R.id.calendarDayViewFlipper)).isEmpty());
		// Waits past the 500 ms lock so the move back to the seeded day is accepted.
		Thread.sleep(550);
		dayPage.findViewById(R.id.calendarDayLeft).performClick();

		view = (CalendarDayView) shownView(dayPage, R.id.calendarDayViewFlipper);
		// Index 1 is Standup, the 9:00 bubble, behind Night shift, which is clipped to midnight.
		CalendarDayView.Bubble standupBubble = bubbles(view).get(1);
		tap(view, standupBubble.bubbleBounds);
		assertEquals(standupBubble.appt.event.getEventId(),
				((ApptDetailActivity) AppHost.page(main)).getIntent().getLongExtra("eventId", -1));
	}

	@Test
	public void weekAndDayMenusOpenTheirScreens() {
		Calendar day = Fixtures.day(15);
		MainActivity main = AppHost.startMain(0);
		AppHost.open(main, CalendarWeekActivity.class, "dateExtra", day.getTime());
		AppHost.chooseMenuItem(main, R.id.weekMenuMonthButton);
		// The week's month item passes the Sunday of the shown week rather than the day that
		// opened it.
		assertEquals(sundayOf(day).getTime(), AppHost.page(main).getIntent().getSerializableExtra("calMonthDateExtra"));
		AppHost.back(main);
		AppHost.chooseMenuItem(main, R.id.weekMenuFilterButton);
		assertEquals("both", AppHost.page(main).getIntent().getStringExtra("mode"));
		AppHost.back(main);
		AppHost.chooseMenuItem(main, R.id.weekMenuAddApptButton);
		assertTrue(AppHost.page(main) instanceof ApptEditActivity);
		AppHost.back(main);
		AppHost.chooseMenuItem(main, R.id.weekMenuAddTaskButton);
		assertTrue(AppHost.page(main) instanceof TaskEditActivity);
		AppHost.back(main);
		// The week's Today item opens a day page showing the current date.
		AppHost.chooseMenuItem(main, R.id.weekMenuTodayButton);
		CalendarDayActivity dayPage = (CalendarDayActivity) AppHost.page(main);
		assertEquals(new SimpleDateFormat("EEEE MMM d yyyy").format(new Date()), text(dayPage, R.id.calendarDayTitle));

		AppHost.back(main);
		AppHost.open(main, CalendarDayActivity.class, "dateExtra", day.getTime());
		// Each day-menu item passes the shown day itself under its own extra key.
		AppHost.chooseMenuItem(main, R.id.dayMenuWeekButton);
		assertEquals(day.getTime(), AppHost.page(main).getIntent().getSerializableExtra("dateExtra"));
		AppHost.back(main);
		AppHost.chooseMenuItem(main, R.id.dayMenuMonthButton);
		assertEquals(day.getTime(), AppHost.page(main).getIntent().getSerializableExtra("calMonthDateExtra"));
		AppHost.back(main);
		AppHost.chooseMenuItem(main, R.id.dayMenuAddApptButton);
		assertEquals(day.getTime(), AppHost.page(main).getIntent().getSerializableExtra("apptDateExtra"));
		AppHost.back(main);
		AppHost.chooseMenuItem(main, R.id.dayMenuAddTaskButton);
		assertEquals(day.getTime(), AppHost.page(main).getIntent().getSerializableExtra("taskDateExtra"));
		AppHost.back(main);
		AppHost.chooseMenuItem(main, R.id.dayMenuTodayButton);
		assertEquals(new SimpleDateFormat("EEEE MMM d yyyy").format(new Date()),
				text(AppHost.page(main), R.id.calendarDayTitle));
	}

	@Test
	public void weekAroundALeapDayStartsOnItsSunday() {
		MainActivity main = AppHost.startMain(0);
		// clear then set gives midnight on March 1 2028, a Wednesday. Its week runs from Sunday
		// Feb 27 through Saturday Mar 4 and includes the leap day Feb 29 on Tuesday.
		Calendar march1 = Calendar.getInstance();
		march1.clear();
		march1.set(2028, Calendar.MARCH, 1);
		CalendarWeekActivity week = (CalendarWeekActivity) AppHost.open(main, CalendarWeekActivity.class,
				"dateExtra", march1.getTime());
		// The header takes its month from Sunday only, so a week that crosses into March reads
		// "Feb 27 - 4, 2028".
		assertEquals("Feb 27 - 4, 2028", text(week, R.id.calendarWeekTitle));
		assertEquals("Tu 29", text(week, R.id.calendarWeekTueDateText));
		assertEquals("We 1", text(week, R.id.calendarWeekWedDateText));
	}

	@Test
	public void weekDrawsTheSundayOfAnEarlierAppointmentAndEndsASaturdayOneOnTime() {
		// The week is built around day 15's Sunday. Trip runs from the previous Saturday at 20:00
		// to Monday at 10:00, so it shows only its in-week parts.
		Calendar sunday = sundayOf(Fixtures.day(15));
		Calendar saturday = (Calendar) sunday.clone();
		saturday.add(Calendar.DAY_OF_MONTH, 6);
		Calendar lastSaturday = (Calendar) sunday.clone();
		lastSaturday.add(Calendar.DAY_OF_MONTH, -1);
		Calendar monday = (Calendar) sunday.clone();
		monday.add(Calendar.DAY_OF_MONTH, 1);
		Fixtures.appointment(1, Category.GREEN, "Trip", Fixtures.at(lastSaturday, 20, 0), Fixtures.at(monday, 10, 0));
		// Brunch sits on the week's last day and must end at 11:00, not be stretched or clipped.
		Fixtures.appointment(1, Category.RED, "Brunch", Fixtures.at(saturday, 10, 0), Fixtures.at(saturday, 11, 0));
		// Crossing midnight in under a day, and running from Thursday to Saturday morning.
		Calendar tuesday = (Calendar) sunday.clone();
		tuesday.add(Calendar.DAY_OF_MONTH, 2);
		Calendar wednesday = (Calendar) sunday.clone();
		wednesday.add(Calendar.DAY_OF_MONTH, 3);
		Calendar thursday = (Calendar) sunday.clone();
		thursday.add(Calendar.DAY_OF_MONTH, 4);
		Fixtures.appointment(1, Category.BLUE, "Gig", Fixtures.at(tuesday, 21, 0), Fixtures.at(wednesday, 1, 30));
		Fixtures.appointment(1, Category.BLUE, "Fair", Fixtures.at(thursday, 10, 0), Fixtures.at(saturday, 9, 0));
		// Tasks with a start and a due date are split by calendar day the same way.
		Fixtures.task("Night watch", Category.RED, Priority.NORMAL, Fixtures.at(monday, 20, 0), Fixtures.at(tuesday, 10, 0), false);
		Calendar friday = (Calendar) sunday.clone();
		friday.add(Calendar.DAY_OF_MONTH, 5);
		Fixtures.task("Drive", Category.RED, Priority.NORMAL, Fixtures.at(wednesday, 18, 0), Fixtures.at(friday, 11, 0), false);
		MainActivity main = AppHost.startMain(0);
		CalendarWeekActivity week = (CalendarWeekActivity) AppHost.open(main, CalendarWeekActivity.class,
				"dateExtra", sunday.getTime());

		// Trip starts and Brunch's end are collected apart. Every other bubble becomes "title EEE
		// HH:mm-EEE HH:mm" and is sorted by string, so the map's order does not matter; "Drive
		// Fri" sorts before "Drive Thu".
		List<Date> tripStarts = new ArrayList<Date>();
		List<String> spans = new ArrayList<String>();
		Date brunchEnd = null;
		SimpleDateFormat format = new SimpleDateFormat("EEE HH:mm");
		for (CalendarWeekView.Bubble bubble : bubbles((CalendarWeekView) shownView(week, R.id.calendarWeekViewFlipper))) {
			if (bubble.title.equals("Trip")) {
				tripStarts.add(bubble.startTime);
			} else if (bubble.title.equals("Brunch")) {
				brunchEnd = bubble.endTime;
			} else {
				spans.add(bubble.title + " " + format.format(bubble.startTime) + "-" + format.format(bubble.endTime));
			}
		}
		// Trip yields two bubbles in this week, the first starting at Sunday midnight, because its
		// Saturday part lies in the previous week.
		assertEquals(2, tripStarts.size());
		assertEquals(sunday.getTime(), tripStarts.get(0));
		assertEquals(Fixtures.at(saturday, 11, 0), brunchEnd);
		java.util.Collections.sort(spans);
		// Each split part ends at 23:59 on every day but its last, and later parts start at 00:00.
		// Gig covers only 4.5 hours but is still split in two, and Fair's middle Friday is a full
		// 00:00 to 23:59 part.
		assertEquals("[Drive Fri 00:00-Fri 11:00, Drive Thu 00:00-Thu 23:59, Drive Wed 18:00-Wed 23:59, "
				+ "Fair Fri 00:00-Fri 23:59, Fair Sat 00:00-Sat 09:00, Fair Thu 10:00-Thu 23:59, "
				+ "Gig Tue 21:00-Tue 23:59, Gig Wed 00:00-Wed 01:30, "
				+ "Night watch Mon 20:00-Mon 23:59, Night watch Tue 00:00-Tue 10:00]", spans.toString());
	}

	@Test
	public void viewsScrollToTheHourCountedFromTheDayStart() {
		MainActivity main = AppHost.startMain(0);
		// Sets the day start to 10:00. An hour is 60 dp, converted to pixels by the display
		// density.
		SettingsManager.getInstance(main).setDayStartTime(10, 0);
		float hourHeight = 60 * main.getResources().getDisplayMetrics().density;
		// Hour 12 is two hours after the 10:00 day start, so the offset is 2 hour heights,
		// truncated to int. At density 1.0 that is 120.
		assertEquals((int) (2 * hourHeight), new CalendarWeekView(main).getYScrollOffsetForHour(12));
		assertEquals((int) (2 * hourHeight), new CalendarDayView(main).getYScrollOffsetForHour(12));
	}
}
