/*
 * Lets the user choose which CalendarView the calendar opens with. It lists every CalendarView
 * value by display name and checks the one SettingsManager reports as the default. Each row
 * carries its value as a tag, and a tap saves that value and finishes the activity. The title bar
 * is redrawn from the theme's colours whenever the screen resumes.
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
import com.zalratra.lanbetec.model.CalendarView;

public class DefaultCalendarView extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_item_base_layout);
		
		TextView settings_title = (TextView) findViewById(R.id.settings_title);
		settings_title.setText("Default Calendar View");
		TextView settings_item_title_text = (TextView) findViewById(R.id.settings_item_title_text);
		settings_item_title_text.setText("Touch to set default calendar view");
		LinearLayout settingsLayoutHolder = (LinearLayout) findViewById(R.id.settings_item_layout_holder);
		
		for(CalendarView calendarView : CalendarView.values())
		{
			LinearLayout itemLayout = new LinearLayout(this);
			itemLayout.setOnClickListener(this);
			// onClick casts this tag back to CalendarView, so it must stay the enum value.
			itemLayout.setTag(calendarView);
			itemLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The negative one-dp bottom margin, for example -3 px at density 3.0, overlaps
			// neighbouring rows.
			itemLayoutParams.bottomMargin = (int) (-1 * getResources().getDisplayMetrics().density);
			itemLayout.setLayoutParams(itemLayoutParams);
			// With two views, ordinal 0 gets the top shape and 1 the bottom shape, and no middle
			// row exists. With one view, the single shape is used.
			if(CalendarView.values().length == 1)
			{
				itemLayout.setBackgroundResource(R.drawable.rounded_corner_row_single);
			}
			else
			{
				if(calendarView.ordinal() == 0)
				{
					itemLayout.setBackgroundResource(R.drawable.rounded_corner_row_top);	
				}
				else if(calendarView.ordinal() == CalendarView.values().length - 1)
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
			itemNameView.setText(calendarView.getDisplayName());
			itemNameView.setTextColor(Color.BLACK);
			LinearLayout.LayoutParams itemNameViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemNameViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			// Weight 1 lets the name take the remaining width, so a check image lands at the right
			// edge.
			itemNameViewLayoutParams.weight = 1;
			itemNameView.setLayoutParams(itemNameViewLayoutParams);
			itemLayout.addView(itemNameView);
			
			// Only the row matching the stored default view gets the check image.
			if(SettingsManager.getInstance(this).getDefaultCalendarView() == calendarView)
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
	
	public void setTitleBar()
	{
		LinearLayout layout = (LinearLayout) findViewById(R.id.settings_title_layout);
		int[] colors = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		// The title area gets a top-to-bottom gradient of the theme's title bar colours.
		layout.setBackgroundDrawable(gradientBG);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Called on every resume, so the title bar follows a theme changed elsewhere.
		setTitleBar();     
	}

	@Override
	public void onClick(View v) {
		CalendarView newDefault = (CalendarView) v.getTag();
		SettingsManager.getInstance(this).setDefaultCalendarView(newDefault);
		// Finishing right after saving means this list is not redrawn, and the next visit shows
		// the new check.
		finish();
	}
	
}
