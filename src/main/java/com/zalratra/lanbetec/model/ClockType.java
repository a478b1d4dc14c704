/*
 * Pairs the 12-hour and 24-hour clock choices with their labels.
 */
package com.zalratra.lanbetec.model;

public enum ClockType {

	CLOCK_12_HOUR("12 Hour"),
	CLOCK_24_HOUR("24 Hour");
	
	// Attributes
	private String mDisplayName;
	
	private ClockType(String name) {
		this.mDisplayName = name;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
}
