/*
 * Shows one task's fields, loaded by the "_id" extra of the launching intent, and offers editing
 * and deleting through the options menu. onCreate binds the views and registers a receiver for
 * TASK_UPDATED broadcasts, then setupViews loads the task and fills every field. The same receiver
 * reruns setupViews whenever that broadcast arrives, and onDestroy unregisters it. Deleting goes
 * through a confirmation dialog, and the screen closes only when the database reports success. The
 * title bar gradient is reapplied from the current theme on each resume.
 */
package com.zalratra.lanbetec.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratra.lanbetec.App;
import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.db.DatabaseHelper;
import com.zalratra.lanbetec.model.ClockType;
import com.zalratra.lanbetec.model.task.Task;
import com.zalratra.lanbetec.settings.SettingsManager;

import java.text.SimpleDateFormat;

public class TaskDetailActivity extends Activity {
	TextView taskDetailTitle;
	TextView taskDetailStartDate;
	TextView taskDetailDueDate;
	View taskDetailCategory;
	TextView taskDetailAlert;
	TextView taskDetailPriority;
	TextView taskDetailNotes;
	
	/**
	 * Action the receiver listens for; a broadcast with this action makes the screen reload the
	 * task from the database and refill every field.
	 */
	public static final String TASK_UPDATED = "TASKUPDATED";
	private UpdateReceiver mUpdateReceiver;
	private DatabaseHelper mDBHelper;
	private Task mTask;
	/**
	 * setDateText picks the 12-hour pattern when the clock setting is 12-hour and the 24-hour one
	 * otherwise, so 3:05 in the afternoon renders as "3:05 PM" or "15:05".
	 */
	SimpleDateFormat timeFormatter12 = new SimpleDateFormat("EEE, MMM. dd, yyyy h:mm aa");
	SimpleDateFormat timeFormatter24 = new SimpleDateFormat("EEE, MMM. dd, yyyy H:mm");
	SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, MMM dd, yyyy");
	IntentFilter filter = new IntentFilter(TASK_UPDATED);
	
	//Dialog id constants
    public static final int DIALOG_DELETE_CONFIRM = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tasks_detail_layout);
		bindViews();
		setupViews();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in bindViews; each activity instance registers its own
		// receiver exactly once during onCreate.
		unregisterReceiver(mUpdateReceiver);
	}
	
	/**
	 * Besides finding views, this fetches the shared database helper and registers the update
	 * receiver, so it must run once per instance and before setupViews, which needs mDBHelper.
	 */
	public void bindViews() {
		taskDetailTitle = (TextView)findViewById(R.id.taskDetailTitle);
		taskDetailStartDate = (TextView)findViewById(R.id.taskDetailStartDate);
		taskDetailDueDate = (TextView)findViewById(R.id.taskDetailDueDate);
		taskDetailCategory = findViewById(R.id.taskDetailCategory);
		taskDetailAlert = (TextView)findViewById(R.id.taskDetailAlert);
		taskDetailPriority = (TextView)findViewById(R.id.taskDetailPriority);
		taskDetailNotes = (TextView)findViewById(R.id.taskDetailNotes);
		mDBHelper = ((App)getApplication()).getDBHelper();
		mUpdateReceiver = new UpdateReceiver();
		registerReceiver(mUpdateReceiver, filter);
	}
	
	/**
	 * Reads the task id from the intent, where -1 means the extra is absent. It also runs again
	 * from UpdateReceiver, so the fields always reflect the database row. Any exception thrown by
	 * the query or by the setters below closes the screen.
	 */
	public void setupViews() {
		try {
			long taskId = getIntent().getLongExtra("_id", -1L);
			if( taskId != -1L ){
				// The selection is built by concatenating the numeric id, so no selection
				// arguments are passed.
				mTask = mDBHelper.taskWithSelection("_id = " + taskId, null);
			}
			else {
				finish();
			}
			setTitle();
			setCategoryIcon();
			setDateText();
			setAlert();
			setPriority();
			setNotes();
		}
		catch( Exception e ) {
			finish();
		}
	}
	
	private void setTitle() {
		taskDetailTitle.setText(mTask.getTitle());
	}
	
	private void setCategoryIcon() {
		taskDetailCategory.setBackgroundColor(mTask.getCategory().getColor());
	}
	
	private void setDateText() {
		// Either way a missing start or due date shows a fixed placeholder text instead of a
		// formatted date.
		if (SettingsManager.getInstance(this).getDefaultClockType() == ClockType.CLOCK_12_HOUR){
		    if (mTask.startDate != null){
		    	taskDetailStartDate.setText(timeFormatter12.format(mTask.startDate));
			}else{
				taskDetailStartDate.setText("No Start Date");
			}
		    if (mTask.dueDate != null){
		    	taskDetailDueDate.setText(timeFormatter12.format(mTask.dueDate));
			}else{
				taskDetailDueDate.setText("No Due Date");
			}
		    
		}else{
		    if (mTask.startDate != null){
		    	taskDetailStartDate.setText(timeFormatter24.format(mTask.startDate));
			}else{
				taskDetailStartDate.setText("No Start Date");
			}
		    if (mTask.dueDate != null){
		    	taskDetailDueDate.setText(timeFormatter24.format(mTask.dueDate));
			}else{
				taskDetailDueDate.setText("No Due Date");
			}
		}
	}
	
	private void setAlert() {
		taskDetailAlert.setText(mTask.getAlert().getDisplayName());
	}
	
	private void setPriority() {
		taskDetailPriority.setText(mTask.getPriority().getDisplayName());
	}
	
	private void setNotes() {
		taskDetailNotes.setText(mTask.getNotes());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.task_detail_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.editTaskButton) {
			Intent taskEditIntent = new Intent(this, TaskEditActivity.class);
			// Passes the id under the same "_id" key that setupViews reads, so the edit screen
			// opens on this task.
			taskEditIntent.putExtra("_id", mTask.get_id());
			startActivity(taskEditIntent);
		}
		else if (item.getItemId() == R.id.deleteTaskButton){
			deleteTask();
		}
		return true;
	}
	
	private void deleteTask(){
		showDialog(DIALOG_DELETE_CONFIRM);
	}
	
	/**
	 * Called by the framework the first time showDialog is used with an id; later calls reuse the
	 * dialog built here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch(id) {
	    case DIALOG_DELETE_CONFIRM:
        	// The builder takes the parent activity as its context rather than this one.
        	AlertDialog.Builder deleteConfirmDialog = new AlertDialog.Builder(getParent());
        	deleteConfirmDialog.setTitle("Confirm");
        	deleteConfirmDialog.setMessage("Are you sure you want to delete this task?");
        	deleteConfirmDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		// The screen closes only when deleteTask returns true; otherwise the dialog is
        		// dismissed and the task stays shown.
        		if( mDBHelper.deleteTask(mTask) ) {
        			finish();
        		}
        	}});
        	deleteConfirmDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
        	}});
            dialog = deleteConfirmDialog.create();
	        break;
	    default:
	        break;
	    }
	    return dialog;
	}
	
	/**
	 * Builds a top-to-bottom gradient from the theme's title bar colors; called from onResume so a
	 * theme change shows on return.
	 */
	public void setTitleBar() {
		LinearLayout layout = (LinearLayout)findViewById(R.id.titleViewLayout);
		int themeColors[] = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, themeColors);
		layout.setBackgroundDrawable(gradientBG);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setTitleBar();
	}
	
	/**
	 * Inner class so that onReceive can call setupViews on this activity directly.
	 */
	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			setupViews();	
		}	
	}
}
