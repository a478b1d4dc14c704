package com.zalratra.lanbetec.calendar;

import com.zalratra.lanbetec.AppHost;
import com.zalratra.lanbetec.MainActivity;
import com.zalratra.lanbetec.R;

import java.util.Calendar;

/** Reaches the day view's task bubbles from tests outside the calendar package. */
public final class CalendarTaskBubbles {

	private CalendarTaskBubbles() {
	}

	/** Opens the day in the calendar tab and taps its first task bubble. */
	public static void tapTaskBubble(MainActivity main, Calendar day) {
		CalendarDayActivity dayPage = (CalendarDayActivity) AppHost.open(main, CalendarDayActivity.class,
				"dateExtra", day.getTime());
		CalendarDayView view = (CalendarDayView) WeekDayViewTest.shownView(dayPage, R.id.calendarDayViewFlipper);
		for (CalendarDayView.Bubble bubble : WeekDayViewTest.bubbles(view)) {
			if (bubble.task != null) {
				WeekDayViewTest.tap(view, bubble.bubbleBounds);
				return;
			}
		}
		throw new AssertionError("No task bubble");
	}
}
