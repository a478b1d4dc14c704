/*
 * Wraps the Facebook Android SDK in a process-wide singleton that signs the user in and keeps the
 * access token, expiry and username in a private "facebook" SharedPreferences file. It also
 * imports the user's Facebook events and friends' birthdays into the app database as appointments.
 * Public methods start asynchronous Graph requests through AsyncFacebookRunner, and each result
 * arrives in one of the listener fields. These listeners parse the JSON, write appointments
 * through DatabaseHelper and announce results with broadcast Intents. Sign-in needs authorize
 * followed by the Activity forwarding its result to authorizeCallback. The account given to
 * getInstance picks which local calendar the imports write into.
 */
package com.zalratra.lanbetec.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.zalratra.lanbetec.App;
import com.zalratra.lanbetec.db.DatabaseHelper;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.appt.Appointment;
import com.zalratra.fueledeventkit.FCalendar;
import com.zalratra.fueledeventkit.FueledEventKit;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookManager
{
	/**
	 * Preference key for the SDK access token, written on sign-in and read back by both
	 * constructors.
	 */
	private static final String ACCESS_TOKEN_PREF_KEY = "accessToken";

	/**
	 * Request code handed to the SDK's authorize call; the Activity must pass results carrying it
	 * to authorizeCallback, or mListener never fires.
	 */
	public static final int FACEBOOK_AUTH_REQUEST_CODE = 1248920443;

	/**
	 * Broadcast once the token and expiry have been committed to preferences.
	 */
	public static final String DID_SIGN_IN_ACTION 		  = "com.zalratra.lanbetec.intents.FACEBOOK_DID_SIGN_IN";
	/**
	 * Broadcast after the username listener has committed the username, so receivers can read it
	 * with getUsername.
	 */
	public static final String DID_GET_USERNAME_ACTION 	  = "com.zalratra.lanbetec.intents.FACEBOOK_DID_GET_USERNAME";
	/**
	 * Broadcast by mAttendeesListener with the raw JSON in the "response" extra.
	 */
	public static final String DID_GET_ATTENDEES 	  	  = "com.zalratra.lanbetec.intents.FACEBOOK_DID_GET_ATTENDEES";
	public static final String DID_UPDATED_RSVP_STATUS 	  = "com.zalratra.lanbetec.intents.FACEBOOK_UPDATED_RSVP_STATUS";

	/**
	 * Preference key for the token expiry, kept in milliseconds because isAuthorized wraps it in a
	 * Date.
	 */
	private static final String EXPIRATION_DATE_PREF_KEY = "expireDate";
	/**
	 * Preference key for the display name; it holds "Sign Out" when the profile has no username
	 * field.
	 */
	private static final String USERNAME_PREF_KEY 		 = "username";
	
	/**
	 * Application id passed to the Facebook constructor.
	 */
	private static final String FACEBOOK_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Volatile so a thread that reads a non-null reference sees a fully constructed manager.
	 */
	private static volatile FacebookManager sUniqueInstance;

	/**
	 * Application context rather than the Activity, so the long-lived singleton does not keep the
	 * creating Activity alive.
	 */
	private Context  mAppContext;
	private Facebook mFacebook;
	private SharedPreferences mSharedPreferences;
	/**
	 * Single shared editor; every listener writes through it and then commits.
	 */
	private SharedPreferences.Editor mEditor;
	private DatabaseHelper mDBHelper;
	/**
	 * Current user's Graph id, taken from the "/me" response by mUsernameListener and
	 * getFriendsEvents.
	 */
	private long mUserID;
	/**
	 * Appointment being pushed; set by authorize(Activity, Appointment) or
	 * pushFacebookEvent(Bundle, Appointment) and read later by pushFacebookEvent() and
	 * mPushEventToFBListener.
	 */
	private Appointment mApptPushed;
	/**
	 * Calendar display name that the event and birthday listeners compare with String.matches, so
	 * the whole name must match it as a regular expression.
	 */
	private String mAccountToSyncWith;

	/**
	 * Restores the saved session. A missing token gives null and a missing expiry gives 0, both of
	 * which isAuthorized treats as signed out.
	 */
	private FacebookManager(Activity activity)
	{
		mAppContext = activity.getApplicationContext();
		mDBHelper	= ((App) activity.getApplication()).getDBHelper();
		mSharedPreferences = mAppContext.getSharedPreferences("facebook", Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
		mFacebook = new Facebook(FACEBOOK_ID);
		mFacebook.setAccessToken(mSharedPreferences.getString(ACCESS_TOKEN_PREF_KEY, null));
		mFacebook.setAccessExpires(mSharedPreferences.getLong(EXPIRATION_DATE_PREF_KEY, 0));
	}
	
	/**
	 * Same restore as the one-argument constructor, plus the account used to pick the target
	 * calendar.
	 */
	private FacebookManager(Activity activity, String accountToSyncWith)
	{
		mAppContext = activity.getApplicationContext();
		mDBHelper	= ((App) activity.getApplication()).getDBHelper();
		mSharedPreferences = mAppContext.getSharedPreferences("facebook", Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
		mFacebook = new Facebook(FACEBOOK_ID);
		mFacebook.setAccessToken(mSharedPreferences.getString(ACCESS_TOKEN_PREF_KEY, null));
		mFacebook.setAccessExpires(mSharedPreferences.getLong(EXPIRATION_DATE_PREF_KEY, 0));
		mAccountToSyncWith = accountToSyncWith;
	}
	
	/**
	 * Only the first call builds the manager; later calls return the existing instance and ignore
	 * the activity passed in.
	 */
	public static FacebookManager getInstance(Activity activity)
	{
		if (sUniqueInstance == null)
		{
			synchronized (FacebookManager.class)
			{
				sUniqueInstance = new FacebookManager(activity);
			}
		}
		return sUniqueInstance;
	}

	/**
	 * Unlike the one-argument form, this also overwrites the account on an existing instance, so
	 * the next sync targets the most recently supplied account.
	 */
	public static FacebookManager getInstance(Activity activity, String accountToSyncWith)
	{
		if (sUniqueInstance == null)
		{
			synchronized (FacebookManager.class)
			{
				sUniqueInstance = new FacebookManager(activity, accountToSyncWith);
			}
		}
		else 
		{
			sUniqueInstance.mAccountToSyncWith = accountToSyncWith; 
		}
		return sUniqueInstance;
	}

	/**
	 * Refusing to clone keeps the singleton from being duplicated.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}

	/**
	 * True only when a token exists, the expiry is non-zero, and the expiry lies after the current
	 * time. A restored expiry of 0 therefore yields false even when a token is present.
	 */
	public boolean isAuthorized()
	{
		boolean hasAccessToken = (mFacebook.getAccessToken() != null) ? true : false;

		boolean hasExpirationDate = (mFacebook.getAccessExpires() != 0) ? true : false;

		boolean notExpired = false;

		if (hasAccessToken)
		{
			Date now = new Date();
			Date expirationDate = new Date(mFacebook.getAccessExpires());
			notExpired = expirationDate.after(now);
		}

		return (hasAccessToken && hasExpirationDate && notExpired) ? true : false;
		
	}

	/**
	 * Asks for birthday, event and RSVP permissions; the outcome reaches mListener only after
	 * authorizeCallback has been called.
	 */
	public void authorize(Activity activity)
	{
		mFacebook.authorize(activity, new String[] {
			"friends_birthday", "user_events", "friends_events", "create_event", "rsvp_event"
		}, FACEBOOK_AUTH_REQUEST_CODE, mListener);
	}
	
	/**
	 * Remembers the appointment first, so that after sign-in the no-argument pushFacebookEvent can
	 * build its request from it.
	 */
	public void authorize(Activity activity, Appointment appt)
	{
		mApptPushed = appt;
		mFacebook.authorize(activity, new String[] {
			"friends_birthday", "user_events", "friends_events", "create_event", "rsvp_event"
		}, FACEBOOK_AUTH_REQUEST_CODE, mListener);
	}
	
	/**
	 * Must be called from the Activity's onActivityResult so the SDK can finish the login it
	 * started in authorize.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * The logout listener clears every key in the preferences file, removing the token, expiry and
	 * username together.
	 */
	public void logout()
	{
		new AsyncFacebookRunner(mFacebook).logout(mAppContext, mLogoutListener);
	}
	
	/**
	 * Returns null until mUsernameListener has stored a value after a sign-in.
	 */
	public String getUsername()
	{
		return mSharedPreferences.getString(USERNAME_PREF_KEY, null);
	}

	/**
	 * Friend list response goes to mFriendsListener, which creates one birthday appointment per
	 * friend with a usable birthday.
	 */
	public void getFriendsBirthdays()
	{
		new AsyncFacebookRunner(mFacebook).request("/me/friends", mFriendsListener);
	}
	
	/**
	 * Response goes to mEventsListener, which replaces all previously imported Facebook
	 * appointments.
	 */
	public void syncEvents()
	{
		new AsyncFacebookRunner(mFacebook).request("me/events", mEventsListener);
	}
	
	/**
	 * GET with empty params; the result is re-broadcast as DID_GET_ATTENDEES.
	 */
	public void getAttendees(String eventID)
	{
		Bundle params = new Bundle();
		new AsyncFacebookRunner(mFacebook).request(eventID + "/attending", params, "GET", mAttendeesListener, null);
	}
	
	/**
	 * The status string becomes the last path segment of a POST; when the reply is "true", the
	 * listener re-imports the user's events.
	 */
	public void updateRSVPStatus(String eventID, String status)
	{
		Bundle params = new Bundle();
		new AsyncFacebookRunner(mFacebook).request(eventID + "/" + status, params, "POST", mUpdateRSVPStatusListener, null);
	}
	
	/**
	 * When the database already links this appointment to a Facebook event (the row has
	 * "appointment_id"), its stored event_id is added to the caller's params as "id".
	 */
	public void pushFacebookEvent(Bundle params, Appointment appt)
	{
		mApptPushed = appt;		
		// Lookup is keyed by both the event id and the appointment id of the appointment being
		// pushed.
		JSONObject DbInfo =  mDBHelper.getFacebookEventByID(mApptPushed.event.getEventId(), mApptPushed._id);
		if (DbInfo.has("appointment_id"))
		{
			try 
			{
				params.putString("id", DbInfo.getString("event_id"));
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		new AsyncFacebookRunner(mFacebook).request("me/events", params, "POST", mPushEventToFBListener, null);
	}

	/**
	 * Builds the request from mApptPushed, so this must follow a call that set it; start and end
	 * times are sent as Date.toString text.
	 */
	public void pushFacebookEvent()
	{		
		Bundle params = new Bundle();
		params.putString("name", mApptPushed.event.getTitle());
		params.putString("location",mApptPushed.event.getLocation());
		params.putString("start_time", mApptPushed.event.getStartDate().toString());
		params.putString("end_time", mApptPushed.event.getEndDate().toString());
		
		JSONObject DbInfo =  mDBHelper.getFacebookEventByID(mApptPushed.event.getEventId(), mApptPushed._id);
		
		if (DbInfo.has("appointment_id"))
		{
			try 
			{
				params.putString("id", DbInfo.getString("event_id"));
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		new AsyncFacebookRunner(mFacebook).request("me/events", params, "POST", mPushEventToFBListener, null);
	}
	
	/**
	 * Runs blocking SDK requests on the calling thread: "me" for the user id, then each friend's
	 * events. For every event it checks the "invited" entry for this user and, if one exists,
	 * fetches the event and saves it. All of this sits in one try, so the first exception stops
	 * the remaining friends and events.
	 */
	private void getFriendsEvents()
	{
		try
		{
			String me = mFacebook.request("me");
			JSONObject responseJSON = new JSONObject(me);
			mUserID = responseJSON.optLong("id");
			
			String friendDataResponse;				
			List<FCalendar> calendars = FueledEventKit.getInstance(mAppContext).getCalendars(true);
			JSONArray fbEvents = mDBHelper.getFacebookEvents();
			String evenUpdateID = "";
			String appointmentUpdateID = "";
			long eventId;
			long friendId;
			long friendEventId;
			
			
			// Uses the first calendar returned; an empty list throws and is caught by the outer
			// handler.
			String account = calendars.get(0).getDisplayName();
			long cal = calendars.get(0).getCalendarId(); 
			
			if(true)
			{
				friendDataResponse = mFacebook.request("me/friends");
				JSONObject friendDataJSON = new JSONObject(friendDataResponse);
				JSONArray data = friendDataJSON.optJSONArray("data");
				
				for (int i = 0; i < data.length(); i++) 
				{
					JSONObject friend = data.getJSONObject(i);
					friendId = friend.optLong("id");
					
					String eventsResponse = mFacebook.request("/"+ friendId + "/events");
					JSONObject eventsJSON = new JSONObject(eventsResponse);
					JSONArray events = eventsJSON.optJSONArray("data");
					
					for (int x = 0; x < events.length(); x ++)
					{
						JSONObject event = events.getJSONObject(x);
						friendEventId = event.optLong("id");
						
						// A non-empty "data" array here means the current user appears on that
						// event's invitation list, and its first entry supplies the RSVP status.
						String eventResponse = mFacebook.request("/"+ friendEventId + "/invited/"+String.valueOf(mUserID));
						JSONObject eventJSON = new JSONObject(eventResponse);
						JSONArray eventData = eventJSON.optJSONArray("data");			
						JSONObject invites;
						
						if (eventData.length() > 0)
						{
							invites = eventData.getJSONObject(0);
							eventId = event.optLong("id");					
							String rsvp = invites.optString("rsvp_status");
							boolean alreadyExists = false;
							
							if(eventId > 0)
							{
								String eventDataResponse = mFacebook.request("/" + eventId);
								JSONObject eventDataJSON = new JSONObject(eventDataResponse);
								String name  = eventDataJSON.optString("name", "");
								String start_time = eventDataJSON.optString("start_time", "");
								String end_time = eventDataJSON.optString("end_time", "");

								// Turns "yyyy-MM-ddTHH:mm:ss" into the form the pattern below
								// expects. SimpleDateFormat.parse ignores trailing text such as an
								// offset, so the time is read in the device's default zone.
								start_time = start_time.replace("T"," ");
								end_time = end_time.replace("T"," ");
								SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								
								Date startDate = postFormater.parse(start_time);
								Date endDate = postFormater.parse(end_time);
								
								Log.d("FacebookManager - Event", name + " = " + start_time);
								
								Appointment appt = new Appointment();
								
								if (alreadyExists)
								{
									appt._id = Long.parseLong(appointmentUpdateID);
									appt.event.setEventId(Long.parseLong(evenUpdateID));
								}
								
								appt.category = Category.FACEBOOK;				
								appt.event.setLocation(eventDataJSON.optString("location", ""));
								appt.event.setCalendarId(cal);
								appt.event.setTitle(name);
								appt.event.setFBRSVPStatus(rsvp);
								appt.event.setFBEventID(String.valueOf(eventId));
								appt.event.setIsFBEvent(true);
								appt.event.setStartDate(startDate);
								appt.event.setEndDate(endDate );
								
								if (!mDBHelper.saveFBAppointment(appt))
								{
									Log.d("FacebookManager", "Error saving fbevent for " + name);
								}
							}
						}		
					}
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs only the line number of the top stack frame, not the exception message.
	 */
	private void logError(Throwable e)
	{
		StackTraceElement frame = e.getStackTrace()[0];
		int line = frame.getLineNumber();
		Log.e("FacebookManager", "Exception occured on line " + line);
	}

	/**
	 * Sign-in result handler. On success it persists the token and expiry before broadcasting,
	 * then requests "/me" so the username is stored next.
	 */
	private Facebook.DialogListener mListener = new Facebook.DialogListener()
	{
		public void onComplete(Bundle values)
		{
			mEditor.putString(ACCESS_TOKEN_PREF_KEY, mFacebook.getAccessToken());
			mEditor.putLong(EXPIRATION_DATE_PREF_KEY, mFacebook.getAccessExpires());
			mEditor.commit();
			mAppContext.sendBroadcast(new Intent(DID_SIGN_IN_ACTION));
			new AsyncFacebookRunner(mFacebook).request("/me", mUsernameListener);
		}

		@Override
		public void onFacebookError(FacebookError e)
		{
			logError(e);
		}

		@SuppressWarnings("unused")
		public void onCancel()
		{
		}

		@Override
		public void onError(DialogError e)
		{
			logError(e);
		}
	};

	/**
	 * Clearing the editor and committing empties the whole "facebook" preferences file.
	 */
	private AbsRequestListener mLogoutListener = new AbsRequestListener()
	{
		@Override
		public void onComplete(String response, Object state)
		{
			mEditor.clear();
			mEditor.commit();
		}
	};

	/**
	 * Stores the username, or the "Sign Out" text when the profile has none, and records the user
	 * id. The commit happens before the broadcast so receivers read the new value.
	 */
	private AbsRequestListener mUsernameListener = new AbsRequestListener()
	{
		@SuppressWarnings("unused")
		public void onComplete(String response, Object state)
		{
			try
			{
				JSONObject responseJSON = new JSONObject(response);

				if (responseJSON.has("username"))
					mEditor.putString(USERNAME_PREF_KEY, responseJSON.optString("username", null));
				else
					mEditor.putString(USERNAME_PREF_KEY, "Sign Out");
				
				mUserID = responseJSON.optLong("id");

				mEditor.commit();
				mAppContext.sendBroadcast(new Intent(DID_GET_USERNAME_ACTION));
			}
			catch (JSONException e)
			{
				logError(e);
			}
		}
	};
	
	/**
	 * Parses the response only to confirm it is JSON; invalid JSON is logged and no broadcast is
	 * sent.
	 */
	private AbsRequestListener mAttendeesListener = new AbsRequestListener()
	{
		@SuppressWarnings("unused")
		public void onComplete(String response, Object state)
		{
			try
			{
				JSONObject responseJSON = new JSONObject(response);
				Intent intent = new Intent(DID_GET_ATTENDEES);
				Bundle b = new Bundle();
				b.putString("response", responseJSON.toString());
				intent.putExtras(b);
				mAppContext.sendBroadcast(intent);
			}
			catch (JSONException e)
			{
				logError(e);
			}
		}
	};
	
	/**
	 * Runs after an RSVP POST and repeats the mEventsListener import, but fetches "me/events"
	 * itself with a blocking request on the listener's thread.
	 */
	private AbsRequestListener mUpdateRSVPStatusListener = new AbsRequestListener()
	{
		@SuppressWarnings("unused")
		public void onComplete(String response, Object state)
		{
			try
			{
				// String.matches needs the whole body to be exactly "true"; any other reply skips
				// the re-import.
				if (response.matches("true"))
				{
					String meEvents;
					meEvents = mFacebook.request("me/events");

					JSONObject eventsResponseJSON = new JSONObject(meEvents);
					JSONArray data = eventsResponseJSON.optJSONArray("data");
					
					if(data != null)
					{
						
						List<FCalendar> calendars = FueledEventKit.getInstance(mAppContext).getCalendars(true);
						JSONArray fbEvents = mDBHelper.getFacebookEvents();
						//delete all existing events that were imported from Facebook
						for (int counter = 0; counter < fbEvents.length(); counter++)
						{
							Appointment appt = new Appointment();
							// Each stored row must carry numeric "appointment_id" and
							// "fueled_event_id"; a bad row throws and ends the whole handler in
							// the outer catch.
							appt._id = Long.valueOf(fbEvents.getJSONObject(counter).get("appointment_id").toString());
							appt.event.setEventId(Long.parseLong(fbEvents.getJSONObject(counter).get("fueled_event_id").toString()));
							
							if (!mDBHelper.deleteAppointment(appt))
							{
								Log.d("FacebookManager- Events", "Error deleting ");
							}
						}
						
						String evenUpdateID = "";
						String appointmentUpdateID = "";
						long eventId;
						
						//this loop is for all the local calendars
						for (FCalendar calendar : calendars)
						{
							if(calendar != null)
							{
								String account = calendar.getDisplayName();
								//if the correct account then add to the database
								if(account.matches(mAccountToSyncWith))
								{
									long cal = calendar.getCalendarId();
									for (int i = 0; i < data.length(); i++)
									{
										JSONObject event = data.getJSONObject(i);
										eventId = event.optLong("id");
										String rsvp = event.optString("rsvp_status");
										boolean alreadyExists = false;
			
										if(eventId > 0)
										{
											// Per-event try, so a failed fetch or unparsable time
											// skips only that event.
											try
											{
												String eventDataResponse = mFacebook.request("/" + eventId);
												JSONObject eventDataJSON = new JSONObject(eventDataResponse);
												String name  = eventDataJSON.optString("name", "");
												String start_time = eventDataJSON.optString("start_time", "");
												String end_time = eventDataJSON.optString("end_time", "");

												start_time = start_time.replace("T"," ");
												end_time = end_time.replace("T"," ");
												SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
												
												Date startDate = postFormater.parse(start_time);
												Date endDate = postFormater.parse(end_time);
												
												Log.d("FacebookManager - Event", name + " = " + start_time);
												
												Appointment appt = new Appointment();
												
												if (alreadyExists)
												{
													appt._id = Long.parseLong(appointmentUpdateID);
													appt.event.setEventId(Long.parseLong(evenUpdateID));
												}
												
												appt.category = Category.FACEBOOK;				
												appt.event.setLocation(eventDataJSON.optString("location", ""));
												appt.event.setCalendarId(cal);
												appt.event.setTitle(name);
												appt.event.setFBRSVPStatus(rsvp);
												appt.event.setFBEventID(String.valueOf(eventId));
												appt.event.setIsFBEvent(true);
												appt.event.setStartDate(startDate);
												appt.event.setEndDate(endDate );
												
												if (!mDBHelper.saveFBAppointment(appt))
												{
													Log.d("FacebookManager", "Error saving fbevent for " + name);
												}
												
											}
											catch (Exception e) 
											{
												logError(e);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				logError(e);
			}
		}
	};

	
	/**
	 * Saves the pushed appointment with the id from the response. optLong yields 0 when "id" is
	 * absent, so "0" would be stored as the Facebook id.
	 */
	private AbsRequestListener mPushEventToFBListener = new AbsRequestListener()
	{
		@SuppressWarnings("unused")
		public void onComplete(String response, Object state)
		{
			try
			{
				JSONObject responseJSON = new JSONObject(response);
				long eventId = responseJSON.optLong("id");	
				mApptPushed.event.setFBEventID(String.valueOf(eventId));
				mApptPushed.event.setIsFBEvent(true);
				if (!mDBHelper.saveFBAppointment(mApptPushed))
				{
					Log.d("FacebookManager", "Error saving event ");
				}
			}
			catch (JSONException e)
			{
				logError(e);
			}
		}
	};
	
	/**
	 * Imports "me/events": it deletes all stored Facebook appointments, then fetches each listed
	 * event's details and saves them into every matching calendar.
	 */
	private AbsRequestListener mEventsListener = new AbsRequestListener()
	{
		@SuppressWarnings("unused")
		public void onComplete(String response, Object state)
		{
			try
			{
				JSONObject responseJSON = new JSONObject(response);
				JSONArray data = responseJSON.optJSONArray("data");
				
				if(data != null)
				{
					
					List<FCalendar> calendars = FueledEventKit.getInstance(mAppContext).getCalendars(true);
					JSONArray fbEvents = mDBHelper.getFacebookEvents();
					//delete all existing events that were imported from Facebook
					for (int counter = 0; counter < fbEvents.length(); counter++)
					{
						Appointment appt = new Appointment();
						appt._id = Long.valueOf(fbEvents.getJSONObject(counter).get("appointment_id").toString());
						appt.event.setEventId(Long.parseLong(fbEvents.getJSONObject(counter).get("fueled_event_id").toString()));
						
						if (!mDBHelper.deleteAppointment(appt))
						{
							Log.d("FacebookManager- Events", "Error deleting ");
						}
					}
					
					// With alreadyExists fixed at false, these ids are never read, and each event
					// is saved as a new appointment.
					String evenUpdateID = "";
					String appointmentUpdateID = "";
					long eventId;
					
					//this loop is for all the local calendars
					for (FCalendar calendar : calendars)
					{
						if(calendar != null)
						{
							String account = calendar.getDisplayName();
							//if the correct account then add to the database
							if(account.matches(mAccountToSyncWith))
							{
								long cal = calendar.getCalendarId();
								for (int i = 0; i < data.length(); i++)
								{
									JSONObject event = data.getJSONObject(i);
									eventId = event.optLong("id");
									// RSVP status comes from the list entry; name, location and
									// times come from the per-event request below.
									String rsvp = event.optString("rsvp_status");
									boolean alreadyExists = false;
		
									if(eventId > 0)
									{
										try
										{
											String eventDataResponse = mFacebook.request("/" + eventId);
											JSONObject eventDataJSON = new JSONObject(eventDataResponse);
											String name  = eventDataJSON.optString("name", "");
											String start_time = eventDataJSON.optString("start_time", "");
											String end_time = eventDataJSON.optString("end_time", "");

											start_time = start_time.replace("T"," ");
											end_time = end_time.replace("T"," ");
											SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											
											Date startDate = postFormater.parse(start_time);
											Date endDate = postFormater.parse(end_time);
											
											Log.d("FacebookManager - Event", name + " = " + start_time);
											
											Appointment appt = new Appointment();
											
											if (alreadyExists)
											{
												appt._id = Long.parseLong(appointmentUpdateID);
												appt.event.setEventId(Long.parseLong(evenUpdateID));
											}
											
											appt.category = Category.FACEBOOK;				
											appt.event.setLocation(eventDataJSON.optString("location", ""));
											appt.event.setCalendarId(cal);
											appt.event.setTitle(name);
											appt.event.setFBRSVPStatus(rsvp);
											appt.event.setFBEventID(String.valueOf(eventId));
											appt.event.setIsFBEvent(true);
											appt.event.setStartDate(startDate);
											appt.event.setEndDate(endDate );
											
											if (!mDBHelper.saveFBAppointment(appt))
											{
												Log.d("FacebookManager", "Error saving fbevent for " + name);
											}											
										}
										catch (Exception e) 
										{
											logError(e);
										}
									}
								}
							}
						}
					}
				}
			}
			catch (JSONException e)
			{
				logError(e);
			}
		}
	};

	/**
	 * Creates all-day birthday appointments for friends in the calendar that matches the sync
	 * account.
	 */
	private AbsRequestListener mFriendsListener = new AbsRequestListener()
	{
		@SuppressWarnings("unused")
		public void onComplete(String response, Object state)
		{
			try
			{
				JSONObject responseJSON = new JSONObject(response);
				JSONArray data = responseJSON.optJSONArray("data");
				
				if(data != null)
				{
					List<FCalendar> calendars = FueledEventKit.getInstance(mAppContext).getCalendars(true);
					// Existing birthday rows are searched by friend_id, so a friend seen before
					// reuses the stored appointment and event ids.
					JSONArray friendsBDs = mDBHelper.getFacebookBirthdays();
					String friendUpdateID = "";
					String appointmentUpdateID = "";
					long friendId;
					for (FCalendar calendar : calendars)
					{
						String account = calendar.getDisplayName();
						//if the correct account then add to the database
						if(account.matches(mAccountToSyncWith))
						{
							if(calendar != null)
							{
								long cal = calendar.getCalendarId(); 

								// Midnight today; only month and day are replaced below, so each
								// birthday is placed in the current year.
								Calendar bdayCal = Calendar.getInstance();
								bdayCal.setTime(new Date());
								bdayCal.set(Calendar.HOUR_OF_DAY, 0);
								bdayCal.set(Calendar.MINUTE, 0);
								bdayCal.set(Calendar.SECOND, 0);
								bdayCal.set(Calendar.MILLISECOND, 0);

								for (int i = 0; i < data.length(); i++)
								{
									JSONObject friend = data.getJSONObject(i);
									friendId = friend.optLong("id");
									boolean alreadyExists = false;
									
									for (int counter = 0; counter < friendsBDs.length(); counter++)
									{
										// Compares with String.matches against the friend's
										// numeric id, so the stored friend_id must equal it
										// exactly.
										if (friendsBDs.getJSONObject(counter).get("friend_id").toString().matches(String.valueOf(friendId)))
										{
											friendUpdateID = friendsBDs.getJSONObject(counter).get("fueled_event_id").toString();
											appointmentUpdateID = friendsBDs.getJSONObject(counter).get("appointment_id").toString();
											alreadyExists = true;
											break;
										}
									}
									
									if(friendId > 0)
									{
										try
										{
											String friendDataResponse = mFacebook.request("/" + friendId);
											JSONObject friendDataJSON = new JSONObject(friendDataResponse);
											String name  = friendDataJSON.optString("name", "");
											String bday = friendDataJSON.optString("birthday", "");
											
											Log.d("FacebookManager", name + " = " + bday);
											// A birthday such as "07/14" or "07/14/YYYY" splits
											// into at least two parts; an empty birthday splits
											// into one part and is skipped by the check below.
											String[] bdaySplit = bday.split("/");
											
											// optString with a default never returns null, so only
											// the split length filters anything out.
											if(name != null && bday != null && bdaySplit.length >= 2)
											{
												Appointment appt = new Appointment();
												appt.category = Category.FACEBOOK;
												if (alreadyExists)
												{
													appt._id = Long.parseLong(appointmentUpdateID);
													appt.event.setEventId(Long.parseLong(friendUpdateID));
												}
												
												appt.event.setAllDay(true);
												appt.event.setCalendarId(cal);
												appt.event.setTitle(name + "'s Birthday");
												appt.event.setFBFriendID(String.valueOf(friendId));
												appt.event.setIsFBFriend(true);

												// Calendar.MONTH is zero-based: "07/14" becomes
												// month index 6 and day 14. bdayCal is shared across
												// friends, but both fields are reset each time.
												bdayCal.set(Calendar.MONTH, Integer.parseInt(bdaySplit[0])-1);
												bdayCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(bdaySplit[1]));
												appt.event.setStartDate(bdayCal.getTime());
												appt.event.setEndDate(bdayCal.getTime());
												
												if (!mDBHelper.saveFBAppointment(appt))
												{
													Log.d("FacebookManager", "Error saving bday for " + name);
												}
											}
										}
										catch(Exception e)
										{
											logError(e);
										}
									}
								}
							}
						}
					}
				}
			}
			catch (JSONException e)
			{
				logError(e);
			}
		}
	};

	/**
	 * Base for the request listeners; it logs every failure callback so that each subclass only
	 * has to supply onComplete.
	 */
	private abstract class AbsRequestListener implements AsyncFacebookRunner.RequestListener
	{
		public void onMalformedURLException(MalformedURLException e, Object state)
		{
			logError(e);
		}

		public void onIOException(IOException e, Object state)
		{
			logError(e);
		}

		@SuppressWarnings("unused")
		public void onFileNotFoundException(FileNotFoundException e, Object state)
		{
			logError(e);
		}

		@SuppressWarnings("unused")
		public void onFacebookError(FacebookError e, Object state)
		{
			logError(e);
		}
	}
}
