package com.zalratra.lanbetec.model;

/**
 * Task priorities with their user-facing labels. The declared order is the order of the priority
 * spinner and of the filter list.
 */
public enum Priority {

	LOW("Low"),
	NORMAL("Normal"),
	HIGH("High");

	// Attributes
	private String mDisplayName;

	private Priority(String name) {
		this.mDisplayName = name;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

}
