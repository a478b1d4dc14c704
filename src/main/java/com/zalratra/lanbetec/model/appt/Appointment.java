/*
 * Holds one stored appointment: an FEvent plus its Category and optional Facebook sync data, with
 * the table and column names used to persist it. The field defaults mark a new object as unsaved,
 * uncategorised and not linked to a Facebook event.
 */
package com.zalratra.lanbetec.model.appt;

import android.provider.BaseColumns;

import com.zalratra.lanbetec.model.Category;
import com.zalratra.fueledeventkit.FEvent;

import java.util.Date;

public class Appointment {
	
	public static final long DONT_SYNC_FACEBOOK_ID = -1;
	public static final long UNSAVED_APPT_ID = -1;
	
	/**
	 * Stays at UNSAVED_APPT_ID (-1) until a stored row id is assigned, so comparing against it
	 * tells new appointments from saved ones.
	 */
	public long _id = UNSAVED_APPT_ID;
	public Category category = Category.NONE;
	public FEvent event = new FEvent();
	public long facebookEventId = DONT_SYNC_FACEBOOK_ID;
	public Date facebookUpdatedTime = null;

	public Appointment()
	{
		
	}
	
	@Override
	public String toString()
	{
		// Lists and adapters that call toString show the event title.
		return this.event.getTitle();
	}
	
	public interface Columns extends BaseColumns{
		public static final String TABLE_NAME = "appointments";
		public static final String COLUMN_EVENT_ID = "eventId";
		public static final String COLUMN_CATEGORY = "category";
		public static final String FACEBOOK_FRIEND_ID = "friendID";
		public static final String FACEBOOK_IS_BIRTHDAY = "isBirthday";
		public static final String FACEBOOK_RSVP_STATUS = "rsvpStatus";
		public static final String FACEBOOK_IS_EVENT = "isEvent";
		public static final String FACEBOOK_EVENT_ID = "facebookEventId";
		public static final String FACEBOOK_UPDATED_TIME = "facebookUpdatedTime";
	}
	
}
