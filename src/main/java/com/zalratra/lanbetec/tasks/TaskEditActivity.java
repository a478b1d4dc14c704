/*
 * Edits one task, either loaded by the "_id" intent extra or created fresh, through a form of text
 * fields, enum spinners, date/time buttons and two "no date" toggles. onCreate inflates the
 * layout, registers a receiver for sync changes and wires views and adapters once; each onResume
 * reloads the task and refills the form through setupViews. Picker dialogs change the working
 * start and due dates held in fields, and the start pickers also move the due date to one hour
 * after the start. Only saveTask copies the form back into the task, after validate passes, and
 * writes it through the database helper as a create or an update.
 */
package com.zalratra.lanbetec.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.zalratra.lanbetec.App;
import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.db.DatabaseHelper;
import com.zalratra.lanbetec.model.Alarm;
import com.zalratra.lanbetec.model.Alert;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.ClockType;
import com.zalratra.lanbetec.model.Priority;
import com.zalratra.lanbetec.model.Type;
import com.zalratra.lanbetec.model.task.Task;
import com.zalratra.lanbetec.settings.SettingsManager;
import com.zalratra.lanbetec.sync.TaskSyncService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TaskEditActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * IDs passed to showDialog; managed dialogs are cached one per ID, so the 12- and 24-hour time
	 * pickers need separate IDs because the clock mode is fixed when onCreateDialog builds the
	 * picker.
	 */
	private static final int DIALOG_VALIDATION_ERROR = 0;
	private static final int DIALOG_SAVE_ERROR = 1;
	private static final int DIALOG_START_DATE = 2;
	private static final int DIALOG_START_TIME_12_HOUR = 3;
	private static final int DIALOG_START_TIME_24_HOUR = 4;
	private static final int DIALOG_DUE_DATE = 5;
	private static final int DIALOG_DUE_TIME_12_HOUR = 6;
	private static final int DIALOG_DUE_TIME_24_HOUR = 7;
	private static final int DIALOG_DELETE_CONFIRM = 8;
	
	/**
	 * Key for an optional serializable Date in the launching intent; getNextNearestHalfHour takes
	 * the day from it when it proposes default times.
	 */
	public static final String TASK_DATE_EXTRA = "taskDateExtra";
	/**
	 * Task being edited; setupViews replaces it on every resume and the receiver replaces it after
	 * a sync, and it is filled from the form only in saveTask.
	 */
	private Task mTask;
	private EditText mTaskTitleEditText;
	private EditText mTaskNotesEditText;
	private Spinner mTaskTypeSpinner;
	private Spinner mTaskCategorySpinner;
	private Spinner mTaskStatusSpinner;
	private Spinner mTaskAlertSpinner;
	private Spinner mTaskAlarmSpinner;
	private Spinner mTaskPrioritySpinner;
	private Button mTaskStartDateButton;
	private Button mTaskStartTimeButton;
	private Button mTaskDueDateButton;
	private Button mTaskDueTimeButton;
	private ToggleButton mUndatedStartDateToggleButton;
	private ToggleButton mUndatedDueDateToggleButton;
	private TextView noStartDateText;
	private TextView noDueDateText;
	private Button mSaveButton;
	private Button mDeleteButton;
	/**
	 * Working start and due values shown on the date/time buttons; pickers change these, and
	 * saveTask copies them into the task unless the matching toggle is on.
	 */
	private Date mTaskSelectedStartDate;
	private Date mTaskSelectedDueDate;
	private DatabaseHelper mDBHelper;
	/**
	 * True when the intent carried no "_id"; it chooses createTask over updateTask, picks the
	 * spinner defaults and hides the delete button.
	 */
	private boolean mIsNewTask;
	private SimpleDateFormat mDateFormatter;
	private SimpleDateFormat mTimeFormatter;
	private TasksChangedReceiever mTasksChangedReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is inflated through the parent activity's context, as are all the dialogs
		// below, so getParent() must return an embedding activity here.
		View viewToLoad = LayoutInflater.from(this.getParent()).inflate(R.layout.tasks_edit_layout, null);
		this.setContentView(viewToLoad);
		// Registered here and unregistered in onDestroy, so the receiver stays live for the whole
		// life of the activity, even while it is paused.
		mTasksChangedReceiver = new TasksChangedReceiever();
		IntentFilter filter = new IntentFilter(TaskSyncService.TASKS_CHANGED_ACTION);
		registerReceiver(mTasksChangedReceiver, filter);
		// bindViews runs once per creation; setupViews, which fills in values, waits for onResume.
		mDBHelper = ((App)getApplication()).getDBHelper();
		bindViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Both run on every resume, so theme and clock-type settings changed elsewhere show up on
		// return, and the form is refilled from the stored task, replacing any unsaved edits.
		setTitleBar();
		setupViews();
	}
	
	public void setTitleBar() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.titleViewLayout);
		// The theme colors drive a top-to-bottom gradient behind the title bar layout.
		int[] colors = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);
		layout.setBackgroundDrawable(gradientBG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mTasksChangedReceiver);
	}

	/**
	 * Looks up every view, hooks up listeners and builds spinner adapters; it must run before
	 * setupViews, which assumes all these fields are set.
	 */
	private void bindViews() {
		mTaskTitleEditText = (EditText) findViewById(R.id.taskTitle);
		noStartDateText = (TextView) this.findViewById(R.id.noStartDateText);
		noDueDateText = (TextView) this.findViewById(R.id.noDueDateText);
		mTaskStartDateButton = (Button) findViewById(R.id.taskStartDateButton);
		mTaskStartTimeButton = (Button) findViewById(R.id.taskStartTimeButton);
		mTaskDueDateButton = (Button) findViewById(R.id.taskDueDateButton);
		mTaskDueTimeButton = (Button) findViewById(R.id.taskDueTimeButton);
		mSaveButton = (Button) findViewById(R.id.saveTaskButton);
		mDeleteButton = (Button) findViewById(R.id.deleteTaskButton);
		
		mTaskTypeSpinner = (Spinner) findViewById(R.id.taskType);
		mTaskCategorySpinner = (Spinner) findViewById(R.id.taskCategory);
		mTaskStatusSpinner = (Spinner) findViewById(R.id.taskStatus);
		mTaskAlertSpinner = (Spinner) findViewById(R.id.taskAlert);
		mTaskAlarmSpinner = (Spinner) findViewById(R.id.taskAlarm);
		mTaskPrioritySpinner = (Spinner) findViewById(R.id.taskPriority);
		mTaskNotesEditText = (EditText) findViewById(R.id.taskNotes);
		mUndatedStartDateToggleButton = (ToggleButton) findViewById(R.id.noStartDate);
		// This activity is the checked-change listener for both toggles; onCheckedChanged tells
		// them apart by identity.
		mUndatedStartDateToggleButton.setOnCheckedChangeListener(this);
		this.mUndatedDueDateToggleButton = (ToggleButton) this
				.findViewById(R.id.noDueDate);
		this.mUndatedDueDateToggleButton.setOnCheckedChangeListener(this);

		mSaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveTask();
			}
		});
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteTask();
			}
		});

		mTaskStartDateButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDialog(DIALOG_START_DATE);
			}

		});
		mTaskStartTimeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The clock-type setting is read on each tap, so the picker matches the current
				// setting.
				if (SettingsManager.getInstance(TaskEditActivity.this)
						.getDefaultClockType() == ClockType.CLOCK_12_HOUR) {
					showDialog(DIALOG_START_TIME_12_HOUR);
				} else {
					showDialog(DIALOG_START_TIME_24_HOUR);
				}
			}

		});

		mTaskDueDateButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDialog(DIALOG_DUE_DATE);
			}

		});
		mTaskDueTimeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (SettingsManager.getInstance(TaskEditActivity.this)
						.getDefaultClockType() == ClockType.CLOCK_12_HOUR) {
					showDialog(DIALOG_DUE_TIME_12_HOUR);
				} else {
					showDialog(DIALOG_DUE_TIME_24_HOUR);
				}
			}

		});

		// Type display names for the spinner, leaving out the two names compared below; saveTask
		// maps the selected position back through Type.values().
		List<String> typesList = new ArrayList<String>();
		for (Type type : Type.values()) {
			if((!type.getDisplayName().equals("Google Task")) && (!type.getDisplayName().equals("All Tasks") ) ) {
				typesList.add(type.getDisplayName());
			}
		}
		ArrayAdapter<String> typesSpinnerAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, typesList);
		typesSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTaskTypeSpinner.setAdapter(typesSpinnerAdapter);

		// Category entries use the names from settings, and FACEBOOK is left out.
		List<String> categoriesList = new ArrayList<String>();
		for (Category category : Category.values()) {
			if(category != Category.FACEBOOK) {
				SettingsManager settingsManager = SettingsManager.getInstance(this);
				categoriesList.add(settingsManager.getDefaultNameForCategory(category));
			}
		}
		ArrayAdapter<String> categorySpinnerAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, categoriesList);
		categorySpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTaskCategorySpinner.setAdapter(categorySpinnerAdapter);

		// Status choices come from a resource array; setupViews selects 1 for a completed task,
		// and saveTask treats position 0 as not completed and any other position as completed.
		ArrayAdapter<CharSequence> statusSpinnerAdapter = ArrayAdapter
				.createFromResource(this, R.array.tasks_status_spinner_items,
						android.R.layout.simple_spinner_item);
		statusSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTaskStatusSpinner.setAdapter(statusSpinnerAdapter);

		// The alert, alarm and priority spinners list every enum value in declaration order, so a
		// spinner position equals the value's ordinal, which the selection helpers and saveTask
		// rely on.
		List<String> alertsList = new ArrayList<String>();
		for (Alert alert : Alert.values()) {
			alertsList.add(alert.getDisplayName());
		}
		ArrayAdapter<String> alertSpinnerAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, alertsList);
		alertSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTaskAlertSpinner.setAdapter(alertSpinnerAdapter);

		List<String> alarmsList = new ArrayList<String>();
		for (Alarm alarm : Alarm.values()) {
			alarmsList.add(alarm.getDisplayName());
		}
		ArrayAdapter<String> alarmSpinnerAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, alarmsList);
		alarmSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTaskAlarmSpinner.setAdapter(alarmSpinnerAdapter);

		List<String> prioritiesList = new ArrayList<String>();
		for (Priority priority : Priority.values()) {
			prioritiesList.add(priority.getDisplayName());
		}
		ArrayAdapter<String> prioritySpinnerAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, prioritiesList);
		prioritySpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTaskPrioritySpinner.setAdapter(prioritySpinnerAdapter);
	}

	private void setupViews() {
		// -1 is the sentinel for a missing "_id" extra, which means a new, empty task.
		long taskId = getIntent().getLongExtra("_id", -1);
		if (taskId != -1) {
			// The id is concatenated into the selection string, and no selection arguments are
			// passed.
			mTask = mDBHelper.taskWithSelection("_id = "
					+ taskId, null);
			mIsNewTask = false;
		} else {
			mIsNewTask = true;
			mTask = new Task();
		}

		mTaskTitleEditText.setText(mTask.title);
		mTaskNotesEditText.setText(mTask.notes);

		// Formatters are rebuilt on each call so a changed clock setting takes effect: 12-hour
		// gives text like "2:30 PM", 24-hour gives "14:30".
		mDateFormatter = new SimpleDateFormat("EE, MMM d, yyyy");
		mTimeFormatter = new SimpleDateFormat("h:mm aa");
		if (SettingsManager.getInstance(this).getDefaultClockType() == ClockType.CLOCK_24_HOUR) {
			mTimeFormatter = new SimpleDateFormat("H:mm");
		}

		Calendar cal = Calendar.getInstance();
		// An existing task without a start gets a rounded placeholder time, its toggle is switched
		// on and the start buttons are disabled; a new task with no due date also gets the
		// placeholder; otherwise the task's own start date is shown.
		if (mTask.startDate == null && !mIsNewTask) {
			cal.setTime(getNextNearestHalfHour());
			mUndatedStartDateToggleButton.setChecked(true);
			mTaskStartDateButton.setEnabled(false);
			mTaskStartTimeButton.setEnabled(false);
			noStartDateText.setTextColor(Color.parseColor("#000000"));
		} else if (mTask.dueDate == null && mIsNewTask) {
			cal.setTime(getNextNearestHalfHour());
			noStartDateText.setTextColor(Color.parseColor("#888888"));
		} else {
			cal.setTime(mTask.startDate);
			noStartDateText.setTextColor(Color.parseColor("#888888"));
		}
		// A concrete value is kept even when the toggle is on, so the buttons have text and
		// unchecking the toggle offers a usable time.
		mTaskSelectedStartDate = cal.getTime();
		mTaskStartDateButton.setText(mDateFormatter
				.format(mTaskSelectedStartDate));
		mTaskStartTimeButton.setText(mTimeFormatter
				.format(mTaskSelectedStartDate));

		// The due date defaults to one hour after its base: for an existing task with no due date
		// the base is its start, or the rounded time if it has no start either, so a start of
		// 14:30 gives a due time of 15:30.
		if (mTask.dueDate == null && !mIsNewTask) {
			if (mTask.startDate == null)
				cal.setTime(getNextNearestHalfHour());
			else
				cal.setTime(mTask.startDate);

			cal.add(Calendar.HOUR_OF_DAY, 1);
			mUndatedDueDateToggleButton.setChecked(true);
			mTaskDueDateButton.setEnabled(false);
			mTaskDueTimeButton.setEnabled(false);
			noDueDateText.setTextColor(Color.parseColor("#000000"));
		} else if (mTask.dueDate == null && mIsNewTask) {
			cal.setTime(getNextNearestHalfHour());
			cal.add(Calendar.HOUR_OF_DAY, 1);
			noDueDateText.setTextColor(Color.parseColor("#888888"));
		} else {
			cal.setTime(mTask.dueDate);
			noDueDateText.setTextColor(Color.parseColor("#888888"));
		}
		mTaskSelectedDueDate = cal.getTime();
		mTaskDueDateButton.setText(mDateFormatter.format(mTaskSelectedDueDate));
		mTaskDueTimeButton.setText(mTimeFormatter.format(mTaskSelectedDueDate));

		if (mIsNewTask) {
			mDeleteButton.setVisibility(View.GONE);
		}
		Log.d("TEST", "Task Type: " + mTask.type);
		// Spinner positions come from enum ordinals; the helpers below supply the new-task
		// defaults.
		mTaskTypeSpinner.setSelection(getTypeSelection());
		mTaskCategorySpinner.setSelection(getCategorySelection());
		mTaskStatusSpinner.setSelection(mTask.completed ? 1 : 0);
		mTaskAlertSpinner.setSelection(getAlertSelection());
		mTaskAlarmSpinner.setSelection(getAlarmSelection());
		mTaskPrioritySpinner.setSelection(getPrioritySelection());
	}
	
	/**
	 * New tasks take the default alert from settings, existing ones their stored alert, as an
	 * ordinal matching the spinner position.
	 */
	private int getAlertSelection() {
		if(mIsNewTask) {
			return SettingsManager.getInstance(this).getDefaultAlert().ordinal();
		} else {
			return mTask.alert.ordinal();
		}
	}
	
	/**
	 * New tasks start as DAY_TIMER; existing ones use the ordinal of their stored type as the
	 * position.
	 */
	private int getTypeSelection() {
		if(mIsNewTask) {
			return Type.DAY_TIMER.ordinal();
		} else {
			return mTask.type.ordinal();
		}
	}
	
	/**
	 * New tasks start with Category.NONE; the ordinal is used directly as the spinner position.
	 */
	private int getCategorySelection() {
		if(mIsNewTask) {
			return Category.NONE.ordinal();
		} else {
			return mTask.category.ordinal();
		}
	}
	
	/**
	 * New tasks take the default alarm from settings; existing ones keep their stored alarm.
	 */
	private int getAlarmSelection() {
		if(mIsNewTask) {
			return SettingsManager.getInstance(this).getDefaultAlarm().ordinal();
		} else {
			return mTask.alarm.ordinal();
		}
	}
	
	/**
	 * New tasks default to NORMAL priority.
	 */
	private int getPrioritySelection() {
		if(mIsNewTask) {
			return Priority.NORMAL.ordinal();
		} else {
			return mTask.priority.ordinal();
		}
	}

	// Rounds the current time (on the date passed in the intent, if any) up to the next half hour
	private Date getNextNearestHalfHour() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Hour and minute are read from the current clock first, so they survive when the day is
		// swapped for the intent's date below.
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		Date currDate = null;
		// A null extras bundle throws here and is caught, and a missing key yields null; either
		// way currDate stays null and today's date is used.
		try {
			currDate = (Date) this.getIntent().getExtras()
					.getSerializable(TaskEditActivity.TASK_DATE_EXTRA);
		} catch (Exception e) {
			Log.e("TaskEditActivity",
					"There was no Date from getExtras() selected. Using current date. ");
		}
		if (currDate != null) {
			// Keeps the intent's year, month and day but today's hour and minute.
			cal.setTime(currDate);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
		}

		// Worked example: 14:07 gives mod 7, so 23 minutes are added for 14:30; 14:30 stays as it
		// is; 23:45 adds 15 and rolls to 00:00 of the next day. Seconds and milliseconds are
		// cleared after the add, so 14:30:45 becomes 14:30:00.
		int unroundedMinute = cal.get(Calendar.MINUTE);
		int mod = unroundedMinute % 30;
		cal.add(Calendar.MINUTE, mod == 0 ? 0 : (30 - mod));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return (cal.getTime());
	}

	private void deleteTask() {
		// Deletion happens only through the Yes button of the confirm dialog.
		showDialog(DIALOG_DELETE_CONFIRM);
	}

	private void saveTask() {
		// When validation fails, nothing from the form is written into the task.
		if (!validate()) {
			showDialog(DIALOG_VALIDATION_ERROR);
		} else {
			mTask.title = mTaskTitleEditText.getText().toString();
			// Toggle state wins over picker values: a checked toggle stores null, whatever the
			// working date holds.
			if (this.mUndatedStartDateToggleButton.isChecked()) {
				mTask.startDate = null;
			} else {
				mTask.startDate = mTaskSelectedStartDate;
			}
			if (this.mUndatedDueDateToggleButton.isChecked()) {
				mTask.dueDate = null;
			} else {
				mTask.dueDate = mTaskSelectedDueDate;
			}
			if (mTaskStatusSpinner.getSelectedItemPosition() == 0) {
				mTask.completed = false;
			} else {
				mTask.completed = true;
			}
			// syncDate is stamped with the save time on every save.
			mTask.syncDate = new Date();
			// Each enum is chosen by indexing values() with the spinner position, which relies on
			// the spinner order matching declaration order.
			mTask.type = Type.values()[mTaskTypeSpinner
					.getSelectedItemPosition()];
			mTask.category = Category.values()[mTaskCategorySpinner
					.getSelectedItemPosition()];
			mTask.alert = Alert.values()[mTaskAlertSpinner
					.getSelectedItemPosition()];
			mTask.alarm = Alarm.values()[mTaskAlarmSpinner
					.getSelectedItemPosition()];
			mTask.priority = Priority.values()[mTaskPrioritySpinner
					.getSelectedItemPosition()];
			mTask.notes = mTaskNotesEditText.getText().toString();
			boolean savedOK;
			// mIsNewTask decides between insert and update; the activity closes only when the
			// helper reports success, and otherwise the error dialog leaves the form open for
			// another try.
			if (mIsNewTask) {
				savedOK = mDBHelper.createTask(mTask);
			} else {
				savedOK = mDBHelper.updateTask(mTask);
			}
			if (savedOK) {
				finish();
			} else {
				showDialog(DIALOG_SAVE_ERROR);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Runs once per ID; later showDialog calls reuse the cached dialog, which onPrepareDialog
		// refreshes.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_VALIDATION_ERROR:
			AlertDialog.Builder validationErrorDialog = new AlertDialog.Builder(
					this.getParent());
			validationErrorDialog.setTitle("Error");
			validationErrorDialog
					.setMessage("Make sure you enter a title and the start date is before the due date");
			validationErrorDialog.setNeutralButton("OK", null);
			dialog = validationErrorDialog.create();
			break;
		case DIALOG_SAVE_ERROR:
			AlertDialog.Builder saveErrorDialog = new AlertDialog.Builder(this
					.getParent());
			saveErrorDialog.setTitle("Error");
			saveErrorDialog.setMessage("There was an error saving your task");
			saveErrorDialog.setNeutralButton("OK", null);
			dialog = saveErrorDialog.create();
			break;
		case DIALOG_START_DATE:
			Calendar cal = Calendar.getInstance();
			cal.setTime(mTaskSelectedStartDate);
			dialog = new DatePickerDialog(this.getParent(), mStartDateListener,
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
			break;
		case DIALOG_START_TIME_12_HOUR:
			// Time pickers start at 0:00; onPrepareDialog sets the real time before each show.
			dialog = new TimePickerDialog(this.getParent(), mStartTimeListener,
					0, 0, false);
			break;
		case DIALOG_START_TIME_24_HOUR:
			dialog = new TimePickerDialog(this.getParent(), mStartTimeListener,
					0, 0, true);
			break;
		case DIALOG_DUE_DATE:
			cal = Calendar.getInstance();
			cal.setTime(mTaskSelectedDueDate);
			dialog = new DatePickerDialog(this.getParent(), mDueDateListener,
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
			break;
		case DIALOG_DUE_TIME_12_HOUR:
			dialog = new TimePickerDialog(this.getParent(), mDueTimeListener,
					0, 0, false);
			break;
		case DIALOG_DUE_TIME_24_HOUR:
			dialog = new TimePickerDialog(this.getParent(), mDueTimeListener,
					0, 0, true);
			break;
		case DIALOG_DELETE_CONFIRM:
			AlertDialog.Builder deleteConfirmDialog = new AlertDialog.Builder(
					this.getParent());
			deleteConfirmDialog.setTitle("Confirm");
			deleteConfirmDialog
					.setMessage("Are you sure you want to delete this task?");
			// The activity finishes only when the delete succeeds; otherwise the dialog closes and
			// the form stays open.
			deleteConfirmDialog.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							if (mDBHelper.deleteTask(mTask)) {
								finish();
							}
						}

					});
			deleteConfirmDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = deleteConfirmDialog.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Called before each show of a managed dialog, so the cached pickers show the current
		// working value rather than the value held when they were created.
		Calendar cal;
		switch (id) {
		case DIALOG_START_TIME_12_HOUR:
		case DIALOG_START_TIME_24_HOUR:
			cal = Calendar.getInstance();
			cal.setTime(mTaskSelectedStartDate);
			((TimePickerDialog) dialog).updateTime(
					cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			dialog.setTitle("Start Time");
			break;
		case DIALOG_DUE_TIME_12_HOUR:
		case DIALOG_DUE_TIME_24_HOUR:
			cal = Calendar.getInstance();
			cal.setTime(mTaskSelectedDueDate);
			((TimePickerDialog) dialog).updateTime(
					cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			dialog.setTitle("Due Time");
			break;
		case DIALOG_DUE_DATE:
			cal = Calendar.getInstance();
			cal.setTime(mTaskSelectedDueDate);
			((DatePickerDialog) dialog).updateDate(cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			break;
		default:
			break;
		}
	}

	/**
	 * Fails on an empty title. It also fails when the due time falls before the start, unless the
	 * form's "no start date" toggle is on.
	 */
	private boolean validate() {
		// Every check runs, and the result stays true only if none failed: start 15:00 with due
		// 14:30 fails while the start toggle is off, and the same values pass while it is on.
		boolean isValid = true;
		if (TextUtils.isEmpty(mTaskTitleEditText.getText().toString())) {
			isValid = false;
		}
		if (mTaskSelectedDueDate.before(mTaskSelectedStartDate)
				&& !mUndatedStartDateToggleButton.isChecked()) {
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Sets the day but keeps the start's time of day, then moves the due date and time to the
	 * start plus one hour, discarding any earlier due choice.
	 */
	private DatePickerDialog.OnDateSetListener mStartDateListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(mTaskSelectedStartDate);
			cal.set(year, monthOfYear, dayOfMonth);
			mTaskSelectedStartDate = cal.getTime();
			mTaskStartDateButton.setText(mDateFormatter
					.format(mTaskSelectedStartDate));

			// automatically adjust due date to be one hour later than start;
			cal.add(Calendar.HOUR_OF_DAY, 1);
			mTaskSelectedDueDate = cal.getTime();

			mTaskDueDateButton.setText(mDateFormatter
					.format(mTaskSelectedDueDate));
			mTaskDueTimeButton.setText(mTimeFormatter
					.format(mTaskSelectedDueDate));
		}

	};

	private TimePickerDialog.OnTimeSetListener mStartTimeListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Changes only the hour and minute of the start; setting it to 23:30 makes the due
			// time 00:30 on the next day, so both due buttons are refreshed.
			Calendar cal = Calendar.getInstance();
			cal.setTime(mTaskSelectedStartDate);
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);
			mTaskSelectedStartDate = cal.getTime();
			mTaskStartTimeButton.setText(mTimeFormatter
					.format(mTaskSelectedStartDate));

			// automatically adjust due date to be one hour later than start;
			cal.add(Calendar.HOUR_OF_DAY, 1);
			mTaskSelectedDueDate = cal.getTime();

			mTaskDueDateButton.setText(mDateFormatter
					.format(mTaskSelectedDueDate));
			mTaskDueTimeButton.setText(mTimeFormatter
					.format(mTaskSelectedDueDate));
		}

	};

	/**
	 * The due pickers change only the due value and keep its time of day, leaving the start alone;
	 * ordering is checked only at save, by validate.
	 */
	private DatePickerDialog.OnDateSetListener mDueDateListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(mTaskSelectedDueDate);
			cal.set(year, monthOfYear, dayOfMonth);
			mTaskSelectedDueDate = cal.getTime();
			mTaskDueDateButton
					.setText(mDateFormatter.format(mTaskSelectedDueDate));
		}

	};

	private TimePickerDialog.OnTimeSetListener mDueTimeListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Replaces the hour and minute while keeping the due day.
			Calendar cal = Calendar.getInstance();
			cal.setTime(mTaskSelectedDueDate);
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);
			mTaskSelectedDueDate = cal.getTime();
			mTaskDueTimeButton
					.setText(mTimeFormatter.format(mTaskSelectedDueDate));
		}

	};

	/**
	 * Handles the sync service's tasks-changed broadcast: it reloads the task, closes the screen
	 * if the task was deleted, and otherwise refills the form.
	 */
	public class TasksChangedReceiever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// mTask is null before the first onResume, when there is nothing to refresh.
			if (mTask != null) {
				mTask = mDBHelper.getRefreshedTask(mTask);
				if (mDBHelper.isTaskDeleted(mTask)) {
					TaskEditActivity.this.finish();
				} else {
					// setupViews reloads by the intent's "_id", so the task is read again and any
					// form edits are replaced.
					setupViews();
				}
			}
		}

	}

	/**
	 * A checked toggle disables its date and time buttons and shows its label in black; unchecking
	 * re-enables them and grays the label. The working dates are left alone, since saveTask reads
	 * the toggles.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == this.mUndatedStartDateToggleButton) {
			if (buttonView.isChecked()) {
				this.mTaskStartDateButton.setEnabled(false);
				this.mTaskStartTimeButton.setEnabled(false);
				noStartDateText.setTextColor(Color.parseColor("#000000"));
			} else {
				this.mTaskStartDateButton.setEnabled(true);
				this.mTaskStartTimeButton.setEnabled(true);
				noStartDateText.setTextColor(Color.parseColor("#888888"));
			}
		} else {
			// Any button other than the start toggle is treated as the due toggle; only these two
			// are registered with this listener.
			if (buttonView.isChecked()) {
				this.mTaskDueDateButton.setEnabled(false);
				this.mTaskDueTimeButton.setEnabled(false);
				noDueDateText.setTextColor(Color.parseColor("#000000"));
			} else {
				this.mTaskDueDateButton.setEnabled(true);
				this.mTaskDueTimeButton.setEnabled(true);
				noDueDateText.setTextColor(Color.parseColor("#888888"));
			}
		}
	}

}
