/*
 * Lists every Theme value as a tappable row and lets the user pick the default theme. onCreate
 * builds one row per value, tags it with its Theme, and marks the current default with a check
 * image. onClick reads that tag back, stores the theme through SettingsManager and closes the
 * screen. onResume repaints the title bar from whichever theme is stored as default.
 */
package com.zalratra.lanbetec.settings;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.model.Theme;

public class DefaultTheme extends Activity implements OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings_item_base_layout);		
	    
	    ((TextView)findViewById(R.id.settings_title)).setText("Themes");
	    ((TextView)findViewById(R.id.settings_item_title_text)).setText("Available Themes");
	    LinearLayout settingsLayoutHolder = (LinearLayout)findViewById(R.id.settings_item_layout_holder);
	    
	    // Rows are added in enum declaration order, so each value's ordinal is also its row
	    // position, which the background choice below relies on.
	    for(Theme theme: Theme.values()){
		    LinearLayout itemLayout = new LinearLayout(this);
		    itemLayout.setOnClickListener(this);
		    // The tag carries the Theme itself, and onClick casts it back, so only Theme objects
		    // may be stored here.
		    itemLayout.setTag(theme);
		    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
			LayoutParams categoryNameLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		    // A negative bottom margin of one dp (for example -2 px at density 2.0) makes each row
		    // overlap the next, so their borders merge into one line.
		    categoryNameLayoutParams.bottomMargin = (int) (-1*getResources().getDisplayMetrics().density);
		    itemLayout.setLayoutParams(categoryNameLayoutParams);
	    	// Backgrounds give the list rounded ends. A single value gets the single shape; with
	    	// three values, ordinals 0, 1 and 2 get the top, middle and bottom shapes.
	    	if(Theme.values().length==1) itemLayout.setBackgroundResource(R.drawable.rounded_corner_row_single);
	    	else if(theme.ordinal()==(int)0) itemLayout.setBackgroundResource(R.drawable.rounded_corner_row_top);
	    	else if(theme.ordinal()==Theme.values().length-1) itemLayout.setBackgroundResource(R.drawable.rounded_corner_row_bottom);
	    	else itemLayout.setBackgroundResource(R.drawable.rounded_corner_row_middle);	
	    	settingsLayoutHolder.addView(itemLayout);
	    	
	    	TextView itemNameView = new TextView(this);
	    	itemNameView.setText(theme.getDisplayName());
	    	itemNameView.setTextColor(Color.BLACK);
			LayoutParams itemNameViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    	itemNameViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
	    	// Weight 1 lets the name take the free width, which pushes the check image to the
	    	// right end of the row.
	    	itemNameViewLayoutParams.weight = 1;
	    	itemNameView.setLayoutParams(itemNameViewLayoutParams);
	    	itemLayout.addView(itemNameView);
	    	
	    	// Identity comparison is enough here because enum constants are singletons.
	    	if(SettingsManager.getInstance(this).getDefaultTheme() == theme){
	    		ImageView checkImageView = new ImageView(this);
	    		checkImageView.setImageResource(R.drawable.btn_check);
	    		LayoutParams checkImageViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    	checkImageViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		    	checkImageView.setLayoutParams(checkImageViewLayoutParams);
		    	itemLayout.addView(checkImageView);
	    	}
	    }
    }
	
	public void onClick(View v) {
		Theme newDefault = (Theme)v.getTag();
		SettingsManager.getInstance(this).setDefaultTheme(newDefault);
		finish();
	}
	
	public void setTitleBar(){
		LinearLayout layout=(LinearLayout)findViewById(R.id.settings_title_layout);
		int titleBarColors[] = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
		GradientDrawable gradientBG=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, titleBarColors);
	    layout.setBackgroundDrawable(gradientBG);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		setTitleBar();
	}
}
