/*
 * Stores tasks and per-event appointment records in a local SQLite database, and keeps alarms for
 * task due dates in step with the stored tasks. Every task write goes through validateTask,
 * createContentValuesMappingFromTask and updateTaskAlarms. Reads turn rows back into Task objects
 * through createTaskObjectFromCursorValues. Deleting a task only sets its deleted flag;
 * removeDeletedTasks later removes those rows for good. Appointments pair an event held by
 * FueledEventKit with a row in "appointments" that holds its category and, for some events, extra
 * friend and event data.
 */
package com.zalratra.lanbetec.db;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.zalratra.lanbetec.filter.FilterManager;
import com.zalratra.lanbetec.model.Alarm;
import com.zalratra.lanbetec.model.Alert;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.Priority;
import com.zalratra.lanbetec.model.Type;
import com.zalratra.lanbetec.model.appt.Appointment;
import com.zalratra.lanbetec.model.task.Task;
import com.zalratra.lanbetec.receiver.AlarmReceiver;
import com.zalratra.lanbetec.settings.SettingsManager;
import com.zalratra.fueledeventkit.FCalendar;
import com.zalratra.fueledeventkit.FEvent;
import com.zalratra.fueledeventkit.FueledEventKit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opened through the platform's SQLiteOpenHelper, which calls onCreate on first use and onUpgrade
 * when DATABASE_VERSION rises above the version stored in the file.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "day-timer.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, and onUpgrade drops both
     * tables and all their rows.
     */
    private static final int    DATABASE_VERSION = 1;

    /**
     * Kept for the filter, settings and event-kit singletons and for reaching the alarm service
     * and building alarm intents.
     */
    private Context mContext;

    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Dates are stored as epoch milliseconds in INTEGER columns, booleans as 0 or 1, and the
        // enum fields as their name() strings, matching what createContentValuesMappingFromTask
        // writes and createTaskObjectFromCursorValues reads back.
        String createTasksQuery = "CREATE TABLE tasks (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "title TEXT NOT NULL, " +
                "serverID INTEGER, " +
                "googleID TEXT DEFAULT NULL, " +
                "syncDate INTEGER NOT NULL, " +
                "deleted INTEGER NOT NULL, " +

                // nullable fields
                "startDate INTEGER, " +
                "dueDate INTEGER, " +
                "dueDateDayOnly INTEGER, " +
                "notes TEXT, " +

                "completed INTEGER NOT NULL, " +
                "category TEXT NOT NULL, " +
                "priority TEXT NOT NULL, " +
                "alarm TEXT NOT NULL, " +
                "alert TEXT NOT NULL, " +
                "type TEXT NOT NULL, " +
                "uuid TEXT " +
        ");";
        db.execSQL(createTasksQuery);

        // An appointment row carries no event data of its own; eventId links it to an event in
        // FueledEventKit, and the row adds the category and the optional friend, event and RSVP
        // columns.
        String createAppointmentsQuery = "CREATE TABLE appointments (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "category TEXT NOT NULL, " +
                "eventId INTEGER NOT NULL, " +
                "isBirthday BOOLEAN NOT NULL DEFAULT FALSE, " +
                "friendID TEXT NULL DEFAULT NULL, " +
                "isEvent BOOLEAN NOT NULL DEFAULT FALSE, " +
                "facebookEventId TEXT NULL DEFAULT NULL, " +
                "facebookUpdatedTime TIMESTAMP NULL, " +
                "rsvpStatus TEXT NULL DEFAULT NULL " +
                ");";
        db.execSQL(createAppointmentsQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // No data is migrated: both tables are dropped and rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS tasks");
        db.execSQL("DROP TABLE IF EXISTS appointments");
        onCreate(db);
    }

    /**
     * The caller's selection and arguments go straight to the query, so deleted rows are matched
     * too unless the selection excludes them.
     */
    public Task taskWithSelection(String selection, String[] selectionArgs)
    {
        Task task = null;
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.query("tasks",
                           null,
                           selection,
                           selectionArgs,
                           null,
                           null,
                           null);

        // Only the first matching row is turned into a Task; with no match the result stays null.
        if (c.moveToFirst())
        {
            task = createTaskObjectFromCursorValues(c);
        }

        c.close();

        return task;
    }

    /**
     * A null task gives false, but a task whose row no longer exists gives true, because the flag
     * starts true and only a found row with deleted = 0 clears it.
     */
    public boolean isTaskDeleted(Task task)
    {
        boolean isDeleted = false;

        if (task != null)
        {
            SQLiteDatabase db = getReadableDatabase();

            Cursor c = db.query("tasks",
                                new String[] { "deleted" },
                                "_id = " + task._id,
                                null,
                                null,
                                null,
                                null);

            isDeleted = true;

            if (c.moveToFirst() && c.getInt(c.getColumnIndex("deleted")) == 0)
            {
                isDeleted = false;
            }

            c.close();
        }

        return isDeleted;
    }

    /**
     * Reloads the task's row by _id, so the caller gets the stored values rather than its
     * in-memory copy; returns null for a null task or when no row with that _id exists.
     */
    public Task getRefreshedTask(Task task)
    {
        Task refreshedTask = null;

        if (task != null)
        {
            SQLiteDatabase db = getReadableDatabase();

            Cursor c = db.query("tasks",
                                null,
                                "_id = " + task._id,
                                null,
                                null,
                                null,
                                null);

            if (c.moveToFirst())
            {
                refreshedTask = createTaskObjectFromCursorValues(c);
            }

            c.close();
        }

        return refreshedTask;
    }

    /**
     * Wraps the task in a one-element list so that single and bulk creation share one code path.
     */
    public boolean createTask(Task taskToCreate)
    {
        boolean resultSuccess = false;

        if (taskToCreate != null)
        {
            List<Task> taskList = new ArrayList<Task>();

            taskList.add(taskToCreate);

            resultSuccess = createTasks(taskList);
        }

        return resultSuccess;
    }

    /**
     * Runs every insert in one transaction and commits it even when some tasks fail. Invalid or
     * failed tasks are skipped, the rest are kept, and the result is true only if every task was
     * inserted. A null list gives false; an empty list gives true and writes nothing.
     */
    public boolean createTasks(List<Task> tasksToCreate)
    {
        boolean resultSuccess = false;

        if (tasksToCreate != null)
        {
            resultSuccess = true;

            SQLiteDatabase db = getWritableDatabase();

            db.beginTransaction();

            for (Task taskToCreate : tasksToCreate)
            {
                if (!validateTask(taskToCreate, false))
                {
                    resultSuccess = false;
                    continue;
                }

                // A task without an ID in the googleID column has its syncDate replaced with the
                // current time, while one that has such an ID keeps the syncDate it arrived with.
                if (taskToCreate.googleID == null || taskToCreate.googleID.equals(""))
                {
                    taskToCreate.syncDate = new Date();
                }

                ContentValues cv = createContentValuesMappingFromTask(taskToCreate);

                // insert returns -1 when the row can't be written, so the task keeps its old _id
                // and gets no alarm.
                long taskId = db.insert("tasks", null, cv);
                if (taskId == -1)
                {
                    resultSuccess = false;
                    continue;
                }
                // The new row id is stored on the task before the alarm step, because
                // updateTaskAlarms keys the alarm intent by this id.
                taskToCreate._id = taskId;

                updateTaskAlarms(taskToCreate);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return resultSuccess;
    }

    /**
     * Wraps the task in a one-element list so that single and bulk updates share one code path.
     */
    public boolean updateTask(Task taskToUpdate)
    {
        boolean resultSuccess = false;

        if (taskToUpdate != null)
        {
            List<Task> taskList = new ArrayList<Task>();

            taskList.add(taskToUpdate);

            resultSuccess = updateTasks(taskList);
        }

        return resultSuccess;
    }

    /**
     * Every update in the list runs in one committed transaction, and the result is false if any
     * task fails validation or does not match exactly one row by _id.
     */
    public boolean updateTasks(List<Task> tasksToUpdate)
    {
        boolean resultSuccess = false;

        if (tasksToUpdate != null)
        {
            resultSuccess = true;

            SQLiteDatabase db = getWritableDatabase();

            db.beginTransaction();

            for (Task taskToUpdate : tasksToUpdate)
            {
                if (!validateTask(taskToUpdate, true))
                {
                    resultSuccess = false;
                    continue;
                }

                // Has to run before the values are built, so that a newer syncDate is the one
                // written to the row.
                updateSyncDateIfNecessary(taskToUpdate);

                ContentValues cv = createContentValuesMappingFromTask(taskToUpdate);

                // The update counts as a success only when exactly one row has this _id; zero
                // rows, for an unknown id, gives false.
                if (db.update("tasks", cv, "_id = " + taskToUpdate._id, null) != 1)
                {
                    resultSuccess = false;
                }

                // Runs whether or not the row update matched, cancelling the task's pending alarm
                // and setting a new one from the current fields.
                updateTaskAlarms(taskToUpdate);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return resultSuccess;
    }

    public boolean deleteTask(Task taskToDelete)
    {
        boolean resultSuccess = false;

        if (taskToDelete != null)
        {
            List<Task> taskList = new ArrayList<Task>();

            taskList.add(taskToDelete);

            resultSuccess = deleteTasks(taskList);
        }

        return resultSuccess;
    }

    /**
     * Soft delete: the rows stay with deleted = 1 until removeDeletedTasks runs. Null entries in
     * the list are skipped without affecting the result, and the tasks are not passed through
     * validateTask.
     */
    public boolean deleteTasks(List<Task> tasksToDelete)
    {
        boolean resultSuccess = false;

        if (tasksToDelete != null)
        {
            resultSuccess = true;

            SQLiteDatabase db = getWritableDatabase();

            db.beginTransaction();

            for (Task taskToDelete : tasksToDelete)
            {
                if (taskToDelete != null)
                {
                    // The flag is set on the caller's object as well, so the values written and
                    // the alarm step below both see the task as deleted.
                    taskToDelete.deleted = true;

                    updateSyncDateIfNecessary(taskToDelete);

                    ContentValues cv = createContentValuesMappingFromTask(taskToDelete);

                    // Writes every column of the row from the in-memory task, not only the deleted
                    // flag and syncDate.
                    if (db.update("tasks", cv, "_id = " + taskToDelete._id, null) != 1)
                    {
                        resultSuccess = false;
                    }

                    // this should boot any pending notifications associated with the relevant alarm
                    updateTaskAlarms(taskToDelete);
                }
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return resultSuccess;
    }

    /**
     * Permanently removes every row whose deleted flag is 1, the rows that deleteTasks has marked.
     */
    public void removeDeletedTasks()
    {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();

        db.delete("tasks", "deleted = 1", null);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Reverses createContentValuesMappingFromTask for the cursor's current row; the caller must
     * have moved the cursor onto a row first. A null cursor gives null.
     */
    public Task createTaskObjectFromCursorValues(Cursor c)
    {
        Task task = null;

        if (c != null)
        {
            task = new Task();

            task._id = c.getInt(c.getColumnIndex("_id"));
            task.title = c.getString(c.getColumnIndex("title"));

            // serverID, googleID, startDate, dueDate and notes are nullable columns; for a NULL
            // the Task field keeps the value the new Task starts with.
            if (!c.isNull(c.getColumnIndex("serverID")))
            {
                task.serverID = c.getInt(c.getColumnIndex("serverID"));
            }

            if (!c.isNull(c.getColumnIndex("googleID")))
            {
                task.googleID = c.getString(c.getColumnIndex("googleID"));
            }

            // syncDate is NOT NULL in the schema, so it is read without a null check, as epoch
            // milliseconds.
            task.syncDate = new Date(c.getLong(c.getColumnIndex("syncDate")));
            task.deleted = (c.getInt(c.getColumnIndex("deleted")) == 1);

            if (!c.isNull(c.getColumnIndex("startDate")))
            {
                task.startDate = new Date(c.getLong(c.getColumnIndex("startDate")));
            }

            if (!c.isNull(c.getColumnIndex("dueDate")))
            {
                task.dueDate = new Date(c.getLong(c.getColumnIndex("dueDate")));
            }

            if (!c.isNull(c.getColumnIndex("notes")))
            {
                task.notes = c.getString(c.getColumnIndex("notes"));
            }

            task.completed = (c.getInt(c.getColumnIndex("completed")) == 1);

            // valueOf throws IllegalArgumentException if a stored name has no matching enum
            // constant, so renaming a constant breaks reading of rows already saved under the old
            // name.
            task.category = Category.valueOf(c.getString(c.getColumnIndex("category")));
            task.priority = Priority.valueOf(c.getString(c.getColumnIndex("priority")));
            task.alarm = Alarm.valueOf(c.getString(c.getColumnIndex("alarm")));
            task.alert = Alert.valueOf(c.getString(c.getColumnIndex("alert")));
            task.type = Type.valueOf(c.getString(c.getColumnIndex("type")));

            // No null check is needed here because getString returns null for a NULL column.
            task.uuid = c.getString(c.getColumnIndex("uuid"));
        }

        return task;
    }

    /**
     * Returns the non-deleted tasks that overlap the window starting at startDay and lasting
     * numDays, narrowed by the current category and priority filters. A null orderBy falls back to
     * due date, then start date, then title.
     */
    public List<Task> getTasksWithinRange(long startDay, int numDays, String orderBy)
    {
        List<Task> tasks = new ArrayList<Task>();

        SQLiteDatabase db = getReadableDatabase();

        // The window ends one second before the next period begins; for numDays = 1 this gives
        // endDay = startDay + 86,400,000 - 1,000 = startDay + 86,399,000. With numDays = 0, endDay
        // falls before startDay, so only the branches with no upper bound on the dates can still
        // match.
        long endDay = startDay + numDays * (24L * 60 * 60 * 1000) - 1000;

        // The six branches below cover tasks that span the window, end in it, start in it, lie
        // within it, have only a due date in it, or have only a start date in it. A comparison
        // against a NULL column is never true in SQL, so a task with neither date never matches.
        String tasksStartBeforeDueAfter = "startDate < " + startDay + " AND dueDate > " + endDay;
        String tasksStartBeforeDueDuring = "startDate < " + startDay + " AND dueDate >= " + startDay + " AND dueDate <= " + endDay;
        String tasksStartDuringDueAfter = "startDate >= " + startDay + " AND startDate <= " + endDay + " AND dueDate > " + endDay;
        String tasksStartDuringDueDuring = "startDate >= " + startDay + " AND dueDate <= " + endDay;
        String tasksStartNullDueDuring = "startDate IS NULL AND dueDate >= " + startDay + " AND dueDate <= " + endDay;
        String tasksStartDuringDueNull = "startDate >= " + startDay + " AND startDate <= " + endDay + " AND dueDate IS NULL";
        // These strings are appended to the selection as raw SQL, so each must be a complete
        // boolean expression on its column.
        String taskCategoryFilter =  FilterManager.getInstance(mContext).getFilterForCategoriesQueryString("category");
        String taskPriorityFilter = FilterManager.getInstance(mContext).getFilterForPrioritiesQueryString("priority");

        // The date branches are grouped in one set of parentheses so that the OR between them
        // cannot swallow the deleted and filter conditions joined by AND.
        String selection = "((" + tasksStartBeforeDueAfter + ") OR (" + tasksStartBeforeDueDuring + ") OR (" + tasksStartDuringDueAfter + ") OR (" + tasksStartDuringDueDuring + ") OR (" + tasksStartNullDueDuring + ") OR (" + tasksStartDuringDueNull + ")) AND deleted = 0 AND " + taskCategoryFilter + " AND " + taskPriorityFilter;

        String defaultOrderBy = "dueDate ASC, startDate ASC, title ASC";

        // The selection is built with the values already in it, so no selection arguments are
        // passed.
        Cursor c = db.query("tasks",
                            null,
                            selection,
                            null,
                            null,
                            null,
                            orderBy == null ? defaultOrderBy : orderBy);

        while (c.moveToNext())
        {
            Task t = createTaskObjectFromCursorValues(c);

            tasks.add(t);
        }

        c.close();

        return tasks;
    }

    /**
     * Maps a task to the values for one full row. It reads syncDate and the five enum fields
     * without null checks, which validateTask requires for creates and updates.
     */
    private ContentValues createContentValuesMappingFromTask(Task task)
    {
        ContentValues cv = new ContentValues();

        cv.put("title", task.title);

        // A serverID of zero or below is written as NULL, so on reading it back the Task keeps its
        // starting value.
        if (task.serverID > 0)
        {
            cv.put("serverID", task.serverID);
        }
        else
        {
            cv.putNull("serverID");
        }

        // An empty googleID is written as NULL, the same as a null one, so an empty string never
        // reaches the column.
        if (task.googleID != null && !task.googleID.equals(""))
        {
            cv.put("googleID", task.googleID);
        }
        else
        {
            cv.putNull("googleID");
        }

        cv.put("syncDate", task.syncDate.getTime());
        // The booleans are stored by SQLite as 1 or 0, which the reader compares with 1.
        cv.put("deleted", task.deleted);

        if (task.startDate != null)
        {
            cv.put("startDate", task.startDate.getTime());
        }
        else
        {
            cv.putNull("startDate");
        }

        if (task.dueDate != null)
        {
            cv.put("dueDate", task.dueDate.getTime());

            // dueDateDayOnly holds the due date cut back to midnight in the device's time zone; a
            // due date of 15:30 on some day is stored as 00:00:00.000 of that same day.
            Calendar cal = Calendar.getInstance();
            cal.setTime(task.dueDate);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            cv.put("dueDateDayOnly", cal.getTime().getTime());
        }
        else
        {
            cv.putNull("dueDate");
            cv.putNull("dueDateDayOnly");
        }

        if (task.notes != null)
        {
            cv.put("notes", task.notes);
        }
        else
        {
            cv.putNull("notes");
        }

        cv.put("completed", task.completed);
        // The enums are stored by name(), which is the form valueOf expects when the row is read.
        cv.put("category", task.category.name());
        cv.put("priority", task.priority.name());
        cv.put("alarm", task.alarm.name());
        cv.put("alert", task.alert.name());
        cv.put("type", task.type.name());

        if (task.uuid != null)
        {
            cv.put("uuid", task.uuid);
        }
        else
        {
            cv.putNull("uuid");
        }

        return cv;
    }

    /**
     * Returns false when any field that createContentValuesMappingFromTask reads without a null
     * check is missing.
     */
    private boolean validateTask(Task task, boolean checkId)
    {
        boolean isValid = true;

        // The id check applies only to updates, and fails a task only when its _id is negative and
        // it also has no googleID.
        if (checkId && task._id < 0 && task.googleID == null) isValid = false;
        if (task.title == null) isValid = false;
        if (task.syncDate == null) isValid = false;
        if (task.category == null) isValid = false;
        if (task.priority == null) isValid = false;
        if (task.alarm == null) isValid = false;
        if (task.alert == null) isValid = false;
        if (task.type == null) isValid = false;

        return isValid;
    }

    // Moves the task's sync date to the current time when it lags more than five seconds behind it.
    private void updateSyncDateIfNecessary(Task task)
    {
        Date newPotentialSyncDate = new Date();

        long epsilonMilliseconds = -5000;

        // The difference is negative when syncDate lies in the past: 10 seconds ago gives -10,000,
        // which is below -5,000, so it is replaced; 3 seconds ago gives -3,000, so it is kept.
        if (task.syncDate.getTime() - newPotentialSyncDate.getTime() < epsilonMilliseconds)
        {
            task.syncDate = newPotentialSyncDate;
        }
    }

    /**
     * Cancels whatever alarm is pending for the task, then schedules one again only when the task
     * is not deleted, has a due date and has an alert other than NONE.
     */
    private void updateTaskAlarms(Task task)
    {
        Intent alarmReceiverIntent = new Intent(mContext, AlarmReceiver.class);

        // The data URI is set to the task id, which makes the intent differ for each task, since
        // extras play no part when intents are matched. Request code 0 is the same for all tasks,
        // so without this URI every task would share one alarm.
        alarmReceiverIntent.setData(Uri.parse(Long.toString(task._id)));
        alarmReceiverIntent.putExtra("title", task.title);

        if (task.alarm != Alarm.NONE)
        {
            alarmReceiverIntent.putExtra("alarm", task.alarm.getAlarmSoundUri());
        }

        // FLAG_UPDATE_CURRENT reuses the PendingIntent for this task's URI and replaces its
        // extras, so the title and alarm sound reflect the latest values.
        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, alarmReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        // Cancelling first means an edited or deleted task never keeps an alarm based on its old
        // due date or alert.
        alarmManager.cancel(pending);

        if (!task.deleted && task.dueDate != null && task.alert != Alert.NONE)
        {
            // DATE_OF_EVENT fires at midnight, local time, at the start of the due day, and is set
            // even if that time has already passed.
            if (task.alert == Alert.DATE_OF_EVENT)
            {
                Calendar cal = Calendar.getInstance();

                cal.setTime(task.dueDate);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
            }
            else
            {
                Calendar cal = Calendar.getInstance();

                cal.setTime(task.dueDate);
                // For the other alerts the fire time is the due date plus the alert's offset in
                // seconds.
                cal.add(Calendar.SECOND, task.alert.getAlertOffsetSeconds());

                Date currDate = new Date();

                // Checks the due date, not the computed fire time, so a task whose due date is
                // still ahead gets its alarm set even when the offset puts the fire time in the
                // past.
                if (currDate.after(task.dueDate) == false)
                {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
                }
            }
        }
    }

    // Returns the appointments for the events in the filtered calendars within the range,
    // keeping only those whose category passes the category filter.
    // Events without a stored appointment get the default category.
    public List<Appointment> getAppointmentsWithinRange(long startDay, int numDays)
    {
        List<Appointment> appts = new ArrayList<Appointment>();

        List<FCalendar> calendars = FueledEventKit.getInstance(mContext).getCalendars(false);
        List<String> filteredCalendarHashes = FilterManager.getInstance(mContext).getFiltersForCalendars(calendars);
        List<FCalendar> filteredCalendars = new ArrayList<FCalendar>();
        // Keeps only the calendars whose hash appears in the filter list, so events from calendars
        // outside the filter are never fetched.
        for (FCalendar calendar : calendars) {
            if (filteredCalendarHashes.contains(calendar.calendarHash())) {
                filteredCalendars.add(calendar);
            }
        }

        List<FEvent> events = FueledEventKit.getInstance(mContext).getEventsWithinRange(startDay, numDays, filteredCalendars);
        List<Category> filteredCategories = FilterManager.getInstance(mContext).getFiltersForCategories();

        SQLiteDatabase db = getReadableDatabase();

        for (FEvent event : events)
        {
            long eventId = event.getEventId();
            String selection = "eventId = " + eventId;

            Appointment appt = new Appointment();

            // Runs one query per event; the first matching row supplies the stored category and
            // _id.
            Cursor c = db.query("appointments", null, selection, null, null, null, null);

            if (c.moveToFirst())
            {
                appt._id = c.getLong(c.getColumnIndex("_id"));
                appt.category = Category.valueOf(c.getString(c.getColumnIndex("category")));
                appt.event = event;
            }
            else
            {
                appt.event = event;
                // Events with no stored row get the default category from the settings, and their
                // _id is not set here.
                appt.category = SettingsManager.getInstance(mContext).getDefaultCategory();
            }

            // The category filter is checked after any default category is applied, so an event
            // with no stored row is kept only if the default category passes the filter.
            if (filteredCategories.contains(appt.category)) {
                appts.add(appt);
            }

            c.close();
        }

        return appts;
    }

    // Returns null if the event can't be found.
    // If there is no stored appointment for the event, the appointment gets the default category.
    public Appointment getAppointmentWithEvent(long eventId, long instanceStart, long instanceEnd)
    {
        Appointment appt = null;

        SQLiteDatabase db = getReadableDatabase();

        // The query runs before the event lookup, and the cursor is closed on both paths,
        // including when the event is not found.
        Cursor c = db.query("appointments", null, "eventId = " + eventId, null, null, null, null);

        FEvent event = FueledEventKit.getInstance(mContext).eventWithId(eventId, instanceStart, instanceEnd);

        // With an event found but no stored row, the appointment's _id is not set, so
        // saveAppointment treats it according to the value it already has.
        if (event != null)
        {
            appt = new Appointment();

            if (c.moveToFirst())
            {

                appt._id = c.getLong(c.getColumnIndex("_id"));
                appt.category = Category.valueOf(c.getString(c.getColumnIndex("category")));
                appt.event = event;
            }
            else
            {
                appt.category = SettingsManager.getInstance(mContext).getDefaultCategory();
                appt.event = event;
            }
        }

        c.close();

        return appt;
    }


    // Returns the stored appointments that belong to a Facebook friend's birthday.
    public JSONArray getFacebookBirthdays(){

        JSONArray friendIDs = new JSONArray();

        SQLiteDatabase db = getReadableDatabase();

        // Matches every row whose friendID is set, whatever the value of isBirthday.
        Cursor c = db.query(
                "appointments", null, "friendID IS NOT NULL ", null, null, null, null);
        // An exception while building the array is printed and the entries built so far are
        // returned, so the caller may get only part of the rows.
        try {
            if (c.moveToFirst())
            {
                do {

                    JSONObject facebook_friends_birthdays = new JSONObject();

                    // All values are read as strings, so the numeric ids come out as their text
                    // form, for example "42".
                    facebook_friends_birthdays.put("appointment_id", c.getString(c.getColumnIndex("_id")));
                    facebook_friends_birthdays.put("fueled_event_id", c.getString(c.getColumnIndex("eventId")));
                    facebook_friends_birthdays.put("friend_id", c.getString(c.getColumnIndex("friendID")));

                    friendIDs.put(facebook_friends_birthdays);
                }
                while (c.moveToNext());

            }
            c.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return friendIDs;
    }

    // Returns the stored appointments that belong to a Facebook event.
    public JSONArray getFacebookEvents(){

        JSONArray fbEvents = new JSONArray();

        SQLiteDatabase db = getReadableDatabase();

        // Matches every row whose facebookEventId is set, whatever the value of isEvent.
        Cursor c = db.query("appointments", null, "facebookEventId IS NOT NULL ", null, null, null, null);
        try {
            if (c.moveToFirst())
            {
                do {

                    JSONObject facebook_event = new JSONObject();

                    // Each entry pairs the row id and the event-kit event id with the
                    // facebookEventId value, all as strings.
                    facebook_event.put("appointment_id", c.getString(c.getColumnIndex("_id")));
                    facebook_event.put("fueled_event_id", c.getString(c.getColumnIndex("eventId")));
                    facebook_event.put("event_id", c.getString(c.getColumnIndex("facebookEventId")));

                    fbEvents.put(facebook_event);
                }
                while (c.moveToNext());

            }
            c.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return fbEvents;
    }

    // Returns Facebook item by ID
    public JSONObject getFacebookEventByID(long eventId, long apptID){

        JSONObject facebook_event = new JSONObject();

        SQLiteDatabase db = getReadableDatabase();
        // Both ids must match, so a mismatched eventId and apptID pair gives an empty object
        // rather than a null.
        String whereClause = "eventId= " + eventId + " AND _id= " + apptID;

        Cursor c = db.query("appointments", null, whereClause, null, null, null, null);
        try {
            // When no row matches, the object comes back with no keys. NULL columns are read by
            // getString as null, which JSONObject.put treats as removing the key, so that key is
            // left out.
            if (c.moveToFirst())
            {
                facebook_event.put("appointment_id", c.getString(c.getColumnIndex("_id")));
                facebook_event.put("fueled_event_id", c.getString(c.getColumnIndex("eventId")));
                facebook_event.put("event_id", c.getString(c.getColumnIndex("facebookEventId")));
                facebook_event.put("rsvp_status", c.getString(c.getColumnIndex("rsvpStatus")));
                facebook_event.put("is_fb_event", c.getString(c.getColumnIndex("isEvent")));
                facebook_event.put("friend_id", c.getString(c.getColumnIndex("friendID")));
                facebook_event.put("is_birthday", c.getString(c.getColumnIndex("isBirthday")));

            }
            c.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return facebook_event;
    }

    // Deletes the event and, if the appointment was stored, its database row.
    public boolean deleteAppointment(Appointment appt)
    {
        boolean deleted = false;

        // The event is deleted from FueledEventKit before any row is removed, so a false result
        // can still mean the event is gone while its row remains.
        if (appt != null && appt.event != null)
        {
            boolean eventDeleted = FueledEventKit.getInstance(mContext).deleteEvent(appt.event);

            if (eventDeleted)
            {
                if (appt._id == Appointment.UNSAVED_APPT_ID) // the appointment was never stored, so there is no row to delete
                {
                    deleted = true;
                }
                else
                {
                    SQLiteDatabase db = getWritableDatabase();

                    // Counts as deleted only when exactly one row with this _id was removed.
                    if (db.delete("appointments", "_id = " + appt._id, null) == 1)
                    {
                        deleted = true;
                    }
                }
            }
        }

        return deleted;
    }

    /**
     * Saves the event through FueledEventKit, unless it is read-only, then inserts or updates the
     * appointment row holding its category and event id. Each failure path returns before
     * setTransactionSuccessful, so the finally block's endTransaction rolls back the row change.
     */
    public boolean saveAppointment(Appointment appt)
    {
        boolean result = false;

        if (appt != null)
        {
            // Without an event there is no eventId to store, so nothing is written.
            if (appt.event == null) return false;

            SQLiteDatabase db = getWritableDatabase();
            // Only an event that this call inserts may be deleted again when the row fails.
            boolean newEvent = appt.event.getEventId() == FEvent.UNSAVED_EVENT_ID;

            try
            {
                // Read-only events are not saved, but they still get a row so their category can
                // be stored.
                db.beginTransaction();

                // If saveEvent returns false, the branch is skipped, the transaction ends without
                // being marked successful, and the result stays false.
                if (appt.event.isReadOnly() || FueledEventKit.getInstance(mContext).saveEvent(appt.event))
                {
                    ContentValues cv = new ContentValues();
                    cv.put("category", appt.category.name());
                    cv.put("eventId", appt.event.getEventId());

                    // An appointment whose _id still equals UNSAVED_APPT_ID gets a new row, and
                    // that row id becomes its _id; any other _id is updated in place.
                    if (appt._id == Appointment.UNSAVED_APPT_ID)
                    {
                        long apptId = db.insert("appointments", null, cv);
                        if (apptId == -1)
                        {
                            // The event lives outside the SQLite transaction, so undo its insert by hand.
                            if (newEvent)
                            {
                                FueledEventKit.getInstance(mContext).deleteEvent(appt.event);
                            }
                            // Returning from inside the try still runs the finally block, which
                            // ends the transaction without a commit.
                            return result;
                        }

                        appt._id = apptId;
                    }
                    else
                    {
                        if (db.update("appointments", cv, "_id = " + appt._id, null) != 1)
                        {
                            if (!appt.event.isReadOnly() && newEvent)
                            {
                                // The event lives outside the SQLite transaction, so undo its insert by hand.
                                FueledEventKit.getInstance(mContext).deleteEvent(appt.event);
                            }

                            return result;
                        }
                    }

                    // Marking the transaction successful is what makes the finally block's
                    // endTransaction commit the row.
                    db.setTransactionSuccessful();
                    result = true;
                }
            }
            finally
            {
                db.endTransaction();
            }
        }

        return result;
    }

    /**
     * Works like saveAppointment but also writes the friend, birthday, event and RSVP columns
     * taken from the event. It has no newEvent check, so a failed row write can delete an event
     * that existed before the call.
     */
    public boolean saveFBAppointment(Appointment appt)
    {
        boolean result = false;

        if (appt != null)
        {
            if (appt.event == null) return false;

            SQLiteDatabase db = getWritableDatabase();

            try
            {
                db.beginTransaction();

                if (appt.event.isReadOnly() || FueledEventKit.getInstance(mContext).saveEvent(appt.event))
                {
                    ContentValues cv = new ContentValues();

                    cv.put("category", appt.category.name());
                    cv.put("eventId", appt.event.getEventId());
                    // These values come from the event object, so the row mirrors the event's
                    // friend and event data at the time of saving.
                    cv.put("friendID", appt.event.getFBFriendID());
                    cv.put("isBirthday", appt.event.getIsFBFriend());
                    cv.put("facebookEventId", appt.event.getFBEventID());
                    cv.put("isEvent", appt.event.getIsFBEvent());
                    cv.put("rsvpStatus", appt.event.getFBRSVPStatus());

                    if (appt._id == Appointment.UNSAVED_APPT_ID)
                    {
                        long apptId = db.insert("appointments", null, cv);
                        if (apptId == -1)
                        {
                            // Here the event is deleted whenever the insert fails, even if it was
                            // read-only or existed before this call.
                            FueledEventKit.getInstance(mContext).deleteEvent(appt.event);
                            return result;
                        }

                        appt._id = apptId;
                    }
                    else
                    {
                        if (db.update("appointments", cv, "_id = " + appt._id, null) != 1)
                        {
                            // On a failed update, only events that are not read-only are deleted.
                            if (!appt.event.isReadOnly())
                            {
                                FueledEventKit.getInstance(mContext).deleteEvent(appt.event);
                            }

                            return result;
                        }
                    }

                    db.setTransactionSuccessful();
                    result = true;
                }
            }
            finally
            {
                db.endTransaction();
            }
        }

        return result;
    }
}
