/*
 * Maps each task source, plus ALL, to a label returned by getDisplayName.
 */
package com.zalratra.lanbetec.model;

public enum Type {

	DAY_TIMER("Day-Timer Task"),
	OUTLOOK("Outlook Task"),
	GOOGLE("Google Task"),
	ALL("All Tasks");
	
	// Attributes
	private String mDisplayName;
	
	private Type(String name) {
		this.mDisplayName = name;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
}
