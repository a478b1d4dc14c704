/*
 * Edits the Outlook user name and password kept by SettingsManager. onCreate loads both stored
 * values into two fields built in code, one per row, and puts an Update button under the password.
 * A focus change records which field is being edited through its tag. Every text change is written
 * straight to SettingsManager under that field, so values are saved while typing and the button
 * only opens SettingsActivity.
 */
package com.zalratra.lanbetec.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zalratra.lanbetec.R;

public class OutlookTasksLogin extends Activity implements TextWatcher, OnFocusChangeListener {
	EditText userNameField,passwordField;
	Button updateButton;
	/**
	 * mCurrEditing holds the tag of the last field to gain focus, "username" or "password", and
	 * stays null until a field is focused.
	 */
	String mCurrEditing, username="", password="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings_item_base_layout);
	    
	    username = SettingsManager.getInstance(this).getOutlookUsername();
	    password = SettingsManager.getInstance(this).getOutlookPassword();
	    
	    ((TextView)findViewById(R.id.settings_title)).setText("Outlook Task Sync");
	    ((TextView)findViewById(R.id.settings_item_title_text)).setText("Outlook Login");
	    LinearLayout settingsLayoutHolder = (LinearLayout)findViewById(R.id.settings_item_layout_holder);	    
	    LinearLayout userNameLayout = new LinearLayout(this);
	    userNameLayout.setOrientation(LinearLayout.HORIZONTAL);
		// One params object serves both rows; its negative one-dp bottom margin overlaps the two
		// rounded rows so they read as one group.
		LayoutParams rowLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    rowLayoutParams.bottomMargin = (int) (-1*getResources().getDisplayMetrics().density);
	    userNameLayout.setLayoutParams(rowLayoutParams);
    	userNameLayout.setBackgroundResource(R.drawable.rounded_corner_row_top);
    	settingsLayoutHolder.addView(userNameLayout);
	    
	    userNameField = new EditText(this);
	    // The text is set before the watcher is attached, so loading the stored value does not
	    // write it back.
	    userNameField.setText(username);
	    userNameField.setHint("username");
	    userNameField.setOnFocusChangeListener(this);
	    userNameField.addTextChangedListener(this);
	    // onFocusChange copies this tag into mCurrEditing, and onTextChanged compares against it.
	    userNameField.setTag("username");
	    userNameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	    // Height is 40 dp in pixels, for example 60 px at density 1.5; the same params object is
	    // reused for the password field.
	    LayoutParams fieldLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, (int)(40*getResources().getDisplayMetrics().density));
	    fieldLayoutParams.gravity = Gravity.CENTER_VERTICAL;
	    fieldLayoutParams.weight = 1;
	    userNameField.setLayoutParams(fieldLayoutParams);
	    userNameLayout.addView(userNameField);
	    
	    LinearLayout passwordLayout = new LinearLayout(this);
	    // This row is vertical, unlike the user name row, so the Update button added later sits
	    // below the password field.
	    passwordLayout.setOrientation(LinearLayout.VERTICAL);
	    passwordLayout.setLayoutParams(rowLayoutParams);
    	passwordLayout.setBackgroundResource(R.drawable.rounded_corner_row_bottom);
    	settingsLayoutHolder.addView(passwordLayout);
    	
    	passwordField = new EditText(this);
	    passwordField.setText(password);
	    passwordField.setHint("password");
	    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    passwordField.setTransformationMethod(new PasswordTransformationMethod());
	    passwordField.setOnFocusChangeListener(this);
	    passwordField.addTextChangedListener(this);
	    passwordField.setTag("password");
	    passwordField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	    passwordField.setLayoutParams(fieldLayoutParams);
	    passwordLayout.addView(passwordField);
	    
	    updateButton = new Button(this);
	    LayoutParams buttonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Margin and padding here are raw pixels, not scaled by density like the field height.
		buttonLayoutParams.topMargin = 18;
		buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
		updateButton.setLayoutParams(buttonLayoutParams);
		updateButton.setText("Update");
		updateButton.setTextSize(16);
		updateButton.setPadding(40, 0, 40, 10);
		updateButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Nothing is saved here, because the edits were already stored as they were typed.
				Intent i = new Intent(OutlookTasksLogin.this, SettingsActivity.class);
				startActivity(i);
			}
		});
	    
		passwordLayout.addView(updateButton);	    
    }
	
	public void afterTextChanged(Editable s) {
		
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any tag other than "username" sends the text to the password setting.
		if(mCurrEditing.equals("username")){
			SettingsManager.getInstance(this).setOutlookUsername(s.toString());
		} else{
			SettingsManager.getInstance(this).setOutlookPassword(s.toString());
		}
	}

	public void onFocusChange(View v, boolean hasFocus) {
		// Only gaining focus changes the target, so a field losing focus leaves the target to
		// whichever field gains it next.
		if (hasFocus) {
			mCurrEditing = v.getTag().toString();
		}		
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
		// Runs on each resume, so the title bar follows a default theme chosen elsewhere.
		setTitleBar();
	}
}
