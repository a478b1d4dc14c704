/*
 * Shows a month grid of day cells with small colored markers for tasks (squares) and appointments
 * (circles) per category, plus a list of the selected day's appointments and tasks. onCreate binds
 * and themes the views, may start an event sync, then calls buildCalendarTable for the starting
 * date. buildCalendarTable either moves the selection within the current grid or rebuilds the
 * grid: updateCalendarMonthStateVars sets the first visible date and cell count, drawCalendarCells
 * creates the cells and tags each with its Date, refreshCalendarTable shows markers from two
 * date-to-category maps filled from the database, and refreshCalendarListView lists the selected
 * day. The selected date in mCurrDate is shared by every step and by the menu and double-tap
 * actions that open other screens.
 */
package com.zalratra.lanbetec.calendar;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.commonsware.cwac.merge.MergeAdapter;
import com.zalratra.lanbetec.App;
import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.db.DatabaseHelper;
import com.zalratra.lanbetec.facebook.FacebookManager;
import com.zalratra.lanbetec.filter.FilterActivity;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.Theme;
import com.zalratra.lanbetec.model.appt.Appointment;
import com.zalratra.lanbetec.model.task.Task;
import com.zalratra.lanbetec.settings.SettingsManager;
import com.zalratra.lanbetec.tasks.TaskDetailActivity;
import com.zalratra.lanbetec.tasks.TaskEditActivity;
import com.zalratra.fueledeventkit.FCalendar;
import com.zalratra.fueledeventkit.FueledEventKit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarMonthActivity extends ListActivity implements View.OnClickListener {

	/**
	 * Intent key under which a caller may pass a Serializable Date to open this screen on that
	 * date's month instead of today.
	 */
	static final String MONTH_DATE_EXTRA = "calMonthDateExtra";
	
	/**
	 * View ids given to the two marker rows inside each day cell, so refreshCalendarTable can find
	 * the task row and the appointment row by id.
	 */
	private static final int DAY_CELL_TASK_CATEGORY_HOLDER_ID = 1001;
	private static final int DAY_CELL_APPT_CATEGORY_HOLDER_ID = 1002;

	static final int NUM_DAYS_IN_A_WEEK = 7;

	LayoutInflater layoutInflater;

	private DatabaseHelper mDbHelper;
	private GestureDetector mGestureDetector;

	/**
	 * Cells of the grid now on screen, in display order starting from mFirstVisibleDate. Each
	 * cell's tag is its Date. The list is cleared whenever the grid is rebuilt.
	 */
	private List<View> mMonthCellViews = new ArrayList<View>();

	/**
	 * mCurrDate is the selected day and decides which month is drawn. mFirstVisibleDate is the
	 * date in the top-left cell, which may fall in the previous month.
	 */
	private Date mCurrDate, mFirstVisibleDate;
	/**
	 * Number of cells in the grid: always a whole number of weeks, so 35 or 42 for most months.
	 */
	private int mTotalDaysNeededForMonth;
	/**
	 * Both maps key a day at midnight to the categories that have a task (or appointment) on that
	 * day. A category is appended once per item, so a list may repeat a category.
	 */
	private Map<Date, List<Category>> mCalendarTaskColors = new HashMap<Date, List<Category>>();
	private Map<Date, List<Category>> mCalendarApptColors = new HashMap<Date, List<Category>>();

	LinearLayout calendarBarBackground;
	TextView calendarMonthTitle, calendarBarSunText, calendarBarMonText, calendarBarTueText, 
	calendarBarWedText, calendarBarThuText, calendarBarFriText, calendarBarSatText;
	ImageButton calendarMonthBackButton, calendarMonthForwardButton;
	ImageView tearImage;
	
	private ViewFlipper calMonthHolder;
	
	Date dateExtra = null;
	boolean isNewDateExtra = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes go to the gesture detector, so a double tap anywhere
		// opens the day view.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_layout);
		mDbHelper = ((App)getApplication()).getDBHelper();

		mGestureDetector = new GestureDetector(this, new GestureListener(this));
		
		bindViews();
		// Theme colors and arrows are applied here and again in onResume, so a theme changed on
		// another screen shows when the user comes back.
		setThemeColor();
		setThemeCalendarArrows();
		
		if(FacebookManager.getInstance(this).isAuthorized()){
			FueledEventKit ekit = FueledEventKit.getInstance(getParent());
			List<FCalendar> fcalendars = ekit.getCalendars(true);
			// The first calendar's name is the one passed to the Facebook sync; with no writable
			// calendar nothing is imported.
			if (!fcalendars.isEmpty()) {
				String calendarName = fcalendars.get(0).getDisplayName();
				
				FacebookManager fManager = FacebookManager.getInstance(this, calendarName);
				fManager.syncEvents();
			}
		}
		
		// No marker or list refresh happens on this first build, because onResume always follows
		// onCreate and refreshes both.
		goToToday();
	}

	public void setThemeColor(){
		// The bar background is a top-to-bottom gradient through the theme's color array. The
		// month title and all seven weekday labels share one text color.
		int[] calendarBarBgColor = SettingsManager.getInstance(this).getDefaultTheme().getThemeCalendarBarColor();
		int calendarBarTextColor = SettingsManager.getInstance(this).getDefaultTheme().getThemeCalendarTitleTextColor();
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, calendarBarBgColor);
		calendarMonthTitle.setTextColor(calendarBarTextColor);
		calendarBarSunText.setTextColor(calendarBarTextColor);
		calendarBarMonText.setTextColor(calendarBarTextColor);
		calendarBarTueText.setTextColor(calendarBarTextColor);
		calendarBarWedText.setTextColor(calendarBarTextColor);
		calendarBarThuText.setTextColor(calendarBarTextColor);
		calendarBarFriText.setTextColor(calendarBarTextColor);
		calendarBarSatText.setTextColor(calendarBarTextColor);
		calendarBarBackground.setBackgroundDrawable(gradientBG);
	}
	
	public void setThemeCalendarArrows(){
		int[] arrows = SettingsManager.getInstance(this).getDefaultTheme().getThemeCalendarArrows();
		// The theme supplies the arrow images as a two-element array: index 0 is the back arrow
		// and index 1 is the forward arrow.
		calendarMonthBackButton.setImageResource(arrows[0]);
		calendarMonthForwardButton.setImageResource(arrows[1]);
	}
	
	public void setTearImage(){
		// Only two themes set a tear image. Any other theme leaves the image view as it is.
		String theme = SettingsManager.getInstance(this).getDefaultTheme().name();
		if(theme.equals(Theme.MOVERS_AND_SHAKERS.name())){
			tearImage.setImageResource(R.drawable.tear_movers);
		}else if(theme.equals(Theme.PINK_RIBBON.name())){
			tearImage.setImageResource(R.drawable.tear_pink);
		}
	}
	
	public void setTitleBar(){
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.titleViewLayout);
		int[] colors = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		layout.setBackgroundDrawable(gradientBG);
	}
	
	@Override
	public void onResume(){
		super.onResume();	
		// The markers and the day list are rebuilt on every resume, so items added or edited on
		// other screens appear without reloading the grid.
		refreshCalendarTable();
		refreshCalendarListView();
		
		setThemeColor();
		setThemeCalendarArrows();
		setTitleBar();
		setTearImage();
	}

	public void bindViews(){
		// Cells are later inflated with this inflater in buildTableDayCell, so bindViews must run
		// before the first buildCalendarTable.
		layoutInflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		calendarBarBackground = (LinearLayout)findViewById(R.id.calendarBarBackground);
		calendarMonthTitle = (TextView)findViewById(R.id.calendarMonthTitle);
		calendarBarSunText = (TextView)findViewById(R.id.calendarBarSunText);
		calendarBarMonText = (TextView)findViewById(R.id.calendarBarMonText);
		calendarBarTueText = (TextView)findViewById(R.id.calendarBarTueText);
		calendarBarWedText = (TextView)findViewById(R.id.calendarBarWedText);
		calendarBarThuText = (TextView)findViewById(R.id.calendarBarThuText);
		calendarBarFriText = (TextView)findViewById(R.id.calendarBarFriText);
		calendarBarSatText = (TextView)findViewById(R.id.calendarBarSatText);
		
		calendarMonthBackButton = (ImageButton)findViewById(R.id.calendarMonthBackButton);
		// Both arrow buttons share this activity's onClick, which tells them apart by view id.
		calendarMonthBackButton.setOnClickListener(this);

		calendarMonthForwardButton = (ImageButton)findViewById(R.id.calendarMonthForwardButton);
		calendarMonthForwardButton.setOnClickListener(this);
		
		calMonthHolder = (ViewFlipper)findViewById(R.id.calendarMonthHolder);
		tearImage = (ImageView)findViewById(R.id.tearImage);
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.calendarMonthForwardButton) {
			goForward();
		} else if(v.getId() == R.id.calendarMonthBackButton) {
			goBackward();
		}
	}

	/**
	 * Used only at creation. A Date passed in the intent wins over today; otherwise today at
	 * midnight is used. Midnight matters because cell dates copy this time and are compared with
	 * the midnight map keys and with mCurrDate.
	 */
	private void goToToday() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		// getExtras returns null when the intent has no extras. The resulting exception is caught
		// and logged, and dateExtra keeps its earlier value.
		try{
			dateExtra = (Date)getIntent().getExtras().getSerializable(MONTH_DATE_EXTRA);
		}catch(Exception e){
			
			Log.e("CalendarMonthActivity", "There was no Date from getExtras() selected. Using current date. ");
		}
		
		if(dateExtra != null){
			buildCalendarTable(dateExtra, false);
		}else{
			buildCalendarTable(cal.getTime(), false);
		}
	}

	/**
	 * Unlike goToToday, this ignores any Date passed in the intent and always selects today at
	 * midnight.
	 */
	private void goToTodayFromMonthView() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		buildCalendarTable(cal.getTime(), false);
	}	
	
	/**
	 * Moving to the 1st after adding the month keeps the day valid. For example, Jan 31 plus one
	 * month is clamped to Feb 28 or 29, then set to Feb 1. The month always differs, so the grid
	 * is rebuilt and the 1st is selected.
	 */
	private void goForward() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(mCurrDate);
		cal.add(Calendar.MONTH, 1);
		cal.set(Calendar.DAY_OF_MONTH, 1); // Always just go to the 1st of the month

		buildCalendarTable(cal.getTime(), true);
	}

	private void goBackward() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(mCurrDate);
		cal.add(Calendar.MONTH, -1);
		cal.set(Calendar.DAY_OF_MONTH, 1); // Always just go to the 1st of the month

		buildCalendarTable(cal.getTime(), true);
	}

	/**
	 * A date inside the month already shown only moves the selection and reloads the day list. A
	 * date in another month, or the first call, rebuilds the whole grid.
	 */
	private void buildCalendarTable(Date newDate, boolean animate) { // animate is false when the entire monthView is redrawn, true when going forward, back or selecting a cell.
		boolean monthChanged = false, firstTimeDontRefresh = false;

		// mCurrDate is null only before the first build, so the grid must be created even though
		// no month comparison is possible.
		if(mCurrDate == null) { // First time initializing view
			monthChanged = true;
			firstTimeDontRefresh = true;

		} else { // Not the first time calling this method. Check to see if the month has changed.
			Calendar newDateCal = Calendar.getInstance();
			newDateCal.setTime(newDate);
			Calendar currDateCal = Calendar.getInstance();
			currDateCal.setTime(mCurrDate);

			// Months are compared first. The year is checked only when the months match, so the
			// same month in another year also counts as a change.
			if(newDateCal.get(Calendar.MONTH) != currDateCal.get(Calendar.MONTH)) {
				monthChanged = true;

			} else if(newDateCal.get(Calendar.MONTH) == currDateCal.get(Calendar.MONTH)
					&& newDateCal.get(Calendar.YEAR) != currDateCal.get(Calendar.YEAR)) { // Same month, but different year
				monthChanged = true;
			}
		}

		mCurrDate = newDate;

		if(!monthChanged) { // If the month didn't change, just update the cell selection and tasks/apts lists
			// Update the cell selection
			for(View view : mMonthCellViews) {
				// Cell tags are compared with exact Date equality, so a cell is selected only when
				// its time matches mCurrDate's time as well as its day.
				if(((Date)view.getTag()).equals(mCurrDate)) {
					view.setSelected(true);

				} else {
					view.setSelected(false);
				}
			}

			refreshCalendarListView();
			return;
		}

		// Clear out the view flipper and the saved cells
		calMonthHolder.removeAllViews();
		mMonthCellViews.clear();

		Calendar cal = Calendar.getInstance();
		cal.setTime(mCurrDate);
		calendarMonthTitle.setText(DateUtils.getMonthString(cal.get(Calendar.MONTH), DateUtils.LENGTH_LONG) + " " + cal.get(Calendar.YEAR));

		// This must run before drawCalendarCells and refreshCalendarTable, since both read
		// mFirstVisibleDate and mTotalDaysNeededForMonth.
		updateCalendarMonthStateVars();

		LinearLayout calendarCells = drawCalendarCells();
		calMonthHolder.addView(calendarCells);
		
		if(!firstTimeDontRefresh)
		{
			refreshCalendarTable();
			refreshCalendarListView();
		}
	}

	private void updateCalendarTaskColorsMap() {
		mCalendarTaskColors.clear();
		// Queries the tasks across every visible cell, including the leading and trailing days
		// from the neighbor months, so those cells get markers too.
		List<Task> tasks = mDbHelper.getTasksWithinRange(mFirstVisibleDate.getTime(), mTotalDaysNeededForMonth, null);
		for(Task task : tasks) {
			Category category = task.category;

			Calendar beginCalendar = Calendar.getInstance();
			// A task with only one of its two dates set is treated as a single point. The missing
			// end takes the value of the one that is set.
			if(task.startDate == null)
			{
				beginCalendar.setTime(task.dueDate);
			}
			else
			{
				beginCalendar.setTime(task.startDate);
			}

			Calendar endCalendar = Calendar.getInstance();    
			if(task.dueDate == null)
			{
				endCalendar.setTime(task.startDate);
			}
			else
			{
				endCalendar.setTime(task.dueDate);
			}

			// Marks every day from begin's day onward, stepping one day at a time from its
			// midnight while that is not after the end time, so the end's day is marked even when
			// it ends earlier in the day than it began.
			beginCalendar.set(Calendar.HOUR_OF_DAY, 0);
			beginCalendar.set(Calendar.MINUTE, 0);
			beginCalendar.set(Calendar.SECOND, 0);
			beginCalendar.set(Calendar.MILLISECOND, 0);
			while(beginCalendar.compareTo(endCalendar) <= 0) {
				addTaskDateToCalendarTaskMap(beginCalendar.getTime(), category);
				beginCalendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
	}

	/**
	 * Keys are reduced to midnight so every entry for one day lands under the same key, and
	 * lookups with a cell's midnight Date find it.
	 */
	private void addTaskDateToCalendarTaskMap(Date taskDate, Category category) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(taskDate);

		// Sanitize the date into one that just has the date only
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date time = cal.getTime();

		// The first item on a day creates that day's list. Later items append their category, with
		// no check for repeats.
		if(!mCalendarTaskColors.containsKey(time)) {
			List<Category> newTaskColorsList = new ArrayList<Category>();
			newTaskColorsList.add(category);
			mCalendarTaskColors.put(time, newTaskColorsList);

		} else {
			List<Category> existingTaskColorsList = mCalendarTaskColors.get(time);
			existingTaskColorsList.add(category);
		}
	}

	private void updateCalendarApptColorsMap() {
		mCalendarApptColors.clear();
		// Like the task pass, this covers every visible cell starting at mFirstVisibleDate.
		List<Appointment> appts = mDbHelper.getAppointmentsWithinRange(mFirstVisibleDate.getTime(), mTotalDaysNeededForMonth);
		for(Appointment appt : appts) {
			Category category = appt.category;

			// Set up a calendar that starts on the appt's startDate and ends on its endDate
			Calendar beginCalendar = Calendar.getInstance();
			beginCalendar.setTime(appt.event.getStartDate());
			Calendar endCalendar = Calendar.getInstance();    
			endCalendar.setTime(appt.event.getEndDate());

			// Only the start is reduced to midnight, so the end's day is included whenever the end
			// lies at or after its midnight. For example, an appointment from 10th 15:00 to 12th
			// 09:00 marks the 10th, 11th and 12th.
			beginCalendar.set(Calendar.HOUR_OF_DAY, 0);
			beginCalendar.set(Calendar.MINUTE, 0);
			beginCalendar.set(Calendar.SECOND, 0);
			beginCalendar.set(Calendar.MILLISECOND, 0);
			while(beginCalendar.compareTo(endCalendar) <= 0) {
				addApptDateToCalendarApptMap(beginCalendar.getTime(), category);
				beginCalendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
	}

	/**
	 * Same keying as the task map. Appointment markers are kept apart from task markers so a cell
	 * can show both shapes for one category.
	 */
	private void addApptDateToCalendarApptMap(Date apptDate, Category category) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(apptDate);

		// Sanitize the date into one that just has the date only
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date time = cal.getTime();

		if(!mCalendarApptColors.containsKey(time)) {
			List<Category> newApptColorsList = new ArrayList<Category>();
			newApptColorsList.add(category);
			mCalendarApptColors.put(time, newApptColorsList);

		} else {
			List<Category> existingApptColorsList = mCalendarApptColors.get(time);
			existingApptColorsList.add(category);
		}
	}

	/**
	 * Rebuilds both maps from the database, then shows or hides each cell's markers. A marker
	 * shows only when its category appears in the list for the cell's Date.
	 */
	private void refreshCalendarTable() {
		updateCalendarTaskColorsMap();
		updateCalendarApptColorsMap();

		for(View view : mMonthCellViews) {

			Date cellDate = (Date) view.getTag();
			LinearLayout tasksHolder = (LinearLayout)view.findViewById(DAY_CELL_TASK_CATEGORY_HOLDER_ID);
			LinearLayout apptsHolder = (LinearLayout)view.findViewById(DAY_CELL_APPT_CATEGORY_HOLDER_ID);

			for(Category category : Category.values()) {
				// Check tasks
				View categoryTaskView = tasksHolder.findViewById(category.ordinal());

				// The map lookup depends on cellDate being a midnight key. A cell with no items
				// gets null, which hides all its markers.
				List<Category> taskColorsListForDate = mCalendarTaskColors.get(cellDate);
				if(taskColorsListForDate != null && taskColorsListForDate.contains(category)) {
					categoryTaskView.setVisibility(View.VISIBLE);
				} else {
					categoryTaskView.setVisibility(View.INVISIBLE);
				}

				// Check appts
				View categoryApptView = apptsHolder.findViewById(category.ordinal());

				List<Category> apptColorsListForDate = mCalendarApptColors.get(cellDate);
				if(apptColorsListForDate != null && apptColorsListForDate.contains(category)) {
					categoryApptView.setVisibility(View.VISIBLE);
				} else {
					categoryApptView.setVisibility(View.INVISIBLE);
				}
				
			}
		}
	}

	private void refreshCalendarListView() {
		MergeAdapter adapter = new MergeAdapter();

		// Loads one day from the selected date. Appointments are added to the merged adapter
		// before tasks, so they come first in the list.
		List<Appointment> appts = mDbHelper.getAppointmentsWithinRange(mCurrDate.getTime(), 1);
		CalendarAppointmentListAdapter apptsAdapter = new CalendarAppointmentListAdapter(this, appts);
		adapter.addAdapter(apptsAdapter);

		List<Task> tasks = mDbHelper.getTasksWithinRange(mCurrDate.getTime(), 1, null);
		CalendarTaskListAdapter tasksAdapter = new CalendarTaskListAdapter(this, tasks);
		adapter.addAdapter(tasksAdapter);

		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Object listItem = l.getItemAtPosition(position);

		// The merged list holds both kinds of item, so the item's runtime type picks the detail
		// screen. Appointments pass their event id and this instance's start and end times in
		// milliseconds.
		if(listItem instanceof Appointment) {
			Appointment appt = (Appointment) listItem;

			Intent intent = new Intent(this, ApptDetailActivity.class);
			intent.putExtra(ApptEditActivity.EVENT_ID_EXTRA, appt.event.getEventId());
			intent.putExtra(ApptEditActivity.EVENT_INSTANCE_START_EXTRA, appt.event.getStartDate().getTime());
			intent.putExtra(ApptEditActivity.EVENT_INSTANCE_END_EXTRA, appt.event.getEndDate().getTime());
			startActivity(intent);

		} else if(listItem instanceof Task) {
			Task task = (Task) listItem;

			Intent intent = new Intent(this, TaskDetailActivity.class);
			// Tasks are opened by their database id under the "_id" key.
			intent.putExtra("_id", task._id);
			startActivity(intent);
		}
	}

	private void updateCalendarMonthStateVars()	{
		// We need to display a certain number of days on the calendar month views. This normally will be 35 or 42 days depending on how the month falls within a week.
		Calendar cal = Calendar.getInstance();
		cal.setTime(mCurrDate);

		// Find out how many days we need to draw for this month, including whatever the last week of the prev month is and the first week of the next month. The variable is called totalDaysNeeded but probably could be called totalCellsNeeded.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Cell columns therefore start on
		// Sunday, and firstWeekDayOfMonth-1 is the count of leading cells from the previous month.
		int firstWeekDayOfMonth = cal.get(Calendar.DAY_OF_WEEK); // this actually is an int from 1-7 representing a WeekDay. ex: Calendar.MONDAY
		int numDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH); // Number of days in this month.
		cal.set(Calendar.DAY_OF_MONTH, numDaysInMonth); // Set the calendar to the last day of this month so we can get its week day
		int lastWeekDayOfMonth = cal.get(Calendar.DAY_OF_WEEK); // This actually is an int from 1-7 representing a WeekDay. ex: Calendar.MONDAY
		// For example, a 31-day month starting on Wednesday (4) and ending on Friday (6) needs 3 +
		// 31 + 1 = 35 cells, which is 5 rows.
		mTotalDaysNeededForMonth = (firstWeekDayOfMonth-1) + numDaysInMonth + (NUM_DAYS_IN_A_WEEK-lastWeekDayOfMonth);

		// Now set what the first date should be
		if(firstWeekDayOfMonth == 1) {
			cal.set(Calendar.DAY_OF_MONTH, 1);

		} else {
			// The calendar sits on this month's last day, so adding -1 month clamps to a valid
			// day. For example, March 31 becomes Feb 28 or 29 before the day is replaced.
			cal.add(Calendar.MONTH, -1); // Go to the last month
			int numDaysInPrevMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			// Counting back from the previous month's end: with a 30-day previous month and the
			// 1st on Wednesday (4), the first cell is 30 - (4 - 2) = the 28th, a Sunday.
			cal.set(Calendar.DAY_OF_MONTH, (numDaysInPrevMonth - (firstWeekDayOfMonth -2)));
		}

		// The calendar keeps mCurrDate's time of day, so every cell date carries that same time.
		mFirstVisibleDate = cal.getTime();
	}

	private LinearLayout drawCalendarCells() {
		// mTotalDaysNeededForMonth is always a multiple of seven, so this division leaves no
		// remainder.
		int numRows = mTotalDaysNeededForMonth/NUM_DAYS_IN_A_WEEK;
		Calendar cal = Calendar.getInstance();
		cal.setTime(mFirstVisibleDate);
		
		LinearLayout calMonthLayout = new LinearLayout(this);
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		calMonthLayout.setLayoutParams(rowParams);
		calMonthLayout.setOrientation(LinearLayout.VERTICAL);
		
		for(int i=0;i<numRows;i++){
			LinearLayout tr = new LinearLayout(this);
			tr.setOrientation(LinearLayout.HORIZONTAL);
			TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			tr.setLayoutParams(lp);
			
			for(int j=0; j<NUM_DAYS_IN_A_WEEK; j++) {
				// Cells are created row by row, stepping one day per cell from mFirstVisibleDate.
				// mMonthCellViews therefore matches the on-screen order.
				LinearLayout tableCell = buildTableDayCell(cal.getTime());
				tr.addView(tableCell);
				mMonthCellViews.add(tableCell); // Save this cell so we can refresh the icons
				cal.add(Calendar.DAY_OF_MONTH, 1); // Go to the next day
			}			
			calMonthLayout.addView(tr);
		}
		
		return calMonthLayout;
	}

	private LinearLayout buildTableDayCell(Date cellDate) {
		Calendar cellCal = Calendar.getInstance();
		cellCal.setTime(cellDate);

		Calendar currDateCal = Calendar.getInstance();
		currDateCal.setTime(mCurrDate);

		LinearLayout tableCell = (LinearLayout) layoutInflater.inflate(R.layout.calendar_cell_button, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.WRAP_CONTENT, 
		        LinearLayout.LayoutParams.WRAP_CONTENT);
		// Equal weight with zero fixed width spreads the seven cells evenly across the row.
		lp.weight = 1;
		tableCell.setLayoutParams(lp);
		
		tableCell.setTag(cellDate);
		// A click selects the cell's date through buildCalendarTable. The touch listener also
		// feeds the gesture detector, because the cell would otherwise consume touches before the
		// activity sees them.
		tableCell.setOnClickListener(dayCellListener);
		tableCell.setOnTouchListener(dayCellTouchListener);

		LinearLayout calendarCatBoxesTL = (LinearLayout)tableCell.findViewById(R.id.calendarCellCategoryBoxes);
		TextView calendarCellTextView = (TextView)tableCell.findViewById(R.id.calendarCellText);

		String dayNumText = Integer.toString(cellCal.get(Calendar.DAY_OF_MONTH));
		calendarCellTextView.setText(dayNumText);

		// Only the month is compared, which is enough here since every cell falls in the selected
		// month or one next to it.
		if(cellCal.get(Calendar.MONTH) != currDateCal.get(Calendar.MONTH)) { // Faded out cells for days that are in prev or next months
			calendarCellTextView.setTextColor(Color.parseColor("#999999"));
		}

		if(cellDate.equals(mCurrDate)) { // Highlight the current date cell
			tableCell.setSelected(true);
		}

		// Markers are 6 density-independent pixels square with a 1 dp margin, so they scale with
		// screen density.
		int widthHeight = (int) (6 * getResources().getDisplayMetrics().density);

		// Create a linear layout to hold all the task category view boxes
		LinearLayout tasksRow = new LinearLayout(this);
		TableRow.LayoutParams tasksRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tasksRow.setLayoutParams(tasksRowParams);
		tasksRow.setId(DAY_CELL_TASK_CATEGORY_HOLDER_ID);

		// Create a linear layout to hold all the appt category view boxes
		LinearLayout apptsRow = new LinearLayout(this);
		TableRow.LayoutParams apptsRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		apptsRow.setLayoutParams(apptsRowParams);
		apptsRow.setId(DAY_CELL_APPT_CATEGORY_HOLDER_ID);

		int padding = (int) (1 * getResources().getDisplayMetrics().density);
		TableRow.LayoutParams categoryViewLayoutParams = new TableRow.LayoutParams(widthHeight, widthHeight);
		categoryViewLayoutParams.setMargins(padding, padding, padding, padding);
		
		// Add the category views for tasks and appts
		for(Category category : Category.values()) {
	        // Create the view box
			View boxView = new View(this);	
			// Set layout params
			boxView.setLayoutParams(categoryViewLayoutParams);			
			ShapeDrawable box = new ShapeDrawable(new RectShape());
			box.getPaint().setColor(category.getColor());

			boxView.setBackgroundDrawable(box);
			boxView.setId(category.ordinal());
			boxView.setVisibility(View.INVISIBLE); // InVISIBLE ensures that views are only MEASURED on the screen, instead of hidden and not accounted for (GONE)
			tasksRow.addView(boxView);

			// Create the view circle
			View circleView = new View(this);
			circleView.setLayoutParams(categoryViewLayoutParams);			
			ShapeDrawable circle = new ShapeDrawable(new OvalShape());
			circle.getPaint().setColor(category.getColor());
			circleView.setBackgroundDrawable(circle);			
			circleView.setId(category.ordinal());
			circleView.setVisibility(View.INVISIBLE); // InVISIBLE ensures that views are only MEASURED on the screen, instead of hidden and not accounted for (GONE)
			apptsRow.addView(circleView);
		}

		calendarCatBoxesTL.addView(tasksRow);
		calendarCatBoxesTL.addView(apptsRow);

		return tableCell;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.calendar_month_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// The add, week and day actions pass the selected date, so the new screen opens on the day
		// chosen in the grid.
		if(item.getItemId() == R.id.monthMenuAddApptButton) {
			Intent intent = new Intent(this, ApptEditActivity.class);
			intent.putExtra(ApptEditActivity.APPT_DATE_EXTRA, mCurrDate);
			startActivity(intent);
			
		} else if (item.getItemId() == R.id.monthMenuAddTaskButton) {
			Intent intent = new Intent(this, TaskEditActivity.class);
			intent.putExtra(TaskEditActivity.TASK_DATE_EXTRA, mCurrDate);
			startActivity(intent);
			
		} else if (item.getItemId() == R.id.monthMenuWeekButton) {
			Intent intent = new Intent(this, CalendarWeekActivity.class);
			intent.putExtra(CalendarWeekActivity.WEEK_DATE_EXTRA, mCurrDate);
			startActivity(intent);
			
		} else if (item.getItemId() == R.id.monthMenuFilterButton) {
			Intent intent = new Intent(this, FilterActivity.class);
			// The filter screen is opened in the mode that covers both tasks and appointments.
			intent.putExtra(FilterActivity.FILTER_MODE, FilterActivity.MODE_BOTH);
			
			startActivity(intent);
			
		} else if (item.getItemId() == R.id.monthMenuTodayButton) {
			// This stays on this screen: it selects today and rebuilds the grid if today is in
			// another month.
			goToTodayFromMonthView();
			
		} else if (item.getItemId() == R.id.monthMenuDayButton) {
			Intent intent = new Intent(this, CalendarDayActivity.class);
			intent.putExtra(CalendarDayActivity.DATE_EXTRA, mCurrDate);
			startActivity(intent);
			
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}

	/**
	 * A shared listener for all day cells. The Date comes from the tag set in buildTableDayCell.
	 */
	private View.OnClickListener dayCellListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			Date cellDate = (Date)v.getTag();
			buildCalendarTable(cellDate, true);
		}
	};

	private View.OnTouchListener dayCellTouchListener = new View.OnTouchListener() {			
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);
		}
	};

	/**
	 * A double tap opens the day view for mCurrDate. This is the day selected before the tap
	 * unless the tap's click has already changed the selection.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private Context mContext;

		public GestureListener(Context context){
			super();
			mContext = context;
		}

		@Override
		public boolean onDoubleTap (MotionEvent e)
		{
			Intent intent = new Intent(mContext, CalendarDayActivity.class);
			intent.putExtra(CalendarDayActivity.DATE_EXTRA, mCurrDate);
			startActivity(intent);
			return true;
		}
	}
}
