/*
 * First-run theme picker with a styled title, an explanatory text and two buttons. Each button
 * stores its Theme as the default in SettingsManager and marks the choice as made, so the first
 * splash skips this screen on later launches. It then opens the registration screen and finishes.
 * bindViews must run after setContentView, because it looks up views in the inflated layout and
 * wires both buttons to this activity's onClick.
 */
package com.zalratra.lanbetec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalratra.lanbetec.model.Theme;
import com.zalratra.lanbetec.settings.SettingsManager;

public class IntroThemeSelectionScreen extends Activity implements View.OnClickListener {

    TextView introThemeTextView;
    Button themeSelectMoversButton;
    Button themeSelectPinkButton;
    /**
     * Built once in bindViews and reused by both buttons.
     */
    Intent registrationIntent;
    TextView themeSelectTitle;

    /**
     * Called when the activity is first created. Lets the user pick a theme
     * before moving on to registration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro_theme_selection_layout);

        bindViews();

        float scale = getResources().getDisplayMetrics().density;
        // Density converts dp to pixels. 5 dp at density 2.0 gives (int)(5.0f*2.0)=10 px on every
        // side. The int cast truncates, so density 1.5 gives 7 rather than 7.5.
        int padding = (int)(5.0f*scale);
        themeSelectTitle.setPadding(padding, padding, padding, padding);

        // Must follow bindViews, since it styles themeSelectTitle, which bindViews assigns.
        setTitleBarColor();

        introThemeTextView = (TextView) findViewById(R.id.introThemeTextView);
        introThemeTextView.setText(Html.fromHtml("You have a choice of two themes: <br />  <b>Plan2Go</b> or <b>Pink Ribbon</b>. <br /> Simply toggle between them in the settings selection."));
    }

    public void bindViews() {
        introThemeTextView = (TextView) findViewById(R.id.introThemeTextView);
        themeSelectTitle = (TextView) findViewById(R.id.themeSelectTitle);
        themeSelectMoversButton = (Button) findViewById(R.id.themeSelectClassicButton);
        themeSelectMoversButton.setOnClickListener(this);
        themeSelectPinkButton = (Button) findViewById(R.id.themeSelectPinkButton);
        themeSelectPinkButton.setOnClickListener(this);
        registrationIntent = new Intent(getApplicationContext(),
                LaunchRegistrationActivity.class);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {

        // Both branches store the theme before marking the choice, then finish so Back from
        // registration does not return to the picker. A click from any other view does nothing.
        if (v.getId() == R.id.themeSelectClassicButton) {
            SettingsManager.getInstance(getApplicationContext()).setDefaultTheme(Theme.MOVERS_AND_SHAKERS);
            SettingsManager.getInstance(getApplicationContext()).setThemeSelected();
            startActivity(registrationIntent);
            IntroThemeSelectionScreen.this.finish();
        } else if (v.getId() == R.id.themeSelectPinkButton) {
            SettingsManager.getInstance(getApplicationContext()).setDefaultTheme(Theme.PINK_RIBBON);
            SettingsManager.getInstance(getApplicationContext()).setThemeSelected();
            startActivity(registrationIntent);
            IntroThemeSelectionScreen.this.finish();
        }
    }

    public void setTitleBarColor() {

        // The title uses the MOVERS_AND_SHAKERS colour array no matter which default is stored.
        int[] colors = Theme.MOVERS_AND_SHAKERS.getThemeTitleBarColor();
        // The colour array is spread from top to bottom across the title background.
        GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

        themeSelectTitle.setBackgroundDrawable(gradientBG);
    }
}
