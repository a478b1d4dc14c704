package com.zalratra.fueledeventkit;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * All values are fixed at construction, because the setters are private and only the constructor
 * calls them.
 */
public class FCalendar {
	private long mCalendarId;
	private String mDisplayName;
	private boolean mReadOnly;

	/**
	 * Constructor of FCalendar class
	 * @param aCalendarId calendar id
	 * @param aDisplayName display name
	 * @param aReadOnly read only or not
	 */
	public FCalendar(long aCalendarId, String aDisplayName, boolean aReadOnly) {
		setCalendarId(aCalendarId);
		setDisplayName(aDisplayName);
		setReadOnly(aReadOnly);
	}

	/**
	 * Gets the calendar id of the calendar.
	 * 
	 * @return Returns the calendar id of the calendar.
	 */
	public long getCalendarId() {
		return mCalendarId;
	}

	/**
	 * Sets the calendar id of the calendar.
	 * 
	 * @param aCalendarId
	 *            the calendar id of the calendar.
	 */
	private void setCalendarId(long aCalendarId) {
		this.mCalendarId = aCalendarId;
	}

	/**
	 * Gets the display name of the calendar.
	 * 
	 * @return Returns the display name of the calendar.
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * Sets the display name of the calendar.
	 * 
	 * @param aDisplayName
	 *            the display name of the calendar.
	 */
	private void setDisplayName(String aDisplayName) {
		this.mDisplayName = aDisplayName;
	}

	/**
	 * Whether the calendar is read only or not.
	 * 
	 * @return Returns whether the calendar is read only or not.
	 */
	public boolean isReadOnly() {
		return mReadOnly;
	}

	/**
	 * Sets whether the calendar is read only or not.
	 * 
	 * @param aReadOnly
	 *            whether the calendar is read only.
	 */
	private void setReadOnly(boolean aReadOnly) {
		this.mReadOnly = aReadOnly;
	}
	
	/**
	 * Implementation of the tag to be assigned to each calendar,
	 * an MD5 hash of the calendar id and display name.
	 */
	
	public String calendarHash(){
		try {
			// The id digits are joined straight onto the name, so id 1 with "23" and id 12 with
			// "3" both hash "123". A null name hashes as "null".
			String valForHash = Long.toString(mCalendarId) + mDisplayName;
			MessageDigest digester = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset.
			digester.update(valForHash.getBytes());
			byte[] messageDigest = digester.digest();
			StringBuffer hexString = new StringBuffer();
			// Bytes are appended with no leading zero, so 0x0A becomes "a", and the result is 16
			// to 32 hex characters long.
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return (hexString.toString());
		} catch (NoSuchAlgorithmException e) {
		}
		// This is reached only when MD5 is unavailable.
		return null;
	}
	/**
	 * Returns a description of the calendar.
	 * 
	 * @return Returns a description of the calendar.
	 */
	@Override
	public String toString() {
		// For example "7: Work (read-only)".
		String out = getCalendarId() + ": " + getDisplayName();
		if (isReadOnly()) {
			out += " (read-only)";
		}
		return out;
	}
}
