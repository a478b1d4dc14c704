/*
 * Shows a splash layout for one second, then picks the next screen from a stored flag. If a theme
 * has already been chosen it opens the themed splash, and otherwise the theme-selection screen. In
 * both cases it then finishes itself with a fade transition.
 */
package com.zalratra.lanbetec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zalratra.lanbetec.settings.SettingsManager;

public class IntroScreenActivity extends Activity {

    protected boolean _active = true;
    /**
     * Delay in milliseconds, so 1000 gives one second before the posted runnable runs.
     */
    private static final int SPLASH_DISPLAY_TIME = 1000;

    /**
     * Called when the activity is first created. Opens the next screen and
     * finishes this one after SPLASH_DISPLAY_TIME.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_screen);

        // Launch the next screen and quit this activity after a delay
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // The selection screen sets this flag when either theme button is tapped, so only
                // a launch before any choice goes to selection.
                if (SettingsManager.getInstance(IntroScreenActivity.this).isThemeSelected()) {
                    Intent mainIntent = new Intent(
                            IntroScreenActivity.this.getApplicationContext(),
                            IntroThemeScreenActivity.class);
                    IntroScreenActivity.this.startActivity(mainIntent);

                } else {
                    Intent mainIntent = new Intent(
                            IntroScreenActivity.this.getApplicationContext(),
                            IntroThemeSelectionScreen.class);
                    IntroScreenActivity.this.startActivity(mainIntent);
                }

                // Finishing drops the splash from the back stack, so Back from the next screen
                // does not return here. overridePendingTransition is called right after finish so
                // the fade applies to this exit.
                IntroScreenActivity.this.finish();
                IntroScreenActivity.this.overridePendingTransition(
                        R.anim.fade_in, R.anim.fade_out);
            }
        }, SPLASH_DISPLAY_TIME);
    }

}
