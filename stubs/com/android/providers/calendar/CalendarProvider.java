/*
 * Stand-in for the phone's calendar provider (content://com.android.calendar), which Robolectric
 * does not have. It keeps calendars, events and reminders in SQLite under the pre-ICS column names
 * that FueledEventKit uses (displayName, access_level, selected, ...) and answers exactly its
 * calls: calendars (query, insert), events (insert, query, update and delete by id), reminders
 * (query, insert, delete) and instances/when/<begin>/<end>, where recurring events are expanded
 * from their rule (FREQ=DAILY, WEEKLY, MONTHLY or YEARLY with an optional INTERVAL and UNTIL).
 * Like the platform's, it refuses an event that carries both dtend and duration.
 * The start and the tests register it with Robolectric.setupContentProvider.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarProvider extends ContentProvider {

	public static final String AUTHORITY = "com.android.calendar";

	private static final int CALENDARS = 1;
	private static final int CALENDAR_ID = 2;
	private static final int EVENTS = 3;
	private static final int EVENT_ID = 4;
	private static final int REMINDERS = 5;
	private static final int INSTANCES = 6;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "calendars", CALENDARS);
		sMatcher.addURI(AUTHORITY, "calendars/#", CALENDAR_ID);
		sMatcher.addURI(AUTHORITY, "events", EVENTS);
		sMatcher.addURI(AUTHORITY, "events/#", EVENT_ID);
		sMatcher.addURI(AUTHORITY, "reminders", REMINDERS);
		sMatcher.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "displayName TEXT, access_level INTEGER NOT NULL DEFAULT 700, "
						+ "selected INTEGER NOT NULL DEFAULT 1)");
				db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "calendar_id INTEGER NOT NULL, title TEXT, allDay INTEGER NOT NULL DEFAULT 0, "
						+ "eventLocation TEXT, description TEXT, hasAlarm INTEGER NOT NULL DEFAULT 0, "
						+ "dtstart INTEGER, dtend INTEGER, rrule TEXT, duration TEXT, "
						+ "deleted INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "event_id INTEGER NOT NULL, method INTEGER, minutes INTEGER)");
				db.execSQL("CREATE TABLE Instances (event_id INTEGER, begin INTEGER, end INTEGER)");
				// An event row carries its calendar's selected and access_level, as the real
				// provider's events do.
				db.execSQL("CREATE VIEW EventsView AS SELECT Events.*, Calendars.selected AS selected, "
						+ "Calendars.access_level AS access_level FROM Events "
						+ "JOIN Calendars ON Calendars._id = Events.calendar_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		switch (sMatcher.match(uri)) {
		case CALENDARS:
			return db.query("Calendars", projection, selection, selectionArgs, null, null, sortOrder);
		case CALENDAR_ID:
			return db.query("Calendars", projection, byId(selection),
					withId(selectionArgs, uri), null, null, sortOrder);
		case EVENTS:
			return db.query("EventsView", projection, selection, selectionArgs, null, null, sortOrder);
		case EVENT_ID:
			return db.query("EventsView", projection, byId(selection),
					withId(selectionArgs, uri), null, null, sortOrder);
		case REMINDERS:
			return db.query("Reminders", projection, selection, selectionArgs, null, null, sortOrder);
		case INSTANCES:
			fillInstances(db, Long.parseLong(uri.getPathSegments().get(2)),
					Long.parseLong(uri.getPathSegments().get(3)));
			return db.query("Instances JOIN Events ON Events._id = Instances.event_id "
					+ "JOIN Calendars ON Calendars._id = Events.calendar_id",
					projection, selection, selectionArgs, null, null, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String table = tableFor(sMatcher.match(uri));
		checkEndOrDuration(values);
		long id = mHelper.getWritableDatabase().insert(table, null, values);
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		if (sMatcher.match(uri) != EVENT_ID) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		checkEndOrDuration(values);
		return mHelper.getWritableDatabase().update("Events", values, byId(selection),
				withId(selectionArgs, uri));
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		switch (sMatcher.match(uri)) {
		case EVENT_ID:
			int rows = db.delete("Events", byId(selection), withId(selectionArgs, uri));
			if (rows > 0) {
				db.delete("Reminders", "event_id = ?", new String[] { uri.getLastPathSegment() });
			}
			return rows;
		case REMINDERS:
			return db.delete("Reminders", selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static String tableFor(int match) {
		switch (match) {
		case CALENDARS:
			return "Calendars";
		case EVENTS:
			return "Events";
		case REMINDERS:
			return "Reminders";
		default:
			throw new IllegalArgumentException("Cannot insert there");
		}
	}

	private static void checkEndOrDuration(ContentValues values) {
		if (values.get("dtend") != null && values.get("duration") != null) {
			throw new IllegalArgumentException("Cannot have both DTEND and DURATION in an event");
		}
	}

	/** The caller's selection, narrowed to the row whose id ends the URI. */
	private static String byId(String selection) {
		return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
	}

	private static String[] withId(String[] selectionArgs, Uri uri) {
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 0, n);
		}
		args[n] = uri.getLastPathSegment();
		return args;
	}

	/**
	 * Writes one Instances row per occurrence that overlaps [rangeBegin, rangeEnd]. Timed events
	 * repeat in the device's zone, all-day events (stored as UTC midnights) in UTC.
	 */
	private static void fillInstances(SQLiteDatabase db, long rangeBegin, long rangeEnd) {
		db.delete("Instances", null, null);
		Cursor events = db.query("Events", new String[] { "_id", "dtstart", "dtend", "rrule",
				"duration", "allDay" }, "deleted = 0", null, null, null, null);
		try {
			while (events.moveToNext()) {
				long start = events.getLong(1);
				long end = events.getLong(2);
				String rrule = events.getString(3);
				if (rrule != null && events.getString(4) != null) {
					end = start + parseDurationSeconds(events.getString(4)) * 1000L;
				}
				Calendar first = Calendar.getInstance(events.getInt(5) == 1
						? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
				first.setTimeInMillis(start);
				Rule rule = Rule.parse(rrule);
				for (int k = 0; ; k++) {
					Calendar occurrence = (Calendar) first.clone();
					if (k > 0) {
						if (rule == null) {
							break;
						}
						occurrence.add(rule.field, k * rule.interval);
						// A monthly or yearly date that the month lacks (the 31st, 29 February)
						// has no occurrence there.
						if (rule.keepsDayOfMonth()
								&& occurrence.get(Calendar.DAY_OF_MONTH) != first.get(Calendar.DAY_OF_MONTH)) {
							continue;
						}
					}
					long begin = occurrence.getTimeInMillis();
					if (begin > rangeEnd || (rule != null && rule.until != null && begin > rule.until)) {
						break;
					}
					long instanceEnd = begin + (end - start);
					if (instanceEnd >= rangeBegin) {
						ContentValues row = new ContentValues();
						row.put("event_id", events.getLong(0));
						row.put("begin", begin);
						row.put("end", instanceEnd);
						db.insert("Instances", null, row);
					}
				}
			}
		} finally {
			events.close();
		}
	}

	/** "P3600S" and the like: the seconds of an RFC 5545 duration written in seconds. */
	private static long parseDurationSeconds(String duration) {
		return Long.parseLong(duration.substring(1, duration.length() - 1));
	}

	/** The parts of an RRULE that the expansion uses. Null when there is no known FREQ. */
	private static final class Rule {
		int field;
		int interval = 1;
		Long until;

		static Rule parse(String rrule) {
			if (rrule == null || rrule.length() == 0) {
				return null;
			}
			Rule rule = new Rule();
			rule.field = -1;
			for (String part : rrule.split(";")) {
				String[] keyValue = part.split("=", 2);
				if (keyValue[0].equals("FREQ")) {
					rule.field = keyValue[1].equals("DAILY") ? Calendar.DAY_OF_MONTH
							: keyValue[1].equals("WEEKLY") ? Calendar.WEEK_OF_YEAR
							: keyValue[1].equals("MONTHLY") ? Calendar.MONTH
							: keyValue[1].equals("YEARLY") ? Calendar.YEAR : -1;
				} else if (keyValue[0].equals("INTERVAL")) {
					rule.interval = Integer.parseInt(keyValue[1]);
				} else if (keyValue[0].equals("UNTIL")) {
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					try {
						rule.until = format.parse(keyValue[1]).getTime();
					} catch (ParseException e) {
						rule.until = null;
					}
				}
			}
			return rule.field == -1 ? null : rule;
		}

		boolean keepsDayOfMonth() {
			return field == Calendar.MONTH || field == Calendar.YEAR;
		}
	}
}
