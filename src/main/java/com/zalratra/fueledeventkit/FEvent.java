/*
 * Holds one calendar event as a mutable bean, with its ids, display and read-only flags, text
 * fields, dates, reminders, recurrence rule and FB event and friend details. Both constructors go
 * through the one-argument form, which sets every non-FB field to a default: UNSAVED_EVENT_ID
 * unless an id is given, calendar id -1, displayed true, read-only false, an empty reminder list,
 * and null for the text and dates. The FB fields are not touched there, so they stay null or false
 * until their setters are called.
 */
package com.zalratra.fueledeventkit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FEvent {
	/**
	 * Id given to events made with the no-argument constructor.
	 */
	public static final long UNSAVED_EVENT_ID = -1;

	private long mEventId;
	private long mCalendarId;
	private boolean mDisplayed;
	private boolean mReadOnly;
	private String mTitle;
	private Date mStartDate;
	private Date mEndDate;
	private boolean mAllDay;
	private String mLocation;
	private String mDescription;
	/**
	 * The getter returns this same list object, so a caller that adds to the returned list changes
	 * the event's reminders directly.
	 */
	private List<Integer> mReminderMinutes;
	private String mRRule;
	// Facebook event and friend details
	private String mFBEventID;
	private String mFBFriendID;
	private boolean mIsFBFriend;
	private boolean mIsFBEvent;
	private String mFBRSVPStatus;
	
	/**
	 * Delegates so that both constructors share one set of defaults.
	 */
	public FEvent() {
		this(UNSAVED_EVENT_ID);
	}

	public FEvent(long aEventId) {
		setEventId(aEventId);
		setCalendarId(-1);
		setDisplayed(true);
		setReadOnly(false);
		setTitle(null);
		setStartDate(null);
		setEndDate(null);
		setAllDay(false);
		setLocation(null);
		setDescription(null);
		// A fresh empty list rather than null, so getReminderMinutes can be iterated or added to
		// without a null check.
		setReminderMinutes(new ArrayList<Integer>());
		setRRule(null);
	}

	/**
	 * @return the mFBRSVPStatus
	 */
	public String getFBRSVPStatus() {
		return mFBRSVPStatus;
	}

	/**
	 * @param rsvpStatus the mFBRSVPStatus to set
	 */
	public void setFBRSVPStatus(String rsvpStatus) {
		mFBRSVPStatus = rsvpStatus;
	}

	/**
	 * @return the fBFriendID
	 */
	public String getFBFriendID() {
		return mFBFriendID;
	}

	/**
	 * @param friendID the fBFriendID to set
	 */
	public void setFBFriendID(String friendID) {
		mFBFriendID = friendID;
	}
	
	/**
	 * @return the isFBFriend
	 */
	public boolean getIsFBFriend() {
		return mIsFBFriend;
	}

	/**
	 * @param isFriend the isFBFriend to set
	 */
	public void setIsFBFriend(boolean isFriend) {
		this.mIsFBFriend = isFriend;
	}

	/**
	 * @return the fBEventID
	 */
	public String getFBEventID() {
		return mFBEventID;
	}

	/**
	 * @param eventID the fBEventID to set
	 */
	public void setFBEventID(String eventID) {
		mFBEventID = eventID;
	}
	
	/**
	 * @return the isFBEvent
	 */
	public boolean getIsFBEvent() {
		return mIsFBEvent;
	}
	/**
	 * @param isFBEvent the isFBEvent to set
	 */
	public void setIsFBEvent(boolean isFBEvent) {
		mIsFBEvent = isFBEvent;
	}
	public long getEventId() {
		return mEventId;
	}

	public void setEventId(long aEventId) {
		this.mEventId = aEventId;
	}

	public long getCalendarId() {
		return mCalendarId;
	}

	public void setCalendarId(long aCalendarId) {
		this.mCalendarId = aCalendarId;
	}

	public boolean isDisplayed() {
		return mDisplayed;
	}

	/**
	 * Package-private, so code outside this package can read the displayed and read-only flags but
	 * cannot change them after construction.
	 */
	void setDisplayed(boolean aDisplayed) {
		this.mDisplayed = aDisplayed;
	}

	public boolean isReadOnly() {
		return mReadOnly;
	}

	void setReadOnly(boolean aReadOnly) {
		this.mReadOnly = aReadOnly;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String aTitle) {
		this.mTitle = aTitle;
	}

	public Date getStartDate() {
		// Returns a copy, so changing the returned Date leaves the event as it was; a start date
		// must have been set first, because getTime on a null field throws NullPointerException.
		return new Date(mStartDate.getTime());
	}

	public void setStartDate(Date aStartDate) {
		this.mStartDate = aStartDate;
	}

	public Date getEndDate() {
		// Same copy and precondition as getStartDate: an end date must have been set before this
		// is called.
		return new Date(mEndDate.getTime());
	}

	public void setEndDate(Date aEndDate) {
		this.mEndDate = aEndDate;
	}

	public boolean isAllDay() {
		return mAllDay;
	}

	public void setAllDay(boolean aAllDay) {
		this.mAllDay = aAllDay;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String aLocation) {
		this.mLocation = aLocation;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String aDescription) {
		this.mDescription = aDescription;
	}

	public List<Integer> getReminderMinutes() {
		return mReminderMinutes;
	}

	/**
	 * Keeps the given list itself rather than a copy, so later changes the caller makes to that
	 * list show up in the event.
	 */
	public void setReminderMinutes(List<Integer> aAlarmMinutes) {
		this.mReminderMinutes = aAlarmMinutes;
	}

	public String getRRule() {
		return mRRule;
	}

	public void setRRule(String aRRule) {
		this.mRRule = aRRule;
	}

	/**
	 * Gives "id: title (start - end)"; for example, an unsaved event titled Lunch with no dates
	 * prints "-1: Lunch (null - null)".
	 */
	@Override
	public String toString() {
		// The fields are read directly, so an unset date shows as null.
		String out = mEventId + ": " + mTitle + " (" + mStartDate + " - "
				+ mEndDate + ")";
		return out;
	}
}
