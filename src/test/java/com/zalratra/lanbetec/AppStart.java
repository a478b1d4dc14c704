package com.zalratra.lanbetec;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README: mvn -B test -Dtest=AppStart): hosts the app on Robolectric, launches the
 * launcher activity, follows it to the first screen that waits for the user, prints that screen's
 * class and visible texts and saves it as target/screens/<Activity>.png. The plain test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity screen = AppHost.launch();
		Activity page = AppHost.page(screen);
		String name = page.getClass().getSimpleName();
		File png = AppHost.savePng(screen, name);
		System.out.println("Screen: " + (page == screen ? name
				: screen.getClass().getSimpleName() + " > " + name));
		for (String text : AppHost.visibleTexts(screen.getWindow().getDecorView())) {
			System.out.println("  " + text.replace('\n', ' '));
		}
		System.out.println("Saved: " + png.getPath());
	}
}
