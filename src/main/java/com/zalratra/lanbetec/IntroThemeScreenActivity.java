/*
 * Themed splash, reached from the first splash once a theme has been chosen. It reads the default
 * theme from SettingsManager and shows the matching image. After five seconds it opens
 * MainActivity and finishes itself with a fade.
 */
package com.zalratra.lanbetec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.zalratra.lanbetec.model.Theme;
import com.zalratra.lanbetec.settings.SettingsManager;

public class IntroThemeScreenActivity extends Activity {

    /**
     * Milliseconds, so 5000 keeps the themed image up for five seconds.
     */
    private static final int SPLASH_DISPLAY_TIME = 5000;

    /**
     * Called when the activity is first created. Shows the selected theme's
     * screen, then opens the main activity and finishes this one after
     * SPLASH_DISPLAY_TIME.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Themes are compared by enum name, the constant's identifier such as PINK_RIBBON.
        String theme = SettingsManager.getInstance(this).getDefaultTheme().name();

        setContentView(R.layout.intro_theme_screen);

        ImageView introThemeScreenView = (ImageView)this.findViewById(R.id.IntroThemeScreenView);

        Log.d("IntroThemeScreen","Theme selected: "+theme);
        // Only these two themes set an image. Any other theme leaves the ImageView with whatever
        // the layout gives it.
        if(theme.equals(Theme.MOVERS_AND_SHAKERS.name())){
            introThemeScreenView.setImageResource(R.drawable.intro_screen);
        }else if(theme.equals(Theme.PINK_RIBBON.name())){
            introThemeScreenView.setImageResource(R.drawable.theme_screen_pink_ribbon);
        }

        // Launch the main activity and quit this activity after a delay
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent mainIntent = new Intent(IntroThemeScreenActivity.this.getApplicationContext(),
                        MainActivity.class);
                IntroThemeScreenActivity.this.startActivity(mainIntent);
                // Finishing removes this screen from the back stack, so Back in the main activity
                // does not return to the splash. The transition override follows finish so the
                // fade is used when leaving.
                IntroThemeScreenActivity.this.finish();
                IntroThemeScreenActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }, SPLASH_DISPLAY_TIME);
    }

}
