/*
 * Chooses the category new calendar items start with. Rows are built from the Category values in
 * order, each with a square colour swatch, the name SettingsManager gives that category and a
 * check mark on the stored default. The tapped row's tag carries its Category to onClick, which
 * saves it through SettingsManager and finishes. The theme colours the title bar on every resume.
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
import com.zalratra.lanbetec.model.Category;

/**
 * Lists every Category but Facebook, which only imported Facebook items get, with its swatch and
 * current name. Tapping a row stores the default category and closes the screen.
 */
public class DefaultCalendarCategory extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_item_base_layout);
		
		TextView settings_title = (TextView) findViewById(R.id.settings_title);
		settings_title.setText("Default Category");
		TextView settings_item_title_text = (TextView) findViewById(R.id.settings_item_title_text);
		settings_item_title_text.setText("Touch to set default category");
		LinearLayout settingsLayoutHolder = (LinearLayout) findViewById(R.id.settings_item_layout_holder);
		
		for(Category category : Category.values())
		{
			// Skipping here leaves Facebook with no row and no click path, so it cannot be picked
			// as the default from this screen.
			if(category == Category.FACEBOOK) continue;
			LinearLayout itemLayout = new LinearLayout(this);
			itemLayout.setOnClickListener(this);
			// onClick casts this tag back to Category.
			itemLayout.setTag(category);
			itemLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The -1 dp bottom margin, for example -2 px at density 2.0, overlaps each row with
			// the next by that much.
			itemLayoutParams.bottomMargin = (int) (-1 * getResources().getDisplayMetrics().density);
			itemLayout.setLayoutParams(itemLayoutParams);
			// The background depends on the row's ordinal position among all categories. Facebook,
			// the last one, is left out, so the row before it is the bottom one.
			if(Category.values().length == 1)
			{
				itemLayout.setBackgroundResource(R.drawable.rounded_corner_row_single);
			}
			else
			{
				// With five categories ending in Facebook, ordinals 0 to 3 get rows: 0 gets the
				// top shape, 1 and 2 the middle shape, and 3, which equals length minus 2, the
				// bottom shape.
				if(category.ordinal() == 0)
				{
					itemLayout.setBackgroundResource(R.drawable.rounded_corner_row_top);	
				}
				else if(category.ordinal() == Category.values().length - 2)
				{
					itemLayout.setBackgroundResource(R.drawable.rounded_corner_row_bottom);
				}
				else
				{
					itemLayout.setBackgroundResource(R.drawable.rounded_corner_row_middle);
				}
			}
			
			settingsLayoutHolder.addView(itemLayout);
			
			// A 12 dp square swatch, for example 24 px at density 2.0, with a 12 dp gap before the
			// name.
			int categoryColorViewSize = (int) (12 * getResources().getDisplayMetrics().density);
			View categoryColorView = new View(DefaultCalendarCategory.this);
			LinearLayout.LayoutParams categoryColorViewLayoutParams = new LinearLayout.LayoutParams(categoryColorViewSize, categoryColorViewSize);
			categoryColorViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			categoryColorViewLayoutParams.rightMargin = (int) (12 * getResources().getDisplayMetrics().density);
			categoryColorView.setLayoutParams(categoryColorViewLayoutParams);
			// A GradientDrawable with only a solid colour and a rectangle shape fills the swatch
			// with the category colour.
			GradientDrawable box = new GradientDrawable();
			box.setColor(category.getColor());
			box.setShape(GradientDrawable.RECTANGLE);
			categoryColorView.setBackgroundDrawable(box);
			
			itemLayout.addView(categoryColorView);
			
			TextView itemNameView = new TextView(this);
			// Shows the name as stored in settings, so a name edited through
			// setDefaultNameForCategory appears here.
			itemNameView.setText(SettingsManager.getInstance(this).getDefaultNameForCategory(category));
			itemNameView.setTextColor(Color.BLACK);
			LinearLayout.LayoutParams itemNameViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemNameViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			itemNameViewLayoutParams.weight = 1;
			itemNameView.setLayoutParams(itemNameViewLayoutParams);
			itemLayout.addView(itemNameView);
			
			// Only the stored default gets the check mark. If that default were Facebook, no row
			// would show one.
			if(SettingsManager.getInstance(this).getDefaultCategory() == category)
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
		Category newDefault = (Category) v.getTag();
		SettingsManager.getInstance(this).setDefaultCategory(newDefault);
		// The screen closes right after saving, so the check mark here is never redrawn, and
		// reopening rebuilds it.
		finish();
	}
	
	public void setTitleBar()
	{
		LinearLayout layout = (LinearLayout) findViewById(R.id.settings_title_layout);
		int[] colors = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
		// The title bar gradient runs from top to bottom over the theme's colours.
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		layout.setBackgroundDrawable(gradientBG);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a theme change made on another screen is picked up.
		setTitleBar();     
	}

}
