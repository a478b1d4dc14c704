package com.zalratra.lanbetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;
import com.zalratra.fueledeventkit.FueledEventKit;
import com.zalratra.lanbetec.db.DatabaseHelper;
import com.zalratra.lanbetec.facebook.FacebookManager;
import com.zalratra.lanbetec.filter.FilterManager;
import com.zalratra.lanbetec.settings.SettingsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServers;

/**
 * Runs the app on Robolectric the way the platform would: it starts the launcher activity, moves
 * the clock past each splash and builds every activity the app starts, until a screen waits for
 * the user.
 */
public final class AppHost {

	private AppHost() {
	}

	/** The app's singletons outlive a test inside Robolectric's sandbox; each test starts fresh. */
	private static void resetSingletons() {
		for (Class<?> c : new Class<?>[] { SettingsManager.class, FacebookManager.class,
				FueledEventKit.class, FilterManager.class }) {
			ReflectionHelpers.setStaticField(c, "sUniqueInstance", null);
		}
	}

	/**
	 * A fresh app: its singletons reset, a new calendar provider with one calendar, and the
	 * stand-in servers running with nothing kept.
	 */
	public static void freshApp() {
		resetSingletons();
		installCalendarProvider();
		try {
			StandInServers.start();
		} catch (Exception e) {
			throw new IllegalStateException("The stand-in servers did not start", e);
		}
	}

	/** Starts a fresh app from its launcher activity. */
	public static Activity launch() {
		freshApp();
		return follow(Robolectric.buildActivity(IntroScreenActivity.class).setup().get());
	}

	/** Opens the main screen on a tab, as the app does after its splash. */
	public static MainActivity startMain(int tabIndex) {
		return (MainActivity) start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(MainActivity.TAB_INDEX_EXTRA, tabIndex));
	}

	/** Registers the calendar provider stand-in with one writable, selected calendar. */
	private static void installCalendarProvider() {
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
		addCalendar("My Calendar", 700);
	}

	public static long addCalendar(String name, int accessLevel) {
		ContentValues values = new ContentValues();
		values.put("displayName", name);
		values.put("access_level", accessLevel);
		values.put("selected", 1);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(
				Uri.parse("content://" + CalendarProvider.AUTHORITY + "/calendars"), values);
		return Long.parseLong(uri.getLastPathSegment());
	}

	/** Moves the clock on and builds what the app started until nothing more starts. */
	public static Activity follow(Activity current) {
		for (Activity next = next(); next != null; next = next()) {
			current = next;
		}
		return current;
	}

	/** Moves the clock past any splash and builds the activity the app started, or null. */
	public static Activity next() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	/** Builds and resumes the activity that the intent names. */
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The app's database helper. */
	public static DatabaseHelper db() {
		return ((App) RuntimeEnvironment.getApplication()).getDBHelper();
	}

	/** The current tab's FueledTabActivityGroup. */
	private static FueledTabActivityGroup group(MainActivity main) {
		return (FueledTabActivityGroup) main.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Opens the options menu of the current tab as the platform does and picks the item. The
	 * group fills the menu on every other prepare, so a second prepare follows an empty one.
	 */
	public static void chooseMenuItem(MainActivity main, int itemId) {
		FueledTabActivityGroup group = group(main);
		Menu menu = new RoboMenu(group);
		group.onPrepareOptionsMenu(menu);
		if (menu.size() == 0) {
			group.onPrepareOptionsMenu(menu);
		}
		MenuItem item = menu.findItem(itemId);
		if (item == null) {
			throw new AssertionError("No menu item " + itemId + " on " + page(main));
		}
		group.onOptionsItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a page from the current one, inside the current tab's group, and returns it. */
	public static Activity open(MainActivity main, Class<? extends Activity> page, String extra,
			java.io.Serializable value) {
		Activity current = page(main);
		current.startActivity(new Intent(current, page).putExtra(extra, value));
		shadowOf(Looper.getMainLooper()).idle();
		return page(main);
	}

	/** Runs the main looper until the condition holds; background work finishes meanwhile. */
	public static void idleUntil(java.util.function.BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		throw new AssertionError("Timed out waiting");
	}

	/** Back, as the group receives it. */
	public static void back(MainActivity main) {
		group(main).onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page the user sees: through the current tab and its group down to the page. */
	public static Activity page(Activity activity) {
		while (true) {
			if (activity instanceof TabActivity) {
				activity = ((TabActivity) activity).getLocalActivityManager().getCurrentActivity();
			} else if (activity instanceof ActivityGroup) {
				activity = ((ActivityGroup) activity).getLocalActivityManager().getCurrentActivity();
			} else {
				return activity;
			}
		}
	}

	/** The texts of the visible TextViews (buttons included), in layout order. */
	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's window into a PNG (needs the NATIVE graphics mode). */
	public static File savePng(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
				Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
