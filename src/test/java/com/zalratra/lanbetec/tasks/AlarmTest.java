/*
 * Checks task alarms scheduled through AlarmManager, using Robolectric's shadow to list, inspect
 * and fire them. One test saves a task through the edit form with a 15-minute alert and the Bell
 * sound, fires the scheduled alarm, and checks both the notification and the activity its intent
 * opens. The other test seeds tasks directly, checks which of them get scheduled, and checks that
 * deleting a task cancels its alarm.
 */
package com.zalratra.lanbetec.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zalratra.lanbetec.AppHost;
import com.zalratra.lanbetec.Fixtures;
import com.zalratra.lanbetec.Forms;
import com.zalratra.lanbetec.MainActivity;
import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.model.Alarm;
import com.zalratra.lanbetec.model.Alert;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.Priority;
import com.zalratra.lanbetec.model.task.Task;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	@Before
	public void setUp() {
		AppHost.freshApp();
	}

	static ShadowAlarmManager alarms() {
		// Each call wraps the application's AlarmManager again, so every list reflects the alarms
		// scheduled at the moment of the call.
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void savedTaskAlarmNotifiesWithItsSoundAndOpensTheTasksTab() {
		MainActivity main = AppHost.startMain(1);
		TasksTest.tasksPage(main);
		AppHost.chooseMenuItem(main, R.id.addTaskButton);
		TaskEditActivity edit = (TaskEditActivity) AppHost.page(main);
		((EditText) edit.findViewById(R.id.taskTitle)).setText("Call plumber");
		Calendar day = Fixtures.daysFromToday(2);
		Forms.pickDate(edit, R.id.taskStartDateButton, day);
		Forms.pickTime(edit, R.id.taskStartTimeButton, 9, 0);
		Forms.select(edit, R.id.taskAlert, "15 Minutes before");
		// Options are picked by their visible label; "Bell" is checked below against
		// Alarm.ALARM2's sound.
		Forms.select(edit, R.id.taskAlarm, "Bell");
		edit.findViewById(R.id.saveTaskButton).performClick();

		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(1, scheduled.size());
		ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
		// RTC_WAKEUP means the trigger time is wall-clock milliseconds and that the alarm wakes
		// the device.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(Fixtures.at(day, 9, 45).getTime(), alarm.getTriggerAtMs());

		// Firing sends the alarm's pending intent, and idling lets the receiver post its
		// notification.
		alarms().fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// Column 0 of the task's row is used as the id, and the notification is looked up by that
		// id cast to int.
		long id = TasksTest.row("Call plumber").getLong(0);
		Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) id);
		assertEquals("Day-Timer Task Alert", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Call plumber", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Day-Timer Task Alert: Call plumber", notification.tickerText.toString());
		assertEquals(Alarm.ALARM2.getAlarmSoundUri(), notification.sound);

		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// Starting the content intent opens MainActivity on tab 1 with the tasks page showing.
		MainActivity opened = (MainActivity) AppHost.start(open);
		assertEquals(1, opened.getTabHost().getCurrentTab());
		assertTrue(AppHost.page(opened) instanceof TasksActivity);
	}

	@Test
	public void onDateOfEventFiresAtMidnightAndOnlyFutureAlertedOpenRowsAreScheduled() {
		// Three tasks are seeded: one with DATE_OF_EVENT, one with no alert set, and one in the
		// past with a 15-minute alert. Only the first is expected to be scheduled.
		Calendar day = Fixtures.daysFromToday(3);
		Task onDate = Fixtures.task("Anniversary", Category.RED, Priority.NORMAL, null, Fixtures.at(day, 15, 0), false);
		onDate.alert = Alert.DATE_OF_EVENT;
		assertTrue(AppHost.db().updateTask(onDate));
		Fixtures.task("Quiet", Category.NONE, Priority.NORMAL, null, Fixtures.at(day, 15, 0), false);
		Task past = Fixtures.task("Missed", Category.NONE, Priority.NORMAL, null,
				Fixtures.at(Fixtures.daysFromToday(-1), 9, 0), false);
		past.alert = Alert.FIFTEEN_MINUTES;
		assertTrue(AppHost.db().updateTask(past));

		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(1, scheduled.size());
		// The expected trigger is day's own milliseconds, the start of the event day per the test
		// name, not the task's 15:00 time.
		assertEquals(day.getTimeInMillis(), scheduled.get(0).getTriggerAtMs());

		// Deleting the task also removes its alarm, leaving nothing scheduled.
		assertTrue(AppHost.db().deleteTask(onDate));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}
}
