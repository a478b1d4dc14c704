/*
 * Reads and writes the user's settings in one private preferences file, through a single instance
 * created on first use. Each getter falls back to a default when its key has never been written.
 * Each setter writes with commit(), so the value is on disk before the setter returns. Enum
 * settings go through getEnum and putEnum. setDefaultTheme also broadcasts a theme change, and
 * TaskSyncService reads the stored account name and password from here before it syncs.
 */
package com.zalratra.lanbetec.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalratra.lanbetec.model.Alarm;
import com.zalratra.lanbetec.model.Alert;
import com.zalratra.lanbetec.model.CalendarView;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.ClockType;
import com.zalratra.lanbetec.model.Theme;

import java.util.Calendar;
import java.util.Date;

/**
 * The user's settings, kept in the "settings" preferences file. Enums are stored by name().
 */
public class SettingsManager {

	private static final String PREFS_NAME = "settings";

	/**
	 * AppHost.resetSingletons clears this field by reflection using this exact name, so renaming
	 * it breaks the test setup.
	 */
	private static volatile SettingsManager sUniqueInstance;

	private Context mAppContext;
	private SharedPreferences mPrefs;

	private SettingsManager(Context context) {
		// Only the application context is kept, so the long-lived instance never holds on to the
		// activity that first asked for it.
		mAppContext = context.getApplicationContext();
		mPrefs = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Callers may pass any context, or null once the instance exists.
	 */
	public static synchronized SettingsManager getInstance(Context context) {
		// The method is synchronized, so two first calls still build only one instance. The
		// context is read only on that first call and ignored after it.
		if (sUniqueInstance == null) {
			sUniqueInstance = new SettingsManager(context);
		}
		return sUniqueInstance;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored name matches no constant, for
	 * example after a constant is renamed.
	 */
	private <E extends Enum<E>> E getEnum(String key, Class<E> type, E defaultValue) {
		String name = mPrefs.getString(key, null);
		return name == null ? defaultValue : Enum.valueOf(type, name);
	}

	private void putEnum(String key, Enum<?> value) {
		// commit() writes synchronously, unlike apply(), so a later read in any process sees the
		// new value.
		mPrefs.edit().putString(key, value.name()).commit();
	}

	public boolean isThemeSelected() {
		// Only setThemeSelected writes this flag, and it only ever sets it to true.
		return mPrefs.getBoolean("themeSelected", false);
	}

	public void setThemeSelected() {
		mPrefs.edit().putBoolean("themeSelected", true).commit();
	}

	public Theme getDefaultTheme() {
		return getEnum("defaultTheme", Theme.class, Theme.MOVERS_AND_SHAKERS);
	}

	/**
	 * Also tells the title bars (ActivityTitleView) that the theme changed.
	 */
	public void setDefaultTheme(Theme theme) {
		putEnum("defaultTheme", theme);
		// The broadcast is sent after the write, so a receiver that calls getDefaultTheme already
		// gets the new theme.
		mAppContext.sendBroadcast(new Intent(Theme.getThemeChangedFlag()));
	}

	public ClockType getDefaultClockType() {
		return getEnum("defaultClockType", ClockType.class, ClockType.CLOCK_12_HOUR);
	}

	public void setDefaultClockType(ClockType clockType) {
		putEnum("defaultClockType", clockType);
	}

	/**
	 * Today's date at the stored start hour and minute, in local time.
	 */
	public Date getDayStartTime() {
		Calendar cal = Calendar.getInstance();
		// With nothing stored, the result is 8:00. With 6 and 30 stored, it is today at
		// 06:30:00.000 local time.
		cal.set(Calendar.HOUR_OF_DAY, mPrefs.getInt("dayStartHour", 8));
		cal.set(Calendar.MINUTE, mPrefs.getInt("dayStartMinute", 0));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public void setDayStartTime(int hourOfDay, int minute) {
		// There is no range check. Calendar is lenient by default, so an hour of 25 would read
		// back as 01:00 on the next day.
		mPrefs.edit().putInt("dayStartHour", hourOfDay).putInt("dayStartMinute", minute).commit();
	}

	public Category getDefaultCategory() {
		return getEnum("defaultCategory", Category.class, Category.NONE);
	}

	public void setDefaultCategory(Category category) {
		putEnum("defaultCategory", category);
	}

	/**
	 * The user's name for the category; its display name until one is stored ("" stays "").
	 */
	public String getDefaultNameForCategory(Category category) {
		// The key is the constant's name plus "categoryName", so NONE is stored under
		// "NONEcategoryName".
		return mPrefs.getString(category.name() + "categoryName", category.getDisplayName());
	}

	public void setDefaultNameForCategory(Category category, String name) {
		mPrefs.edit().putString(category.name() + "categoryName", name).commit();
	}

	public CalendarView getDefaultCalendarView() {
		return getEnum("defaultCalendarView", CalendarView.class, CalendarView.MONTH);
	}

	public void setDefaultCalendarView(CalendarView calendarView) {
		putEnum("defaultCalendarView", calendarView);
	}

	public String getDefaultCalendarViewText() {
		return getDefaultCalendarView().getDisplayName();
	}

	public Alert getDefaultAlert() {
		return getEnum("defaultAlert", Alert.class, Alert.NONE);
	}

	public void setDefaultAlert(Alert alert) {
		putEnum("defaultAlert", alert);
	}

	public Alarm getDefaultAlarm() {
		return getEnum("defaultAlarm", Alarm.class, Alarm.NONE);
	}

	public void setDefaultAlarm(Alarm alarm) {
		putEnum("defaultAlarm", alarm);
	}

	public boolean getIsRegistered() {
		return mPrefs.getBoolean("isRegistered", false);
	}

	public void setIsRegistered(boolean isRegistered) {
		mPrefs.edit().putBoolean("isRegistered", isRegistered).commit();
	}

	public void setRegistrationInfo(String firstName, String lastName, String email,
			boolean opt1, boolean opt2, boolean opt3) {
		// All six values go into one edit and one commit, so they are written together.
		mPrefs.edit()
				.putString("registrationFirstName", firstName)
				.putString("registrationLastName", lastName)
				.putString("registrationEmail", email)
				.putBoolean("registrationOpt1", opt1)
				.putBoolean("registrationOpt2", opt2)
				.putBoolean("registrationOpt3", opt3)
				.commit();
	}

	public String getRegistrationFirstName() {
		return mPrefs.getString("registrationFirstName", "");
	}

	public String getRegistrationLastName() {
		return mPrefs.getString("registrationLastName", "");
	}

	public String getRegistrationEmail() {
		return mPrefs.getString("registrationEmail", "");
	}

	public boolean isRegistrationOpt1() {
		return mPrefs.getBoolean("registrationOpt1", false);
	}

	public boolean isRegistrationOpt2() {
		return mPrefs.getBoolean("registrationOpt2", false);
	}

	public boolean isRegistrationOpt3() {
		return mPrefs.getBoolean("registrationOpt3", false);
	}

	public String getOutlookUsername() {
		// Returns null until set. TaskSyncService treats null or "" here, or in the password, as
		// no account and stops without syncing.
		return mPrefs.getString("outlookUsername", null);
	}

	public void setOutlookUsername(String username) {
		mPrefs.edit().putString("outlookUsername", username).commit();
	}

	public String getOutlookPassword() {
		return mPrefs.getString("outlookPassword", null);
	}

	public void setOutlookPassword(String password) {
		mPrefs.edit().putString("outlookPassword", password).commit();
	}

	public String getGoogleAccountName() {
		return mPrefs.getString("googleAccountName", null);
	}

	public void setGoogleAccountName(String accountName) {
		mPrefs.edit().putString("googleAccountName", accountName).commit();
	}

	public void setGoogleAccount(String accountName, String authToken) {
		// The account name and token are written in one commit. The token is stored under
		// "googleAuthToken".
		mPrefs.edit().putString("googleAccountName", accountName)
				.putString("googleAuthToken", authToken).commit();
	}
}
