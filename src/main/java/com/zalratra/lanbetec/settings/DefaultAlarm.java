/*
 * Shows one tappable row per Alarm value with its display name and puts a check mark on the alarm
 * SettingsManager holds as the default. Each row is tagged with its Alarm, so onClick reads the
 * choice from the tapped view, saves it and closes the screen. The title bar follows the theme on
 * each resume.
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
import com.zalratra.lanbetec.model.Alarm;

public class DefaultAlarm extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_item_base_layout);
		
		TextView settings_title = (TextView) findViewById(R.id.settings_title);
		settings_title.setText("Default Alarm");
		TextView settings_item_title_text = (TextView) findViewById(R.id.settings_item_title_text);
		settings_item_title_text.setText("Touch to set default alarm");
		LinearLayout settingsLayoutHolder = (LinearLayout) findViewById(R.id.settings_item_layout_holder);
		
		for(Alarm alarm : Alarm.values())
		{
			LinearLayout itemLayout = new LinearLayout(this);
			itemLayout.setOnClickListener(this);
			// onClick casts this tag back to Alarm, so the tag must stay the enum value.
			itemLayout.setTag(alarm);
			itemLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Pulls each row up by one dp, for example -3 px at density 3.0, so neighbouring rows
			// overlap by that amount.
			itemLayoutParams.bottomMargin = (int) (-1 * getResources().getDisplayMetrics().density);
			itemLayout.setLayoutParams(itemLayoutParams);
			// With four alarms, ordinal 0 gets the top shape, 1 and 2 the middle shape and 3 the
			// bottom shape. A lone value gets the single shape.
			if(Alarm.values().length == 1)
			{
				itemLayout.setBackgroundResource(R.drawable.rounded_corner_row_single);
			}
			else
			{
				if(alarm.ordinal() == 0)
				{
					itemLayout.setBackgroundResource(R.drawable.rounded_corner_row_top);	
				}
				else if(alarm.ordinal() == Alarm.values().length - 1)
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
			itemNameView.setText(alarm.getDisplayName());
			itemNameView.setTextColor(Color.BLACK);
			LinearLayout.LayoutParams itemNameViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemNameViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			// Weight 1 lets the name fill the row and pushes the check mark to the right edge.
			itemNameViewLayoutParams.weight = 1;
			itemNameView.setLayoutParams(itemNameViewLayoutParams);
			itemLayout.addView(itemNameView);
			
			// Only the row equal to the stored default gets a check image.
			if(SettingsManager.getInstance(this).getDefaultAlarm() == alarm)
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
		Alarm newDefault = (Alarm) v.getTag();
		SettingsManager.getInstance(this).setDefaultAlarm(newDefault);
		// Finishing returns to the previous screen without redrawing this list, and reopening the
		// screen reads the new default.
		finish();
	}
	
	public void setTitleBar()
	{
		LinearLayout layout = (LinearLayout) findViewById(R.id.settings_title_layout);
		int[] colors = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		// The gradient runs from top to bottom over the theme's title bar colours.
		layout.setBackgroundDrawable(gradientBG);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Recoloured on every resume, so a theme change made elsewhere shows here.
		setTitleBar();     
	}

}
