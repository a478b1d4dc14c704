/*
 * Checks two-way task sync between the local tasks table and TasksServer. Each test stores a login
 * in SettingsManager, seeds server and local tasks, and starts MainActivity; sync() then runs the
 * started TaskSyncService under Robolectric until it stops itself. Results are read back from the
 * database, from the server's task map and from broadcast intents. The tests cover storing the
 * login form, the first merge, later conflict resolution by sync date, deletes made on the server,
 * and runs that change nothing when there is no account or the login is refused.
 */
package com.zalratra.lanbetec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalratra.lanbetec.AppHost;
import com.zalratra.lanbetec.Fixtures;
import com.zalratra.lanbetec.MainActivity;
import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.Priority;
import com.zalratra.lanbetec.model.task.Task;
import com.zalratra.lanbetec.settings.SettingsActivity;
import com.zalratra.lanbetec.settings.SettingsManager;
import com.zalratra.lanbetec.tasks.TasksActivity;
import com.zalratra.lanbetec.tasks.TasksTest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.TasksServer;

@RunWith(RobolectricTestRunner.class)
public class TaskSyncTest {

	private SettingsManager settings;

	@Before
	public void setUp() {
		AppHost.freshApp();
		settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
	}

	static String stamp(long offsetMillis) {
		// Formats the current time plus an offset with a numeric zone. For example, -3600000 gives
		// a time one hour ago; the result is used as a task's dueDate or syncDate.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(System.currentTimeMillis() + offsetMillis));
	}

	static JSONObject serverTask(String subject, long syncOffsetMillis) throws Exception {
		// The task is not completed and not deleted, is due one day (86400000 ms) ahead, and has
		// its syncDate shifted by syncOffsetMillis, which lets tests choose which side is newer.
		return new JSONObject().put("subject", subject).put("notes", "from Outlook").put("completed", false)
				.put("deleted", false).put("dueDate", stamp(86400000L)).put("syncDate", stamp(syncOffsetMillis));
	}

	/** Runs the service that MainActivity started on its last resume, until it stops itself. */
	static TaskSyncService sync(MainActivity main) {
		Intent started = null;
		// Drains the queue of started services and keeps the last one, so starts from earlier
		// resumes are skipped. If no service was started, started stays null and the next line
		// throws.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			started = next;
		}
		assertEquals(TaskSyncService.class.getName(), started.getComponent().getClassName());
		final ServiceController<TaskSyncService> service = Robolectric.buildService(TaskSyncService.class, started);
		// Passes flags 0 and start id 1, then idles until the service stops itself, so the sync's
		// background work is done before any assertion.
		service.create().startCommand(0, 1);
		AppHost.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		return service.get();
	}

	/** Stores the Outlook login in the settings; the server's account for it. */
	long outlookAccount() {
		settings.setOutlookUsername("ann");
		settings.setOutlookPassword("pw");
		// The returned id is the server account used to add and read that login's tasks.
		return TasksServer.signIn("ann", "pw");
	}

	static boolean tasksChangedWasSent() {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.zalratra.lanbetec.intents.TASKS_CHANGED_ACTION".equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	static int rowCount() {
		// Counts every row in the tasks table directly through the app's database helper.
		return AppHost.db().getReadableDatabase().query("tasks", null, null, null, null, null, null).getCount();
	}

	@Test
	public void loginScreenStoresTheAccountAsItIsTyped() {
		MainActivity main = AppHost.startMain(4);
		AppHost.page(main).findViewById(R.id.settingsOutlookTasksButton).performClick();
		ViewGroup holder = (ViewGroup) AppHost.page(main).findViewById(R.id.settings_item_layout_holder);
		// Child 0 of the first and second rows holds the username and the password field; each
		// value is stored as it is typed, without a save.
		EditText user = (EditText) ((ViewGroup) holder.getChildAt(0)).getChildAt(0);
		EditText password = (EditText) ((ViewGroup) holder.getChildAt(1)).getChildAt(0);
		user.requestFocus();
		user.setText("ann");
		password.requestFocus();
		password.setText("secret");
		assertEquals("ann", settings.getOutlookUsername());
		assertEquals("secret", settings.getOutlookPassword());
		((ViewGroup) holder.getChildAt(1)).getChildAt(1).performClick();
		assertTrue(AppHost.page(main) instanceof SettingsActivity);
	}

	@Test
	public void firstSyncBringsBothSidesTogether() throws Exception {
		long account = outlookAccount();
		// The server task's syncDate is an hour in the past. serverNumber is the id the server
		// assigned, later matched against the local serverID column.
		int serverNumber = TasksServer.addTask(account, serverTask("Server task", -3600000L));
		Fixtures.task("Local task", Category.NONE, Priority.NORMAL, null, null, false);
		MainActivity main = AppHost.startMain(1);
		TasksTest.tasksPage(main);

		sync(main);
		Cursor fromServer = TasksTest.row("Server task");
		assertEquals(serverNumber, fromServer.getInt(fromServer.getColumnIndex("serverID")));
		assertEquals("from Outlook", fromServer.getString(fromServer.getColumnIndex("notes")));
		assertFalse(fromServer.isNull(fromServer.getColumnIndex("dueDate")));
		Cursor local = TasksTest.row("Local task");
		// The local task now carries the serverID assigned when it was uploaded, which keys into
		// the server's task map.
		int localNumber = local.getInt(local.getColumnIndex("serverID"));
		assertEquals("Local task", TasksServer.tasks(account).get(localNumber).getString("subject"));
		assertTrue(tasksChangedWasSent());
		TasksActivity tasks = TasksTest.tasksPage(main);
		// The task list may fill in after the sync, so the test idles until the server task
		// appears before checking the local one.
		AppHost.idleUntil(() -> TasksTest.rows(tasks).contains("Server task"));
		assertTrue(TasksTest.rows(tasks).contains("Local task"));
	}

	@Test
	public void laterSyncKeepsTheLaterSideAndDropsTasksDeletedOnTheServer() throws Exception {
		long account = outlookAccount();
		int serverEdited = TasksServer.addTask(account, serverTask("A", -3600000L));
		int localEdited = TasksServer.addTask(account, serverTask("B", -3600000L));
		int deleted = TasksServer.addTask(account, serverTask("C", -3600000L));
		MainActivity main = AppHost.startMain(1);
		sync(main);
		assertEquals(3, rowCount());

		Map<Integer, JSONObject> onServer = TasksServer.tasks(account);
		// A's server copy gets a syncDate an hour ahead, newer than the local copy, so the
		// server's title wins. B's server copy keeps its hour-old syncDate while the local B is
		// stamped now, so the local title wins and is pushed to the server.
		onServer.get(serverEdited).put("subject", "A from Outlook").put("syncDate", stamp(3600000L));
		onServer.get(localEdited).put("subject", "B from Outlook");
		// Marking C as deleted on the server removes its local row, leaving 2 of the 3 rows.
		onServer.get(deleted).put("deleted", true);
		Task b = AppHost.db().taskWithSelection("title = 'B'", null);
		b.title = "B edited here";
		b.syncDate = new Date();
		assertTrue(AppHost.db().updateTask(b));

		main = AppHost.startMain(1);
		sync(main);
		TasksTest.row("A from Outlook");
		TasksTest.row("B edited here");
		assertEquals("B edited here", TasksServer.tasks(account).get(localEdited).getString("subject"));
		assertEquals(2, rowCount());
	}

	@Test
	public void withoutAnAccountOrWithARefusedLoginNothingChanges() throws Exception {
		Fixtures.task("Local task", Category.NONE, Priority.NORMAL, null, null, false);
		MainActivity main = AppHost.startMain(0);
		sync(main);
		// With no login stored, the service sends no request to the server.
		assertEquals(0, TasksServer.requestCount());

		TasksServer.signIn("ann", "right");
		settings.setOutlookUsername("ann");
		settings.setOutlookPassword("wrong");
		main = AppHost.startMain(0);
		sync(main);
		// After the wrong password, the request count stands at one, the local task keeps a null
		// serverID, and no TASKS_CHANGED broadcast is sent.
		assertEquals(1, TasksServer.requestCount());
		assertEquals(1, rowCount());
		assertTrue(TasksTest.row("Local task").isNull(TasksTest.row("Local task").getColumnIndex("serverID")));
		assertFalse(tasksChangedWasSent());
	}
}
