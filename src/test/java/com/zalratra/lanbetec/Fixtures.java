/*
 * Builds test data: midnight Calendars for a day of the current month or a number of days from
 * today, Dates at a given hour and minute of such a day, and appointments and tasks stored through
 * AppHost.db(). Each store call is asserted, so a refused save fails the test at setup and never
 * later. Tests usually pass a Calendar from day or daysFromToday into at to get start and end
 * times.
 */
package com.zalratra.lanbetec;

import static org.junit.Assert.assertTrue;

import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.Priority;
import com.zalratra.lanbetec.model.appt.Appointment;
import com.zalratra.lanbetec.model.task.Task;

import java.util.Calendar;
import java.util.Date;

/** Days, and appointments and tasks stored through the app's own DatabaseHelper. */
public final class Fixtures {

	private Fixtures() {
	}

	/** Midnight of the given day of the current month. */
	public static Calendar day(int dayOfMonth) {
		Calendar cal = daysFromToday(0);
		// Calendar is lenient by default, so a day past the month's end rolls forward: 31 in a
		// 30-day month gives the 1st of the next month.
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		return cal;
	}

	/** Midnight, the given number of days from today. */
	public static Calendar daysFromToday(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public static Date at(Calendar day, int hour, int minute) {
		// Cloned so the caller's midnight Calendar stays unchanged and can be reused for other
		// times; seconds and milliseconds stay zero from it.
		Calendar cal = (Calendar) day.clone();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		return cal.getTime();
	}

	public static Appointment appointment(long calendarId, Category category, String title, Date start, Date end) {
		Appointment appt = new Appointment();
		appt.category = category;
		appt.event.setTitle(title);
		appt.event.setCalendarId(calendarId);
		appt.event.setStartDate(start);
		appt.event.setEndDate(end);
		assertTrue(AppHost.db().saveAppointment(appt));
		return appt;
	}

	public static Task task(String title, Category category, Priority priority, Date start, Date due,
			boolean completed) {
		Task task = new Task();
		task.title = title;
		task.category = category;
		task.priority = priority;
		task.startDate = start;
		task.dueDate = due;
		task.completed = completed;
		task.syncDate = new Date();
		assertTrue(AppHost.db().createTask(task));
		return task;
	}
}
