/*
 * Lets the user rename categories, with one row per Category holding a colour swatch and a name
 * field. Focusing a field stores its category in mCurrCategoryEditing. Each later text change then
 * writes the whole field text to SettingsManager as that category's name. The current name is
 * shown only as the hint, so fields open empty. The title bar is recoloured from the theme on each
 * resume.
 */
package com.zalratra.lanbetec.settings;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.model.Category;

public class CategoryNames extends Activity implements TextWatcher, View.OnFocusChangeListener {
	
	/**
	 * Set from the focused field's tag and null until a field first gains focus, so text events
	 * before any focus save nothing.
	 */
	Category mCurrCategoryEditing;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_item_base_layout);
		
		TextView settings_title = (TextView) findViewById(R.id.settings_title);
		settings_title.setText("Category Names");
		TextView settings_item_title_text = (TextView) findViewById(R.id.settings_item_title_text);
		settings_item_title_text.setText("Touch to edit category name");
		LinearLayout settingsLayoutHolder = (LinearLayout) findViewById(R.id.settings_item_layout_holder);
		
		for(Category category : Category.values())
		{
			LinearLayout categoryNameLayout = new LinearLayout(this);
			categoryNameLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams categoryNameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// A negative bottom margin of one dp, for example -2 px at density 2.0, makes
			// neighbouring rows overlap by that much.
			categoryNameLayoutParams.bottomMargin = (int) (-1 * getResources().getDisplayMetrics().density);
			categoryNameLayout.setLayoutParams(categoryNameLayoutParams);
			// The row shape comes from the ordinal. With three categories, ordinal 0 gets the top
			// shape, 1 the middle shape and 2 the bottom shape.
			if(Category.values().length == 1)
			{
				categoryNameLayout.setBackgroundResource(R.drawable.rounded_corner_row_single);
			}
			else
			{
				if(category.ordinal() == 0)
				{
					categoryNameLayout.setBackgroundResource(R.drawable.rounded_corner_row_top);	
				}
				else if(category.ordinal() == Category.values().length - 1)
				{
					categoryNameLayout.setBackgroundResource(R.drawable.rounded_corner_row_bottom);
				}
				else
				{
					categoryNameLayout.setBackgroundResource(R.drawable.rounded_corner_row_middle);
				}
			}
			
			settingsLayoutHolder.addView(categoryNameLayout);
			
			// 12 dp converted to pixels, so at density 1.5 the swatch is 18 px square.
			int categoryColorViewSize = (int) (12 * getResources().getDisplayMetrics().density);
			View categoryColorView = new View(CategoryNames.this);
			LinearLayout.LayoutParams categoryColorViewLayoutParams = new LinearLayout.LayoutParams(categoryColorViewSize, categoryColorViewSize);
			categoryColorViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			categoryColorViewLayoutParams.rightMargin = (int) (12 * getResources().getDisplayMetrics().density);
			categoryColorView.setLayoutParams(categoryColorViewLayoutParams);
			categoryColorView.setBackgroundColor(category.getColor());
			
			categoryNameLayout.addView(categoryColorView);
			
			EditText categoryNameField = new EditText(CategoryNames.this);
			categoryNameField.setOnFocusChangeListener(this);
			categoryNameField.addTextChangedListener(this);
			// onFocusChange reads this tag to learn which category the field edits.
			categoryNameField.setTag(category);
			categoryNameField.setHint(SettingsManager.getInstance(CategoryNames.this).getDefaultNameForCategory(category));
			categoryNameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			LinearLayout.LayoutParams categoryNameFieldLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(40 * getResources().getDisplayMetrics().density));
			categoryNameFieldLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			// Weight 1 lets the field fill the row width left over after the swatch.
			categoryNameFieldLayoutParams.weight = 1;
			categoryNameField.setLayoutParams(categoryNameFieldLayoutParams);
			 
			categoryNameLayout.addView(categoryNameField);
			
			if(category == Category.FACEBOOK)
			{
				// The Facebook field is disabled, so its name cannot be changed from this screen.
				categoryNameField.setEnabled(false);
			}
			
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus)
		{
			mCurrCategoryEditing = (Category) v.getTag();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each keystroke saves the full current text, and clearing the field stores an empty
		// string as the name.
		if(mCurrCategoryEditing != null)
		{
			SettingsManager.getInstance(CategoryNames.this).setDefaultNameForCategory(mCurrCategoryEditing, s.toString());
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	public void setTitleBar()
	{
		// Builds a top-to-bottom gradient from the theme's title bar colours and sets it behind
		// the title.
		LinearLayout layout = (LinearLayout) findViewById(R.id.settings_title_layout);
		int[] colors = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		layout.setBackgroundDrawable(gradientBG);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so a theme changed on another screen shows when the user
		// returns.
		setTitleBar();     
	}

}
