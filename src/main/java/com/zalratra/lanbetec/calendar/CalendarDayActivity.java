/*
 * Shows one day of appointments and tasks as bubbles in a CalendarDayView, with a themed title bar
 * and arrow buttons that step a day forward or back. On each resume it reapplies the theme, reads
 * a Date from the launching intent (or uses today), and rebuilds the day view through goToDate. A
 * day change puts a fresh ScrollView holding a new CalendarDayView into a ViewFlipper, animates to
 * it, drops the old one, scrolls to the current hour and reloads bubbles from the database.
 * mCurrDateCal is the shared state that titles, bubble queries and most menu intents read.
 */
package com.zalratra.lanbetec.calendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalratra.lanbetec.App;
import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.db.DatabaseHelper;
import com.zalratra.lanbetec.filter.FilterActivity;
import com.zalratra.lanbetec.model.Theme;
import com.zalratra.lanbetec.model.appt.Appointment;
import com.zalratra.lanbetec.model.task.Task;
import com.zalratra.lanbetec.settings.SettingsManager;
import com.zalratra.lanbetec.tasks.TaskDetailActivity;
import com.zalratra.lanbetec.tasks.TaskEditActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarDayActivity extends Activity implements CalendarDayView.Listener {
	private CalendarDayView mCalendarDayView;
	private TextView mCalendarDayViewTitle;
	/**
	 * After goToDate this holds midnight of the shown day; adding whole days keeps the time of
	 * day, so later navigation stays at midnight.
	 */
	private Calendar mCurrDateCal = Calendar.getInstance();
	private ViewFlipper mCalendarDayViewFlipper;
	private ScrollView mCalendarDayScrollView;
	private DatabaseHelper mDbHelper;
	/**
	 * Time of the last accepted day change; it starts at 0, so the first tap is always accepted.
	 */
	private long mLastChangeDayTime;
	/**
	 * Intent extra key for a serializable Date that picks the day to open on.
	 */
	public static final String DATE_EXTRA = "dateExtra";
	ImageButton calendarDayLeft, calendarDayRight;
	private ImageView tearImage;
	LinearLayout calendarBarBackground;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_day_layout);
		mDbHelper = ((App) getApplication()).getDBHelper();		
		// Caches view references; the theme setters and navigation methods use these fields and
		// need this to have run first.
		bindViews();
	}

	private void bindViews() {
		calendarBarBackground = (LinearLayout)findViewById(R.id.calendarBarBackground);
		mCalendarDayViewFlipper = (ViewFlipper) findViewById(R.id.calendarDayViewFlipper);
		mCalendarDayViewTitle = (TextView) findViewById(R.id.calendarDayTitle);
		calendarDayLeft = (ImageButton) findViewById(R.id.calendarDayLeft);
		calendarDayRight = (ImageButton) findViewById(R.id.calendarDayRight);
		tearImage = (ImageView) findViewById(R.id.tearImage);
	}

	/**
	 * Builds a top-to-bottom gradient from the theme's color array for the calendar bar and
	 * applies the theme's title text color.
	 */
	public void setThemeColor(){
		int[] calendarBarBgColor = SettingsManager.getInstance(this).getDefaultTheme().getThemeCalendarBarColor();
		int calendarBarTextColor = SettingsManager.getInstance(this).getDefaultTheme().getThemeCalendarTitleTextColor();
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, calendarBarBgColor);
		mCalendarDayViewTitle.setTextColor(calendarBarTextColor);
		calendarBarBackground.setBackgroundDrawable(gradientBG);	
	}
	
	public void setTitleBar() {
		LinearLayout layout = ((LinearLayout)findViewById(R.id.titleViewLayout));
		int colors[] = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		layout.setBackgroundDrawable(gradientBG);
	}
	
	public void setThemeCalendarArrows() {
		int[] arrows = SettingsManager.getInstance(this).getDefaultTheme().getThemeCalendarArrows();
		// The theme array gives the left arrow at index 0 and the right at index 1, so it needs at
		// least two entries.
		calendarDayLeft.setImageResource(arrows[0]);	
		calendarDayRight.setImageResource(arrows[1]);
	}
	
	public void setTearImage() {
		String theme = SettingsManager.getInstance(this).getDefaultTheme().name();
		// Only these two themes replace the tear image; any other theme keeps whatever the layout
		// set.
		if (theme.equals(Theme.MOVERS_AND_SHAKERS.name())) {
			tearImage.setImageResource(R.drawable.tear_movers);
		} else if (theme.equals(Theme.PINK_RIBBON.name())) {
			tearImage.setImageResource(R.drawable.tear_pink);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setThemeColor();
		setThemeCalendarArrows();
		setTearImage();
		setTitleBar();
		Log.e("CalendarDayActivity", "onResume() called.");

		// The intent is read on every resume, so coming back from another screen returns to the
		// intent's date or today, not to a day reached with the arrows.
		Date currDate = null;
		
		try {
			// getExtras() can be null when no extras were sent, and the cast can fail; both are
			// caught below, while a missing key just gives null.
			currDate = (Date)getIntent().getExtras().getSerializable(DATE_EXTRA);
		}
		catch (Exception ex) {	
			Log.e("CalendarDayActivity", "There was no Date from getExtras() selected. Using current date. ");
		}
		
		if (currDate != null) {
			goToDate(currDate);
		}
		else {
			goToDate(new Date());
		}
	}

	private void setupTitle() {
		// Title is the long weekday name, the short month name, the day of month and the year,
		// separated by spaces.
		String title = DateUtils.getDayOfWeekString(mCurrDateCal.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG) + " ";
		title += DateUtils.getMonthString(mCurrDateCal.get(Calendar.MONTH), DateUtils.LENGTH_SHORT) + " ";
		title += Integer.toString(mCurrDateCal.get(Calendar.DATE)) + " ";
		title += Integer.toString(mCurrDateCal.get(Calendar.YEAR));
		mCalendarDayViewTitle.setText(title);
	}
	
	/**
	 * Takes a View so it can serve as a button click handler; taps within 500 ms of the last
	 * change are ignored.
	 */
	public void goToNextDay(View view) {
		if (lastDayChangeDelayLongEnoughAgo()) {
			mCurrDateCal.add(Calendar.DATE, 1);
			setupTitle();
			
			mCalendarDayScrollView = new ScrollView(this);
			mCalendarDayView = new CalendarDayView(this);
			mCalendarDayView.setListener(this);			
			mCalendarDayScrollView.addView(mCalendarDayView);
			
			mCalendarDayViewFlipper.setInAnimation(this, R.anim.view_transition_in_left);
			mCalendarDayViewFlipper.setOutAnimation(this, R.anim.view_transition_out_left);
	
			// With one child shown at index 0: add makes [old, new], showNext shows index 1, then
			// removing index 0 leaves only the new view.
			mCalendarDayViewFlipper.addView(mCalendarDayScrollView);
			mCalendarDayViewFlipper.showNext();
			mCalendarDayViewFlipper.removeViewAt(mCalendarDayViewFlipper.getDisplayedChild() - 1);
			scrollToCurrentHour();
			updateBubbles();
		}
	}

	public void goToPrevDay(View view) {
		if (lastDayChangeDelayLongEnoughAgo()) {
			mCurrDateCal.add(Calendar.DATE, -1);
			setupTitle();
			
			mCalendarDayScrollView = new ScrollView(this);
			mCalendarDayView = new CalendarDayView(this);
			mCalendarDayView.setListener(this);			
			mCalendarDayScrollView.addView(mCalendarDayView);
			
			mCalendarDayViewFlipper.setInAnimation(this, R.anim.view_transition_in_right);
			mCalendarDayViewFlipper.setOutAnimation(this, R.anim.view_transition_out_right);
			// With one child shown at index 0 the index is -1, which appends: [old, new].
			// showPrevious wraps from 0 to the last child, the new view at 1, and removing index 0
			// drops the old one.
			mCalendarDayViewFlipper.addView(mCalendarDayScrollView, mCalendarDayViewFlipper.getDisplayedChild() - 1);
			mCalendarDayViewFlipper.showPrevious();
			mCalendarDayViewFlipper.removeViewAt(mCalendarDayViewFlipper.getDisplayedChild() - 1);
			scrollToCurrentHour();
			updateBubbles();
		}
	}
	
	/**
	 * Resets to midnight of the given date and leaves the flipper with exactly one child, the
	 * single-child state the next and previous handlers rely on.
	 */
	private void goToDate(Date date) {
		mCurrDateCal.setTime(date);
		mCurrDateCal.set(Calendar.HOUR_OF_DAY, 0);
		mCurrDateCal.set(Calendar.MINUTE, 0);
		mCurrDateCal.set(Calendar.SECOND, 0);
		mCurrDateCal.set(Calendar.MILLISECOND, 0);
		setupTitle();
		mCalendarDayViewFlipper.removeAllViews();
		mCalendarDayScrollView = new ScrollView(this);
		mCalendarDayView = new CalendarDayView(this);
		mCalendarDayView.setListener(this);		
		mCalendarDayScrollView.addView(mCalendarDayView);
		mCalendarDayViewFlipper.addView(mCalendarDayScrollView);
		scrollToCurrentHour();
		updateBubbles();
	}

	private void scrollToCurrentHour() {
		
		// Posting defers the scroll until after layout so the new day view has a size; it scrolls
		// to the device's current hour whatever day is shown.
		mCalendarDayScrollView.post(new Runnable() {
			@Override
			public void run() {
				Calendar calForHour = Calendar.getInstance();
				calForHour.setTime(new Date());
				
				int yOff = mCalendarDayView.getYScrollOffsetForHour(calForHour.get(Calendar.HOUR_OF_DAY));
					
				mCalendarDayScrollView.scrollTo(0, yOff);
			}
		});
	}
	
	/*
	 * Allows a day change only if the last one was at least 500 ms ago.
	 */
	private boolean lastDayChangeDelayLongEnoughAgo() {
		boolean res;
		
		if (System.currentTimeMillis() - mLastChangeDayTime < 500) {
			res = false;
		}
		else {
			// The time is recorded only when a change is accepted, so rapid ignored taps do not
			// push the lockout further out.
			mLastChangeDayTime = System.currentTimeMillis();
			res = true;
		}
		return res;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.calendar_day_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The add, month and week items pass the shown day's midnight to the started screen; the
		// method returns true for every item, matched or not.
		if (item.getItemId() == R.id.dayMenuAddApptButton) {
		 	Intent intent = new Intent(this, ApptEditActivity.class);
		 	intent.putExtra(ApptEditActivity.APPT_DATE_EXTRA, mCurrDateCal.getTime());
		 	startActivity(intent);	
		}
		else if (item.getItemId() == R.id.dayMenuAddTaskButton) {
			Intent intent = new Intent(this, TaskEditActivity.class);
			intent.putExtra(TaskEditActivity.TASK_DATE_EXTRA, mCurrDateCal.getTime());
			startActivity(intent);
		}
		else if (item.getItemId() == R.id.dayMenuFilterButton) {			
			Intent intent = new Intent(this, FilterActivity.class);
			intent.putExtra(FilterActivity.FILTER_MODE, FilterActivity.MODE_BOTH);
			startActivity(intent);
		}
		else if (item.getItemId() == R.id.dayMenuMonthButton) {
			Intent intent = new Intent(this, CalendarMonthActivity.class);
			intent.putExtra(CalendarMonthActivity.MONTH_DATE_EXTRA, mCurrDateCal.getTime());
			startActivity(intent);

		}
		else if (item.getItemId() == R.id.dayMenuWeekButton) {
			Intent intent = new Intent(this, CalendarWeekActivity.class);	    		
			intent.putExtra(CalendarWeekActivity.WEEK_DATE_EXTRA, mCurrDateCal.getTime());
			startActivity(intent);

		}
		else if (item.getItemId() == R.id.dayMenuTodayButton) {
			// Rebuilds the view on today instead of starting a new screen.
			goToDate(new Date());
		}
		return true;
	}
	
	private void updateBubbles() {
		// Clears old bubbles, adds appointments then tasks, and redraws once at the end.
		mCalendarDayView.removeAllBubbles();
		updateApptBubbles();
		updateTaskBubbles();
		mCalendarDayView.redrawBubbles();		
	}

	private void updateApptBubbles() {
		// End-of-day bound, 23:59:59.000 of the shown day, used to clip bubbles that run past the
		// day.
		Calendar oneSecondBeforeMidnightCal = Calendar.getInstance();
		oneSecondBeforeMidnightCal.setTime(mCurrDateCal.getTime());
		oneSecondBeforeMidnightCal.set(Calendar.HOUR_OF_DAY, 23);
		oneSecondBeforeMidnightCal.set(Calendar.MINUTE, 59);
		oneSecondBeforeMidnightCal.set(Calendar.SECOND, 59);
		oneSecondBeforeMidnightCal.set(Calendar.MILLISECOND, 0);
		List<Appointment> appts = mDbHelper.getAppointmentsWithinRange(mCurrDateCal.getTimeInMillis(), 1);
		for (Appointment appt: appts) {
			CalendarDayView.Bubble apptBubble = new CalendarDayView.Bubble();
			apptBubble.category = appt.category;
			apptBubble.appt = appt;
			// Events that began on an earlier day are clipped to start at midnight; one running
			// from 22:00 the day before to 02:00 shows as 00:00 to 02:00.
			if (appt.event.getStartDate().before(mCurrDateCal.getTime())) {
				apptBubble.startTime = mCurrDateCal.getTime();
			}
			else {
				apptBubble.startTime = appt.event.getStartDate();
			}
			// All-day events always end at 23:59:59; their start still comes from the clipping
			// above.
			if (appt.event.isAllDay()) {
				apptBubble.endTime = oneSecondBeforeMidnightCal.getTime();
			}
			else {
				if (appt.event.getEndDate().after(oneSecondBeforeMidnightCal.getTime())) {
					apptBubble.endTime = oneSecondBeforeMidnightCal.getTime();
				}
				else {
					apptBubble.endTime = appt.event.getEndDate();
				}
			}
			apptBubble.type = CalendarDayView.BubbleType.APPOINTMENT;
			apptBubble.title = appt.event.getTitle();
			mCalendarDayView.addBubble(apptBubble);
		}
	}
	
	private void updateTaskBubbles() {
		Calendar oneSecondBeforeMidnightCal = Calendar.getInstance();
		oneSecondBeforeMidnightCal.setTime(mCurrDateCal.getTime());
		oneSecondBeforeMidnightCal.set(Calendar.HOUR_OF_DAY, 23);
		oneSecondBeforeMidnightCal.set(Calendar.MINUTE, 59);
		oneSecondBeforeMidnightCal.set(Calendar.SECOND, 59);
		oneSecondBeforeMidnightCal.set(Calendar.MILLISECOND, 0);
		List<Task> tasks = mDbHelper.getTasksWithinRange(mCurrDateCal.getTimeInMillis(), 1, null);
		for (Task task: tasks) {
			CalendarDayView.Bubble taskBubble = new CalendarDayView.Bubble();
			taskBubble.category = task.category;
			taskBubble.task = task;
			Calendar startTimeCal = Calendar.getInstance();
			Calendar endTimeCal = Calendar.getInstance();
			// A start date is clipped to midnight when earlier; with no start date the due date
			// becomes the start, so a task due at 15:00 with no start gives a 15:00 to 15:00
			// bubble.
			if (task.startDate != null) {
				if (task.startDate.before(mCurrDateCal.getTime())) {
					taskBubble.startTime = mCurrDateCal.getTime();
				}
				else {
					taskBubble.startTime = task.startDate;
				}
			}
			else {
				if (task.dueDate != null) {
					taskBubble.startTime = task.dueDate;
				}
			}
			// A due date past the day is clipped to 23:59:59; with no due date the start date is
			// also the end.
			if (task.dueDate != null) {
				if (task.dueDate.after(oneSecondBeforeMidnightCal.getTime())) {
					taskBubble.endTime = oneSecondBeforeMidnightCal.getTime();						
				}
				else {
					taskBubble.endTime = task.dueDate;
				}
			}
			else {
				if (task.startDate != null) {
					taskBubble.endTime = task.startDate;
				}
			}
			taskBubble.type = CalendarDayView.BubbleType.TASK;	
			taskBubble.title = task.title;
			// A task with neither date has no times set, so its bubble is built but never added.
			if (task.startDate == null && task.dueDate == null) {
				continue;
			}
			else {
				mCalendarDayView.addBubble(taskBubble);
			}			
		}		
	}
	
	
	@Override
	public void onSelectTask(Task task) {
		Intent i = new Intent(this, TaskDetailActivity.class);
		// The task detail screen gets the task's _id under a literal "_id" key.
		i.putExtra("_id", task._id);
		startActivity(i);		
	}

	@Override
	public void onSelectAppt(Appointment appt) {
		Intent intent = new Intent(this, ApptDetailActivity.class);    		
		// Uses ApptEditActivity's extra keys and sends the event id with this instance's unclipped
		// start and end in milliseconds.
		intent.putExtra(ApptEditActivity.EVENT_ID_EXTRA, appt.event.getEventId());
		intent.putExtra(ApptEditActivity.EVENT_INSTANCE_START_EXTRA, appt.event.getStartDate().getTime());
		intent.putExtra(ApptEditActivity.EVENT_INSTANCE_END_EXTRA, appt.event.getEndDate().getTime());

		startActivity(intent);

	}
}
