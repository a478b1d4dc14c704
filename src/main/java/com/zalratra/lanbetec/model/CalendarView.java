package com.zalratra.lanbetec.model;

/**
 * Enum which represents a calendar display mode.
 */
public enum CalendarView {
	
	/**
	 * Calendar display modes, each with a user-facing label.
	 */
	MONTH("Month"),
	WEEK("Week"),
	DAY("Day");
	
	// Attributes
	private String mDisplayName;
	
	private CalendarView(String name) {
		this.mDisplayName = name;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}

}
