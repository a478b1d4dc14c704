/*
 * Lists alert choices, each pairing a label with an offset in seconds relative to the event;
 * negative values mean before it.
 */
package com.zalratra.lanbetec.model;

public enum Alert {
	
	NONE("None",0),
	FIVE_MINUTES("5 Minutes before", -300),
	/**
	 * Offsets are minutes times 60, e.g. 15 × 60 = 900, stored as -900.
	 */
	FIFTEEN_MINUTES("15 Minutes before", -900),
	THIRTY_MINUTES("30 Minutes before", -1800),
	ONE_HOUR("One hour before", -3600),
	TWO_HOUR("Two hours before", -7200),
	ONE_DAY("One day before", -86400),
	TWO_DAYS("Two days before", -172800),
	/**
	 * Shares offset 0 with NONE, so the two can only be told apart by the constant, not the
	 * offset.
	 */
	DATE_OF_EVENT("On date of event", 0);

	// Attributes
	private String mDisplayName;
	private int mAlertOffsetSeconds;
	
	private Alert(String name, int offsetSeconds) {
		this.mDisplayName = name;
		this.mAlertOffsetSeconds = offsetSeconds;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
	public int getAlertOffsetSeconds() {
		return mAlertOffsetSeconds;
	}

}
