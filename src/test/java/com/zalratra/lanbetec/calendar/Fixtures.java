package com.zalratra.lanbetec.calendar;

import static org.junit.Assert.assertTrue;

import com.zalratra.lanbetec.AppHost;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.appt.Appointment;
import com.zalratra.lanbetec.model.task.Task;

import java.util.Calendar;
import java.util.Date;

/** Appointments and tasks stored through the app's own DatabaseHelper. */
final class Fixtures {

	private Fixtures() {
	}

	/** Midnight of the given day of the current month. */
	static Calendar day(int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	static Date at(Calendar day, int hour, int minute) {
		Calendar cal = (Calendar) day.clone();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		return cal.getTime();
	}

	static Appointment appointment(Category category, String title, Date start, Date end) {
		Appointment appt = new Appointment();
		appt.category = category;
		appt.event.setTitle(title);
		appt.event.setCalendarId(1);
		appt.event.setStartDate(start);
		appt.event.setEndDate(end);
		assertTrue(AppHost.db().saveAppointment(appt));
		return appt;
	}

	static Task task(Category category, String title, Date start, Date due) {
		Task task = new Task();
		task.category = category;
		task.title = title;
		task.startDate = start;
		task.dueDate = due;
		task.syncDate = new Date();
		assertTrue(AppHost.db().createTask(task));
		return task;
	}
}
