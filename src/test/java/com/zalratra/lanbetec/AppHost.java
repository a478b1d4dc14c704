package com.zalratra.lanbetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalratra.fueledeventkit.FueledEventKit;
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
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app on Robolectric the way the platform would: it starts the launcher activity, moves
 * the clock past each splash and builds every activity the app starts, until a screen waits for
 * the user.
 */
public final class AppHost {

	private AppHost() {
	}

	/** The app's singletons outlive a test inside Robolectric's sandbox; each test starts fresh. */
	public static void resetSingletons() {
		for (Class<?> c : new Class<?>[] { SettingsManager.class, FacebookManager.class,
				FueledEventKit.class, FilterManager.class }) {
			ReflectionHelpers.setStaticField(c, "sUniqueInstance", null);
		}
	}

	public static Activity launch() {
		return follow(Robolectric.buildActivity(IntroScreenActivity.class).setup().get());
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
