/*
 * Shows the tips string-array resource as a list through TipsListAdapter and opens a dialog with
 * the full tip text when a row is tapped. The array kept in mTipsArray backs both the adapter and
 * the click handler, so a row position indexes it directly. The title bar gradient is reapplied
 * from the current theme on each resume.
 */
package com.zalratra.lanbetec.tips;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.adapters.TipsListAdapter;
import com.zalratra.lanbetec.settings.SettingsManager;

public class TipsActivity extends ListActivity {
	/*
	 * Create list of tips and feeding TipsListAdapter with this.
	 * ClickListener open dialog box showing the complete tip.
	 */
	private String mTipsArray[];	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tips_layout);
		mTipsArray = getResources().getStringArray(R.array.tips);
		TipsListAdapter adapter = new TipsListAdapter(this, mTipsArray);
		setListAdapter(adapter);
	}
	 
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
   	 	super.onListItemClick(l, v, position, id);
   	 	String tip = mTipsArray[position];
		// The dialog is built with the parent activity as its context, so this activity must be
		// running inside a parent activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setMessage(tip)
		         .setCancelable(false)
		         .setIcon(android.R.drawable.ic_menu_info_details)
		         .setTitle("Tip")
		         .setNegativeButton("Close", new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int id) {
		                  dialog.cancel();
		             }
		         });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void setTitleBar(){
		LinearLayout layout = (LinearLayout)findViewById(R.id.titleViewLayout);
		int colors[] = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();		
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		layout.setBackgroundDrawable(gradientBG);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, so a theme changed while this activity was in the background is
		// picked up when it returns.
		setTitleBar();
	}
}
