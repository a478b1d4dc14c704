/*
 * Robolectric tests that drive the tasks tab of MainActivity from the screen down to the database.
 * They seed tasks through Fixtures, read the list back as it is drawn, work the filter, edit,
 * detail and delete pages, and check the rows stored in the "tasks" table. The static helpers turn
 * the list view and the table into plain strings and cursors that the assertions compare, and the
 * public ones can be used from other test classes. Pages change and dialogs appear through posted
 * work, so clicks are usually followed by idling the main looper before anything is read.
 */
package com.zalratra.lanbetec.tasks;

import static com.zalratra.lanbetec.Forms.pickDate;
import static com.zalratra.lanbetec.Forms.pickTime;
import static com.zalratra.lanbetec.Forms.select;
import static com.zalratra.lanbetec.Forms.selected;
import static com.zalratra.lanbetec.Forms.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalratra.lanbetec.AppHost;
import com.zalratra.lanbetec.Fixtures;
import com.zalratra.lanbetec.MainActivity;
import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.filter.FilterActivity;
import com.zalratra.lanbetec.model.Alert;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.ClockType;
import com.zalratra.lanbetec.model.Priority;
import com.zalratra.lanbetec.model.task.Task;
import com.zalratra.lanbetec.settings.SettingsManager;
import com.zalratra.lanbetec.sync.TaskSyncService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

	/**
	 * Calls AppHost.freshApp before each test; every test then seeds its own tasks and settings.
	 */
	@Before
	public void setUp() {
		AppHost.freshApp();
	}

	/**
	 * The list gets its adapter only once a build of the list has run, so this waits for a
	 * non-null adapter; calling rows before that would fail on a null adapter.
	 */
	public static TasksActivity tasksPage(MainActivity main) {
		final TasksActivity tasks = (TasksActivity) AppHost.page(main);
		AppHost.idleUntil(() -> tasks.getListView().getAdapter() != null);
		return tasks;
	}

	/** The list as shown: section headers as "# text", rows by title. */
	public static List<String> rows(TasksActivity tasks) {
		ListView list = tasks.getListView();
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each view is built fresh with a null convertView, so no recycled view can carry
			// another row's text into the result.
			View row = adapter.getView(i, null, list);
			// Disabled positions are section headers: their text comes from the first child of the
			// header ViewGroup rather than from list_item_text, with "# " in front so it matches
			// header(...) and "# No Due Date".
			if (adapter.isEnabled(i)) {
				rows.add(((TextView) row.findViewById(R.id.list_item_text)).getText().toString());
			} else {
				rows.add("# " + ((TextView) ((ViewGroup) row).getChildAt(0)).getText());
			}
		}
		return rows;
	}

	/**
	 * Finds the row whose title matches and returns its left-side view, which carries the category
	 * colour, the check drawable and the width the tests check. Header rows have no
	 * list_item_text, so the null check skips them, and AssertionError is thrown when no task row
	 * matches.
	 */
	static View rowBox(TasksActivity tasks, String title) {
		ListView list = tasks.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.list_item_text);
			if (text != null && text.getText().toString().equals(title)) {
				return row.findViewById(R.id.list_item_left_view);
			}
		}
		throw new AssertionError("No row " + title);
	}

	/**
	 * Clicks the first enabled row whose drawn title equals the given one, then idles the main
	 * looper so the page it opens is in place before the caller reads AppHost.page. rows(tasks)
	 * rebuilds every row view on each pass of the loop.
	 */
	static void openRow(MainActivity main, TasksActivity tasks, String title) {
		ListView list = tasks.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (list.getAdapter().isEnabled(i) && rows(tasks).get(i).equals(title)) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("No row " + title);
	}

	/**
	 * Queries the table directly and asserts that at least one row has the title; the cursor is
	 * returned on the first match and the caller owns it.
	 */
	public static Cursor row(String title) {
		Cursor c = AppHost.db().getReadableDatabase().query("tasks", null, "title = ?", new String[] { title },
				null, null, null);
		assertTrue(title, c.moveToFirst());
		return c;
	}

	/**
	 * The expected header for a day uses the pattern EEEE MMMM d yyyy in the default locale: full
	 * weekday, full month name, unpadded day and year, with "# " in front as rows writes it.
	 */
	static String header(Calendar day) {
		return "# " + new SimpleDateFormat("EEEE MMMM d yyyy").format(day.getTime());
	}

	@Test
	public void listShowsSectionsByDueDayFiltersByStatusAndPriorityAndOpensATask() {
		// The pixel width checked below for the completed task's box is measured under this
		// density.
		RuntimeEnvironment.setQualifiers("xhdpi");
		Calendar tomorrow = Fixtures.daysFromToday(1);
		Calendar later = Fixtures.daysFromToday(3);
		// Four tasks: one with no due date, two due tomorrow at 9:00 and 18:00, and one due in
		// three days with the last argument true, which the complete filter later shows as its
		// only task.
		Fixtures.task("Call mom", Category.GREEN, Priority.NORMAL, null, null, false);
		Fixtures.task("Pay rent", Category.BLUE, Priority.NORMAL, null, Fixtures.at(tomorrow, 9, 0), false);
		Fixtures.task("Buy milk", Category.NONE, Priority.LOW, null, Fixtures.at(tomorrow, 18, 0), false);
		Fixtures.task("Taxes", Category.RED, Priority.HIGH, null, Fixtures.at(later, 12, 0), true);
		MainActivity main = AppHost.startMain(1);
		TasksActivity tasks = tasksPage(main);

		// The no-due-date section comes first, then one section per due day. Within tomorrow, "Buy
		// milk" comes before "Pay rent" although it is due at 18:00 against 9:00 and has the lower
		// priority.
		assertEquals(Arrays.asList("# No Due Date", "Call mom", header(tomorrow), "Buy milk", "Pay rent",
				header(later), "Taxes"), rows(tasks));
		// An open task shows its category colour as a GradientDrawable, while the completed task
		// shows the red check drawable resource instead.
		assertEquals(Category.BLUE.getColor(),
				((GradientDrawable) rowBox(tasks, "Pay rent").getBackground()).getColor().getDefaultColor());
		assertEquals(R.drawable.task_check_red, shadowOf(rowBox(tasks, "Taxes").getBackground()).getCreatedFromResId());
		assertEquals(36, rowBox(tasks, "Taxes").getLayoutParams().width);

		// Each filter button rebuilds the page, so tasks is fetched again before rows is read.
		// Incomplete leaves five rows (two headers, three tasks), and complete leaves only the
		// Taxes section.
		tasks.findViewById(R.id.tasksIncompleteButton).performClick();
		tasks = tasksPage(main);
		assertEquals(Arrays.asList("# No Due Date", "Call mom", header(tomorrow), "Buy milk", "Pay rent"), rows(tasks));
		tasks.findViewById(R.id.tasksCompleteButton).performClick();
		tasks = tasksPage(main);
		assertEquals(Arrays.asList(header(later), "Taxes"), rows(tasks));
		tasks.findViewById(R.id.tasksAllButton).performClick();
		tasks = tasksPage(main);
		// All brings back the four tasks and their three headers.
		assertEquals(7, rows(tasks).size());

		// A change broadcast while a build waits for the database: only the newer build fills the list.
		SQLiteDatabase held = AppHost.db().getWritableDatabase();
		// With the write transaction open, the build started by the incomplete button waits on the
		// database. The broadcast then starts a second build before endTransaction lets them go
		// on.
		held.beginTransaction();
		tasks.findViewById(R.id.tasksIncompleteButton).performClick();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TaskSyncService.TASKS_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		held.endTransaction();
		final TasksActivity building = tasks;
		// Reads the private mUpdater AsyncTask by reflection and waits for it to finish, so the
		// list is checked only after the latest build; the rows must still match the incomplete
		// filter.
		AppHost.idleUntil(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(building, "mUpdater"))
				.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(Arrays.asList("# No Due Date", "Call mom", header(tomorrow), "Buy milk", "Pay rent"), rows(tasks));

		AppHost.chooseMenuItem(main, R.id.filterTaskButton);
		FilterActivity filter = (FilterActivity) AppHost.page(main);
		// The filter page is opened in task mode, as its "mode" extra shows.
		assertEquals("task", filter.getIntent().getStringExtra("mode"));
		ViewGroup priorities = (ViewGroup) filter.findViewById(R.id.priority_filter_items_holder);
		// Priority items begin at child 1, so LOW sits at 1 plus its ordinal. Turning it on and
		// going back leaves only the low-priority "Buy milk" under tomorrow.
		priorities.getChildAt(1 + Priority.LOW.ordinal()).performClick();
		AppHost.back(main);
		tasks = tasksPage(main);
		assertEquals(Arrays.asList(header(tomorrow), "Buy milk"), rows(tasks));

		// Opening a row replaces the page with TaskDetailActivity for that task.
		openRow(main, tasks, "Buy milk");
		TaskDetailActivity detail = (TaskDetailActivity) AppHost.page(main);
		assertEquals("Buy milk", text(detail, R.id.taskDetailTitle));
	}

	@Test
	public void newTaskFromTheMenuIsSavedAndShownInTheListAndTheCalendar() {
		MainActivity main = AppHost.startMain(1);
		tasksPage(main);
		AppHost.chooseMenuItem(main, R.id.addTaskButton);
		TaskEditActivity edit = (TaskEditActivity) AppHost.page(main);
		assertEquals(View.GONE, edit.findViewById(R.id.deleteTaskButton).getVisibility());
		((EditText) edit.findViewById(R.id.taskTitle)).setText("Dentist forms");
		((EditText) edit.findViewById(R.id.taskNotes)).setText("Bring insurance card");
		Calendar due = Fixtures.daysFromToday(2);
		// The due date is set to today before the start is set two days ahead. The stored dueDate
		// below falls on the start's day, so moving the start past the due date carries the due
		// date with it.
		pickDate(edit, R.id.taskDueDateButton, Fixtures.daysFromToday(0));
		pickDate(edit, R.id.taskStartDateButton, due);
		pickTime(edit, R.id.taskStartTimeButton, 9, 0);
		pickTime(edit, R.id.taskDueTimeButton, 11, 30);
		// The due date picker opens again on the day the start moved the due date to.
		edit.findViewById(R.id.taskDueDateButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Spinner labels are stored as enum names: "Red" as RED, "15 Minutes before" as
		// FIFTEEN_MINUTES, "Bell" as ALARM2 and "High" as HIGH, and the chosen type as its own
		// stored name, as the cursor checks below show.
		select(edit, R.id.taskType, "Outlook Task");
		select(edit, R.id.taskCategory, "Red");
		select(edit, R.id.taskAlert, "15 Minutes before");
		select(edit, R.id.taskAlarm, "Bell");
		select(edit, R.id.taskPriority, "High");
		edit.findViewById(R.id.saveTaskButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TasksActivity tasks = tasksPage(main);
		assertEquals(Arrays.asList(header(due), "Dentist forms"), rows(tasks));

		Cursor c = row("Dentist forms");
		// Dates are stored as epoch milliseconds: the day from due combined with the picked times,
		// 9:00 for the start and 11:30 for the due.
		assertEquals(Fixtures.at(due, 9, 0).getTime(), c.getLong(c.getColumnIndex("startDate")));
		assertEquals(Fixtures.at(due, 11, 30).getTime(), c.getLong(c.getColumnIndex("dueDate")));
		assertEquals("OUTLOOK", c.getString(c.getColumnIndex("type")));
		assertEquals("RED", c.getString(c.getColumnIndex("category")));
		assertEquals("FIFTEEN_MINUTES", c.getString(c.getColumnIndex("alert")));
		assertEquals("ALARM2", c.getString(c.getColumnIndex("alarm")));
		assertEquals("HIGH", c.getString(c.getColumnIndex("priority")));
		// A new task is stored as not completed (0).
		assertEquals(0, c.getInt(c.getColumnIndex("completed")));
		assertEquals("Bring insurance card", c.getString(c.getColumnIndex("notes")));

		// A task added from the calendar tab shows in the list when the tasks tab is back.
		main.getTabHost().setCurrentTab(0);
		shadowOf(Looper.getMainLooper()).idle();
		AppHost.chooseMenuItem(main, R.id.monthMenuAddTaskButton);
		((EditText) AppHost.page(main).findViewById(R.id.taskTitle)).setText("Water plants");
		AppHost.page(main).findViewById(R.id.saveTaskButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.getTabHost().setCurrentTab(1);
		final TasksActivity shown = tasksPage(main);
		// Waits for the title to appear rather than asserting at once, because the list is rebuilt
		// asynchronously after the tab switch.
		AppHost.idleUntil(() -> rows(shown).contains("Water plants"));

		// The calendar tab's day view shows it as a bubble that opens its detail.
		main.getTabHost().setCurrentTab(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The bubble is looked for on the due day, where "Dentist forms" starts and ends.
		com.zalratra.lanbetec.calendar.CalendarTaskBubbles.tapTaskBubble(main, due);
		assertEquals("Dentist forms", text(AppHost.page(main), R.id.taskDetailTitle));
	}

	@Test
	public void saveRefusesAnEmptyTitleOrADueBeforeTheStart() {
		MainActivity main = AppHost.startMain(1);
		tasksPage(main);
		AppHost.chooseMenuItem(main, R.id.addTaskButton);
		TaskEditActivity edit = (TaskEditActivity) AppHost.page(main);
		// Saving with an empty title shows a dialog titled "Error".
		edit.findViewById(R.id.saveTaskButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		dialog.dismiss();

		((EditText) edit.findViewById(R.id.taskTitle)).setText("Backwards");
		// A start at 15:00 with a due at 14:00, on the dates the form left in place, is refused:
		// the dialog shows and the tasks table stays empty.
		pickTime(edit, R.id.taskStartTimeButton, 15, 0);
		pickTime(edit, R.id.taskDueTimeButton, 14, 0);
		edit.findViewById(R.id.saveTaskButton).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(AppHost.db().getReadableDatabase().query("tasks", null, null, null, null, null, null)
				.moveToFirst());
		ShadowDialog.getLatestDialog().dismiss();

		// Without a start date the due time stands alone.
		((ToggleButton) edit.findViewById(R.id.noStartDate)).setChecked(true);
		edit.findViewById(R.id.saveTaskButton).performClick();
		// The save now goes through and startDate is stored as null; each row call opens a new
		// cursor.
		assertTrue(row("Backwards").isNull(row("Backwards").getColumnIndex("startDate")));
	}

	@Test
	public void detailShowsTheTaskEditsItAndDeletesItAfterAsking() {
		Task seeded = Fixtures.task("Renew passport", Category.YELLOW, Priority.HIGH, null,
				Fixtures.at(Fixtures.daysFromToday(5), 15, 5), false);
		// Alert and notes are set after the fixture insert and written with updateTask, which
		// returns true here.
		seeded.alert = Alert.ONE_HOUR;
		seeded.notes = "Photos first";
		assertTrue(AppHost.db().updateTask(seeded));
		// A copy read back from the database with syncDate cleared is refused, and updateTask
		// returns false.
		Task unsynced = AppHost.db().taskWithSelection("_id = " + seeded._id, null);
		unsynced.syncDate = null;
		assertFalse(AppHost.db().updateTask(unsynced));
		// With the 24-hour clock, the due time shows as "15:05" both on the detail page and in the
		// edit form.
		SettingsManager.getInstance(RuntimeEnvironment.getApplication()).setDefaultClockType(ClockType.CLOCK_24_HOUR);
		MainActivity main = AppHost.startMain(1);
		openRow(main, tasksPage(main), "Renew passport");

		TaskDetailActivity detail = (TaskDetailActivity) AppHost.page(main);
		assertEquals("Renew passport", text(detail, R.id.taskDetailTitle));
		assertEquals(Category.YELLOW.getColor(),
				((ColorDrawable) detail.findViewById(R.id.taskDetailCategory).getBackground()).getColor());
		assertEquals("No Start Date", text(detail, R.id.taskDetailStartDate));
		assertTrue(text(detail, R.id.taskDetailDueDate).endsWith(" 15:05"));
		assertEquals("One hour before", text(detail, R.id.taskDetailAlert));
		assertEquals("High", text(detail, R.id.taskDetailPriority));
		assertEquals("Photos first", text(detail, R.id.taskDetailNotes));
		// Once the notes change in the database, the TASK_UPDATED broadcast makes the open detail
		// page show them without reopening it.
		seeded.notes = "Photos and form";
		assertTrue(AppHost.db().updateTask(seeded));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TaskDetailActivity.TASK_UPDATED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Photos and form", text(detail, R.id.taskDetailNotes));

		// The edit form opens filled in from the task. The no-start toggle is on because the task
		// has no start, and the delete button is visible, unlike on the new-task form.
		AppHost.chooseMenuItem(main, R.id.editTaskButton);
		TaskEditActivity edit = (TaskEditActivity) AppHost.page(main);
		assertEquals("Renew passport", text(edit, R.id.taskTitle));
		assertTrue(((ToggleButton) edit.findViewById(R.id.noStartDate)).isChecked());
		assertEquals("15:05", text(edit, R.id.taskDueTimeButton));
		assertEquals("Yellow", selected(edit, R.id.taskCategory));
		assertEquals("One hour before", selected(edit, R.id.taskAlert));
		assertEquals("High", selected(edit, R.id.taskPriority));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.deleteTaskButton).getVisibility());
		AppHost.back(main);

		// Delete asks first. Confirming sets deleted to 1 and keeps the row, and the list then
		// shows no rows at all, not even headers.
		AppHost.chooseMenuItem(main, R.id.deleteTaskButton);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to delete this task?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, row("Renew passport").getInt(row("Renew passport").getColumnIndex("deleted")));
		assertTrue(rows(tasksPage(main)).isEmpty());
	}

	@Test
	public void syncMenuItemStartsTheSyncService() {
		MainActivity main = AppHost.startMain(1);
		tasksPage(main);
		// Drains every service start recorded so far, so the next recorded start can only come
		// from the sync menu item.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
			// MainActivity starts the service on every resume.
		}
		AppHost.chooseMenuItem(main, R.id.syncTaskButton);
		assertEquals(TaskSyncService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
