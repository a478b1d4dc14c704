/*
 * Lets the user pick the default Alert. It builds one clickable row per Alert value, shows the
 * display name and checks the alert SettingsManager holds as the default. A tap reads the Alert
 * from the row's tag, saves it and finishes the activity. The title bar is repainted from the
 * current theme on each resume.
 */
package com.zalratra.lanbetec.settings;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.model.Alert;

public class DefaultAlert extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_item_base_layout);
		
		TextView settings_title = (TextView) findViewById(R.id.settings_title);
		settings_title.setText("Default Alert");
		TextView settings_item_title_text = (TextView) findViewById(R.id.settings_item_title_text);
		settings_item_title_text.setText("Touch to set default alert");
		LinearLayout settingsLayoutHolder = (LinearLayout) findViewById(R.id.settings_item_layout_holder);
		
		for(Alert alert : Alert.values())
		{
			LinearLayout itemLayout = new LinearLayout(this);
			itemLayout.setOnClickListener(this);
			// The tag is the only link from a tapped row back to its Alert, and onClick casts it.
			itemLayout.setTag(alert);
			itemLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The -1 dp bottom margin, for example -2 px at density 2.0, overlaps each row with
			// the next.
			itemLayoutParams.bottomMargin = (int) (-1 * getResources().getDisplayMetrics().density);
			itemLayout.setLayoutParams(itemLayoutParams);
			// For three alerts the ordinals 0, 1 and 2 get the top, middle and bottom shapes. A
			// single alert gets the single shape.
			if(Alert.values().length == 1)
			{
				itemLayout.setBackgroundResource(R.drawable.rounded_corner_row_single);
			}
			else
			{
				if(alert.ordinal() == 0)
				{
					itemLayout.setBackgroundResource(R.drawable.rounded_corner_row_top);	
				}
				else if(alert.ordinal() == Alert.values().length - 1)
				{
					itemLayout.setBackgroundResource(R.drawable.rounded_corner_row_bottom);
				}
				else
				{
					itemLayout.setBackgroundResource(R.drawable.rounded_corner_row_middle);
				}
			}
			
			settingsLayoutHolder.addView(itemLayout);
			
			TextView itemNameView = new TextView(this);
			itemNameView.setText(alert.getDisplayName());
			itemNameView.setTextColor(Color.BLACK);
			LinearLayout.LayoutParams itemNameViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemNameViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			// Weight 1 makes the name take the free width, so a check image sits at the far right.
			itemNameViewLayoutParams.weight = 1;
			itemNameView.setLayoutParams(itemNameViewLayoutParams);
			itemLayout.addView(itemNameView);
			
			// Compares against the stored default, so only that row gets a check mark.
			if(SettingsManager.getInstance(this).getDefaultAlert() == alert)
			{
				ImageView checkImageView = new ImageView(this);
		        checkImageView.setImageResource(R.drawable.btn_check);
		        LinearLayout.LayoutParams checkImageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        checkImageViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		        checkImageView.setLayoutParams(checkImageViewLayoutParams);
		        itemLayout.addView(checkImageView);
			}
			
		}
	}
	
	@Override
	public void onClick(View v) {
		Alert newDefault = (Alert) v.getTag();
		SettingsManager.getInstance(this).setDefaultAlert(newDefault);
		// Saving then finishing means this list is never redrawn, and the next visit rebuilds it
		// from settings.
		finish();
	}
	
	public void setTitleBar()
	{
		LinearLayout layout = (LinearLayout) findViewById(R.id.settings_title_layout);
		int[] colors = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		// Applies a top-to-bottom gradient of the theme's title bar colours.
		layout.setBackgroundDrawable(gradientBG);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on every resume so a theme changed elsewhere is shown.
		setTitleBar();     
	}

}
