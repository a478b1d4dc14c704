/*
 * Shows a help screen whose four buttons open a FAQ web page, a help email, a suggestion email and
 * a company web page, styled from the default theme that SettingsManager returns. onCreate
 * inflates the layout and binds views and click listeners once. onResume re-applies title bar,
 * button and tear image styling each time the screen returns, so a theme changed elsewhere shows
 * up here. onClick dispatches by view id to methods that build ACTION_SEND or ACTION_VIEW intents,
 * start them through the parent activity and log any exception instead of letting it escape.
 */
package com.zalratra.lanbetec.help;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.model.Theme;
import com.zalratra.lanbetec.settings.SettingsManager;

public class HelpActivity extends Activity implements View.OnClickListener {

	private Button helpWebsiteFAQsButton;
	private Button helpEmailUs;
	private Button helpSendSuggestionButton;
	private Button helpLanbeTecWebsiteButton;
	private ImageView tearImage;

	/**
	 * One drawable shared by all four buttons; setButtonsTheme changes it in place, so every
	 * button's background changes together.
	 */
	private GradientDrawable buttonBackground;

	// Contact addresses and websites
	private static final String EMAIL_HELP = "apphelp@planner.example";
	private static final String EMAIL_SUGGESTIONS = "suggestions@planner.example";
	private static final String WEBSITE_FAQS = "http://www.planner.example/iphoneapps/faqs.asp";
	private static final String WEBSITE_LANBETEC = "http://www.planner.example";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_layout);
		// Must run here, because onResume runs after onCreate and setButtonsTheme and the tear
		// image code use the fields bindViews assigns.
		bindViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Compared by enum name below; if the name matches neither branch, tearImage keeps the
		// image it already had.
		String theme = SettingsManager.getInstance(this).getDefaultTheme().name();

		setButtonsTheme();
		setTitleBar();

		if (theme.equals(Theme.MOVERS_AND_SHAKERS.name())) {
			tearImage.setImageResource(R.drawable.tear_movers);
		} else if (theme.equals(Theme.PINK_RIBBON.name())) {
			tearImage.setImageResource(R.drawable.tear_pink);
		}
	}

	public void setTitleBar() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.titleViewLayout);
		int[] colors = SettingsManager.getInstance(this).getDefaultTheme()
				.getThemeTitleBarColor();
		// The array is {start, end}, so the gradient runs from the theme's start color at the top
		// to its end color at the bottom.
		GradientDrawable gradientBG = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, colors);
		layout.setBackgroundDrawable(gradientBG);
	}

	public void bindViews() {
		helpWebsiteFAQsButton = (Button) findViewById(R.id.helpWebsiteFAQsButton);
		helpWebsiteFAQsButton.setOnClickListener(this);

		helpEmailUs = (Button) findViewById(R.id.helpEmailUs);
		helpEmailUs.setOnClickListener(this);

		helpSendSuggestionButton = (Button) findViewById(R.id.helpSendSuggestionButton);
		helpSendSuggestionButton.setOnClickListener(this);

		helpLanbeTecWebsiteButton = (Button) findViewById(R.id.helpLanbeTecWebsiteButton);
		helpLanbeTecWebsiteButton.setOnClickListener(this);

		tearImage = (ImageView) findViewById(R.id.tearImage);

		buttonBackground = new GradientDrawable();
	}

	public void setButtonsTheme() {
		int fillColor = SettingsManager.getInstance(this).getDefaultTheme()
				.getThemeButtonsFillColor();
		int strokeColor = SettingsManager.getInstance(this).getDefaultTheme()
				.getThemeButtonsStrokeColor();
		int strokeWidth = SettingsManager.getInstance(this).getDefaultTheme()
				.getThemeButtonsStrokeWidth();

		// Stroke width comes from the theme (4 for both Theme constants) and the corner radius is
		// 8 pixels.
		buttonBackground.setStroke(strokeWidth, strokeColor);
		buttonBackground.setColor(fillColor);
		buttonBackground.setShape(GradientDrawable.RECTANGLE);
		buttonBackground.setCornerRadius(8);

		helpWebsiteFAQsButton.setBackgroundDrawable(buttonBackground);
		helpEmailUs.setBackgroundDrawable(buttonBackground);
		helpSendSuggestionButton.setBackgroundDrawable(buttonBackground);
		helpLanbeTecWebsiteButton.setBackgroundDrawable(buttonBackground);

	}

	public void sendHelpEmail() {
		try {
			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			// EXTRA_EMAIL takes an array of recipients; only the recipient is filled in, so
			// subject and body are left to the user.
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { EMAIL_HELP });

			// The chooser lets the user pick a mail app; if there is no parent or no app can
			// handle it, the exception is caught and logged at debug level.
			getParent().startActivity(
					Intent.createChooser(emailIntent, "Send email..."));
		} catch (Exception e) {
			Log.d("HelpActivity",
					"Error starting email client. See stacktrace below: " + e);
		}
	}

	public void sendSuggestionEmail() {
		try {
			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { EMAIL_SUGGESTIONS });

			getParent().startActivity(
					Intent.createChooser(emailIntent, "Send email..."));
		} catch (Exception e) {
			Log.d("HelpActivity",
					"Error starting email client. See stacktrace below: " + e);
		}
	}

	public void launchFAQsWebsite() {
		try {
			Uri uriUrl = Uri.parse(WEBSITE_FAQS);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);

			// Any failure here is printed with its stack trace and the help screen stays open.
			getParent().startActivity(launchBrowser);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void launchLanbeTecWebsite() {
		try {
			Uri uriUrl = Uri.parse(WEBSITE_LANBETEC);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);

			getParent().startActivity(launchBrowser);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		// Ids are checked one after another; a click from any other view does nothing.
		if (v.getId() == R.id.helpWebsiteFAQsButton) {
			launchFAQsWebsite();
		} else if (v.getId() == R.id.helpEmailUs) {
			sendHelpEmail();
		} else if (v.getId() == R.id.helpSendSuggestionButton) {
			sendSuggestionEmail();
		} else if (v.getId() == R.id.helpLanbeTecWebsiteButton) {
			launchLanbeTecWebsite();
		}

	}

}
