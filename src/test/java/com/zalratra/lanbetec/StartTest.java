/*
 * Checks the first launch and a later launch. The first runs IntroThemeSelectionScreen, where a
 * theme button stores the theme, then LaunchRegistrationActivity, whose skip leads to MainActivity
 * with five tabs opened on the month page. Once a theme is stored, a new IntroScreenActivity leads
 * to the theme splash and then straight to the main screen.
 */
package com.zalratra.lanbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalratra.lanbetec.calendar.CalendarMonthActivity;
import com.zalratra.lanbetec.model.Theme;
import com.zalratra.lanbetec.settings.SettingsManager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Returns the drawable resource id the tab's image was created from, so tests can tell a tab's
	 * "on" image from its "off" one.
	 */
	private static int tabImage(MainActivity main, int index) {
		ImageView image = (ImageView) main.getTabWidget().getChildTabViewAt(index)
				.findViewById(R.id.tabImageView);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstRunStoresThemeSkipsRegistrationAndOpensTheMonthTab() {
		Activity chooser = AppHost.launch();
		assertTrue(chooser instanceof IntroThemeSelectionScreen);
		chooser.findViewById(R.id.themeSelectPinkButton).performClick();
		SettingsManager settings = SettingsManager.getInstance(chooser);
		assertEquals(Theme.PINK_RIBBON, settings.getDefaultTheme());
		assertTrue(settings.isThemeSelected());

		Activity registration = AppHost.follow(chooser);
		assertTrue(registration instanceof LaunchRegistrationActivity);
		registration.findViewById(R.id.launchRegSkipButton).performClick();
		MainActivity main = (MainActivity) AppHost.follow(registration);
		assertFalse(settings.getIsRegistered());

		assertEquals(5, main.getTabWidget().getTabCount());
		// The first tab's page is the month calendar, titled with the full month name and year of
		// today.
		CalendarMonthActivity month = (CalendarMonthActivity) AppHost.page(main);
		Calendar today = Calendar.getInstance();
		assertEquals(DateUtils.getMonthString(today.get(Calendar.MONTH), DateUtils.LENGTH_LONG)
				+ " " + today.get(Calendar.YEAR),
				((TextView) month.findViewById(R.id.calendarMonthTitle)).getText().toString());
		// The first child of the flipper is the month grid: one row per week, 5 or 6 depending on
		// how the month falls, each holding 7 day cells.
		ViewGroup grid = (ViewGroup) ((ViewFlipper) month.findViewById(R.id.calendarMonthHolder))
				.getChildAt(0);
		int weeks = grid.getChildCount();
		assertTrue(weeks == 5 || weeks == 6);
		assertEquals(7, ((ViewGroup) grid.getChildAt(0)).getChildCount());

		// The selected tab shows its "on" image; switching to tab 2 turns tab 0 off and tab 2 on.
		assertEquals(R.drawable.tab_calendar_on, tabImage(main, 0));
		main.getTabHost().setCurrentTab(2);
		assertEquals(R.drawable.tab_calendar_off, tabImage(main, 0));
		assertEquals(R.drawable.tab_tips_on, tabImage(main, 2));
	}

	@Test
	public void classicButtonStoresPlan2GoAndLaterRunsShowTheThemeSplash() {
		Activity chooser = AppHost.launch();
		chooser.findViewById(R.id.themeSelectClassicButton).performClick();
		assertEquals(Theme.MOVERS_AND_SHAKERS, SettingsManager.getInstance(chooser).getDefaultTheme());
		assertTrue(AppHost.follow(chooser) instanceof LaunchRegistrationActivity);

		// The next launch skips the chooser: the theme splash, then the main screen.
		Robolectric.buildActivity(IntroScreenActivity.class).setup();
		// Because the theme is already stored, the launch goes to the theme splash instead of the
		// chooser.
		Activity splash = AppHost.next();
		assertTrue(splash instanceof IntroThemeScreenActivity);
		assertEquals(R.drawable.intro_screen, shadowOf(((ImageView) splash
				.findViewById(R.id.IntroThemeScreenView)).getDrawable()).getCreatedFromResId());
		assertTrue(AppHost.follow(splash) instanceof MainActivity);
	}
}
