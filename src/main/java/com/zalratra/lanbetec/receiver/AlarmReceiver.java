/*
 * Turns an alarm broadcast into a status-bar notification. The intent's data URI carries the
 * notification id as a decimal string, and its extras carry the task title and an optional sound
 * URI. Tapping the notification opens MainActivity.
 */
package com.zalratra.lanbetec.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalratra.lanbetec.MainActivity;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The data URI must be a plain integer string such as "42", or parseInt throws
		// NumberFormatException. Posting again with the same id replaces that notification.
		int notificationId = Integer.parseInt(intent.getData().toString());
		String taskTitle = intent.getExtras().getString("title");
		Uri taskAlarmUri = intent.getExtras().getParcelable("alarm");
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = android.R.drawable.ic_notification_overlay;
		CharSequence tickerText = "Day-Timer Task Alert: " + taskTitle;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		CharSequence contentTitle = "Day-Timer Task Alert";
		CharSequence contentText = taskTitle;
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// open the main screen on the second tab
		notificationIntent.putExtra(MainActivity.TAB_INDEX_EXTRA, 1);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every alert share one PendingIntent, and
		// the newest intent's extras replace the old ones.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		// Without a sound URI the notification keeps its default sound field.
		if (taskAlarmUri != null) {
			notification.sound = taskAlarmUri;
		}
		mNotificationManager.notify(notificationId, notification);	
	}

}
