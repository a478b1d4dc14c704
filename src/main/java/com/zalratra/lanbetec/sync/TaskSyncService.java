/*
 * Syncs local tasks with a remote JSON service as a started, unbound service. onCreate shows an
 * ongoing notification, reads the stored credentials and runs TaskSyncTask, and the task stops the
 * service when it finishes. The task logs in to get a user id, downloads the user's tasks and
 * merges them into the database in a single transaction. It then posts local tasks that have no
 * server id, purges tasks marked deleted, and PUTs every downloaded task back. onDestroy clears
 * the notification and cancels any unfinished run. Listeners learn of changes through the
 * TASKS_CHANGED_ACTION broadcast.
 */
package com.zalratra.lanbetec.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.zalratra.lanbetec.App;
import com.zalratra.lanbetec.db.DatabaseHelper;
import com.zalratra.lanbetec.http.VersionedHttpClient;
import com.zalratra.lanbetec.model.task.Task;
import com.zalratra.lanbetec.settings.SettingsManager;
import com.zalratra.lanbetec.tasks.TasksActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskSyncService extends Service {
	
	private static final String SERVICE_URL = "https://tasks-backend.example/resources/";

	private static final String TAG = "TaskSyncService";
	
	public static final String TASKS_CHANGED_ACTION = "com.zalratra.lanbetec.intents.TASKS_CHANGED_ACTION";
	
	/**
	 * onDestroy cancels the notification by this same id.
	 */
	private static final int SYNCING_NOTIFICATION_ID = 0;
	
	private NotificationManager mNotificationManager;
	
	/**
	 * The field is null when the credentials are missing, because no task was started; onDestroy
	 * checks for that.
	 */
	private TaskSyncTask mTaskSyncTask;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// The notification is shown before the credential check, so even a run that stops at once
		// posts it. onDestroy then removes it.
		notifyBegan();
		
		String username = SettingsManager.getInstance(this).getOutlookUsername();
		String password = SettingsManager.getInstance(this).getOutlookPassword();
		
		// The work starts in onCreate, not in onStartCommand, so a second start while the service
		// is running does not begin a second sync.
		if (username == null || password == null || username.equals("") || password.equals("")) {
			stopSelf();
		} else {
			mTaskSyncTask = new TaskSyncTask();
			mTaskSyncTask.execute(username, password);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mNotificationManager.cancel(SYNCING_NOTIFICATION_ID);
		
		if (mTaskSyncTask != null && mTaskSyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			// cancel(true) interrupts the background thread. onPostExecute does not run for a
			// cancelled task.
			mTaskSyncTask.cancel(true);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: if the system kills the service, it is not recreated until something
		// starts it again.
		return Service.START_NOT_STICKY;
	}

	private void notifyBegan() {
		Notification notification = new Notification(android.R.drawable.ic_notification_overlay, "Syncing Tasks", System.currentTimeMillis());
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, TasksActivity.class), 0);
		
		notification.setLatestEventInfo(this, "Day-Timer", "Syncing Tasks...", contentIntent);
		
		// FLAG_NO_CLEAR keeps the user from dismissing the notification while the sync runs.
		notification.flags = Notification.FLAG_NO_CLEAR;
		
		mNotificationManager.notify(SYNCING_NOTIFICATION_ID, notification);
	}

	private final class TaskSyncTask extends AsyncTask<String, Void, Void> {

		private DatabaseHelper mDBHelper;

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the main thread before doInBackground, so mDBHelper is set
			// before any background step uses it.
			mDBHelper = ((App) getApplication()).getDBHelper();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				long userId = downloadUserIdFromServer(params[0], params[1]);

				// A user id of zero or less skips the whole sync without an error. A reply that is
				// not a number throws NumberFormatException, which the catch below handles.
				if (userId > 0) {
					Log.d(TAG, "Downloading Tasks");
					JSONArray serverTasks = downloadAllTasksFromServer(userId);

					Log.d(TAG, serverTasks.toString());

					Log.d(TAG, "Syncing Tasks");
					syncTasksWithUserId(serverTasks, userId);
				}
			} catch (Exception e) {
				Log.e(TAG, "TASK SYNC ERROR - STACK TRACE BELOW", e);
				broadcastTasksChanged();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// stopSelf runs after both a successful run and a caught failure.
			stopSelf();
		}
		
		private long downloadUserIdFromServer(String username, String password) throws IOException, JSONException {
			// The random query value (0 to Integer.MAX_VALUE - 1) makes each request URL
			// different. The same pattern is used for every request below.
			String url = String.format(SERVICE_URL + "userAccounts/?nonce=%d", new Random().nextInt(Integer.MAX_VALUE));
			
			HttpClient client = VersionedHttpClient.newInstance();
			
			try {
				HttpPost request = new HttpPost(url);
				
				JSONObject userObject = new JSONObject();
				userObject.put("userName", username);
				userObject.put("password", password);
				
				request.setEntity(new ByteArrayEntity(userObject.toString().getBytes("UTF-8")));
				request.setHeader("Content-type", "application/json");
				
				HttpResponse response = client.execute(request);
				
				String responseString = EntityUtils.toString(response.getEntity());
				
				// The whole response body must be the decimal user id; surrounding whitespace
				// would make parseLong throw.
				return Long.parseLong(responseString);
			} finally {
				VersionedHttpClient.close(client);
			}
		}
		
		private JSONArray downloadAllTasksFromServer(long userId) throws IOException, JSONException {
			String url = String.format(SERVICE_URL + "userAccounts/%d/?nonce=%d", userId, new Random().nextInt(Integer.MAX_VALUE));
			
			HttpClient client = VersionedHttpClient.newInstance();
			
			try {
				HttpGet request = new HttpGet(url);
				request.setHeader("Accept", "application/json");
				
				HttpResponse response = client.execute(request);
				
				String responseString = EntityUtils.toString(response.getEntity());
				JSONObject jsonObject = new JSONObject(responseString);
				
				if (jsonObject.isNull("tasks")) {
					return new JSONArray();
				}
				
				try {
					// A list with several tasks comes back as an array under "tasks.task".
					// getJSONArray throws when that value is a lone object, and the catch wraps
					// it.
					return jsonObject.getJSONObject("tasks").getJSONArray("task");
				} catch (JSONException e) {
					// A single task comes back as an object instead of an array
					JSONArray array = new JSONArray();
					array.put(jsonObject.getJSONObject("tasks").getJSONObject("task"));
					return array;
				}
			} finally {
				VersionedHttpClient.close(client);
			}
		}
		
		private void sendNewTasksToServer(long userId) throws JSONException, IOException {
			String url = String.format(SERVICE_URL + "tasks/?nonce=%d", new Random().nextInt(Integer.MAX_VALUE));
			
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			// Only rows with no server id are sent. Each one gets its own client, and the id from
			// the reply is saved through updateTask.
			Cursor c = db.query("tasks", null, "serverID IS NULL", null, null, null, null);
				
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					Task localTask = mDBHelper.createTaskObjectFromCursorValues(c);
					
					// Rows marked deleted are not posted. removeDeletedTasks runs after this
					// method, so such tasks never reach the server.
					if (!localTask.deleted) {
						JSONObject serverTask = new JSONObject();
						setServerTaskToLocalTaskValues(serverTask, localTask);
						
						HttpClient client = VersionedHttpClient.newInstance();
						
						try {
							HttpPost request = new HttpPost(url);
							serverTask.put("userAccountId", Long.toString(userId));
							request.setEntity(new ByteArrayEntity(serverTask.toString().getBytes("UTF-8")));
							request.setHeader("Content-type", "application/json");
							
							HttpResponse response = client.execute(request);
							
							String responseString = EntityUtils.toString(response.getEntity());
							
							localTask.serverID = Integer.parseInt(responseString);
							mDBHelper.updateTask(localTask);
						} finally {
							VersionedHttpClient.close(client);
						}
					}
					
					c.moveToNext();
				}
			}
			c.close();
		}
		
		private void sendSyncedTasksToServer(JSONArray serverTasks, long userId) throws JSONException, IOException {
			for (int i = 0; i < serverTasks.length(); i++) {
				JSONObject serverTask = serverTasks.getJSONObject(i);
				
				// Tasks without an "id" are skipped, because the URL needs the number that
				// extractServerId parses from it.
				if (!serverTask.isNull("id")) {
					String url = String.format(SERVICE_URL + "tasks/%d/%s/?nonce=%d", userId, extractServerId(serverTask), new Random().nextInt(Integer.MAX_VALUE));
					
					HttpClient client = VersionedHttpClient.newInstance();
					
					try {
						HttpPut request = new HttpPut(url);
						// The body is the downloaded object as it stands after
						// syncTasksWithUserId. When the local copy won, that object already holds
						// the local values; otherwise it goes back unchanged.
						request.setEntity(new ByteArrayEntity(serverTask.toString().getBytes("UTF-8")));
						request.setHeader("Content-type", "application/json");
						
						client.execute(request);
					} finally {
						VersionedHttpClient.close(client);
					}
				}
			}
		}

		private void syncTasksWithUserId(JSONArray serverTasks, long userId) throws Exception {
			Log.d(TAG, "Syncing Tasks From Server");
			
			boolean serverTaskDeleted;
			int serverTaskId;
			Date localSyncDate;
			Date serverSyncDate;
			List<Task> tasksToCreate = new ArrayList<Task>();
			List<Task> tasksToDelete = new ArrayList<Task>();
			List<Task> tasksToUpdate = new ArrayList<Task>();

			for (int i = 0; i < serverTasks.length(); i++) {
				JSONObject serverTask = serverTasks.getJSONObject(i);
				
				serverTaskDeleted = serverTask.getBoolean("deleted");
				serverTaskId = extractServerId(serverTask);
				
				// This first pass only reads. Changes are collected into three lists and written
				// later in one transaction. moveToFirst means only the first row with this server
				// id is used.
				SQLiteDatabase db = mDBHelper.getReadableDatabase();
				Cursor c = db.query("tasks", null,
						"serverID = " + serverTaskId, null, null, null, null);

				if (serverTaskDeleted) {
					if (c.moveToFirst()) {
						Task taskToDelete = mDBHelper.createTaskObjectFromCursorValues(c);
						tasksToDelete.add(taskToDelete);
					}
				} else {
					if (!c.moveToFirst()) {
						tasksToCreate.add(createNewTaskWithServerTask(serverTask));
					} else {
						Task localTask = mDBHelper.createTaskObjectFromCursorValues(c);
						
						serverSyncDate = stringToDate(serverTask.getString("syncDate"));
						localSyncDate = localTask.syncDate;
						
						// The more recently synced side wins
						if (serverSyncDate.after(localSyncDate)) {
							setLocalTaskToServerTaskValues(localTask, serverTask);
							tasksToUpdate.add(localTask);
						} else {
							// The local copy wins by overwriting the downloaded JSON object in
							// place. That object is what sendSyncedTasksToServer later PUTs, so no
							// local write is needed here.
							setServerTaskToLocalTaskValues(serverTask, localTask);
						}
					}
				}
				
				c.close();
			}

			Log.d(TAG, "Saving Tasks From Server");
			
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// The order is creates, then updates, then deletes. If any step returns false, the
				// exception skips setTransactionSuccessful, and endTransaction closes the
				// transaction without marking it successful.
				if (!mDBHelper.createTasks(tasksToCreate)) {
					throw new Exception("Error creating new Task");
				} else if (!mDBHelper.updateTasks(tasksToUpdate)) {
					throw new Exception("Error updating existing Task");
				} else if (!mDBHelper.deleteTasks(tasksToDelete)) {
					throw new Exception("Error deleting existing Task");
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
			broadcastTasksChanged();

			Log.d(TAG, "Sending New Local Tasks To Server");
			// This runs after the downloaded tasks are saved, so tasks created from the server
			// already have a server id and are not posted back.
			sendNewTasksToServer(userId);

			Log.d(TAG, "Destroying Tasks Marked For Deletion");
			mDBHelper.removeDeletedTasks();

			Log.d(TAG, "Sending Synced Local Tasks To Server");
			sendSyncedTasksToServer(serverTasks, userId);
		}

		private void setLocalTaskToServerTaskValues(Task localTask, JSONObject serverTask) throws JSONException {
			// optString gives null when the key is absent, and stringToDate turns null, or text it
			// cannot parse, into a null date.
			localTask.dueDate = stringToDate(serverTask.optString("dueDate", null));
			localTask.notes = serverTask.optString("notes", null);
			localTask.startDate = stringToDate(serverTask.optString("startDate", null));
			localTask.syncDate = new Date();
			localTask.completed = serverTask.getBoolean("completed");
			localTask.deleted = serverTask.getBoolean("deleted");
			localTask.title = serverTask.getString("subject");
		}

		private void setServerTaskToLocalTaskValues(JSONObject serverTask, Task localTask) throws JSONException {
			serverTask.put("dueDate", dateToString(localTask.dueDate));
			serverTask.put("notes", localTask.notes);
			serverTask.put("startDate", dateToString(localTask.startDate));
			serverTask.put("syncDate", dateToString(new Date()));
			serverTask.put("completed", localTask.completed);
			serverTask.put("deleted", localTask.deleted);
			serverTask.put("subject", localTask.title);
		}

		private Task createNewTaskWithServerTask(JSONObject serverTask) throws JSONException {
			// Category, priority, alarm, alert and type keep Task's defaults, and _id stays -1
			// until createTasks stores the row.
			Task task = new Task();
			task.dueDate = stringToDate(serverTask.optString("dueDate", null));
			task.notes = serverTask.optString("notes", null);
			task.serverID = extractServerId(serverTask);
			task.startDate = stringToDate(serverTask.optString("startDate", null));
			task.syncDate = new Date();
			task.completed = serverTask.getBoolean("completed");
			task.deleted = serverTask.getBoolean("deleted");
			task.title = serverTask.getString("subject");
			return task;
		}

		private void broadcastTasksChanged() {
			Intent tasksChangedBroadcast = new Intent(TASKS_CHANGED_ACTION);
			sendBroadcast(tasksChangedBroadcast);
		}

		private Date stringToDate(String dateString) {
			if (dateString == null){
				return null;
			} else {
				// Z expects a numeric zone offset such as -0500. A new formatter is built on each
				// call, so no formatter instance is shared between calls.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				
				Date date = null;
				
				try {
					date = formatter.parse(dateString);
				} catch (ParseException e) {}
				
				return date;
			}
		}
		
		private String dateToString(Date date) {
			if (date == null) {
				return null;
			} else {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				return formatter.format(date);
			}
		}
		
		// Parses the number between the last '(' and the final character of the id
		private int extractServerId(JSONObject serverTask) throws JSONException {
			String taskId = serverTask.getString("id");
			// For an id of "x(42)", the last '(' is at 1, so the substring from 2 up to length 5 -
			// 1 = 4 is "42", which gives 42. An id with no '(' is parsed from its first character.
			int openParenIndex = taskId.lastIndexOf("(");
			String serverId = taskId.substring(openParenIndex + 1, taskId.length() - 1);
			return Integer.parseInt(serverId);
		}

	}
	
}
