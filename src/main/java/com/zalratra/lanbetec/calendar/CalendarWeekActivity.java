/*
 * Shows one Sunday-to-Saturday week of appointments and tasks as a scrollable grid, with a title
 * and day-number header above it. onResume takes a Date extra (or today), and goToDate resets
 * mCalendar to that day's midnight and builds a single CalendarWeekView page. setupTitle then
 * moves mCalendar back to the week's Sunday and works out the month lengths, the Saturday's day of
 * month and whether the week runs into the next month. The arrow handlers step those fields by
 * seven days and swap in a new page. The bubble methods read that same state to query the database
 * and add one bubble per day an item covers, so setupTitle must run before them.
 */
package com.zalratra.lanbetec.calendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Html;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The week view calls back into onSelectTask and onSelectAppt when a bubble is tapped.
 */
public class CalendarWeekActivity extends Activity implements CalendarWeekView.Listener {

	private ScrollView mCalendarWeekScrollView;
	private CalendarWeekView mCalendarWeekView;
	private ViewFlipper mCalendarWeekViewFlipper;
	/**
	 * After setupTitle this holds midnight of the shown week's Sunday. Its month and year are the
	 * Sunday's, even when the Saturday falls in the next month.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	private DatabaseHelper mDbHelper;
	private TextView mCalendarWeekViewTitle;
	public static final int NUM_DAYS_IN_A_WEEK = 7;
	/**
	 * Day of month of the shown Sunday, in mCalendar's month, kept between 1 and that month's
	 * length.
	 */
	private int mFirstDayOfCurrWeek;
	private int currDay = 0;
	/**
	 * Day of month of the shown Saturday. When mCurrWeekHasNextMonth is set, it is a day of the
	 * following month.
	 */
	private int lastWeekDay = 0;
	private int mNumDaysInMonth;
	private int mNumDaysInPrevMonth;
	private int mNumDaysInNextMonth;
	/**
	 * Set by setupTitle when the Saturday falls in the month after mCalendar's, so the bubble
	 * methods add a month before placing the week's end.
	 */
	private boolean mCurrWeekHasNextMonth = false;
	
	/**
	 * Intent key for a Serializable Date that picks which week to open.
	 */
	public static final String WEEK_DATE_EXTRA = "dateExtra";
	/**
	 * Time in ms of the last accepted week change. It starts at 0, so the first arrow tap is
	 * always accepted.
	 */
	private long mLastChangeWeekTime;

	private TableLayout mCalendarWeekDaysTable;
	/**
	 * Column width in pixels taken from the current week view, applied to each header label.
	 */
	private int mCalendarWeekDayWidth;
	private TextView mCalendarWeekSunDateText;
	private TextView mCalendarWeekMonDateText;
	private TextView mCalendarWeekTueDateText;
	private TextView mCalendarWeekWedDateText;
	private TextView mCalendarWeekThuDateText;
	private TextView mCalendarWeekFriDateText;
	private TextView mCalendarWeekSatDateText;
	
	LinearLayout calendarBarBackground;
	ImageButton calendarWeekLeft;
	ImageButton calendarWeekRight;
	private ImageView tearImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.calendar_week_layout);

		// The database helper is shared through the Application object and is used by both bubble
		// queries.
		mDbHelper = ((App) getApplication()).getDBHelper();

		// The views must be bound first, because the two theme setters below write to them.
		bindViews();
		setThemeColor();
		setThemeCalendarArrows();

	}

	private void bindViews() {
		calendarBarBackground = (LinearLayout) findViewById(R.id.calendarBarBackground);
		mCalendarWeekViewFlipper = (ViewFlipper) findViewById(R.id.calendarWeekViewFlipper);
		mCalendarWeekViewTitle = (TextView) findViewById(R.id.calendarWeekTitle);

		mCalendarWeekDaysTable = (TableLayout) findViewById(R.id.calendarWeekDaysTable);
		mCalendarWeekSunDateText = (TextView) findViewById(R.id.calendarWeekSunDateText);
		mCalendarWeekMonDateText = (TextView) findViewById(R.id.calendarWeekMonDateText);
		mCalendarWeekTueDateText = (TextView) findViewById(R.id.calendarWeekTueDateText);
		mCalendarWeekWedDateText = (TextView) findViewById(R.id.calendarWeekWedDateText);
		mCalendarWeekThuDateText = (TextView) findViewById(R.id.calendarWeekThuDateText);
		mCalendarWeekFriDateText = (TextView) findViewById(R.id.calendarWeekFriDateText);
		mCalendarWeekSatDateText = (TextView) findViewById(R.id.calendarWeekSatDateText);
		
		calendarWeekLeft = (ImageButton) findViewById(R.id.calendarWeekLeft);
		calendarWeekRight = (ImageButton) findViewById(R.id.calendarWeekRight);
		
		tearImage = (ImageView) findViewById(R.id.tearImage);

	}

	/**
	 * Builds a top-to-bottom gradient from the theme's colour array for the calendar bar and
	 * applies the theme's text colour to the title.
	 */
	public void setThemeColor() {
		int[] calendarBarBgColor = SettingsManager.getInstance(this).getDefaultTheme().getThemeCalendarBarColor();
		int calendarBarTextColor = SettingsManager.getInstance(this).getDefaultTheme().getThemeCalendarTitleTextColor();
		
		GradientDrawable gradientBG = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM, 
				calendarBarBgColor);
		
		mCalendarWeekViewTitle.setTextColor(calendarBarTextColor);
		calendarBarBackground.setBackgroundDrawable(gradientBG);
	}
	
	/**
	 * The theme supplies two drawable ids: index 0 for the left arrow and index 1 for the right.
	 */
	public void setThemeCalendarArrows() {
		int[] arrows = SettingsManager.getInstance(this).getDefaultTheme().getThemeCalendarArrows();
		calendarWeekLeft.setImageResource(arrows[0]);
		calendarWeekRight.setImageResource(arrows[1]);
	}
	
	/**
	 * Only two themes swap the image, so any other theme leaves the image as it is.
	 */
	public void setTearImage() {
		String theme = SettingsManager.getInstance(this).getDefaultTheme().name();
		if (theme.equals((Theme.MOVERS_AND_SHAKERS).name())) {
			tearImage.setImageResource(R.drawable.tear_movers);
	} else if (theme.equals((Theme.PINK_RIBBON).name())) {
			tearImage.setImageResource(R.drawable.tear_pink);
		}
	}
	
	public void setTitleBar() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.titleViewLayout);
		int[] colors = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
		
		GradientDrawable gradientBG = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM, 
				colors);
		layout.setBackgroundDrawable(gradientBG);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// With no extras bundle, getExtras() returns null and the lookup throws. That is logged
		// and currDate stays null. A missing key also leaves it null, but without a log line.
		Date currDate = null;
		try {
			currDate = (Date) getIntent().getExtras().getSerializable(WEEK_DATE_EXTRA);
		} catch (Exception e) {
			Log.e("CalendarWeekActivity", "There was no Date from getExtras() selected. Using current date. ");
		}

		if (currDate != null) {
			goToDate(currDate);
		} else {
			goToDate(new Date());
		}

		// Runs after goToDate, so the post targets the scroll view just built.
		scrollToCurrentHour();

		// goToDate only lays out the page, so the bubbles are loaded here for the first time.
		updateBubbles();
		
		// Theme colours are applied again on every resume, so a theme changed on another screen
		// shows on return.
		setThemeColor();
		setThemeCalendarArrows();
		setTitleBar();
		setTearImage();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The neighbour lengths pass month-1 and month+1 as they are. getNumDaysInMonth wraps -1 and
	 * 12 around the year.
	 */
	private void setupTitle() {
		mNumDaysInMonth = getNumDaysInMonth(mCalendar.get(Calendar.MONTH));
		mNumDaysInPrevMonth = getNumDaysInMonth(mCalendar.get(Calendar.MONTH) - 1);
		mNumDaysInNextMonth = getNumDaysInMonth(mCalendar.get(Calendar.MONTH) + 1);
		SimpleDateFormat calFormat = new SimpleDateFormat("MMM dd");
		int currMonth = mCalendar.get(Calendar.MONTH);
		currDay = mCalendar.get(Calendar.DAY_OF_MONTH);
		// DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, so this steps back to the Sunday.
		// For a Wednesday the 3rd: 3 - (4 - 1) = 0. When mCalendar is already a Sunday, as after
		// the arrow handlers, the day is unchanged.
		mFirstDayOfCurrWeek = currDay - (mCalendar.get(Calendar.DAY_OF_WEEK) - 1);

		// A result below 1 means the Sunday is in the previous month. With a 31-day previous
		// month, 0 becomes 31.
		if (mFirstDayOfCurrWeek < 1) {
			mFirstDayOfCurrWeek = mNumDaysInPrevMonth + mFirstDayOfCurrWeek;
			// This branch only runs when currDay is at most 6, so stepping back a month never has
			// to clamp the day of month.
			mCalendar.add(Calendar.MONTH, -1);
			currMonth = mCalendar.get(Calendar.MONTH);
			mNumDaysInMonth = getNumDaysInMonth(currMonth);
		}
		// mCalendar now sits on the Sunday. The query start time in both bubble methods depends on
		// this.
		mCalendar.set(Calendar.DAY_OF_MONTH, mFirstDayOfCurrWeek);
		String calWeek = calFormat.format(new Date(mCalendar.getTimeInMillis()));
		// Continuing the example, Sunday the 31st gives 37, which is past 31 days, so the Saturday
		// is day 6 of the next month and the flag is set.
		lastWeekDay = mFirstDayOfCurrWeek + 6;
		if (lastWeekDay > mNumDaysInMonth) {
			lastWeekDay = lastWeekDay - mNumDaysInMonth;
			mCurrWeekHasNextMonth = true;
		} else {
			mCurrWeekHasNextMonth = false;
		}
		String calEndWeekDay = String.valueOf(lastWeekDay);
		String calYear = String.valueOf(mCalendar.get(Calendar.YEAR));

		// Produces a title like "Mar 31 - 6, 2024" from the pattern "MMM dd". The year is the
		// Sunday's.
		mCalendarWeekViewTitle.setText(calWeek + " - " + calEndWeekDay + ", " + calYear);
	}

	/*** Navigation Methods ***/

	public void goToNextWeek(View view) {
		// Taps arriving within 500 ms of the last accepted change do nothing, so the flipper
		// animation is not started twice.
		if (lastDayChangeDelayLongEnoughAgo()) {
			// For example, Sunday the 29th of a 30-day month becomes 36, which wraps to the 6th of
			// the next month.
			mFirstDayOfCurrWeek += NUM_DAYS_IN_A_WEEK;
			if (mFirstDayOfCurrWeek > mNumDaysInMonth) {
				mFirstDayOfCurrWeek = mFirstDayOfCurrWeek - mNumDaysInMonth;
				// Any day clamping this add does is overwritten by the explicit day of month set
				// below.
				mCalendar.add(Calendar.MONTH, 1);
				mNumDaysInMonth = mNumDaysInNextMonth;
			}
			mCalendar.set(Calendar.DAY_OF_MONTH, mFirstDayOfCurrWeek);

			// Each week gets a fresh view and scroll view. The fields then point at the page being
			// shown.
			mCalendarWeekScrollView = new ScrollView(this);
			mCalendarWeekView = new CalendarWeekView(this);
			mCalendarWeekView.setListener(this);
			mCalendarWeekScrollView.addView(mCalendarWeekView);

			// The new page is appended and shown, then the page before it is removed, leaving one
			// page in the flipper.
			mCalendarWeekViewFlipper.setInAnimation(this, R.anim.view_transition_in_left);
			mCalendarWeekViewFlipper.setOutAnimation(this, R.anim.view_transition_out_left);
			mCalendarWeekViewFlipper.addView(mCalendarWeekScrollView);
			mCalendarWeekViewFlipper.showNext();
			mCalendarWeekViewFlipper.removeViewAt(mCalendarWeekViewFlipper.getDisplayedChild() - 1);

			scrollToCurrentHour();

			// The header table is padded by the view's own offsets so each day label lines up over
			// its column.
			mCalendarWeekDayWidth = (int) mCalendarWeekView.getWeekDayWidth();
			mCalendarWeekDaysTable.setPadding((int) mCalendarWeekView.getWeekDayTextOffsetLeft(),
					(int) mCalendarWeekView.getWeekDayTextOffsetTop(), 0, 0);
			// setupTitle recomputes lastWeekDay and mCurrWeekHasNextMonth before updateBubbles
			// reads them.
			setupTitle();
			setWeekDayText(mCalendarWeekDayWidth);
			updateBubbles();
		}

	}

	public void goToPrevWeek(View view) {
		if (lastDayChangeDelayLongEnoughAgo()) {
			// For example, Sunday the 3rd becomes -4. Adding a 30-day previous month's length
			// gives the 26th.
			mFirstDayOfCurrWeek -= NUM_DAYS_IN_A_WEEK;
			if (mFirstDayOfCurrWeek < 1) {
				// January steps back to December of the previous year, which always has 31 days.
				// The old day of month is at most 7 here, so setting the month needs no clamping.
				if (mCalendar.get(Calendar.MONTH) == Calendar.JANUARY) {
					mCalendar.set(Calendar.MONTH, Calendar.DECEMBER);
					mCalendar.set(Calendar.YEAR, mCalendar.get(Calendar.YEAR) - 1);
					mNumDaysInPrevMonth = 31;
				} else {
					mCalendar.set(Calendar.MONTH, mCalendar.get(Calendar.MONTH) - 1);
				}
				mFirstDayOfCurrWeek += mNumDaysInPrevMonth;
				mNumDaysInMonth = mNumDaysInPrevMonth;
			}
			mCalendar.set(Calendar.DAY_OF_MONTH, mFirstDayOfCurrWeek);

			mCalendarWeekScrollView = new ScrollView(this);
			mCalendarWeekView = new CalendarWeekView(this);
			mCalendarWeekView.setListener(this);
			mCalendarWeekScrollView.addView(mCalendarWeekView);

			mCalendarWeekViewFlipper.setInAnimation(this, R.anim.view_transition_in_right);
			mCalendarWeekViewFlipper.setOutAnimation(this, R.anim.view_transition_out_right);
			// With one page shown at index 0, the index passed is -1, which appends. showPrevious
			// then wraps to that new last page, and the old page, now at index 0, is removed.
			mCalendarWeekViewFlipper.addView(mCalendarWeekScrollView, mCalendarWeekViewFlipper.getDisplayedChild() - 1);
			mCalendarWeekViewFlipper.showPrevious();
			mCalendarWeekViewFlipper.removeViewAt(mCalendarWeekViewFlipper.getDisplayedChild() - 1);

			scrollToCurrentHour();

			mCalendarWeekDayWidth = (int) mCalendarWeekView.getWeekDayWidth();
			mCalendarWeekDaysTable.setPadding((int) mCalendarWeekView.getWeekDayTextOffsetLeft(),
					(int) mCalendarWeekView.getWeekDayTextOffsetTop(), 0, 0);
			setupTitle();
			setWeekDayText(mCalendarWeekDayWidth);
			updateBubbles();
		}

	}

	/*** Calendar Click Methods ***/

	@SuppressWarnings("deprecation")
	private void goToDate(Date date) {
		// The time is cleared to midnight so that after setupTitle, mCalendar marks the start of
		// the week's query range.
		mCalendar.setTime(date);

		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		// Any pages from an earlier visit are dropped, so the flipper holds exactly one.
		mCalendarWeekViewFlipper.removeAllViews();

		mCalendarWeekScrollView = new ScrollView(this);
		mCalendarWeekView = new CalendarWeekView(this);
		mCalendarWeekView.setListener(this);
		mCalendarWeekScrollView.addView(mCalendarWeekView);

		mCalendarWeekViewFlipper.addView(mCalendarWeekScrollView);
		// No bubbles are loaded here. The caller must follow with updateBubbles.
		mCalendarWeekDayWidth = (int) mCalendarWeekView.getWeekDayWidth();
		mCalendarWeekDaysTable.setPadding((int) mCalendarWeekView.getWeekDayTextOffsetLeft(),
				(int) mCalendarWeekView.getWeekDayTextOffsetTop(), 0, 0);
		setupTitle();
		setWeekDayText(mCalendarWeekDayWidth);

	}

	/*** Bubble Methods ***/

	private void updateBubbles() {
		// Old bubbles are cleared before both queries add theirs. Only then is the view redrawn.
		mCalendarWeekView.removeAllBubbles();
		updateApptBubbles();
		updateTaskBubbles();
		mCalendarWeekView.redrawBubbles();
	}

	/**
	 * Builds the week's bounds: firstDay is Sunday 00:00:00 and lastDay is Saturday 23:59:59.
	 */
	private void updateApptBubbles() {
		Calendar weekRangeCal = Calendar.getInstance();
		weekRangeCal.setTime(mCalendar.getTime());
		weekRangeCal.set(Calendar.DAY_OF_MONTH, mFirstDayOfCurrWeek);
		weekRangeCal.set(Calendar.HOUR_OF_DAY, 0);
		weekRangeCal.set(Calendar.MINUTE, 0);
		weekRangeCal.set(Calendar.SECOND, 0);
		weekRangeCal.set(Calendar.MILLISECOND, 0);
		Date firstDay = weekRangeCal.getTime(); // First day in week/range
		// Because this advances the month before setting lastWeekDay, a Saturday like the 4th
		// lands in the following month.
		if (mCurrWeekHasNextMonth) {
			weekRangeCal.add(Calendar.MONTH, 1);
		}
		weekRangeCal.set(Calendar.DAY_OF_MONTH, lastWeekDay);
		weekRangeCal.set(Calendar.HOUR_OF_DAY, 23);
		weekRangeCal.set(Calendar.MINUTE, 59);
		weekRangeCal.set(Calendar.SECOND, 59);
		weekRangeCal.set(Calendar.MILLISECOND, 0);
		Date lastDay = weekRangeCal.getTime(); // Last day in week/range

		Calendar bubbleDayCal = Calendar.getInstance();
		// The query starts at mCalendar, which is Sunday midnight, and covers seven days.
		List<Appointment> appts = mDbHelper.getAppointmentsWithinRange(mCalendar.getTimeInMillis(), NUM_DAYS_IN_A_WEEK);
		for (Appointment appt : appts) {
			// An appointment that began before the week has its first bubble clipped to Sunday
			// midnight.
			if (firstDay.after(appt.event.getStartDate())) { // If first day is after the start date, set the start date to be firstDay.
				bubbleDayCal.setTime(firstDay);
			} else {
				bubbleDayCal.setTime(appt.event.getStartDate());
			}
			// Calendar days from the first bubble's day to the day of the end: Tue 21:00 to Wed
			// 01:30 gives 1, so the loop below makes two per-day bubbles (i = 0 and 1). A timed
			// end before 00:30 counts on the day before, where the rule below draws it.
			long bubbleEnd = appt.event.getEndDate().getTime() - (appt.event.isAllDay() ? 0 : 30 * 60 * 1000);
			int bubbleDiffInDays = calendarDaysBetween(bubbleDayCal.getTimeInMillis(), bubbleEnd);

			for (int i = 0; i <= bubbleDiffInDays; i++) {

				// If the bubble day is within range of the first and last weekday, or the appt is all day
				if ((bubbleDayCal.getTime().before(lastDay) && !bubbleDayCal.getTime().before(firstDay)) || appt.event.isAllDay()) {

					// Bubble for this day
					CalendarWeekView.Bubble apptBubble = new CalendarWeekView.Bubble();
					apptBubble.category = appt.category;
					apptBubble.appt = appt;
					apptBubble.startTime = bubbleDayCal.getTime();
					Log.d("CalendarWeekActivity", "Bubble start Date for " + appt.event.getTitle() + ": " + apptBubble.startTime);

					// endsThisDay is true when the real end is no later than 23:59:59 of the
					// bubble's day.
					Calendar dayEndCal = (Calendar) bubbleDayCal.clone();
					dayEndCal.set(Calendar.HOUR_OF_DAY, 23);
					dayEndCal.set(Calendar.MINUTE, 59);
					dayEndCal.set(Calendar.SECOND, 59);
					boolean endsThisDay = !appt.event.getEndDate().after(dayEndCal.getTime());

					// Only the final day of the span keeps the real end time, unless it is a
					// Saturday and the appointment runs on past it. Every other day is cut off at
					// 23:59:59.
					if (i >= bubbleDiffInDays
							&& (bubbleDayCal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY || endsThisDay)) {
						// Last day of the appointment, and not a Saturday that it runs past: the
						// bubble ends with the appointment.
						apptBubble.endTime = appt.event.getEndDate();
					} else {
						// Set the bubble end date to be 11:59 pm of this day.
						bubbleDayCal.set(Calendar.HOUR_OF_DAY, 23);
						bubbleDayCal.set(Calendar.MINUTE, 59);
						bubbleDayCal.set(Calendar.SECOND, 59);
						bubbleDayCal.set(Calendar.MILLISECOND, 0);
						apptBubble.endTime = bubbleDayCal.getTime();
						// Set the bubble start date to be 12:00 am of this day.
						bubbleDayCal.set(Calendar.HOUR_OF_DAY, 0);
						bubbleDayCal.set(Calendar.MINUTE, 0);
						bubbleDayCal.set(Calendar.SECOND, 0);
						bubbleDayCal.set(Calendar.MILLISECOND, 0);
						if (bubbleDayCal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
							Calendar tempCal = Calendar.getInstance();
							tempCal.setTime(apptBubble.startTime);
							tempCal.set(Calendar.HOUR_OF_DAY, 23);
							tempCal.set(Calendar.MINUTE, 59);
							tempCal.set(Calendar.SECOND, 59);
							tempCal.set(Calendar.MILLISECOND, 0);
							apptBubble.endTime = tempCal.getTime();
						}
						// Only the first bubble keeps the real or clipped start time. Later days
						// start at midnight.
						if (i > 0) {
							apptBubble.startTime = bubbleDayCal.getTime();
						}
					}

					// Both all-day appointments and ones ending between 00:00 and 00:29 get
					// bubbles ending at 23:59:59 of the bubble's own day. For example, Tue 21:00
					// to Wed 00:15 gives one Tuesday bubble that ends at midnight, not a stub on
					// Wednesday.
					Calendar isMidnightCal = Calendar.getInstance();
					isMidnightCal.setTime(appt.event.getEndDate());
					if ((appt.event.isAllDay())
							|| (isMidnightCal.get(Calendar.HOUR_OF_DAY) == 0 && isMidnightCal.get(Calendar.MINUTE) < 30)) {
						Calendar tempCal = Calendar.getInstance();
						tempCal.setTime(apptBubble.startTime);
						tempCal.set(Calendar.HOUR_OF_DAY, 23);
						tempCal.set(Calendar.MINUTE, 59);
						tempCal.set(Calendar.SECOND, 59);
						tempCal.set(Calendar.MILLISECOND, 0);
						apptBubble.endTime = tempCal.getTime();
					}

					apptBubble.type = CalendarWeekView.BubbleType.APPOINTMENT;
					apptBubble.title = appt.event.getTitle();
					mCalendarWeekView.addBubble(apptBubble);
				}

				// Moves to the next calendar day. When the else branch ran, this keeps the
				// midnight start it set.
				bubbleDayCal.add(Calendar.DATE, 1);
			}
		}
		return;
	}

	/**
	 * Calendar days from the day of start to the day of end, counted as Julian days so that
	 * daylight-saving changes don't shift them; 0 when end is on or before start's day.
	 */
	private static int calendarDaysBetween(long start, long end) {
		TimeZone zone = TimeZone.getDefault();
		// TimeZone offsets are in ms, while getJulianDay takes seconds. For example, an offset of
		// 3600000 ms is passed as 3600.
		return Math.max(0, Time.getJulianDay(end, zone.getOffset(end) / 1000)
				- Time.getJulianDay(start, zone.getOffset(start) / 1000));
	}

	/**
	 * Uses the same Sunday-to-Saturday bounds as the appointment bubbles and queries tasks for the
	 * seven days from mCalendar.
	 */
	private void updateTaskBubbles() {
		Calendar weekRangeCal = Calendar.getInstance();
		weekRangeCal.setTime(mCalendar.getTime());
		weekRangeCal.set(Calendar.DAY_OF_MONTH, mFirstDayOfCurrWeek);
		weekRangeCal.set(Calendar.HOUR_OF_DAY, 0);
		weekRangeCal.set(Calendar.MINUTE, 0);
		weekRangeCal.set(Calendar.SECOND, 0);
		weekRangeCal.set(Calendar.MILLISECOND, 0);
		Date firstDay = weekRangeCal.getTime(); // First day in week/range

		if (mCurrWeekHasNextMonth) {
			weekRangeCal.add(Calendar.MONTH, 1);
		}
		weekRangeCal.set(Calendar.DAY_OF_MONTH, lastWeekDay);
		weekRangeCal.set(Calendar.HOUR_OF_DAY, 23);
		weekRangeCal.set(Calendar.MINUTE, 59);
		weekRangeCal.set(Calendar.SECOND, 59);
		weekRangeCal.set(Calendar.MILLISECOND, 0);
		Date lastDay = weekRangeCal.getTime(); // Last day in week/range

		Calendar bubbleDayCal = Calendar.getInstance();

		List<Task> tasks = mDbHelper.getTasksWithinRange(mCalendar.getTimeInMillis(), NUM_DAYS_IN_A_WEEK, null);
		for (Task task : tasks) {
			int bubbleDiffInDays = 0;
			// Only tasks with both a start and a due date span several days: one bubble for each
			// calendar day from the start's day to the due's day. A task with a single date gets
			// one bubble on that date.
			if ((task.startDate != null) && (task.dueDate != null)) {
				bubbleDayCal.setTime(task.startDate);
				bubbleDiffInDays = calendarDaysBetween(task.startDate.getTime(), task.dueDate.getTime());
			} else if (task.startDate == null) {
				bubbleDayCal.setTime(task.dueDate);
			} else if (task.dueDate == null) {
				bubbleDayCal.setTime(task.startDate);
			}

			for (int i = 0; i <= bubbleDiffInDays; i++) {
				// Both bounds are exclusive here, so the bubble's day must be strictly after
				// firstDay and before lastDay.
				if (bubbleDayCal.getTime().before(lastDay) && bubbleDayCal.getTime().after(firstDay)) {
					CalendarWeekView.Bubble taskBubble = new CalendarWeekView.Bubble();
					taskBubble.category = task.category;
					taskBubble.task = task;
					taskBubble.startTime = bubbleDayCal.getTime();

					// On the last day of the span, a task with a due date ends at the due time. A
					// task with only a start date falls to the else branch and fills the rest of
					// its day.
					if (i >= bubbleDiffInDays && task.dueDate != null) {
						taskBubble.endTime = task.dueDate;
						// A task with only a due date gets a 30-minute bubble. For example, due at
						// 14:00 is drawn from 14:00 to 14:30.
						if (task.startDate == null) {
							Calendar dueDateCal = Calendar.getInstance();
							dueDateCal.setTime(task.dueDate);
							dueDateCal.add(Calendar.MINUTE, 30);
							taskBubble.endTime = dueDateCal.getTime();
						}
					} else {
						// Days before the last are cut off at 23:59:59. Later days then start at
						// 00:00:00.001.
						bubbleDayCal.set(Calendar.HOUR_OF_DAY, 23);
						bubbleDayCal.set(Calendar.MINUTE, 59);
						bubbleDayCal.set(Calendar.SECOND, 59);
						bubbleDayCal.set(Calendar.MILLISECOND, 0);
						taskBubble.endTime = bubbleDayCal.getTime();
						bubbleDayCal.set(Calendar.HOUR_OF_DAY, 0);
						bubbleDayCal.set(Calendar.MINUTE, 0);
						bubbleDayCal.set(Calendar.SECOND, 0);
						bubbleDayCal.set(Calendar.MILLISECOND, 1);
						if (i > 0) {
							taskBubble.startTime = bubbleDayCal.getTime();
						}
					}

					taskBubble.type = CalendarWeekView.BubbleType.TASK;
					taskBubble.title = task.title;
					mCalendarWeekView.addBubble(taskBubble);
				}
				bubbleDayCal.add(Calendar.DATE, 1);
			}
		}
		return;
	}

	private void scrollToCurrentHour() {
		// Posting delays the scroll until the new scroll view has been laid out and can take the
		// offset.
		mCalendarWeekScrollView.post(new Runnable() {

			public void run() {
				Calendar calForHour = Calendar.getInstance();
				calForHour.setTime(new Date());
				// Uses the current hour of the clock, not any hour in the shown week.
				int yOff = mCalendarWeekView.getYScrollOffsetForHour(calForHour.get(Calendar.HOUR_OF_DAY));
				mCalendarWeekScrollView.scrollTo(0, yOff);
			}
		});
	}

	// Ignores week changes that come less than 500 ms after the previous one
	private boolean lastDayChangeDelayLongEnoughAgo() {
		boolean allowed = false;
		if (System.currentTimeMillis() - mLastChangeWeekTime < 500) {
			allowed = false;
		} else {
			// Only accepted changes update the timestamp. For example, taps at 0, 300 and 600 ms:
			// the 300 ms tap is ignored and the 600 ms tap is accepted, measured from 0.
			mLastChangeWeekTime = System.currentTimeMillis();
			allowed = true;
		}

		return allowed;
	}

	/*** Bubble Listener Methods ***/

	public void onSelectTask(Task task) {
		// The detail screen receives the task's row id under the standard _ID key.
		Intent intent = new Intent(this, TaskDetailActivity.class);
		intent.putExtra(BaseColumns._ID, task._id);
		startActivity(intent);
	}

	@Override
	public void onSelectAppt(Appointment appt) {
		// Passes the event id and this occurrence's start and end times in ms, using the extras
		// keys defined by ApptEditActivity.
		Intent intent = new Intent(this, ApptDetailActivity.class);
		intent.putExtra(ApptEditActivity.EVENT_ID_EXTRA, appt.event.getEventId());
		intent.putExtra(ApptEditActivity.EVENT_INSTANCE_START_EXTRA, appt.event.getStartDate().getTime());
		intent.putExtra(ApptEditActivity.EVENT_INSTANCE_END_EXTRA, appt.event.getEndDate().getTime());

		startActivity(intent);
	}

	/*** Option Menu Methods ***/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.calendar_week_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.weekMenuAddApptButton) {
			Intent intent = new Intent(this, ApptEditActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.weekMenuAddTaskButton) {
			Intent intent = new Intent(this, TaskEditActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.weekMenuFilterButton) {
			Intent intent = new Intent(this, FilterActivity.class);
			intent.putExtra(FilterActivity.FILTER_MODE, FilterActivity.MODE_BOTH);
			startActivity(intent);
		} else if (item.getItemId() == R.id.weekMenuMonthButton) {
			// The month screen opens on mCalendar, which is the Sunday of the shown week.
			Intent intent = new Intent(this, CalendarMonthActivity.class);
			intent.putExtra(CalendarMonthActivity.MONTH_DATE_EXTRA, mCalendar.getTime());
			startActivity(intent);
		} else if (item.getItemId() == R.id.weekMenuDayButton) {
			// Both the day button and the today button open the day screen on the current date.
			Intent intent = new Intent(this, CalendarDayActivity.class);
			intent.putExtra(CalendarDayActivity.DATE_EXTRA, new Date());
			startActivity(intent);
		} else if (item.getItemId() == R.id.weekMenuTodayButton) {
			Intent intent = new Intent(this, CalendarDayActivity.class);
			intent.putExtra(CalendarDayActivity.DATE_EXTRA, new Date());
			startActivity(intent);
		}
		// Returns true for every item, including ids none of the branches match.
		return true;
	}

	/*** Week Helper Methods ***/

	public void setWeekDayText(int width) {

		// All seven labels take the same width, read from the current week view.
		mCalendarWeekSunDateText.setWidth(width);
		mCalendarWeekMonDateText.setWidth(width);
		mCalendarWeekTueDateText.setWidth(width);
		mCalendarWeekWedDateText.setWidth(width);
		mCalendarWeekThuDateText.setWidth(width);
		mCalendarWeekFriDateText.setWidth(width);
		mCalendarWeekSatDateText.setWidth(width);

		// Starts at the Sunday's day of month and wraps to 1 after the month's length. For
		// example, from the 29th of a 30-day month the labels read 29, 30, 1, 2, 3, 4, 5.
		int day = mFirstDayOfCurrWeek;
		int numDaysInMonth = mNumDaysInMonth;
		// each day
		for (int i = 0; i < NUM_DAYS_IN_A_WEEK; i++) {
			if (day > numDaysInMonth) {
				day = 1;
				numDaysInMonth = getNumDaysInMonth(mCalendar.get(Calendar.MONTH) + 1);
			} else if (day < 1) {
				day = mNumDaysInPrevMonth;
				numDaysInMonth = getNumDaysInMonth(mCalendar.get(Calendar.MONTH) - 1);
			}

			// Index 0 is Sunday through index 6 for Saturday. Each label shows a grey two-letter
			// day name before the day number.
			switch (i) {
			case 0:

				mCalendarWeekSunDateText.setText(Html.fromHtml("<font color='#aaaaaa'>Su</font> " + day));
				break;
			case 1:
				mCalendarWeekMonDateText.setText(Html.fromHtml("<font color='#aaaaaa'>Mo</font> " + day));
				break;
			case 2:
				mCalendarWeekTueDateText.setText(Html.fromHtml("<font color='#aaaaaa'>Tu</font> " + day));
				break;
			case 3:
				mCalendarWeekWedDateText.setText(Html.fromHtml("<font color='#aaaaaa'>We</font> " + day));
				break;
			case 4:
				mCalendarWeekThuDateText.setText(Html.fromHtml("<font color='#aaaaaa'>Th</font> " + day));
				break;
			case 5:
				mCalendarWeekFriDateText.setText(Html.fromHtml("<font color='#aaaaaa'>Fr</font> " + day));
				break;
			case 6:
				mCalendarWeekSatDateText.setText(Html.fromHtml("<font color='#aaaaaa'>Sa</font> " + day));
				break;
			}
			day++;

		}

	}

	/**
	 * Maps a Calendar DAY_OF_WEEK constant to the number of days since that week's Sunday, from 0
	 * to 6. Any other value gives 0.
	 */
	public int getDaysFromSunday(int currDayOfWeek) {
		int numDaysToLastSunday = 0;

		switch (currDayOfWeek) {
		case Calendar.SUNDAY:
			numDaysToLastSunday = 0;
			break;
		case Calendar.MONDAY:
			numDaysToLastSunday = 1;
			break;
		case Calendar.TUESDAY:
			numDaysToLastSunday = 2;
			break;
		case Calendar.WEDNESDAY:
			numDaysToLastSunday = 3;
			break;
		case Calendar.THURSDAY:
			numDaysToLastSunday = 4;
			break;
		case Calendar.FRIDAY:
			numDaysToLastSunday = 5;
			break;
		case Calendar.SATURDAY:
			numDaysToLastSunday = 6;
			break;
		}
		return numDaysToLastSunday;
	}

	/**
	 * Takes a Calendar month constant, where one step past either end is allowed. For example, -1
	 * gives DECEMBER with 31 days and 12 gives JANUARY.
	 */
	public int getNumDaysInMonth(int month) {

		// Wrap months before January and after December around the year
		month = ((month % 12) + 12) % 12;

		int numDays = 0;
		switch (month) {
		case Calendar.JANUARY:
			numDays = 31;
			break;
		case Calendar.FEBRUARY:
			// February always falls in mCalendar's year for the months callers pass.
			numDays = new GregorianCalendar().isLeapYear(mCalendar.get(Calendar.YEAR)) ? 29 : 28;
			break;
		case Calendar.MARCH:
			numDays = 31;
			break;
		case Calendar.APRIL:
			numDays = 30;
			break;
		case Calendar.MAY:
			numDays = 31;
			break;
		case Calendar.JUNE:
			numDays = 30;
			break;
		case Calendar.JULY:
			numDays = 31;
			break;
		case Calendar.AUGUST:
			numDays = 31;
			break;
		case Calendar.SEPTEMBER:
			numDays = 30;
			break;
		case Calendar.OCTOBER:
			numDays = 31;
			break;
		case Calendar.NOVEMBER:
			numDays = 30;
			break;
		case Calendar.DECEMBER:
			numDays = 31;
			break;
		}

		return numDays;
	}

}
