/*
 * Hosts the app's five-tab main screen. onCreate builds each tab as a FueledTabActivityGroup whose
 * root activity class travels in ROOT_ACTIVITY_EXTRA, and the calendar tab's root is picked from
 * the stored default calendar view. A tab-change listener swaps every tab icon between its on and
 * off drawable. TAB_INDEX_EXTRA on the launching intent or a later intent selects the open tab.
 * Each resume starts TaskSyncService, and onStart and onStop open and close a Flurry session.
 */
package com.zalratra.lanbetec;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.flurry.android.FlurryAgent;
import com.zalratra.lanbetec.calendar.CalendarDayActivity;
import com.zalratra.lanbetec.calendar.CalendarMonthActivity;
import com.zalratra.lanbetec.calendar.CalendarWeekActivity;
import com.zalratra.lanbetec.help.HelpActivity;
import com.zalratra.lanbetec.settings.SettingsActivity;
import com.zalratra.lanbetec.settings.SettingsManager;
import com.zalratra.lanbetec.sync.TaskSyncService;
import com.zalratra.lanbetec.tasks.TasksActivity;
import com.zalratra.lanbetec.tips.TipsActivity;

import java.io.Serializable;

public class MainActivity extends TabActivity {

	private TabHost mTabHost;
	/**
	 * Zero-based index of the tab to open, read from the launching intent in onCreate and from
	 * later intents in onNewIntent; when it is absent, index 0, the calendar tab, is used.
	 */
	public static final String TAB_INDEX_EXTRA = "tabIndexExtra";

	// Switches to the tab requested by the new intent
	@Override
	protected void onNewIntent(Intent newIntent) {
		
		super.onNewIntent(newIntent);
		int tabIndex = newIntent.getIntExtra(TAB_INDEX_EXTRA, 0);
		// Relies on mTabHost having been built in onCreate; the listener registered there updates
		// the icons for the newly selected tab.
		mTabHost.setCurrentTab(tabIndex);

	}

	/**
	 * Default calendar view name from SettingsManager, set in onCreate; getDefaultCalendarView
	 * compares it against view names, so it must be assigned before the calendar tab is built.
	 */
	public String defaultCalendarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		defaultCalendarView = SettingsManager.getInstance(this)
				.getDefaultCalendarView().toString();

		/*
		 * We will now build the tabs and populate them with activities.
		 */
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		TabHost.TabSpec spec;

		// Calendar Tab
		Intent intentCalendar = new Intent(this, FueledTabActivityGroup.class);
		// The root activity is passed as a Class object, which is Serializable, so it fits the
		// Serializable overload of putExtra.
		intentCalendar.putExtra(FueledTabActivityGroup.ROOT_ACTIVITY_EXTRA, getDefaultCalendarView());
		// Only the calendar tab starts with its on icon, matching tab 0 being selected first; the
		// other four start with their off icons.
		spec = mTabHost
				.newTabSpec("1")
				.setIndicator(
						prepareTabView(this.getResources().getDrawable(
								R.drawable.tab_calendar_on)))
				.setContent(intentCalendar);
		mTabHost.addTab(spec);
		// Tasks Tab
		Intent intentTasks = new Intent(this, FueledTabActivityGroup.class);
		intentTasks.putExtra(FueledTabActivityGroup.ROOT_ACTIVITY_EXTRA, TasksActivity.class);
		spec = mTabHost
				.newTabSpec("2")
				.setIndicator(
						prepareTabView(this.getResources().getDrawable(R.drawable.tab_tasks_off)))
				.setContent(intentTasks);
		mTabHost.addTab(spec);

		// Tips Tab
		Intent intentTips = new Intent(this, FueledTabActivityGroup.class);
		intentTips.putExtra(FueledTabActivityGroup.ROOT_ACTIVITY_EXTRA, TipsActivity.class);
		spec = mTabHost
				.newTabSpec("3")
				.setIndicator(
						prepareTabView(this.getResources().getDrawable(R.drawable.tab_tips_off)))
				.setContent(intentTips);
		mTabHost.addTab(spec);

		// Help Tab
		Intent intentHelp = new Intent(this, FueledTabActivityGroup.class);
		intentHelp.putExtra(FueledTabActivityGroup.ROOT_ACTIVITY_EXTRA, HelpActivity.class);
		spec = mTabHost
				.newTabSpec("4")
				.setIndicator(
						prepareTabView(this.getResources().getDrawable(R.drawable.tab_help_off)))
				.setContent(intentHelp);
		mTabHost.addTab(spec);

		// Settings Tab
		Intent intentSettings = new Intent(this, FueledTabActivityGroup.class);
		intentSettings.putExtra(FueledTabActivityGroup.ROOT_ACTIVITY_EXTRA, SettingsActivity.class);
		spec = mTabHost
				.newTabSpec("5")
				.setIndicator(
						prepareTabView(this.getResources().getDrawable(R.drawable.tab_settings_off)))
				.setContent(intentSettings);
		mTabHost.addTab(spec);

		// Tab ids "1" to "5" correspond to child tab indexes 0 to 4 used by the setTab...On
		// helpers; each branch turns exactly one icon on and the other four off, so a new tab
		// needs its own id, branch and helper.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("1")) {
					setTabCalendarOn(true);
					setTabTasksOn(false);
					setTabTipsOn(false);
					setTabHelpOn(false);
					setTabSettingsOn(false);
				} else if (tabId.equals("2")) {
					setTabCalendarOn(false);
					setTabTasksOn(true);
					setTabTipsOn(false);
					setTabHelpOn(false);
					setTabSettingsOn(false);
				} else if (tabId.equals("3")) {
					setTabCalendarOn(false);
					setTabTasksOn(false);
					setTabTipsOn(true);
					setTabHelpOn(false);
					setTabSettingsOn(false);
				} else if (tabId.equals("4")) {
					setTabCalendarOn(false);
					setTabTasksOn(false);
					setTabTipsOn(false);
					setTabHelpOn(true);
					setTabSettingsOn(false);
				} else if (tabId.equals("5")) {
					setTabCalendarOn(false);
					setTabTasksOn(false);
					setTabTipsOn(false);
					setTabHelpOn(false);
					setTabSettingsOn(true);
				}
			}
		});
		// Open the tab requested by the launching intent
		int tabIndex = getIntent().getIntExtra(TAB_INDEX_EXTRA, 0);
		// The listener is registered before this call, so choosing a tab other than the current
		// one also swaps the icons; for index 0 the tab is already current and the initial icons
		// already match.
		mTabHost.setCurrentTab(tabIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only on first creation, so the sync service is asked to start
		// each time the screen returns to the foreground; a service that is already running
		// receives another start command instead of a second instance.
		final Intent svcIntent = new Intent(this, TaskSyncService.class);
		startService(svcIntent);        
	}

	/**
	 * Inflates a fresh tabs layout with no parent for one tab indicator; the setTab...On helpers
	 * later find the same tabImageView inside each indicator to change its drawable.
	 */
	private View prepareTabView(Drawable drawable) {
		View view = LayoutInflater.from(this).inflate(R.layout.tabs, null);
		ImageView iv = (ImageView) view.findViewById(R.id.tabImageView);
		iv.setImageDrawable(drawable);
		return view;
	}

	/**
	 * Chooses the calendar on or off drawable for the indicator at child index 0; the helpers
	 * below do the same for indexes 1 to 4.
	 */
	private void setTabCalendarOn(boolean on) {
		if (on) {
			ImageView iv = (ImageView) mTabHost.getTabWidget()
					.getChildTabViewAt(0).findViewById(R.id.tabImageView);
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.tab_calendar_on));
		} else {
			ImageView iv = (ImageView) mTabHost.getTabWidget()
					.getChildTabViewAt(0).findViewById(R.id.tabImageView);
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.tab_calendar_off));
		}
	}

	private void setTabTasksOn(boolean on) {
		if (on) {
			ImageView iv = (ImageView) mTabHost.getTabWidget()
					.getChildTabViewAt(1).findViewById(R.id.tabImageView);
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.tab_tasks_on));
		} else {
			ImageView iv = (ImageView) mTabHost.getTabWidget()
					.getChildTabViewAt(1).findViewById(R.id.tabImageView);
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.tab_tasks_off));
		}
	}

	private void setTabTipsOn(boolean on) {
		if (on) {
			ImageView iv = (ImageView) mTabHost.getTabWidget()
					.getChildTabViewAt(2).findViewById(R.id.tabImageView);
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.tab_tips_on));
		} else {
			ImageView iv = (ImageView) mTabHost.getTabWidget()
					.getChildTabViewAt(2).findViewById(R.id.tabImageView);
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.tab_tips_off));

		}
	}

	private void setTabHelpOn(boolean on) {
		if (on) {
			ImageView iv = (ImageView) mTabHost.getTabWidget()
					.getChildTabViewAt(3).findViewById(R.id.tabImageView);
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.tab_help_on));

		} else {
			ImageView iv = (ImageView) mTabHost.getTabWidget()
					.getChildTabViewAt(3).findViewById(R.id.tabImageView);
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.tab_help_off));

		}
	}

	private void setTabSettingsOn(boolean on) {
		if (on) {
			ImageView iv = (ImageView) mTabHost.getTabWidget()
					.getChildTabViewAt(4).findViewById(R.id.tabImageView);
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.tab_settings_on));

		} else {
			ImageView iv = (ImageView) mTabHost.getTabWidget()
					.getChildTabViewAt(4).findViewById(R.id.tabImageView);
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.tab_settings_off));

		}
	}

	/**
	 * Maps the stored name to a calendar activity class: "WEEK" gives CalendarWeekActivity, "DAY"
	 * gives CalendarDayActivity, and "MONTH" or any other name falls back to
	 * CalendarMonthActivity.
	 */
	public Serializable getDefaultCalendarView() {
		Serializable calendarView = null;
		if (defaultCalendarView.equals("MONTH"))
			calendarView = CalendarMonthActivity.class;
		else if (defaultCalendarView.equals("WEEK"))
			calendarView = CalendarWeekActivity.class;
		else if (defaultCalendarView.equals("DAY"))
			calendarView = CalendarDayActivity.class;
		else
			calendarView = CalendarMonthActivity.class;
		return calendarView;
	}
    
	/** (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		// Paired with onEndSession in onStop, so each period in which this activity is started
		// counts as one analytics session.
		super.onStart();
		// Flurry Start Event Tracking
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");

	}
	/** (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Flurry End Event Tracking
		FlurryAgent.onEndSession(this);
	}
}
