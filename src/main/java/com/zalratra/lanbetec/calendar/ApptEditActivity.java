/*
 * Edits or creates one calendar appointment. onCreate inflates the layout, registers two broadcast
 * receivers and binds the views once. Each onResume rebuilds every field from the intent extras in
 * setupViews, either loading one stored occurrence through the database helper or starting a new
 * Appointment. Picker dialogs write into the shared start, end and repeat-end Date fields, and
 * validate and saveAppt later read those fields together with spinner positions that index
 * mAlerts, mReccurList, mCalendars and the Category order. Facebook birthdays, Facebook events and
 * read-only events lock most fields; Facebook events also load attendees and send RSVP changes on
 * save.
 */
package com.zalratra.lanbetec.calendar;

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
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.zalratra.lanbetec.App;
import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.db.DatabaseHelper;
import com.zalratra.lanbetec.facebook.FacebookManager;
import com.zalratra.lanbetec.model.Alert;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.ClockType;
import com.zalratra.lanbetec.model.appt.Appointment;
import com.zalratra.lanbetec.settings.SettingsManager;
import com.zalratra.lanbetec.view.ActivityTitleView;
import com.zalratra.fueledeventkit.FCalendar;
import com.zalratra.fueledeventkit.FueledEventKit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the checked-change listener so toggling the all-day checkbox runs setAllDay.
 */
public class ApptEditActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Intent extra keys. APPT_DATE_EXTRA carries a Serializable Date that gives the day for a new
	 * appointment. The event id and instance start and end are longs that together identify one
	 * stored occurrence; -1 means the extra is absent.
	 */
	public final static String APPT_DATE_EXTRA = "apptDateExtra";
	public final static String EVENT_ID_EXTRA = "eventId";
	public final static String EVENT_INSTANCE_START_EXTRA = "eventInstanceStart";
	public final static String EVENT_INSTANCE_END_EXTRA = "eventInstanceEnd";
	
	/**
	 * Ids for the managed dialogs. The 12- and 24-hour time variants differ only in the
	 * is24HourView flag given to TimePickerDialog, and the click handlers choose between them from
	 * the clock setting.
	 */
	private static final int DIALOG_VALIDATION_ERROR = 0;
	private static final int DIALOG_SAVE_ERROR = 1;
	private static final int DIALOG_START_DATE = 2;
	private static final int DIALOG_START_TIME_12_HOUR = 3;
	private static final int DIALOG_START_TIME_24_HOUR = 4;
	private static final int DIALOG_END_DATE = 5;
	private static final int DIALOG_END_TIME_12_HOUR = 6;
	private static final int DIALOG_END_TIME_24_HOUR = 7;
	private static final int DIALOG_DELETE_CONFIRM = 8;
	private static final int DIALOG_END_REPEAT_DATE = 9;
		
	private ActivityTitleView mTitleView;
	private DatabaseHelper mDBHelper;
	private Appointment mAppt;
	private List<FCalendar> mCalendars;
	private boolean mIsNewAppt;
	private boolean mIsReadOnly;
	private SimpleDateFormat mDateFormatter;
	private SimpleDateFormat mTimeFormatter;
	/**
	 * Working copies of the chosen times. The picker listeners replace them, and saveAppt copies
	 * them into the event only on save. setAllDay changes the start and end objects in place
	 * rather than replacing them.
	 */
	private Date mApptSelectedStartDate;
	private Date mApptSelectedEndDate;
	private Date mApptRepeatEndDate;
	
	private EditText mApptTitleEditText;
	private EditText mApptLocationEditText;
	private Button mApptStartDateButton;
	private Button mApptStartTimeButton;
	private Button mApptEndDateButton;
	private Button mApptEndTimeButton;
	private CheckBox mApptAllDayCheckbox;
	private Button mSaveApptButton;
	private Button mDeleteApptButton;
	private Spinner mApptCategorySpinner;
	private Spinner mApptCalendarSpinner;
	private Spinner mApptAlertSpinner;
	private Spinner mApptRepeatSpinner;
	private Button mApptRepeatEndsOnButton;
	private CheckBox mApptRepeatForeverCheckbox;
	private EditText mApptNotesEditText;
	private Spinner mApptRSVPStatusSpinner;
	private Spinner mApptAttendeesSpinner;
	
	/**
	 * Spinner positions are used directly as indices into these lists, so setupViews clears and
	 * refills both before the adapters are built from them.
	 */
	private List<ApptReccur> mReccurList = new ArrayList<ApptReccur>();
	private List<ApptAlert> mAlerts = new ArrayList<ApptAlert>();
	
	/**
	 * Set by setupViews from the stored Facebook record. mFacebookEventID is assigned only for
	 * Facebook events and is read by both receivers and by saveAppt.
	 */
	private boolean mIsFacebookEvent = false;
	private boolean mIsFacebookBirthday = false;
	private String mFacebookEventID;
	
	/**
	 * After a sign-in broadcast, asks for the current event's attendees; the reply comes back
	 * through mAttendeesReceiver.
	 */
	private BroadcastReceiver mSignInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			FacebookManager.getInstance(ApptEditActivity.this).getAttendees(mFacebookEventID);
		}
	};
	/**
	 * Parses the "response" extra as JSON and lists the "name" of each object in its "data" array
	 * in the attendees spinner. Any exception while parsing, including a response with no "data"
	 * array, is printed and leaves the spinner as it was.
	 */
	private BroadcastReceiver mAttendeesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			JSONObject response;
			
			try {
				response = new JSONObject(extras.get("response").toString());
				JSONArray data = response.optJSONArray("data");
				
				final String[] attendees = new String[data.length()];
				for(int i = 0; i < data.length(); i++) {
					attendees[i] = data.getJSONObject(i).get("name").toString();
				}
				
				ArrayAdapter<String> attendeesAdapter = new ArrayAdapter<String>(
						ApptEditActivity.this, 
						android.R.layout.simple_spinner_item,
						attendees);
				
				attendeesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				mApptAttendeesSpinner.setAdapter(attendeesAdapter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Changes only the day of the start and keeps its time of day, because the calendar is seeded
	 * from the old start. The end is then reset to one hour after the new start, replacing any end
	 * the user picked; for example, a 14:30 start moved to another day gives a 15:30 end on that
	 * day.
	 */
	private DatePickerDialog.OnDateSetListener mStartDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(mApptSelectedStartDate);
			cal.set(year, monthOfYear, dayOfMonth);
			mApptSelectedStartDate = cal.getTime();
			mApptStartDateButton.setText(mDateFormatter.format(mApptSelectedStartDate));
			
			// Set the end to 1 hour after the start
			cal.add(Calendar.HOUR_OF_DAY, 1);
			mApptSelectedEndDate = cal.getTime();
			mApptEndDateButton.setText(mDateFormatter.format(mApptSelectedEndDate));
			mApptEndTimeButton.setText(mTimeFormatter.format(mApptSelectedEndDate));
		}
	};
	
	/**
	 * Keeps the start's day and replaces its hour and minute. The end is reset to start plus one
	 * hour and may roll into the next day, so a 23:30 start gives a 00:30 end, which is why the
	 * end date button is refreshed here too.
	 */
	private TimePickerDialog.OnTimeSetListener mStartTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(mApptSelectedStartDate);
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);
			mApptSelectedStartDate = cal.getTime();
			mApptStartTimeButton.setText(mTimeFormatter.format(mApptSelectedStartDate));
			
			// Set the end to 1 hour after the start
			cal.add(Calendar.HOUR_OF_DAY, 1);
			mApptSelectedEndDate = cal.getTime();
			mApptEndDateButton.setText(mDateFormatter.format(mApptSelectedEndDate));
			mApptEndTimeButton.setText(mTimeFormatter.format(mApptSelectedEndDate));
		}
	};
	
	/**
	 * Changes only the day of the end and keeps its time. The start is left alone, so an end
	 * before the start is caught later by validate.
	 */
	private DatePickerDialog.OnDateSetListener mEndDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(mApptSelectedEndDate);
			cal.set(year, monthOfYear, dayOfMonth);
			mApptSelectedEndDate = cal.getTime();
			mApptEndDateButton.setText(mDateFormatter.format(mApptSelectedEndDate));
		}
	};
	
	/**
	 * Replaces the end's hour and minute and keeps its day.
	 */
	private TimePickerDialog.OnTimeSetListener mEndTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(mApptSelectedEndDate);
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);
			mApptSelectedEndDate = cal.getTime();
			mApptEndTimeButton.setText(mTimeFormatter.format(mApptSelectedEndDate));
		}
	};
	
	/**
	 * Replaces only the day of the repeat end, keeping its stored time of day, which setupViews
	 * sets to 23:59:59 unless it was loaded from an UNTIL value.
	 */
	private DatePickerDialog.OnDateSetListener mEndRepeatListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(mApptRepeatEndDate);
			cal.set(year, monthOfYear, dayOfMonth);
			mApptRepeatEndDate = cal.getTime();
			mApptRepeatEndsOnButton.setText(mDateFormatter.format(mApptRepeatEndDate));
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The activity runs hosted in a parent activity, so the layout is inflated with the
		// parent's context; the dialogs and some managers below also use getParent().
		View viewToLoad = LayoutInflater.from(this.getParent()).inflate(R.layout.appt_edit_layout, null);
		setContentView(viewToLoad);
		// Both receivers are unregistered in onDestroy. The register and unregister calls must
		// stay paired, because unregisterReceiver throws for a receiver that is not registered.
		registerReceiver(mSignInReceiver, new IntentFilter(FacebookManager.DID_SIGN_IN_ACTION));
		registerReceiver(mAttendeesReceiver, new IntentFilter(FacebookManager.DID_GET_ATTENDEES));
		mDBHelper = ((App)getApplication()).getDBHelper();

		bindViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so all fields are reloaded from the intent and any unsaved edits
		// are replaced.
		setupViews();
		setTitleBar();
	}
	
	/**
	 * Paints the title bar with a top-to-bottom gradient of the theme's title colours.
	 */
	public void setTitleBar(){
		LinearLayout layout = (LinearLayout) findViewById(R.id.titleViewLayout);
		int[] colors = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		layout.setBackgroundDrawable(gradientBG);
	}
	
	/**
	 * Runs once from onCreate. It finds the views, attaches the click and checked listeners, and
	 * fills the spinners whose contents do not depend on the appointment: categories and RSVP
	 * status.
	 */
	private void bindViews() {
		mTitleView = (ActivityTitleView)findViewById(R.id.titleViewLayout);
		mApptTitleEditText = (EditText)findViewById(R.id.apptTitle);
		mApptLocationEditText = (EditText)findViewById(R.id.apptLocation);
		mApptStartDateButton = (Button)findViewById(R.id.apptStartDateButton);
		mApptStartTimeButton = (Button)findViewById(R.id.apptStartTimeButton);
		mApptEndDateButton = (Button)findViewById(R.id.apptEndDateButton);
		mApptEndTimeButton = (Button)findViewById(R.id.apptEndTimeButton);
		mApptAllDayCheckbox = (CheckBox)findViewById(R.id.apptAllDay);
		mApptAllDayCheckbox.setOnCheckedChangeListener(this);
		mSaveApptButton = (Button)findViewById(R.id.saveApptButton);
		mDeleteApptButton = (Button)findViewById(R.id.deleteApptButton);
		mApptCategorySpinner = (Spinner)findViewById(R.id.apptCategory);
		mApptCalendarSpinner = (Spinner)findViewById(R.id.apptCalendar);
		mApptRSVPStatusSpinner = (Spinner)findViewById(R.id.apptRSVPStatus);
		mApptAttendeesSpinner = (Spinner)findViewById(R.id.apptAttendees);
		
		mApptAlertSpinner = (Spinner)findViewById(R.id.apptAlert);
		mApptNotesEditText = (EditText)findViewById(R.id.apptNotes);
		mApptRepeatSpinner = (Spinner)findViewById(R.id.apptRepeat);
		mApptRepeatEndsOnButton = (Button)findViewById(R.id.apptRepeatEndDateButton);
		mApptRepeatEndsOnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_END_REPEAT_DATE);
			}
		});
		mApptRepeatForeverCheckbox = (CheckBox)findViewById(R.id.apptRepeatForever);
		// Checking "repeat forever" disables the ends-on button; saveAppt then writes the rule
		// without an UNTIL part.
		mApptRepeatForeverCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mApptRepeatEndsOnButton.setEnabled(false);
				} else {
					mApptRepeatEndsOnButton.setEnabled(true);
				}
			}
		});
		
		// Saving goes through validate first; any failed rule shows one generic error dialog and
		// nothing is stored.
		mSaveApptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (validate()) {
					saveAppt();
				} else {
					showDialog(DIALOG_VALIDATION_ERROR);
				}
			}
		});
		
		mDeleteApptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteAppt();
			}
		});
		
		mApptStartDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(DIALOG_START_DATE);
			}
		});
		
		// The clock setting is read on each click, so the picker matches the current setting even
		// if it changed after the screen opened.
		mApptStartTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ClockType clockType = SettingsManager.getInstance(ApptEditActivity.this).getDefaultClockType();
				
				if (clockType == ClockType.CLOCK_12_HOUR) {
					showDialog(DIALOG_START_TIME_12_HOUR);
				} else {
					showDialog(DIALOG_START_TIME_24_HOUR);
				}
			}
		});
		
		mApptEndDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(DIALOG_END_DATE);
			}
		});
		
		mApptEndTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ClockType clockType = SettingsManager.getInstance(ApptEditActivity.this).getDefaultClockType();
				
				if (clockType == ClockType.CLOCK_12_HOUR) {
					showDialog(DIALOG_END_TIME_12_HOUR);
				} else {
					showDialog(DIALOG_END_TIME_24_HOUR);
				}
			}
		});
		
		// getCategorySelection and saveAppt treat a spinner position as a Category ordinal, so
		// this list keeps Category.values() order for every entry it shows.
		List<String> categoriesList = new ArrayList<String>();
		
		for (Category category : Category.values()) {
			if (category != Category.FACEBOOK) // Facebook is only added for Facebook events
				categoriesList.add(SettingsManager.getInstance(this).getDefaultNameForCategory(category));
		}
		
		ArrayAdapter<String> categorySpinnerAdapter = new ArrayAdapter<String>(
				this, 
				android.R.layout.simple_spinner_item,
				categoriesList);
		
		categorySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mApptCategorySpinner.setAdapter(categorySpinnerAdapter);
		
		// Positions 0 to 3 line up with the rsvp_status mapping in setupViews and with the
		// position checks in saveAppt.
		ArrayAdapter<String> rsvpAdapter = new ArrayAdapter<String>(
				this, 
				android.R.layout.simple_spinner_item,
				new String[] {"Attending", "Maybe", "No Reply", "Not Attending"});
		
		rsvpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mApptRSVPStatusSpinner.setAdapter(rsvpAdapter);
		
	}
	
	/**
	 * Decides whether this is a new or a stored appointment, then fills every field, builds the
	 * calendar, alert and repeat spinners, and applies the Facebook, read-only or editable layout.
	 */
	private void setupViews() {
		
		// An event id of -1 means no stored event was passed, so a new Appointment is created.
		long eventId = getIntent().getLongExtra(EVENT_ID_EXTRA, -1);
		long eventInstanceStart = getIntent().getLongExtra(EVENT_INSTANCE_START_EXTRA, -1);
		long eventInstanceEnd = getIntent().getLongExtra(EVENT_INSTANCE_END_EXTRA, -1);
		
		if (eventId != -1) {
			if (eventInstanceStart == -1 || eventInstanceEnd == -1) finish();
			// Loads the particular occurrence identified by the event id and its instance start
			// and end. An occurrence that is missing or not displayed closes the screen.
			mAppt = mDBHelper.getAppointmentWithEvent(eventId, eventInstanceStart, eventInstanceEnd);
			if (mAppt == null || !mAppt.event.isDisplayed()) {
				finish(); // Appt not found or hidden from user, do nothing.
				return;
			}
			mIsNewAppt = false;
		} else {
			mAppt = new Appointment();
			mIsNewAppt = true;
		}

		if (mAppt.event.isReadOnly()) {
			mIsReadOnly = true;
		} else {
			mIsReadOnly = false;
		}

		mApptTitleEditText.setText(mAppt.event.getTitle());
		mApptLocationEditText.setText(mAppt.event.getLocation());
		mApptNotesEditText.setText(mAppt.event.getDescription());
		
		// The formatters are rebuilt on each resume so a changed clock setting takes effect: "h:mm
		// aa" for 12-hour, "H:mm" for 24-hour.
		mDateFormatter = new SimpleDateFormat("EE, MMM d, yyyy");
		mTimeFormatter = new SimpleDateFormat("h:mm aa");
		
		ClockType clockType = SettingsManager.getInstance(this).getDefaultClockType();
		
		if (clockType == ClockType.CLOCK_24_HOUR) {
			mTimeFormatter = new SimpleDateFormat("H:mm");
		}
		
		Calendar cal = Calendar.getInstance();
		
		//start time
		if (mIsNewAppt) {
			cal.setTime(getNextNearestHalfHour());
		} else {
			cal.setTime(mAppt.event.getStartDate());
		}
		
		mApptSelectedStartDate = cal.getTime();
		mApptStartDateButton.setText(mDateFormatter.format(mApptSelectedStartDate));
		mApptStartTimeButton.setText(mTimeFormatter.format(mApptSelectedStartDate));
		
		//end time
		if (mIsNewAppt) {
			// For a new appointment, the end is one hour after a second rounded time, for example
			// 10:30 to 11:30.
			cal.setTime(getNextNearestHalfHour());
			cal.add(Calendar.HOUR_OF_DAY, 1);
		} else {
			cal.setTime(mAppt.event.getEndDate());
		}
		
		mApptSelectedEndDate = cal.getTime();
		mApptEndDateButton.setText(mDateFormatter.format(mApptSelectedEndDate));
		mApptEndTimeButton.setText(mTimeFormatter.format(mApptSelectedEndDate));
		
		//all day event
		setAllDay(mAppt.event.isAllDay());
		
		if (mIsNewAppt) {
			mDeleteApptButton.setVisibility(View.GONE);
		}

		// Selects the category by ordinal; see getCategorySelection.
		mApptCategorySpinner.setSelection(getCategorySelection());
		//repeat ends date
		cal.setTime(mApptSelectedStartDate);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 0);
		mApptRepeatEndDate = cal.getTime();
		mApptRepeatEndsOnButton.setText(mDateFormatter.format(mApptRepeatEndDate));
		
		// The order of mCalendars defines the spinner positions. saveAppt indexes this same list
		// with the selected position, so the adapter must be built from it without reordering.
		mCalendars = FueledEventKit.getInstance(this).getCalendars(true);
		List<String> calendarsNameList = new ArrayList<String>();
		
		for (FCalendar calendar : mCalendars) {
			calendarsNameList.add(calendar.getDisplayName());
		}
		
		ArrayAdapter<String> calendarSpinnerAdapter = new ArrayAdapter<String>(
				this, 
				android.R.layout.simple_spinner_item,
				calendarsNameList);
		
		calendarSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mApptCalendarSpinner.setAdapter(calendarSpinnerAdapter);
		mApptCalendarSpinner.setSelection(getCalendarSelection());

		//setup alerts
		//vector of alarms:
		//5 minutes
		//15 minutes
		//30 minutes
		//1 hour
		//2 hours
		//1 day
		//2 days
		
		mAlerts.clear();
		// Preset reminder offsets in minutes; 1 * 24 * 60 = 1440 is one day and 2880 is two days.
		mAlerts.add(new ApptAlert(5, "5 Minutes before"));
		mAlerts.add(new ApptAlert(15, "15 Minutes before"));
		mAlerts.add(new ApptAlert(30, "30 Minutes before"));
		mAlerts.add(new ApptAlert(60, "1 Hour before"));
		mAlerts.add(new ApptAlert(120, "2 Hours before"));
		mAlerts.add(new ApptAlert(1 * 24 * 60, "1 Day before"));
		mAlerts.add(new ApptAlert(2 * 24 * 60, "2 Days before"));

		// If there is an Alert associated with this event that is not already in mAlerts, add it to mAlerts
		if (!mIsNewAppt) {
			Iterator<Integer> apptAlerts = mAppt.event.getReminderMinutes().iterator();
			if (apptAlerts.hasNext()) {
				int alertMinutes = apptAlerts.next();
				ApptAlert firstAlert = new ApptAlert(alertMinutes, Integer.toString(alertMinutes) + " minutes before");
				if (!mAlerts.contains(firstAlert)) {
					mAlerts.add(0, firstAlert);
				}
			}
		}
		
		// Sorts ascending by minutes; "None" is inserted afterwards so it is always at position 0.
		Collections.sort(mAlerts);
		
		//add None option (NULL)
		mAlerts.add(0, new ApptAlert(ApptAlert.NONE_MINUTES, "None"));
		
		ArrayAdapter<ApptAlert> alertSpinnerAdapter = new ArrayAdapter<ApptAlert>(
				this, 
				android.R.layout.simple_spinner_item,
				mAlerts);
		
		alertSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mApptAlertSpinner.setAdapter(alertSpinnerAdapter);
		// For a new appointment the alert default comes from settings. NONE selects position 0.
		// DATE_OF_EVENT selects the last entry, which is the 2880-minute preset because no custom
		// entry is added for new appointments. Any other setting is converted from negative
		// seconds to minutes, so -900 seconds gives 15; if no entry matches, the adapter's default
		// selection stays.
		if (mIsNewAppt) {
			Alert defaultAlert = SettingsManager.getInstance(this).getDefaultAlert();
			if (defaultAlert == Alert.NONE) {
				mApptAlertSpinner.setSelection(0);
			} else if (defaultAlert == Alert.DATE_OF_EVENT) {
				mApptAlertSpinner.setSelection(mAlerts.size() - 1);
			} else {
				int defaultAlertMinutes = defaultAlert.getAlertOffsetSeconds() * -1 / 60;
				for (ApptAlert alert : mAlerts) {
					if (alert.minutes == defaultAlertMinutes) {
						mApptAlertSpinner.setSelection(mAlerts.indexOf(alert));
						break;
					}
				}
			}
		} else {
			// For a stored event, selects the entry equal to its first reminder, which the block
			// above ensured is in the list.
			Iterator<Integer> apptAlerts = mAppt.event.getReminderMinutes().iterator();
			if (apptAlerts.hasNext()) {
				int alertMinutes = apptAlerts.next();
				for (ApptAlert alert : mAlerts) {
					if (alert.minutes == alertMinutes) {
						mApptAlertSpinner.setSelection(mAlerts.indexOf(alert));
						break;
					}
				}
			}
		}

		//setup repeat
		mReccurList.clear();
		mReccurList.add(ApptReccur.NONE);
		mReccurList.add(ApptReccur.EVERY_DAY);
		mReccurList.add(ApptReccur.EVERY_WEEK);
		mReccurList.add(ApptReccur.EVERY_TWO_WEEKS);
		mReccurList.add(ApptReccur.EVERY_MONTH);
		mReccurList.add(ApptReccur.EVERY_YEAR);
		
		int itemPosition = 0;
		
		if (!mIsNewAppt) {
			// Splits the stored rule on ";" and then "=". FREQ starts the key used for matching
			// and INTERVAL is appended to it, so "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO" gives
			// "FREQ=WEEKLY;INTERVAL=2"; keys such as BYDAY play no part in matching.
			String rrule = mAppt.event.getRRule();
			
			if (!TextUtils.isEmpty(rrule)) {
				String freq = "";
				String[] parts = rrule.split(";");
				Date until = null;
				
				for (String part : parts) {
					String[] partSplit = part.split("=");
					String key = partSplit[0];
					String val = partSplit[1];
					
					if (key.equals("FREQ")) {
						freq = part;
					}
					else if (key.equals("INTERVAL")) {
						freq += (";" + part);
					}
					else if (key.equals("UNTIL")) {
						// The literal 'Z' makes the parse use the default time zone; a date-only
						// UNTIL is read as that day's midnight the same way. A parse failure
						// leaves until null, which shows the rule as repeating forever.
						SimpleDateFormat format = new SimpleDateFormat(val.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'");
						try {
							until = format.parse(val);
						} catch (ParseException e) {}
					}
				}
				
				// A rule without a parsed UNTIL is shown as repeating forever, with the ends-on
				// button disabled.
				if (until == null) {
					mApptRepeatForeverCheckbox.setChecked(true);
					mApptRepeatEndsOnButton.setEnabled(false);
				} else {
					// Keeps the parsed local wall-clock fields but relabels them as UTC before
					// normalizing, which moves the instant by the local UTC offset. saveAppt
					// applies the opposite step, so a repeat end that is saved and then reloaded
					// shows the same time.
					Time endRepeat = new Time(Time.getCurrentTimezone());
					endRepeat.set(until.getTime());
					endRepeat.timezone = Time.TIMEZONE_UTC;
					long convertedEndRepeatTime = endRepeat.normalize(true);
					
					mApptRepeatEndDate = new Date(convertedEndRepeatTime);
					mApptRepeatEndsOnButton.setText(mDateFormatter.format(mApptRepeatEndDate));
				}
				
				// "FREQ=MONTHLY;INTERVAL=3" matches no choice and selects the appended CUSTOM
				// entry. "FREQ=DAILY" selects Every Day. An empty key, for a rule with no FREQ,
				// matches NONE and keeps position 0.
				if (ApptReccur.isCustomRule(freq)) {
					mReccurList.add(ApptReccur.CUSTOM);
					itemPosition = mReccurList.size() - 1;
				} else {
					// The first enum entry whose rrule equals the key wins; its index in
					// mReccurList is the spinner position.
					for (ApptReccur reccurFormat : ApptReccur.values()) {
						if (reccurFormat.rrule.equals(freq)) {
							itemPosition = mReccurList.indexOf(reccurFormat);
							break;
						}
					}
				}
			}
		}
		
		ArrayAdapter<ApptReccur> apptReccurAdapter = new ArrayAdapter<ApptReccur>(
				this, 
				android.R.layout.simple_spinner_item,
				mReccurList);
		
		apptReccurAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mApptRepeatSpinner.setAdapter(apptReccurAdapter);
		mApptRepeatSpinner.setSelection(itemPosition);
		
		//is Facebook Event check
		JSONObject facebookEvent = mDBHelper.getFacebookEventByID(mAppt.event.getEventId(), mAppt._id);
	
		try {
			// Flag values are compared as the string "1". In the birthday layout every editable
			// field is disabled except the alert spinner and the save button. The Facebook
			// category label is appended after the ordinary categories, and the RSVP and attendee
			// rows are hidden.
			if (!mIsNewAppt && facebookEvent.has("is_birthday") &&
					facebookEvent.get("is_birthday").toString().matches("1")) {

				mIsFacebookBirthday = true;
				mTitleView.setTitle("Edit Facebook Birthday");
				mApptTitleEditText.setEnabled(false);
				mApptStartDateButton.setEnabled(false);
				mApptStartTimeButton.setEnabled(false);
				mApptEndDateButton.setEnabled(false);
				mApptEndTimeButton.setEnabled(false);
				mApptAllDayCheckbox.setEnabled(false);
				mApptLocationEditText.setEnabled(false);
				mApptCalendarSpinner.setEnabled(false);
				mApptRepeatForeverCheckbox.setEnabled(false);
				mApptRepeatEndsOnButton.setEnabled(false);
				mApptRepeatSpinner.setEnabled(false);
				mApptNotesEditText.setEnabled(false);
				((ArrayAdapter<String>)mApptCategorySpinner.getAdapter()).add(
						SettingsManager.getInstance(this).getDefaultNameForCategory(Category.FACEBOOK));
				mApptCategorySpinner.setEnabled(false);
				mDeleteApptButton.setVisibility(View.GONE);

				LinearLayout attendeesLayout = (LinearLayout)findViewById(R.id.attendeesLayout);
				attendeesLayout.setVisibility(View.GONE);
				
				LinearLayout rsvpLayout = (LinearLayout)findViewById(R.id.rsvpLayout);
				rsvpLayout.setVisibility(View.GONE);
				
			} else if (!mIsNewAppt && facebookEvent.has("is_fb_event") &&
					facebookEvent.get("is_fb_event").toString().matches("1")) {
				
				// A Facebook event maps the rsvp_status text onto RSVP positions 0 to 3; an
				// unmatched status leaves the current selection. Fields are then locked as for a
				// birthday, but the RSVP and attendee rows stay visible.
				mIsFacebookEvent = true;
				mFacebookEventID = facebookEvent.get("event_id").toString();
				String rsvpStatus = facebookEvent.get("rsvp_status").toString();
				
				mTitleView.setTitle("Edit Facebook Event");

				if (rsvpStatus.matches("attending"))
				{
					mApptRSVPStatusSpinner.setSelection(0);
				}
				else if (rsvpStatus.matches("unsure"))
				{
					mApptRSVPStatusSpinner.setSelection(1);
				}
				else if (rsvpStatus.matches("not_replied"))
				{
					mApptRSVPStatusSpinner.setSelection(2);
				}
				else if (rsvpStatus.matches("declined"))
				{
					mApptRSVPStatusSpinner.setSelection(3);
				}
				
				//Disable all fields
				mApptTitleEditText.setEnabled(false);
				mApptStartDateButton.setEnabled(false);
				mApptStartTimeButton.setEnabled(false);
				mApptEndDateButton.setEnabled(false);
				mApptEndTimeButton.setEnabled(false);
				mApptAllDayCheckbox.setEnabled(false);
				mApptLocationEditText.setEnabled(false);
				mApptCalendarSpinner.setEnabled(false);
				mApptRepeatForeverCheckbox.setEnabled(false);
				mApptRepeatEndsOnButton.setEnabled(false);
				mApptRepeatSpinner.setEnabled(false);
				mApptNotesEditText.setEnabled(false);
				((ArrayAdapter<String>)mApptCategorySpinner.getAdapter()).add(
						SettingsManager.getInstance(this).getDefaultNameForCategory(Category.FACEBOOK));
				mApptCategorySpinner.setEnabled(false);
				mDeleteApptButton.setVisibility(View.GONE);
				
				// Attendees are requested now if already authorized; otherwise authorization runs
				// on the parent activity and the sign-in broadcast triggers the request.
				if (!FacebookManager.getInstance(this).isAuthorized()) {
					FacebookManager.getInstance(this).authorize(this.getParent());
				} else {
					FacebookManager.getInstance(this).getAttendees(mFacebookEventID);
				}

			} else if (mIsReadOnly) {
				mApptTitleEditText.setEnabled(false);
				mApptStartDateButton.setEnabled(false);
				mApptStartTimeButton.setEnabled(false);
				mApptEndDateButton.setEnabled(false);
				mApptEndTimeButton.setEnabled(false);
				mApptAllDayCheckbox.setEnabled(false);
				mApptLocationEditText.setEnabled(false);
				mApptCalendarSpinner.setEnabled(false);
				mApptRepeatForeverCheckbox.setEnabled(false);
				mApptRepeatEndsOnButton.setEnabled(false);
				mApptRepeatSpinner.setEnabled(false);
				mApptNotesEditText.setEnabled(false);
				mDeleteApptButton.setVisibility(View.GONE);
				
				LinearLayout attendeesLayout = (LinearLayout)findViewById(R.id.attendeesLayout);
				attendeesLayout.setVisibility(View.GONE);
				
				LinearLayout rsvpLayout = (LinearLayout)findViewById(R.id.rsvpLayout);
				rsvpLayout.setVisibility(View.GONE);
				
				mTitleView.setTitle("Edit Appointment");
			} else {
				LinearLayout attendeesLayout = (LinearLayout)findViewById(R.id.attendeesLayout);
				attendeesLayout.setVisibility(View.GONE);
				
				LinearLayout rsvpLayout = (LinearLayout)findViewById(R.id.rsvpLayout);
				rsvpLayout.setVisibility(View.GONE);
				
				mTitleView.setTitle("Edit Appointment");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * New appointments default to Category.NONE. The spinner position equals the ordinal because
	 * the category list keeps enum order.
	 */
	private int getCategorySelection() {
		return mIsNewAppt ? Category.NONE.ordinal() : mAppt.category.ordinal();
	}
	
	/**
	 * Linear search by calendar id. It returns 0, the first calendar, for a new appointment or
	 * when the stored calendar is not in mCalendars.
	 */
	private int getCalendarSelection() {
		if (!mIsNewAppt) {
			long calendarId = mAppt.event.getCalendarId();
			
			for (FCalendar calendar : mCalendars) {
				if (calendar.getCalendarId() == calendarId) {
					return mCalendars.indexOf(calendar);
				}
			}
		}
		return 0;
	}
	
	/**
	 * Called only for the all-day checkbox, whose listener is set in bindViews.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == mApptAllDayCheckbox) {
			setAllDay(isChecked);
		}
	}
	
	/**
	 * Checking all-day hides the time buttons and truncates both dates to midnight. Unchecking
	 * shows the buttons again with the current times, so a 14:30 start reads 00:00 after an on-off
	 * toggle. setChecked only notifies listeners on a state change, so calling it from inside the
	 * listener does not loop.
	 */
	private void setAllDay(boolean allDay) {
		if (allDay) {
			mApptStartTimeButton.setVisibility(View.GONE);
			mApptEndTimeButton.setVisibility(View.GONE);
			mApptAllDayCheckbox.setChecked(true);
			
			stripTimeInfoFromDate(mApptSelectedStartDate);
			stripTimeInfoFromDate(mApptSelectedEndDate);
		} else {
			mApptStartTimeButton.setVisibility(View.VISIBLE);
			mApptStartTimeButton.setText(mTimeFormatter.format(mApptSelectedStartDate));
			mApptEndTimeButton.setVisibility(View.VISIBLE);
			mApptEndTimeButton.setText(mTimeFormatter.format(mApptSelectedEndDate));
			mApptAllDayCheckbox.setChecked(false);
		}
	}
	
	/**
	 * Changes the passed Date object itself, which is how setAllDay updates the shared start and
	 * end fields without reassigning them.
	 */
	private void stripTimeInfoFromDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		date.setTime(cal.getTimeInMillis());
	}
	
	/**
	 * Takes the current time of day, moves it to the day from APPT_DATE_EXTRA when one is given,
	 * then rounds the minutes up to :00 or :30 and clears seconds. For example, 10:07 gives 10:30,
	 * 10:45 gives 11:00, 10:30:40 gives 10:30:00, and 23:50 rolls to 00:00 on the next day through
	 * Calendar.add.
	 */
	private Date getNextNearestHalfHour() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		
		Date currDate = null;
		
		try{
			// With no extras bundle, the exception is caught and logged and the current date is
			// used. A missing key gives null, which also falls back to the current date.
			currDate = (Date)getIntent().getExtras().getSerializable(APPT_DATE_EXTRA);
		}catch(Exception e){
			Log.e("ApptEditActivity", "There was no Date from getExtras() selected. Using current date. ");
		}
		
		// Keeps the passed day but substitutes the current hour and minute before rounding.
		if (currDate != null){
			cal.setTime(currDate);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
		}
		
		minute = cal.get(Calendar.MINUTE);
		
		//round up minutes
		int mod = minute % 30;
		cal.add(Calendar.MINUTE, mod == 0 ? 0 : 30 - mod);
		//set seconds to 0
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal.getTime();
	}
	
	/**
	 * Three rules: the title is not empty; the end is not before the start (equal times pass); and
	 * for a repeating event that is not all-day, the repeat end is not before the start.
	 */
	private boolean validate() {
		boolean isValid = true;
		
		//title required check
		if (TextUtils.isEmpty(mApptTitleEditText.getText().toString())) isValid = false;
		
		//If start date > due date, validation error
		if (mApptSelectedEndDate.before(mApptSelectedStartDate)) isValid = false;
		
		//repeat rules validation
		ApptReccur apptReccur = mReccurList.get(mApptRepeatSpinner.getSelectedItemPosition());
		
		if (apptReccur != ApptReccur.NONE && !mApptAllDayCheckbox.isChecked() && mApptRepeatEndDate.before(mApptSelectedStartDate)) isValid = false;
		
		return isValid;
	}
	
	/**
	 * For Facebook events, the RSVP choice is sent before the local save. Position 2, "No Reply",
	 * sends no update.
	 */
	private void saveAppt() {
		
		if (mIsFacebookEvent) {
			// The first listed calendar's display name is passed to the Facebook manager along
			// with the context.
			List<FCalendar> calendars = FueledEventKit.getInstance(this.getParent()).getCalendars(true);
			String calendarName = calendars.get(0).getDisplayName();
			
			int position = mApptRSVPStatusSpinner.getSelectedItemPosition();
			
			if (position == 0) {
				FacebookManager.getInstance(this, calendarName).updateRSVPStatus(mFacebookEventID, "attending");
			} else if (position == 1) {
				FacebookManager.getInstance(this, calendarName).updateRSVPStatus(mFacebookEventID, "maybe");
			} else if (position == 3) {
				FacebookManager.getInstance(this, calendarName).updateRSVPStatus(mFacebookEventID, "declined");
			} 
		}

		mAppt.event.setTitle(mApptTitleEditText.getText().toString());
		mAppt.event.setAllDay(mApptAllDayCheckbox.isChecked());

		mAppt.event.setStartDate(mApptSelectedStartDate);
		mAppt.event.setEndDate(mApptSelectedEndDate);
		
		mAppt.event.setLocation(mApptLocationEditText.getText().toString());
		// Converts the spinner position back to a Category by ordinal, matching the order used in
		// bindViews.
		mAppt.category = Category.values()[mApptCategorySpinner.getSelectedItemPosition()];
		mAppt.event.setCalendarId(mCalendars.get(mApptCalendarSpinner.getSelectedItemPosition()).getCalendarId());
		mAppt.event.setDescription(mApptNotesEditText.getText().toString());
		// The "None" entry, at -1 minutes, stores an empty reminder list; any other entry stores a
		// single reminder.
		ApptAlert apptAlert = mAlerts.get(mApptAlertSpinner.getSelectedItemPosition());
		
		List<Integer> alertMinutes = new ArrayList<Integer>();
		if (apptAlert.minutes != ApptAlert.NONE_MINUTES) {
			alertMinutes.add(apptAlert.minutes);
		}
		mAppt.event.setReminderMinutes(alertMinutes);
		
		ApptReccur apptReccur = mReccurList.get(mApptRepeatSpinner.getSelectedItemPosition());
		
		// CUSTOM leaves the stored rule untouched, so a rule this screen cannot express survives a
		// save. NONE stores its empty rule, and repeat-forever stores the rule without UNTIL.
		if(apptReccur != ApptReccur.CUSTOM){
			if(mApptRepeatForeverCheckbox.isChecked() || apptReccur == ApptReccur.NONE){
				mAppt.event.setRRule(apptReccur.rrule);
			}else{
				String rrule = apptReccur.rrule;			
				// Reads the repeat end's UTC wall-clock fields and relabels them as local, so the
				// Calendar fields below are the UTC time. For example, in a UTC+2 zone a 23:59:59
				// local end gives fields of 21:59:59.
				Time endRepeat = new Time(Time.TIMEZONE_UTC);
				endRepeat.set(mApptRepeatEndDate.getTime());
				endRepeat.timezone = Time.getCurrentTimezone();
				long convertedEndRepeatTime = endRepeat.normalize(true);
				
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(convertedEndRepeatTime);
				
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH) + 1;
				int day= cal.get(Calendar.DAY_OF_MONTH);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);
				int second = cal.get(Calendar.SECOND);
				
				// Builds ";UNTIL=yyyyMMddTHHmmssZ" from those UTC fields. The month is made
				// 1-based because Calendar.MONTH starts at 0.
				String rruleUntil = String.format(";UNTIL=%02d%02d%02dT%02d%02d%02dZ", year, month, day, hour, minute, second);
				mAppt.event.setRRule(rrule + rruleUntil);
			}
		}
		
		// On a failed save the screen stays open with an error dialog; on success it closes.
		if (!mDBHelper.saveAppointment(mAppt)) {
			showDialog(DIALOG_SAVE_ERROR);
		} else {
			finish();
		}
	}
	
	/**
	 * Deleting always asks first; the dialog's buttons do the actual work.
	 */
	private void deleteAppt()
	{
		showDialog(DIALOG_DELETE_CONFIRM);
	}
	
	/**
	 * Managed dialogs are created once per id and reused. The time pickers start at 0:00 here and
	 * get their real values in onPrepareDialog before each showing. All builders use the parent
	 * activity as their context.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_VALIDATION_ERROR:
			{
				AlertDialog.Builder validationErrorDialog = new AlertDialog.Builder(this.getParent());
				validationErrorDialog.setTitle("Error");
				String message = "Make sure you enter a title and the start date is before the end date";
				
				// The repeat-end clause is added only when "repeat forever" is unchecked at the
				// moment the dialog is first built.
				if (!mApptRepeatForeverCheckbox.isChecked()) {
					message += " and the repeat end date is after today";
				}
				
				validationErrorDialog.setMessage(message);
				validationErrorDialog.setNeutralButton("OK", null);
				dialog = validationErrorDialog.create();
				break;
			}
			case DIALOG_SAVE_ERROR:
			{
				AlertDialog.Builder saveErrorDialog = new AlertDialog.Builder(this.getParent());
				saveErrorDialog.setTitle("Error");
				saveErrorDialog.setMessage("There was an error saving your appointment");
				saveErrorDialog.setNeutralButton("OK", null);
				dialog = saveErrorDialog.create();
				break;
			}
			case DIALOG_START_DATE:
			{
				Calendar cal = Calendar.getInstance();
				cal.setTime(mApptSelectedStartDate);
				dialog = new DatePickerDialog(this.getParent(), mStartDateListener, cal.get(Calendar.YEAR),
														   cal.get(Calendar.MONTH),
														   cal.get(Calendar.DAY_OF_MONTH));
				break;
			}
			case DIALOG_START_TIME_12_HOUR:
			{
				dialog = new TimePickerDialog(this.getParent(), mStartTimeListener, 0, 0, false);
				break;
			}
			case DIALOG_START_TIME_24_HOUR:
			{
				dialog = new TimePickerDialog(this.getParent(), mStartTimeListener, 0, 0, true);
				break;
			}
			case DIALOG_END_DATE:
			{
				Calendar cal = Calendar.getInstance();
				cal.setTime(mApptSelectedEndDate);
				dialog = new DatePickerDialog(this.getParent(), mEndDateListener, cal.get(Calendar.YEAR),
													cal.get(Calendar.MONTH),
													cal.get(Calendar.DAY_OF_MONTH));
				break;
			}
			case DIALOG_END_TIME_12_HOUR:
			{
				dialog = new TimePickerDialog(this.getParent(), mEndTimeListener, 0, 0, false);
				break;
			}
			case DIALOG_END_TIME_24_HOUR:
			{
				dialog = new TimePickerDialog(this.getParent(), mEndTimeListener, 0, 0, true);
				break;
			}
			case DIALOG_END_REPEAT_DATE:
			{
				Calendar cal = Calendar.getInstance();
				cal.setTime(mApptRepeatEndDate);
				dialog = new DatePickerDialog(this.getParent(), mEndRepeatListener, cal.get(Calendar.YEAR),
														  cal.get(Calendar.MONTH),
														  cal.get(Calendar.DAY_OF_MONTH));
				break;
			}
			case DIALOG_DELETE_CONFIRM:
			{
				AlertDialog.Builder deleteConfirmDialog = new AlertDialog.Builder(this.getParent());
				deleteConfirmDialog.setTitle("Confirm");
				deleteConfirmDialog.setMessage("Also delete all future recurring events?");
				
				// "Yes" deletes the whole appointment and closes the screen only when the delete
				// reports success.
				deleteConfirmDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (mDBHelper.deleteAppointment(mAppt)) {
							finish();
						}
					}
				});
				
				// Removes only this occurrence by shifting the series forward; see deleteThisOccurrence.
				deleteConfirmDialog.setNeutralButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deleteThisOccurrence();
					}
				});
				
				// "Cancel" only closes the dialog and leaves the appointment unchanged.
				deleteConfirmDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = deleteConfirmDialog.create();
				break;
			}
		}
		return dialog;
	}
	
	/**
	 * Moves start and end forward by one interval of the rule and saves, so the current occurrence
	 * drops out. Unrecognised or missing rules delete the appointment instead, and the activity
	 * finishes either way.
	 */
	public void deleteThisOccurrence() {
		// The rule is compared without its UNTIL part, e.g. "FREQ=WEEKLY;INTERVAL=2;UNTIL=..." is
		// read as "FREQ=WEEKLY;INTERVAL=2". A missing rule matches none of the known ones.
		String rule = mAppt.event.getRRule() == null ? "" : mAppt.event.getRRule().split(";UNTIL=")[0];
		// Cleared when the rule is not recognised, because the appointment has then already been
		// deleted instead of shifted.
		boolean doSave = true;
		
		Calendar ruleCal = Calendar.getInstance();
		ruleCal.setTime(mApptSelectedStartDate);
		
		// Each known rule moves the start by one interval using Calendar arithmetic, so local
		// clock time is kept. For example, a weekly 09:00 start moves to 09:00 seven days later,
		// and a monthly start on the 31st moves into a 30-day month as the 30th.
		if 		(rule.equals(ApptReccur.EVERY_DAY.rrule))
			ruleCal.add(Calendar.DAY_OF_MONTH, 1);
		else if (rule.equals(ApptReccur.EVERY_WEEK.rrule))
			ruleCal.add(Calendar.WEEK_OF_YEAR, 1);
		else if (rule.equals(ApptReccur.EVERY_TWO_WEEKS.rrule))
			ruleCal.add(Calendar.WEEK_OF_YEAR, 2);
		else if (rule.equals(ApptReccur.EVERY_MONTH.rrule))
			ruleCal.add(Calendar.MONTH, 1);
		else if (rule.equals(ApptReccur.EVERY_YEAR.rrule))
			ruleCal.add(Calendar.YEAR, 1);
		else {
			doSave = false;
			mDBHelper.deleteAppointment(mAppt);
		}
		
		// The end moves by the same number of milliseconds as the start, which keeps the duration.
		// For an unrecognised rule the shift is 0 and nothing is saved.
		long shift = ruleCal.getTimeInMillis() - mApptSelectedStartDate.getTime();
		mAppt.event.setStartDate(ruleCal.getTime());
		mAppt.event.setEndDate(new Date(mApptSelectedEndDate.getTime() + shift));
		
		if (doSave) {
			mDBHelper.saveAppointment(mAppt);
		}
		
		finish();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Unregisters the two receivers registered in onCreate.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mSignInReceiver);
		unregisterReceiver(mAttendeesReceiver);
	}
	
	/**
	 * Runs before each showing of a reused dialog. The time pickers are set to the currently
	 * selected start or end, and the end date picker is refreshed because the start listeners move
	 * the end date.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Calendar cal;
		switch (id) {
			case DIALOG_START_TIME_12_HOUR:
			case DIALOG_START_TIME_24_HOUR:
			{
				cal = Calendar.getInstance();
				cal.setTime(mApptSelectedStartDate);
				((TimePickerDialog)dialog).updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
				dialog.setTitle("Start Time");
				break;
			}
			case DIALOG_END_TIME_12_HOUR:
			case DIALOG_END_TIME_24_HOUR:
			{
				cal = Calendar.getInstance();
				cal.setTime(mApptSelectedEndDate);
				((TimePickerDialog)dialog).updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
				dialog.setTitle("Due Time");
				break;
			}
			case DIALOG_END_DATE:
			{
				cal = Calendar.getInstance();
				cal.setTime(mApptSelectedEndDate);
				((DatePickerDialog)dialog).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				break;
			}
		}
	}
	
	/**
	 * Repeat choices. The title appears in the spinner through toString, and rrule is the rule
	 * fragment that is stored. NONE and CUSTOM both have an empty rrule; NONE comes first in
	 * declaration order, so a search for an empty string finds NONE.
	 */
	private enum ApptReccur {
		NONE("None", ""),
		EVERY_DAY("Every Day", "FREQ=DAILY"),
		EVERY_WEEK("Every Week", "FREQ=WEEKLY"),
		EVERY_TWO_WEEKS("Every Two Weeks", "FREQ=WEEKLY;INTERVAL=2"),
		EVERY_MONTH("Every Month", "FREQ=MONTHLY"),
		EVERY_YEAR("Every Year", "FREQ=YEARLY"),
		CUSTOM("Custom (Cannot be edited in Day-Timer)", "");
		
		private String title;
		private String rrule;
		
		private ApptReccur(String title, String rrule) {
			this.title = title;
			this.rrule = rrule;
		}
		
		/**
		 * Returns true when the string equals no entry's rrule. "FREQ=DAILY" gives false,
		 * "FREQ=DAILY;INTERVAL=3" gives true, and an empty string gives false because it matches
		 * NONE.
		 */
		static boolean isCustomRule(String rrule) {
			boolean rc = true;
			for (ApptReccur reccurFormat : ApptReccur.values()) {
				if (rrule.equals(reccurFormat.rrule)) { rc = false; break; }
			}
			return rc;
		}
		
		public String toString() {
			return title;
		}
	}
	
	/**
	 * One alert choice: minutes before the event, plus a label. NONE_MINUTES, -1, marks the "None"
	 * entry, which saveAppt stores as no reminder.
	 */
	private static class ApptAlert implements Comparable<ApptAlert> {
		static final int NONE_MINUTES = -1;
		int minutes;
		String title;
		
		ApptAlert(int minutes, String title) {
			this.minutes = minutes;
			this.title = title;
		}
		
		/**
		 * Equality depends on minutes alone, so a stored 15-minute reminder equals the preset
		 * whatever its label; mAlerts.contains relies on this.
		 */
		public boolean equals(Object o) {
			return ((ApptAlert)o).minutes == this.minutes;
		}
		
		public String toString() {
			return title;
		}
		
		/**
		 * Orders alerts ascending by minutes, which is the order Collections.sort gives the
		 * spinner list.
		 */
		@Override
		public int compareTo(ApptAlert another) {
			return (this.minutes < another.minutes ? -1 : (this.minutes > another.minutes ? 1 : 0));
		}
	}
}
