package com.zalratra.fueledeventkit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A Singleton class that access the Android Calendar Provider
 * 
 */
public final class FueledEventKit
{
    //The SDK version of the device
    private static final int sSDKVersion = Integer.parseInt(Build.VERSION.SDK);
    
    //The URI providers
    private static String CALENDAR_PROVIDER;
    private static final String REMINDER_PROVIDER;

    //Create a unique instance
    private static volatile FueledEventKit sUniqueInstance = null;
    
    //The application context
    private Context mContext;
    
    //Constructor is private, get instance using getInstance method
    private FueledEventKit(Context context)
    {
        mContext = context;
    }
    
    /**
     * 
     * @param context Refer to the application context
     * @return Instance of FueledEventKit
     */
    public static FueledEventKit getInstance(Context context)
    {
        // This unlocked check relies on sUniqueInstance being volatile, so a thread never sees a
        // partly constructed instance.
        if (sUniqueInstance == null)
        {
            synchronized (FueledEventKit.class)
            {
                //Double check
                if (sUniqueInstance == null)
                {
                    // Only the first caller's context is stored; contexts passed in later calls
                    // are ignored.
                    sUniqueInstance = new FueledEventKit(context);
                }
            }
        }
        return sUniqueInstance;
    }
    
    /**
     * Get a list of available calendars on the device
     * @param filterOutReadOnly true if read only calendars should be left out
     * @return List of FCalendar
     */
    public List<FCalendar> getCalendars(boolean filterOutReadOnly)
    {
        List<FCalendar> list = new ArrayList<FCalendar>();
        ContentResolver cr = mContext.getContentResolver();

        String[] projection = new String[] { "_id", "displayName", "access_level" };

        String selection; // EventProvider.ACCESS_LEVEL
        if (filterOutReadOnly)
        {
            // An access_level below 500 is treated as read-only here and wherever an FCalendar or
            // FEvent is built in this class; change the threshold in all places together.
            selection = "access_level >= 500 AND selected = 1";
        }
        else
        {
            // Both branches require selected = 1, so calendars not selected in the provider never
            // appear.
            selection = "access_level <> 0 AND selected = 1";
        }

        Uri uri = Uri.parse(CALENDAR_PROVIDER + "/calendars");
        Cursor cur = cr.query(uri, projection, selection, null, null);
        if (cur != null)
        {
            while (cur.moveToNext())
            {
                long _id = cur.getLong(cur.getColumnIndex(projection[0]));
                String displayName = cur.getString(cur.getColumnIndex(projection[1]));
                int accessLevel = cur.getInt(cur.getColumnIndex(projection[2]));

                FCalendar calendar = new FCalendar(_id, displayName, (accessLevel < 500));
                list.add(calendar);
            }
            cur.close();
        }

        return list;
    }
    
    /**
     * Get a FCalendar instance with calendarId
     * @param calendarId The ID of the calendar
     * @return The FCalendar instance or null if not found
     */
    public FCalendar getCalendar(long calendarId)
    {
        FCalendar calendar = null;

        ContentResolver cr = mContext.getContentResolver();
        String[] projection = new String[] { "_id", "displayName", "access_level" };

        String selection = "access_level <> 0 AND selected = 1";

        Uri uri = Uri.parse(CALENDAR_PROVIDER + "/calendars");
        uri = ContentUris.withAppendedId(uri, calendarId);

        Cursor cur = cr.query(uri, projection, selection, null, null);
        if (cur != null)
        {
            // The ID in the URI limits the query to at most one row. The result is null when that
            // calendar is missing, not selected, or has access level 0.
            while (cur.moveToNext())
            {
                String displayName = cur.getString(cur.getColumnIndex(projection[1]));
                int accessLevel = cur.getInt(cur.getColumnIndex(projection[2]));

                calendar = new FCalendar(calendarId, displayName, (accessLevel < 500));
            }
            cur.close();
        }

        return calendar;
    }
    
    /**
     * Load a list of events within the specified days range. The range has the exact number of full 24-hours days. Events that
     * overlap the range are included, even if they start before it or end after it. Events are sorted according to the starting time.
     * 
     * @param startDay The starting day of the range, same format as System.currentTimeMillis(), assume time is 00:00:00.
     * @param numDays The number of full 24-hours days from startDay. Must be a positive number
     * @param calendars A List of calendar to include in the query. Can be explicitly set to null to include all calendars
     * @return A list of FEvents
     */
    public List<FEvent> getEventsWithinRange(long startDay, int numDays, List<FCalendar> calendars)
    {
        List<FEvent> events = new ArrayList<FEvent>();

        ContentResolver cr = mContext.getContentResolver();

        if (calendars == null)
        {
            loadEventsIntoList(cr, startDay, numDays, null, events);
        }
        else
        {
            // There is one query per calendar, each appended to the same list, and the whole
            // result is then sorted by start. An empty list returns no events, unlike null.
            for (FCalendar c : calendars)
            {
                String selection = "Calendars._id=" + c.getCalendarId();
                loadEventsIntoList(cr, startDay, numDays, selection, events);
            }
            Collections.sort(events, new Comparator<FEvent>()
            {
                public int compare(FEvent a, FEvent b)
                {
                    return a.getStartDate().compareTo(b.getStartDate());
                }
            });
        }

        return events;
    }

    @SuppressWarnings("deprecation")
    private void loadEventsIntoList(ContentResolver cr, long startDate, int numberOfDays, String calFilterStr, List<FEvent> events)
    {
        // The range ends one second before the next day. DAY_IN_MILLIS is long, so the product is
        // computed in long. Example: numDays 2 gives startDate + 172,799,000 ms.
        long endDate = startDate + numberOfDays * DateUtils.DAY_IN_MILLIS - DateUtils.SECOND_IN_MILLIS;
        String selection = null;
        String[] projection = new String[] { "event_id", "title", "allDay", "begin", "end", "eventLocation", "calendar_id", "selected",
                "access_level", "description", };

        String path = "/instances/when";
        Uri.Builder builder = Uri.parse(CALENDAR_PROVIDER + path).buildUpon();

        // The instances URI takes the range as two path segments, start then end, in milliseconds.
        ContentUris.appendId(builder, startDate);
        ContentUris.appendId(builder, endDate);

        if (calFilterStr == null)
        {
            selection = "selected = 1";
        }
        else
        {
            selection = calFilterStr + " AND selected = 1";
        }

        Cursor cur = cr.query(builder.build(), projection, selection, null, "begin ASC");

        if (cur != null)
        {
            FEvent fEvent;
            while (cur.moveToNext())
            {
                fEvent = new FEvent(cur.getLong(cur.getColumnIndex(projection[0]))); // Event ID

                fEvent.setCalendarId(cur.getLong(cur.getColumnIndex(projection[6]))); // Calendar ID
                fEvent.setDisplayed(cur.getInt(cur.getColumnIndex(projection[7])) == 1); // Visible
                fEvent.setReadOnly(cur.getInt(cur.getColumnIndex(projection[8])) < 500); // ReadOnly

                fEvent.setTitle(cur.getString(cur.getColumnIndex(projection[1]))); // Title
                fEvent.setAllDay(cur.getInt(cur.getColumnIndex(projection[2])) == 1); // AllDay

                if (fEvent.isAllDay())
                {
                    // All-day instances come back as UTC midnights. Their wall-clock fields are
                    // kept and relabelled with the local zone so the day does not shift, e.g. a
                    // day stored as 00:00 UTC stays 00:00 local instead of becoming the evening
                    // before in a zone west of UTC.
                    long adjustedStartDate = localDay(cur.getLong(cur.getColumnIndex(projection[3]))); // Start Date & Time

                    // The stored end is the exclusive midnight after the last day. Stepping back
                    // one day makes it inclusive, so a one-day event ends with end equal to start.
                    long adjustedEndDate = localDay(cur.getLong(cur.getColumnIndex(projection[4])) - DateUtils.DAY_IN_MILLIS);

                    // Check to see if the event is within date range
                    if (adjustedEndDate < adjustedStartDate)
                    {
                        // Keeps end from falling before start, e.g. when the stored end is not a
                        // full day after the start.
                        adjustedEndDate = adjustedStartDate;
                    }

                    // The four cases together keep an event exactly when its adjusted start is at
                    // or before endDate and its adjusted end is at or after startDate. Events
                    // ending before the range or starting after it fall through to continue.
                    boolean correctReturn = false;
                    // 1) If adjusted start is before startDate and end is after endDate, we have an event that started the day before
                    //    and ends on the day after our range.
                    // 2) If adjusted start begins before startDate and ends before endDate, we have an event that started the day before
                    //    startDate and ends inside our range (Perfect)!
                    // 3) If adjusted start begins within our range and end is after endDate, we have an event that ends the day after
                    //    endDate and starts inside our range (Perfect)!
                    // 4) If adjusted start begins after startDate and adjusted end is before endDate, we have an event that starts and
                    //    ends within our range (Perfect)!
                    correctReturn = (adjustedStartDate < startDate && adjustedEndDate > endDate)
                            || (adjustedStartDate < startDate && (adjustedEndDate >= startDate && adjustedEndDate <= endDate))
                            || ((adjustedStartDate >= startDate && adjustedStartDate <= endDate) && adjustedEndDate > endDate)
                            || (adjustedStartDate >= startDate && adjustedEndDate <= endDate);

                    if (correctReturn)
                    {
                        fEvent.setStartDate(new Date(adjustedStartDate));
                        fEvent.setEndDate(new Date(adjustedEndDate));
                    }
                    else
                    {
                        // All-day events whose adjusted dates fall outside the range are not
                        // added.
                        continue;
                    }
                }
                else
                {
                    fEvent.setStartDate(new Date(cur.getLong(cur.getColumnIndex(projection[3]))));// Start Date & Time
                    fEvent.setEndDate(new Date(cur.getLong(cur.getColumnIndex(projection[4]))));// End Date & Time
                }

                fEvent.setLocation(cur.getString(cur.getColumnIndex(projection[5]))); // Event Location
                fEvent.setDescription(cur.getString(cur.getColumnIndex(projection[9]))); // Description

                events.add(fEvent);
            }
            cur.close();
        }
    }
    
    /**
     * Get an event object with eventId
     * @param eventId The ID of the event
     * @param instanceStart The start of the selected instance
     * @param instanceEnd The end of the selected instance
     * @return The FEvent instance or null if not found
     */
    public FEvent eventWithId(long eventId, long instanceStart, long instanceEnd)
    {
        ContentResolver cr = mContext.getContentResolver();
        String[] projection;
        FEvent event = null;

        Uri uri = Uri.parse(CALENDAR_PROVIDER + "/events");
        uri = ContentUris.withAppendedId(uri, eventId);

        projection = new String[] { "_id", "title", "allDay", "eventLocation", "calendar_id", "selected", "access_level", "deleted",
                "description", "hasAlarm", "rrule", "dtstart", "dtend", };

        Cursor cur = cr.query(uri, projection, null, null, null);
        if (cur != null)
        {
            // Only the first row is read. A deleted flag of 1 gives null, the same as not found.
            if (!cur.moveToFirst())
            { // Not found
                event = null;
            }
            else if (cur.getInt(cur.getColumnIndex(projection[7])) == 1)
            { // Deleted
                event = null;
            }
            else
            {
                event = new FEvent(cur.getLong(cur.getColumnIndex(projection[0]))); // Event ID

                event.setCalendarId(cur.getLong(cur.getColumnIndex(projection[4]))); // Calendar ID
                event.setDisplayed(cur.getInt(cur.getColumnIndex(projection[5])) == 1); // Visible
                event.setReadOnly(cur.getInt(cur.getColumnIndex(projection[6])) < 500); // ReadOnly

                event.setTitle(cur.getString(cur.getColumnIndex(projection[1]))); // Title
                event.setAllDay(cur.getInt(cur.getColumnIndex(projection[2])) == 1); // AllDay

                // Use start date and end date of the selected instance (a one-off event takes its
                // stored times below)
                event.setStartDate(new Date(instanceStart));
                event.setEndDate(new Date(instanceEnd));

                event.setLocation(cur.getString(cur.getColumnIndex(projection[3]))); // Event Location
                event.setDescription(cur.getString(cur.getColumnIndex(projection[8]))); // Description

                if (cur.getInt(cur.getColumnIndex(projection[9])) == 1) // hasAlarm
                {
                    Uri reminderUri = Uri.parse(REMINDER_PROVIDER);
                    // Reminders are only queried when hasAlarm is 1, and they are appended in
                    // ascending minute order.
                    Cursor reminders = cr.query(reminderUri, new String[] { "minutes" }, "event_id = " + event.getEventId(),
                            null, "minutes ASC");
                    if (reminders != null)
                    {
                        while (reminders.moveToNext())
                        {
                            int minutesToAlert = reminders.getInt(reminders.getColumnIndex("minutes"));
                            event.getReminderMinutes().add(minutesToAlert);
                        }
                        reminders.close();
                    }
                }

                event.setRRule(cur.getString(cur.getColumnIndex(projection[10]))); // RRULE

                // An event that doesn't repeat has one occurrence: its stored times, which a save
                // may have changed since the instance times were read. All-day times are read
                // back as loadEventsIntoList does.
                if (TextUtils.isEmpty(event.getRRule()))
                {
                    long dtstart = cur.getLong(cur.getColumnIndex(projection[11]));
                    long dtend = cur.getLong(cur.getColumnIndex(projection[12]));
                    if (event.isAllDay())
                    {
                        dtstart = localDay(dtstart);
                        dtend = Math.max(dtstart, localDay(dtend - DateUtils.DAY_IN_MILLIS));
                    }
                    event.setStartDate(new Date(dtstart));
                    event.setEndDate(new Date(dtend));
                }
            }
            cur.close();
        }

        return event;
    }
    
    /**
     * The local midnight of the day that a stored all-day time (a UTC midnight) names.
     */
    private static long localDay(long utcMidnight)
    {
        Time time = new Time(Time.TIMEZONE_UTC);
        time.set(utcMidnight);
        time.timezone = Time.getCurrentTimezone();
        return time.normalize(true);
    }

    /**
     * Remove an event and its instances from the calendar
     * @param event The event to be removed
     * @return true if successful, false otherwise
     */
    public boolean deleteEvent(FEvent event)
    {
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = Uri.parse(CALENDAR_PROVIDER + "/events");
        uri = ContentUris.withAppendedId(uri, event.getEventId()); // Event URI

        int rows = cr.delete(uri, null, null);

        // Returns true only when exactly one row was removed; an unknown ID gives false.
        return (rows == 1);
    }

    
    /**
     * Save an event into the calendar. If eventId is -1, a new event will be created    
     * @param event The event to be saved
     * @return true if successful, false otherwise
     */
    public boolean saveEvent(FEvent event)
    {
        ContentResolver cr = mContext.getContentResolver();
        ContentValues cv = new ContentValues();

        cv.put("calendar_id", event.getCalendarId()); // Required
        cv.put("title", event.getTitle()); // Required
        cv.put("allDay", (event.isAllDay() ? 1 : 0)); // Required

        // dtstart and dtend are set below
        cv.put("eventLocation", event.getLocation()); // Optional
        if (TextUtils.isEmpty(event.getDescription()))
        {
            cv.putNull("description"); // Optional
        }
        else
        {
            cv.put("description", event.getDescription());
        }

        // hasAlarm follows whether the reminder list has entries. The reminder rows themselves are
        // written by updateEventReminders after a successful save.
        if (event.getReminderMinutes() != null && event.getReminderMinutes().size() > 0)
        {
            cv.put("hasAlarm", 1);
        }
        else
        {
            cv.put("hasAlarm", 0);
        }

        long dtstart;
        long dtend;
        if (event.isAllDay())
        {                    
            // This is the reverse of the read path in loadEventsIntoList. The local wall-clock
            // date is kept and relabelled UTC, so the provider gets a UTC midnight for the same
            // calendar day.
            Time timeUTC = new Time(Time.getCurrentTimezone()); // Create a time object in the local time zone
            timeUTC.set(event.getStartDate().getTime()); // Set the date (To convert it to the correct time zone)
            timeUTC.timezone = Time.TIMEZONE_UTC; // Change the time zone to UTC
            dtstart = timeUTC.normalize(true); // Update timeUTC and refresh Julian day.

            timeUTC = new Time(Time.getCurrentTimezone()); // Create a time object in the local time zone
            timeUTC.set(event.getEndDate().getTime());
            // Adding a day turns the inclusive last day into the exclusive end that the read path
            // subtracts again. Both sides must change together.
            timeUTC.set(timeUTC.toMillis(true) + DateUtils.DAY_IN_MILLIS);
            timeUTC.timezone = Time.TIMEZONE_UTC;
            dtend = timeUTC.normalize(true);

            cv.put("dtstart", dtstart);
            cv.put("dtend", dtend);
        }
        else
        {
            dtstart = event.getStartDate().getTime();
            dtend = event.getEndDate().getTime();

            cv.put("dtstart", dtstart);
            cv.put("dtend", dtend);
        }

        // Without an RRULE both rrule and duration are set to null, so an event saved without one
        // loses any earlier recurrence.
        if (TextUtils.isEmpty(event.getRRule()))
        {
            cv.putNull("rrule");
            cv.putNull("duration");
        }
        else
        {
            cv.put("rrule", event.getRRule());
            // Recurring events get a duration computed from dtstart and dtend instead of dtend
            dtstart = cv.getAsLong("dtstart");
            dtend = cv.getAsLong("dtend");

            // Duration is written only when both times are positive. A start or end at or before
            // the epoch leaves it null.
            if (dtend > 0 && dtstart > 0)
            {
                // Seconds between start and end, e.g. a one-hour event gives 3600 and "P3600S".
                long duration = (dtend - dtstart) / 1000;
                cv.put("duration", "P" + duration + "S");
                // The provider takes a recurring event's length from its duration alone.
                cv.putNull("dtend");
            }
            else
            {
                cv.putNull("duration");
            }
        }

        int rows = 0;
        Uri uri;
        // -1 marks an unsaved event. Any other ID is updated in place; if no row matches, rows
        // stays 0 and false is returned.
        if (event.getEventId() == FEvent.UNSAVED_EVENT_ID)
        { // Insert a new event
            if (sSDKVersion < 14)
            {
                uri = Uri.parse(CALENDAR_PROVIDER + "/events");
            }
            else
            {
                uri = Uri.parse(CALENDAR_PROVIDER + "/events");
            }

            uri = cr.insert(uri, cv); // insert new event

            if (uri == null)
            {
                return false;
            }
            else
            {
                // The new row's ID is the last path segment of the returned URI. Storing it on the
                // event lets updateEventReminders key the reminder rows by that ID.
                long eventId = Long.parseLong(uri.getLastPathSegment());
                event.setEventId(eventId);
                rows = 1;
            }
        }
        else
        { // Update existing event
            uri = Uri.parse(CALENDAR_PROVIDER + "/events");
            uri = ContentUris.withAppendedId(uri, event.getEventId());

            rows = cr.update(uri, cv, null, null);
        }

        // Reminders are rewritten only after exactly one event row was inserted or updated.
        if (rows == 1)
        {
            updateEventReminders(event);
            return true;
        }
        else
        {
            return false;
        }
    }

    private void updateEventReminders(FEvent fEvent)
    {
        ContentResolver cr = mContext.getContentResolver();
        List<Integer> reminders = fEvent.getReminderMinutes();
        Uri uri = Uri.parse(REMINDER_PROVIDER);
        
        //Delete the reminders for this event
        cr.delete(uri, "event_id = " + fEvent.getEventId(), null);

        //Insert the new reminders to overwrite the old ones
        if (reminders != null)
        {
            // A null or empty list still clears the earlier reminders through the delete above,
            // but adds none.
            ContentValues cv_reminders = new ContentValues();
            if (reminders.size() > 0)
            {
                for (int i = 0; i < reminders.size(); i++)
                {
                    // Clearing first keeps each insert down to this reminder's own fields.
                    cv_reminders.clear();
                    cv_reminders.put("event_id", fEvent.getEventId());

                    cv_reminders.put("method", 1); //Alert
                    cv_reminders.put("minutes", reminders.get(i));
                    cr.insert(uri, cv_reminders);
                }
            }
        }
    }

    /**
     * This runs after sSDKVersion is set, because that field is declared earlier in the file.
     * REMINDER_PROVIDER has to be assigned last since it is built from CALENDAR_PROVIDER.
     */
    static
    {
        if (sSDKVersion < 8)
        { //2.1
            CALENDAR_PROVIDER = "content://calendar";
        }
        else if (sSDKVersion < 14)
        { //2.2 & 2.3
            CALENDAR_PROVIDER = "content://com.android.calendar";
        }
        else
        { //4.0+
            CALENDAR_PROVIDER = "content://com.android.calendar";
        }
        REMINDER_PROVIDER = CALENDAR_PROVIDER + "/reminders";
    }
    
    /**
     * Singleton classes can't be cloned.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
}
