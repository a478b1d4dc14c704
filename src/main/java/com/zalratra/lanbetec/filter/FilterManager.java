package com.zalratra.lanbetec.filter;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.Priority;
import com.zalratra.fueledeventkit.FCalendar;

import java.util.ArrayList;
import java.util.List;

/**
 * This singleton class manages filter preferences.
 */
public final class FilterManager
{
	/**
	 * One editor is kept and reused for every commit.
	 */
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;

	/** Singleton instance. */
	private static volatile FilterManager sUniqueInstance;
	
	/** Constructor. */
	private FilterManager(Context context)
	{
		 // All filters live in the private "filters" preferences file.
		 mSharedPreferences = context.getSharedPreferences("filters", Context.MODE_PRIVATE);
		 mEditor = mSharedPreferences.edit();
	}

	/** Return the singleton instance of the FilterManager. */
	public static FilterManager getInstance(Context context)
	{
		// The context is used only when the instance is first created. Later calls return that
		// instance whatever context they pass.
		if (sUniqueInstance == null)
		{
			synchronized(FilterManager.class)
			{
				sUniqueInstance = new FilterManager(context);
			}
		}
		return sUniqueInstance;
	}

	/** Disables cloning. */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Returns a list of Categories (specifically the ones which have
	 * checked checkboxes in the category filter dialog)
	 */
	public List<Category> getFiltersForCategories()
	{
		List<Category> filters = new ArrayList<Category>();
			
		for (Category category : Category.values()) {
			// Missing keys read as true, so on first run, and for any value never stored,
			// everything is shown.
			if (mSharedPreferences.getBoolean(category.name() + "category_filter", true)) {
				filters.add(category);
			}
		}
		
		return filters;
	}
	
	/**
	 * Toggle the Category filter for the provided category.
	 * If the filter was enabled, this disables it, and vice-versa.
	 */
	public void toggleFilterForCategory(Category category) {
		// Toggling reads the current state: an enabled category is asked to be disabled, and a
		// disabled one to be enabled.
		List<Category> filters = getFiltersForCategories();
		if (filters.contains(category)) {
			setFilterForCategory(category, false);
		} else {
			setFilterForCategory(category, true);
		}
	}
	
	/**
	 * Set the Category filter for the provided category.
	 * @param isDisplayed Whether this category filter should be enabled.
	 * If "All" categories were enabled, and we attempt to enable just
	 * one category, the "All" functionality is removed.
	 */
	public void setFilterForCategory(Category category, boolean isDisplayed) {
		// Tapping one category while all are on means "show only this one": every category is
		// cleared and the tapped one is set. With A, B and C on, tapping B leaves just B.
		if (allFiltersEnabledForCategories() && !isDisplayed) {
			for (Category individualCategory : Category.values()) {
				mEditor.putBoolean(individualCategory.name() + "category_filter", false);
			}
			mEditor.putBoolean(category.name() + "category_filter", true);
		} else if (getFiltersForCategories().size()-1 == 0 && isDisplayed == false) {
			for (Category individualCategory : Category.values()) {
				mEditor.putBoolean(individualCategory.name() + "category_filter", true);
			}
		} else {
			mEditor.putBoolean(category.name() + "category_filter", isDisplayed);
		}
		mEditor.commit();
	}
	
	/**
	 * Enable the Category filter for all Categories.
	 * Used when the user selects the "All" option in the Category
	 * filter dialog.
	 */
	public void toggleFilterForAllCategories() {
		// "All" only switches everything on. Tapping it when all are already on changes nothing.
		if (allFiltersEnabledForCategories()) {
			return;
		} else {
			for (Category category : Category.values()) {
				mEditor.putBoolean(category.name() + "category_filter", true);
			}
			mEditor.commit();
		}
	}
	
	public boolean allFiltersEnabledForCategories() {
		return getFiltersForCategories().size() == Category.values().length;
	}
	
	/**
	 * Generate a portion of an SQL WHERE clause which will filter rows where
	 * the specified column does not match any of the current filters.
	 * 
	 * @param categoryColumn The name of the column in the table to be queried.
	 * @return "categoryColumn IN ("...","...")"
	 */
	public String getFilterForCategoriesQueryString(String categoryColumn) {
		// Builds, for example, category IN ("A","B") from the enabled names.
		String queryString = categoryColumn + " IN (";
		
		List<Category> filters = getFiltersForCategories();
		for (Category category : filters) {
			queryString += ("\"" + category.name() + "\",");
		}
		// Drops the trailing comma. This expects at least one enabled category, which
		// setFilterForCategory keeps true.
		queryString = queryString.substring(0, queryString.length()-1);
		queryString += ")";
		
		return queryString;
	}

	/**
	 * Returns a list of Priorities (specifically the ones which have
	 * checked checkboxes in the priority filter dialog)
	 */
	public List<Priority> getFiltersForPriorities()
	{
		List<Priority> filters = new ArrayList<Priority>();
		
		for (Priority priority : Priority.values()) {
			if (mSharedPreferences.getBoolean(priority.name() + "priority_filter", true)) {
				filters.add(priority);
			}
		}
		
		return filters;
	}
	
	/**
	 * Toggle the Priority filter for the provided Priority.
	 * If the filter was enabled, this disables it, and vice-versa.
	 */
	public void toggleFilterForPriority(Priority priority) {
		List<Priority> filters = getFiltersForPriorities();
		if (filters.contains(priority)) {
			setFilterForPriority(priority, false);
		} else {
			setFilterForPriority(priority, true);
		}
	}
	
	/**
	 * Set the Priority filter for the provided Priority.
	 * @param isDisplayed Whether this priority filter should be enabled.
	 * If "All" Priorities were enabled, and we attempt to enable just
	 * one Priority, the "All" functionality is removed.
	 */
	public void setFilterForPriority(Priority priority, boolean isDisplayed)
	{
		// Same "show only this one" and "never empty" rules as for categories.
		if (allFiltersEnabledForPriorities() && !isDisplayed) {
			for (Priority individualPriority : Priority.values()) {
				mEditor.putBoolean(individualPriority.name() + "priority_filter", false);
			}
			mEditor.putBoolean(priority.name() + "priority_filter", true);
		} else if (getFiltersForPriorities().size()-1 == 0 && isDisplayed == false) {
			for (Priority individualPriority : Priority.values()) {
				mEditor.putBoolean(individualPriority.name() + "priority_filter", true);
			}
		} else {
			mEditor.putBoolean(priority.name() + "priority_filter", isDisplayed);
		}
		mEditor.commit();
	}
	
	/**
	 * Enable the Priority filter for all Priorities.
	 * Used when the user selects the "All" option in the Priority
	 * filter dialog.
	 */
	public void toggleFilterForAllPriorities() {
		if (allFiltersEnabledForPriorities()) {
			return;
		} else {
			for (Priority priority : Priority.values()) {
				mEditor.putBoolean(priority.name() + "priority_filter", true);
			}
			
			mEditor.commit();
		}
	}
	
	public boolean allFiltersEnabledForPriorities() {
		return getFiltersForPriorities().size() == Priority.values().length;
	}
	
	/**
	 * Generate a portion of an SQL WHERE clause which will filter rows where
	 * the specified column does not match any of the current filters.
	 * 
	 * @param priorityColumn The name of the column in the table to be queried.
	 * @return "priorityColumn IN ("...","...")"
	 */
	public String getFilterForPrioritiesQueryString(String priorityColumn) {
		String queryString = priorityColumn + " IN (";
		
		List<Priority> filters = getFiltersForPriorities();
		for (Priority priority : filters) {
			queryString += ("\"" + priority.name() + "\",");
		}
		// Same trailing-comma removal and at-least-one rule as for categories.
		queryString = queryString.substring(0, queryString.length()-1);
		queryString += ")";
		
		return queryString;
	}
	

	/**
	 * Returns a list of Calendar Hashes (specifically the ones which have
	 * checked checkboxes in the calendar filter dialog)
	 */
	public List<String> getFiltersForCalendars(List<FCalendar> calendars)
	{
		List<String> filters = new ArrayList<String>();
		
		for (FCalendar calendar : calendars) {
			// Keys join the calendar hash with a suffix. Unknown calendars default to shown, and
			// stored values for calendars not in the list are left untouched.
			if (mSharedPreferences.getBoolean(calendar.calendarHash() + "calendar_filter", true)) {
				filters.add(calendar.calendarHash());
			}
		}
		
		return filters;
	}
	
	/**
	 * Toggle the Calendar filter for the provided Calendar Hash.
	 * If the filter was enabled, this disables it, and vice-versa.
	 */
	public void toggleFilterForCalendar(List<FCalendar> calendars, String calendarHash) {
		List<String> filters = getFiltersForCalendars(calendars);
		if (filters.contains(calendarHash)) {
			setFilterForCalendar(calendarHash, false);
		} else {
			setFilterForCalendar(calendarHash, true);
		}
	}

	/**
	 * Set the Calendar filter for the provided Calendar Hash.
	 * @param isDisplayed Whether this calendar filter should be enabled.
	 */
	public void setFilterForCalendar(String calendarHash, boolean isDisplayed) {
		// Unlike categories and priorities, nothing here stops every calendar from being disabled.
		mEditor.putBoolean(calendarHash + "calendar_filter", isDisplayed);
		mEditor.commit();
	}
}
