/*
 * Exercises the settings tab, opened with startMain(4), through SettingsManager and the on-screen
 * rows. setUp gives each test a fresh app and the application's SettingsManager, so values written
 * before startMain are what the page shows. Helpers open a row by button id and return whichever
 * page the tab then holds, flatten a list screen's rows into one string with "*" marking the
 * ticked row, and tap a row by index. Each helper idles the main looper after its click. The tests
 * cover stored values and the clock toggle, editing category names and where the new names appear,
 * and list screens that tick and store a choice.
 */
package com.zalratra.lanbetec.settings;

import static com.zalratra.lanbetec.Forms.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratra.lanbetec.AppHost;
import com.zalratra.lanbetec.MainActivity;
import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.calendar.CalendarDayActivity;
import com.zalratra.lanbetec.model.Alarm;
import com.zalratra.lanbetec.model.Alert;
import com.zalratra.lanbetec.model.CalendarView;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.ClockType;
import com.zalratra.lanbetec.model.Theme;
import com.zalratra.lanbetec.tasks.TaskEditActivity;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private SettingsManager settings;

	@Before
	public void setUp() {
		AppHost.freshApp();
		settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
	}

	static SettingsActivity settingsPage(MainActivity main) {
		return (SettingsActivity) AppHost.page(main);
	}

	/**
	 * Returns AppHost.page after idling, so the caller gets the screen the click opened, not the
	 * one that was clicked.
	 */
	static Activity openRow(MainActivity main, int buttonId) {
		AppHost.page(main).findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return AppHost.page(main);
	}

	/** The list rows of a settings list screen: their label, with "*" after the ticked one. */
	static String rows(Activity page) {
		ViewGroup holder = (ViewGroup) page.findViewById(R.id.settings_item_layout_holder);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < holder.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) holder.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				View child = row.getChildAt(j);
				if (child instanceof TextView) {
					rows.append(((TextView) child).getText());
				} else if (child instanceof ImageView) {
					rows.append("*");
				}
			}
			// Every row ends with "|", the last one included, so split("\\|") yields exactly one
			// piece per row, which the alert-count check relies on.
			rows.append("|");
		}
		return rows.toString();
	}

	/**
	 * Tests pass an enum ordinal as the index, so this works only while the row order matches the
	 * enum's declaration order.
	 */
	static void tapRow(MainActivity main, Activity page, int index) {
		((ViewGroup) page.findViewById(R.id.settings_item_layout_holder)).getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsStoredValuesTogglesTheClockAndSetsTheDayStart() {
		settings.setDayStartTime(7, 30);
		settings.setDefaultCategory(Category.RED);
		settings.setDefaultCalendarView(CalendarView.WEEK);
		settings.setDefaultAlert(Alert.ONE_HOUR);
		settings.setDefaultAlarm(Alarm.ALARM3);
		settings.setDefaultTheme(Theme.PINK_RIBBON);
		MainActivity main = AppHost.startMain(4);
		SettingsActivity page = settingsPage(main);
		// The clock starts in 12-hour mode, so the stored 7:30 shows as "7:30 AM"; after the
		// toggle the same time reads "7:30".
		assertEquals("12 Hour", text(page, R.id.settingsClockDisplay));
		assertEquals("7:30 AM", text(page, R.id.settingsTimeDisplay));
		assertEquals("Red", text(page, R.id.settingsDefaultCatText));
		assertEquals(Category.RED.getColor(), ((GradientDrawable) page.findViewById(R.id.settingsDefaultCatImage)
				.getBackground()).getColor().getDefaultColor());
		assertEquals("Week", text(page, R.id.settingsDefaultCalendarViewText));
		assertEquals("One hour before", text(page, R.id.settingsDefaultAlertText));
		assertEquals("Harp", text(page, R.id.settingsDefaultAlarmText));
		assertEquals("Pink Ribbon", text(page, R.id.settingsThemeText));
		assertEquals("Sign In", text(page, R.id.settingsFacebookUsername));

		// One click switches to 24-hour mode; both the stored clock type and the time label change
		// without idling the looper.
		page.findViewById(R.id.settingsClockButton).performClick();
		assertEquals(ClockType.CLOCK_24_HOUR, settings.getDefaultClockType());
		assertEquals("24 Hour", text(page, R.id.settingsClockDisplay));
		assertEquals("7:30", text(page, R.id.settingsTimeDisplay));

		page.findViewById(R.id.settingsDayStartTimeButton).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals("Day Start Time", shadowOf(picker).getTitle().toString());
		// updateTime moves the picker to 6:15 before the positive button confirms it. The stored
		// Date is read back through a Calendar so that only the hour and minute are compared.
		picker.updateTime(6, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Calendar start = Calendar.getInstance();
		start.setTime(settings.getDayStartTime());
		assertEquals(6, start.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, start.get(Calendar.MINUTE));
		assertEquals("6:15", text(page, R.id.settingsTimeDisplay));
	}

	@Test
	public void categoryNamesAreEditedAndShownElsewhere() {
		settings.setDefaultCategory(Category.RED);
		MainActivity main = AppHost.startMain(4);
		Activity names = openRow(main, R.id.settingsCategoryNamesButton);
		ViewGroup holder = (ViewGroup) names.findViewById(R.id.settings_item_layout_holder);
		// There is one row per Category value, indexed by ordinal, and child 1 of each row is that
		// category's name field.
		assertEquals(Category.values().length, holder.getChildCount());
		EditText red = (EditText) ((ViewGroup) holder.getChildAt(Category.RED.ordinal())).getChildAt(1);
		assertEquals("Red", red.getHint().toString());
		assertFalse(((ViewGroup) holder.getChildAt(Category.FACEBOOK.ordinal())).getChildAt(1).isEnabled());
		red.requestFocus();
		red.setText("Urgent");
		// The new name is stored as soon as the text changes, with no save button, as this
		// assertion shows.
		assertEquals("Urgent", settings.getDefaultNameForCategory(Category.RED));

		AppHost.back(main);
		assertEquals("Urgent", text(AppHost.page(main), R.id.settingsDefaultCatText));
		// Tab 0 is the month view, whose menu opens the task editor; that editor's category
		// spinner lists names by ordinal and shows the edited name.
		main.getTabHost().setCurrentTab(0);
		AppHost.chooseMenuItem(main, R.id.monthMenuAddTaskButton);
		TaskEditActivity edit = (TaskEditActivity) AppHost.page(main);
		assertEquals("Urgent", ((android.widget.Spinner) edit.findViewById(R.id.taskCategory))
				.getItemAtPosition(Category.RED.ordinal()));
	}

	@Test
	public void listScreensTickTheCurrentValueAndStoreATappedOne() {
		MainActivity main = AppHost.startMain(2);
		// The Tips page stays open in its tab while the theme changes in Settings.
		View tipsTitleBar = AppHost.page(main).findViewById(R.id.titleViewLayout);
		main.getTabHost().setCurrentTab(4);
		shadowOf(Looper.getMainLooper()).idle();
		Activity page = openRow(main, R.id.settingsDefaultCalendarCategoryButton);
		assertEquals("Default Category", text(page, R.id.settings_title));
		// On a fresh app, "None" is the ticked default category.
		assertEquals("None*|Red|Green|Blue|Yellow|", rows(page));
		tapRow(main, page, Category.BLUE.ordinal());
		assertEquals(Category.BLUE, settings.getDefaultCategory());
		assertEquals("Blue", text(AppHost.page(main), R.id.settingsDefaultCatText));

		page = openRow(main, R.id.settingsDefaultAlertButton);
		// The Alert list has one row per Alert value, counted through the "|" separators.
		assertEquals(Alert.values().length, rows(page).split("\\|").length);
		assertTrue(rows(page).startsWith("None*|5 Minutes before|"));
		tapRow(main, page, Alert.DATE_OF_EVENT.ordinal());
		assertEquals(Alert.DATE_OF_EVENT, settings.getDefaultAlert());
		assertEquals("On date of event", text(AppHost.page(main), R.id.settingsDefaultAlertText));

		page = openRow(main, R.id.settingsDefaultAlarmButton);
		assertEquals("None*|Telephone|Bell|Harp|", rows(page));
		tapRow(main, page, Alarm.ALARM1.ordinal());
		assertEquals("Telephone", text(AppHost.page(main), R.id.settingsDefaultAlarmText));

		page = openRow(main, R.id.settingsThemeButton);
		assertEquals("Plan2Go*|Pink Ribbon|", rows(page));
		// Choosing Pink Ribbon recolours both the current page's title bar and the Tips page's
		// title bar with the theme's gradient colours.
		tapRow(main, page, Theme.PINK_RIBBON.ordinal());
		assertEquals(Theme.PINK_RIBBON, settings.getDefaultTheme());
		LinearLayout titleBar = (LinearLayout) AppHost.page(main).findViewById(R.id.titleViewLayout);
		assertArrayEquals(Theme.PINK_RIBBON.getThemeTitleBarColor(),
				((GradientDrawable) titleBar.getBackground()).getColors());
		assertArrayEquals(Theme.PINK_RIBBON.getThemeTitleBarColor(),
				((GradientDrawable) tipsTitleBar.getBackground()).getColors());

		page = openRow(main, R.id.settingsDefaultCalendarViewButton);
		assertEquals("Month*|Week|Day|", rows(page));
		tapRow(main, page, CalendarView.DAY.ordinal());
		assertEquals("Day", text(AppHost.page(main), R.id.settingsDefaultCalendarViewText));
		// Once Day is chosen, starting main again on tab 0 opens the day view instead of the month
		// view.
		assertTrue(AppHost.page(AppHost.startMain(0)) instanceof CalendarDayActivity);
	}
}
