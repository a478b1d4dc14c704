/*
 * Builds a filter screen of tappable rows for calendars, categories and priorities, and shows
 * which ones are enabled, using state that FilterManager stores in shared preferences. The
 * intent's mode extra picks which sections appear. onCreate must set mMode and mFilterManager
 * before onResume reads them. onResume rebuilds every visible section, and each click listener
 * asks FilterManager to toggle the stored flag and then rebuilds only its own section, so
 * checkmarks always come from the saved state rather than from the view.
 */
package com.zalratra.lanbetec.filter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.Priority;
import com.zalratra.lanbetec.settings.SettingsManager;
import com.zalratra.fueledeventkit.FCalendar;
import com.zalratra.fueledeventkit.FueledEventKit;

import java.util.List;

public class FilterActivity extends Activity {
	
	/**
	 * Intent extra key for the mode; the expected values are the three MODE constants, and with
	 * any other string none of the three sections is shown.
	 */
	public static final String FILTER_MODE = "mode";
	public static final String MODE_BOTH = "both";
	public static final String MODE_APPT = "appt";
	public static final String MODE_TASK = "task";

	private LayoutInflater mInflater;
	private FilterManager mFilterManager;
	
	/**
	 * Refreshed on each resume and shared with the calendar click listener, which passes it back
	 * to FilterManager so toggling works against the same calendar list the rows were built from.
	 */
	List<FCalendar> mCalendars;
	private String mMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_layout);
		mInflater = LayoutInflater.from(this);
		mFilterManager = FilterManager.getInstance(this);
		
		// A missing extra falls back to showing every section.
		mMode = getIntent().getStringExtra(FILTER_MODE);
		if (mMode == null) {
			mMode = MODE_BOTH;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//Get the calendars from FueledEventKit
		mCalendars = FueledEventKit.getInstance(this).getCalendars(false);
		
		// Sections are rebuilt on every resume, so a calendar added or removed while the screen
		// was away appears correctly when it returns.
		setTitleBar();
		
		// Calendars apply to appointments only, so this section is skipped in task mode.
		if (mMode.equals(MODE_BOTH) || mMode.equals(MODE_APPT)) {
			TextView calendarText = (TextView) findViewById(R.id.calendar_filter_title);
			calendarText.setVisibility(View.VISIBLE);
			addCalendarFilterItems();
		}
		
		// Categories apply in all three named modes.
		if (mMode.equals(MODE_BOTH) || mMode.equals(MODE_APPT) || mMode.equals(MODE_TASK)) {
			TextView categoryText = (TextView) findViewById(R.id.category_filter_title);
			categoryText.setVisibility(View.VISIBLE);
			addCategoryFilterItems();
		}
		
		// Priorities apply to tasks only, so this section is skipped in appointment mode.
		if (mMode.equals(MODE_BOTH) || mMode.equals(MODE_TASK)) {
			TextView priorityText = (TextView) findViewById(R.id.priority_filter_title);
			priorityText.setVisibility(View.VISIBLE);
			addPriorityFilterItems();
		}
	}
	
	/**
	 * Paints the title bar with a top-to-bottom gradient built from the current theme's title bar
	 * colors.
	 */
	public void setTitleBar()
	{
		// Get the title view layout
		LinearLayout layout = (LinearLayout) findViewById(R.id.titleViewLayout);
				
		// set the gradient colors
		int[] colors = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		layout.setBackgroundDrawable(gradientBG);
	}
	
	/**
	 * Clears the holder first because this runs on every resume and after every calendar click,
	 * and without it rows would pile up.
	 */
	private void addCalendarFilterItems() {
		LinearLayout calendarFilterItemsHolder = (LinearLayout) findViewById(R.id.calendar_filter_items_holder);
		calendarFilterItemsHolder.removeAllViews();
	
		// Get Filtered Calendars (as Calendar hashes)
		List<String> filteredCalendars = mFilterManager.getFiltersForCalendars(mCalendars);
		for (FCalendar calendar : mCalendars) {
			LinearLayout calendarItemLayout;
			
			// The row layout depends on position. For example, three calendars get a top, a middle
			// and a bottom row, and a single calendar gets the single-row layout.
			if (mCalendars.size() == 1) {
				calendarItemLayout = (LinearLayout) mInflater.inflate(R.layout.filter_item_row_single, null);
			} else if (mCalendars.indexOf(calendar) == 0) {
				calendarItemLayout = (LinearLayout) mInflater.inflate(R.layout.filter_item_row_top, null);
			} else if (mCalendars.indexOf(calendar) == mCalendars.size()-1) {
				calendarItemLayout = (LinearLayout) mInflater.inflate(R.layout.filter_item_row_bottom, null);
			} else {
				calendarItemLayout = (LinearLayout) mInflater.inflate(R.layout.filter_item_row_middle, null);
			}
			
			LayoutParams itemLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// A negative bottom margin of one dp makes neighbouring rows overlap by one dp; with
			// density 2.0 this is -2 pixels, and 1.5 truncates to -1.
			itemLayoutParams.bottomMargin = (int) ( -1 * getResources().getDisplayMetrics().density);
			calendarItemLayout.setLayoutParams(itemLayoutParams);
			calendarItemLayout.setOnClickListener(mCalendarOnClickListener);
			// The tag carries the calendar so the shared click listener knows which row was
			// tapped.
			calendarItemLayout.setTag(calendar);
			
			TextView filterItemText = (TextView) calendarItemLayout.findViewById(R.id.filter_item_text);
			filterItemText.setText(calendar.getDisplayName());
			
			View filterItemLeftView = calendarItemLayout.findViewById(R.id.filter_item_left_view);
			// Calendar rows have no color swatch, so the left view is removed from the layout.
			filterItemLeftView.setVisibility(View.GONE);
			
			ImageView filterItemCheckmark = (ImageView) calendarItemLayout.findViewById(R.id.filter_item_checkmark);
			// FilterManager treats a calendar with no stored flag as enabled, so a newly seen
			// calendar starts checked. INVISIBLE, unlike GONE, keeps the checkmark's space so row
			// text stays aligned.
			if (filteredCalendars.contains(calendar.calendarHash())) {
				filterItemCheckmark.setVisibility(View.VISIBLE);
			} else {
				filterItemCheckmark.setVisibility(View.INVISIBLE);
			}
			
			calendarFilterItemsHolder.addView(calendarItemLayout);
		}
	}
	
	/**
	 * Builds an "All" row, which always uses the top layout, followed by one row per Category
	 * constant in enum order.
	 */
	private void addCategoryFilterItems() {
		LinearLayout categoryFilterItemsHolder = (LinearLayout) findViewById(R.id.category_filter_items_holder);
		categoryFilterItemsHolder.removeAllViews();
		
		LinearLayout categoryItemLayout;
		TextView filterItemText;
		View filterItemLeftView;
		ImageView filterItemCheckmark;
		
		categoryItemLayout = (LinearLayout) mInflater.inflate(R.layout.filter_item_row_top, null);
		LayoutParams itemLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		itemLayoutParams.bottomMargin = (int) ( -1 * getResources().getDisplayMetrics().density);
		categoryItemLayout.setLayoutParams(itemLayoutParams);
		categoryItemLayout.setOnClickListener(mCategoryOnClickListener);
		// A null tag is how the click listener tells the "All" row apart from a real category.
		categoryItemLayout.setTag(null);

		filterItemText = (TextView) categoryItemLayout.findViewById(R.id.filter_item_text);
		filterItemText.setText("All");
		
		filterItemLeftView = categoryItemLayout.findViewById(R.id.filter_item_left_view);
		// The "All" row gets a black outlined square, while each category gets a solid square in
		// its own color.
		ShapeDrawable allCategoryDrawable = new ShapeDrawable(new RectShape());
		allCategoryDrawable.getPaint().setStyle(Paint.Style.STROKE);
		allCategoryDrawable.getPaint().setColor(Color.BLACK);
		filterItemLeftView.setBackgroundDrawable(allCategoryDrawable);
		
		filterItemCheckmark = (ImageView) categoryItemLayout.findViewById(R.id.filter_item_checkmark);
		// "All" is checked only when every category's flag is on.
		if (mFilterManager.allFiltersEnabledForCategories()) {
			filterItemCheckmark.setVisibility(View.VISIBLE);
		} else {
			filterItemCheckmark.setVisibility(View.INVISIBLE);
		}
		
		categoryFilterItemsHolder.addView(categoryItemLayout);
	
		List<Category> filteredCategories = mFilterManager.getFiltersForCategories();
		for (Category category : Category.values()) {
			// Only the last enum constant uses the bottom layout; the others use the middle one
			// because the "All" row already holds the top.
			if (category.ordinal() == Category.values().length-1) {
				categoryItemLayout = (LinearLayout) mInflater.inflate(R.layout.filter_item_row_bottom, null);
			} else {
				categoryItemLayout = (LinearLayout) mInflater.inflate(R.layout.filter_item_row_middle, null);
			}
			// Every category row shares the one LayoutParams object created for the "All" row, so
			// all rows get the same overlap margin.
			categoryItemLayout.setLayoutParams(itemLayoutParams);
			categoryItemLayout.setOnClickListener(mCategoryOnClickListener);
			categoryItemLayout.setTag(category);

			filterItemText = (TextView) categoryItemLayout.findViewById(R.id.filter_item_text);
			filterItemText.setText(SettingsManager.getInstance(this).getDefaultNameForCategory(category));
			
			filterItemLeftView = categoryItemLayout.findViewById(R.id.filter_item_left_view);
			filterItemLeftView.setBackgroundDrawable(new ColorDrawable(category.getColor()));
			
			filterItemCheckmark = (ImageView) categoryItemLayout.findViewById(R.id.filter_item_checkmark);
			// While every category is enabled, individual checkmarks stay hidden, so only "All"
			// shows as checked. Tapping one category in that state makes FilterManager turn all
			// flags off and that one on, so it becomes the only checked row.
			if (filteredCategories.contains(category) && !mFilterManager.allFiltersEnabledForCategories()) {
				filterItemCheckmark.setVisibility(View.VISIBLE);
			} else {
				filterItemCheckmark.setVisibility(View.INVISIBLE);
			}
			
			categoryFilterItemsHolder.addView(categoryItemLayout);
		}
	}
	
	/**
	 * Follows the same pattern as the category section, except that no row, including "All", shows
	 * a swatch.
	 */
	private void addPriorityFilterItems() {
		LinearLayout priorityFilterItemsHolder = (LinearLayout) findViewById(R.id.priority_filter_items_holder);
		priorityFilterItemsHolder.removeAllViews();
		
		LinearLayout priorityItemLayout;
		TextView filterItemText;
		View filterItemLeftView;
		ImageView filterItemCheckmark;
		
		priorityItemLayout = (LinearLayout) mInflater.inflate(R.layout.filter_item_row_top, null);
		LayoutParams itemLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		itemLayoutParams.bottomMargin = (int) ( -1 * getResources().getDisplayMetrics().density);
		priorityItemLayout.setLayoutParams(itemLayoutParams);
		priorityItemLayout.setOnClickListener(mPriorityOnClickListener);
		priorityItemLayout.setTag(null);

		filterItemText = (TextView) priorityItemLayout.findViewById(R.id.filter_item_text);
		filterItemText.setText("All");
		
		filterItemLeftView = priorityItemLayout.findViewById(R.id.filter_item_left_view);
		filterItemLeftView.setVisibility(View.GONE);
		
		filterItemCheckmark = (ImageView) priorityItemLayout.findViewById(R.id.filter_item_checkmark);
		// Same rule as for categories: "All" is checked only when every priority is enabled.
		if (mFilterManager.allFiltersEnabledForPriorities()) {
			filterItemCheckmark.setVisibility(View.VISIBLE);
		} else {
			filterItemCheckmark.setVisibility(View.INVISIBLE);
		}
		
		priorityFilterItemsHolder.addView(priorityItemLayout);
	
		List<Priority> filteredPriorities = mFilterManager.getFiltersForPriorities();
		
		for (Priority priority : Priority.values()) {
			if (priority.ordinal() == Priority.values().length-1) {
				priorityItemLayout = (LinearLayout) mInflater.inflate(R.layout.filter_item_row_bottom, null);
			} else {
				priorityItemLayout = (LinearLayout) mInflater.inflate(R.layout.filter_item_row_middle, null);
			}
			priorityItemLayout.setLayoutParams(itemLayoutParams);
			priorityItemLayout.setOnClickListener(mPriorityOnClickListener);
			priorityItemLayout.setTag(priority);

			filterItemText = (TextView) priorityItemLayout.findViewById(R.id.filter_item_text);
			filterItemText.setText(priority.getDisplayName());
			
			filterItemLeftView = priorityItemLayout.findViewById(R.id.filter_item_left_view);
			filterItemLeftView.setVisibility(View.GONE);
			
			filterItemCheckmark = (ImageView) priorityItemLayout.findViewById(R.id.filter_item_checkmark);
			// Hidden while all priorities are enabled, so the "All" row alone shows the fully
			// enabled state.
			if (filteredPriorities.contains(priority) && !mFilterManager.allFiltersEnabledForPriorities()) {
				filterItemCheckmark.setVisibility(View.VISIBLE);
			} else {
				filterItemCheckmark.setVisibility(View.INVISIBLE);
			}
			
			priorityFilterItemsHolder.addView(priorityItemLayout);
		}
	}
	
	/**
	 * Calendars have no "All" row. setFilterForCalendar simply writes the flag, so a user can turn
	 * every calendar off.
	 */
	OnClickListener mCalendarOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			FCalendar selectedCalendar = (FCalendar) v.getTag();
			String calendarHash = selectedCalendar.calendarHash();
			mFilterManager.toggleFilterForCalendar(mCalendars, calendarHash);
			addCalendarFilterItems();
		}
	};
	
	/**
	 * The "All" row only enables everything and does nothing if everything is already on. A single
	 * category toggles, and turning off the last enabled one makes FilterManager turn every
	 * category back on instead of leaving none.
	 */
	OnClickListener mCategoryOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Category selectedCategory = (Category) v.getTag();
			if (selectedCategory == null) {
				mFilterManager.toggleFilterForAllCategories();
			} else {
				mFilterManager.toggleFilterForCategory(selectedCategory);
			}
			addCategoryFilterItems();
		}
	};
	
	/**
	 * Mirrors the category listener. A null tag means "All", which only enables every priority,
	 * and turning off the last enabled priority re-enables all of them.
	 */
	OnClickListener mPriorityOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Priority selectedPriority = (Priority) v.getTag();
			if (selectedPriority == null) {
				mFilterManager.toggleFilterForAllPriorities();
			} else {
				mFilterManager.toggleFilterForPriority(selectedPriority);
			}
			addPriorityFilterItems();
		}
	};
}
