/*
 * Lists the alarm sounds, each pairing a display label with a raw sound resource id.
 */
package com.zalratra.lanbetec.model;

import android.net.Uri;

import com.zalratra.lanbetec.R;

public enum Alarm {
	/**
	 * NONE carries resource id 0 instead of a real sound.
	 */
	NONE("None", 0),
	ALARM1("Telephone", R.raw.alarm1),
	ALARM2("Bell", R.raw.alarm2),
	ALARM3("Harp",R.raw.alarm3);
	
	// Attributes
	private String mDisplayName;
	private int mSoundResId;
	
	private Alarm(String name, int soundId) {
		this.mDisplayName = name;
		this.mSoundResId = soundId;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
	/**
	 * Returns the Uri of the alarm sound resource.
	 */
	public Uri getAlarmSoundUri() {
		// Built from the package name and the raw resource id, so NONE yields a URI ending in
		// "/0".
		return Uri.parse("android.resource://com.zalratra.lanbetec/"+mSoundResId);
	}

}
