/*
 * Lists tasks in sections: first a "No Due Date" section sorted by title, then one section per
 * distinct due day in ascending order. All, Incomplete and Complete buttons filter by completion,
 * and FilterManager adds category and priority conditions. An AdapterUpdater AsyncTask queries the
 * database in the background and posts each section header and cursor-backed adapter to the UI
 * thread. There they are appended to a fresh MergeAdapter, which is installed as the list adapter
 * when the task finishes. A rebuild runs on resume when mShouldReload is set, on each filter
 * change and on each sync broadcast. Starting a new updater cancels the running one, and mCursors
 * holds the open cursors so they can be closed before the next build and on destroy.
 */
package com.zalratra.lanbetec.tasks;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.zalratra.lanbetec.App;
import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.adapters.TasksListAdapter;
import com.zalratra.lanbetec.db.DatabaseHelper;
import com.zalratra.lanbetec.filter.FilterActivity;
import com.zalratra.lanbetec.filter.FilterManager;
import com.zalratra.lanbetec.settings.SettingsManager;
import com.zalratra.lanbetec.sync.TaskSyncService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TasksActivity extends ListActivity implements View.OnClickListener {
	/**
	 * ALL adds no completion clause, INCOMPLETE adds "completed = 0" and COMPLETE adds "completed
	 * = 1" to every query in doInBackground.
	 */
	private enum TaskActivityFilter { 
		ALL,
		INCOMPLETE,
		COMPLETE
	}
	
	private MergeAdapter mAdapter;
	/**
	 * Cursors backing the current adapter's sections. They are added on the UI thread and closed
	 * in the next build's onPreExecute or in onDestroy.
	 */
	private List<Cursor> mCursors;
	/**
	 * Six background resource ids from the theme, indexed as described in setThemeTaskButtons.
	 */
	int mTaskButtons[];
	private Button tasksCompleteButton;
    private Button tasksIncompleteButton;
    private Button tasksAllButton;
  	private LinearLayout tasksFilterBar;
	private SimpleDateFormat mTaskDateFormatter;
	private DatabaseHelper mDBHelper;
	private TaskActivityFilter mFilter;
	/**
	 * Created with the instance so onCreate registers and onDestroy unregisters the same receiver
	 * object.
	 */
	private TasksChangedReceiever mTasksChangedReceiver = new TasksChangedReceiever();
	/**
	 * Starts true so the first onResume loads the list; set again before opening screens that can
	 * change tasks or filters, and in onPause.
	 */
	private boolean mShouldReload = true;
	// async task variable
	private AdapterUpdater mUpdater;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // register for sync finished updates
        setContentView(R.layout.tasks_layout);
        // Registered for the whole lifetime from onCreate to onDestroy, so a sync broadcast
        // triggers a rebuild even while another screen is in front.
        IntentFilter filter = new IntentFilter(TaskSyncService.TASKS_CHANGED_ACTION);
        registerReceiver(mTasksChangedReceiver, filter);
        mDBHelper = ((App) getApplication()).getDBHelper();
        mFilter = TaskActivityFilter.ALL;
        mTaskDateFormatter = new SimpleDateFormat("EEEE MMMM d yyyy");
        bindViews();
        setThemeColor();
        setThemeTaskButtons();

    }

	@Override
	protected void onResume() {
		super.onResume();
		if( mShouldReload ) {
			// Spawn a new updater
			mUpdater = new AdapterUpdater(this);
			mUpdater.execute((Void[]) null);
			mShouldReload = false;
		}
		// Theme colors and button states are reapplied on every resume so settings changes show
		// without recreating the activity.
		setThemeColor();
		setThemeTaskButtons();
		setTitleBar();
	}
    
	/**
	 * Tasks may change while another tab or page is in front, so the list reloads on return.
	 */
	@Override
	protected void onPause(){
		super.onPause();
		mShouldReload = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// if an updater is still running, cancel it
		if( mUpdater != null && mUpdater.getStatus() != AsyncTask.Status.FINISHED ) {
			mUpdater.cancel(true);
			mUpdater = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the cursors still held by the last build's sections.
		unregisterReceiver(mTasksChangedReceiver);
		if( mCursors != null ) {
			for(Cursor c: mCursors) {
				c.close();
			}
		}
	}
    
	public void bindViews() {	    
	    tasksAllButton = (Button)findViewById(R.id.tasksAllButton);
	    tasksAllButton.setOnClickListener(this);
	    tasksIncompleteButton = (Button)findViewById(R.id.tasksIncompleteButton);
	    tasksIncompleteButton.setOnClickListener(this);
	    tasksCompleteButton = (Button)findViewById(R.id.tasksCompleteButton);
	    tasksCompleteButton.setOnClickListener(this);
        tasksFilterBar = (LinearLayout)findViewById(R.id.tasksFilterBar);
	}
	
    public void setThemeColor() {
        int[] tasksBarBgColor = SettingsManager.getInstance(this).getDefaultTheme().getThemeCalendarBarColor();
        GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, tasksBarBgColor);
        tasksFilterBar.setBackgroundDrawable(gradientBG);
    }
    
	public void setTitleBar() {
		LinearLayout layout = (LinearLayout)findViewById(R.id.titleViewLayout);
		int themeColors[] = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, themeColors);
		layout.setBackgroundDrawable(gradientBG);
	}
    
	public void setThemeTaskButtons() {
		mTaskButtons = SettingsManager.getInstance(this).getDefaultTheme().getThemeTaskButtons();
		// Indexes 0-2 are the normal backgrounds for All, Incomplete, Complete; 3-5 are the
		// selected ones, as onClick uses them. The active filter's button shows selected.
		tasksAllButton.setBackgroundResource(mTaskButtons[mFilter == TaskActivityFilter.ALL ? 3 : 0]);
		tasksIncompleteButton.setBackgroundResource(mTaskButtons[mFilter == TaskActivityFilter.INCOMPLETE ? 4 : 1]);
		tasksCompleteButton.setBackgroundResource(mTaskButtons[mFilter == TaskActivityFilter.COMPLETE ? 5 : 2]);
	}
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Set so that returning from the detail screen, where the task may be edited or deleted,
		// rebuilds the list.
		mShouldReload = true;
		Intent i = new Intent(this, TaskDetailActivity.class);
		// Passes the list row id under the "_id" key that TaskDetailActivity reads.
		i.putExtra("_id", id);
		startActivity(i);
	}

	// This is used internally to set up the section header views for the MergeAdapter
    private FrameLayout getSectionHeaderLabel(String text) {
        FrameLayout resultsLayout = new FrameLayout(this);

        TextView resultsLabel = new TextView(this);
        resultsLabel.setLayoutParams(new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.WRAP_CONTENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT));
        resultsLabel.setTextAppearance(this, R.style.ListViewSectionHeaderText);
        // Converts dp to pixels by the screen density and truncates; at density 1.5, 10 gives 15px
        // and 15 gives 22px.
        int paddingPxTopBottom = (int) (10 * getResources().getDisplayMetrics().density);
        int paddingPxRightLeft = (int) (15 * getResources().getDisplayMetrics().density);
        resultsLabel.setPadding(paddingPxRightLeft, paddingPxTopBottom, paddingPxRightLeft, paddingPxTopBottom);
        resultsLabel.setText(text);

        resultsLayout.addView(resultsLabel);
        return resultsLayout;
    }

    /**
     * Pressing the already active filter does nothing; otherwise a new updater is built, and its
     * constructor cancels any build still running.
     */
    public void didPressAllFilter(View view) {
    	if( mFilter != TaskActivityFilter.ALL ) {
    		mFilter = TaskActivityFilter.ALL;
    		mUpdater = new AdapterUpdater(this);
    		mUpdater.execute((Void[]) null);
    	}
	}
	
	public void didPressIncompleteFilter(View view) {
		if( mFilter != TaskActivityFilter.INCOMPLETE ) {
    		mFilter = TaskActivityFilter.INCOMPLETE;
    		mUpdater = new AdapterUpdater(this);
    		mUpdater.execute((Void[]) null);
    	}
	}
	
	public void didPressCompleteFilter(View view) {
		if( mFilter != TaskActivityFilter.COMPLETE ) {
    		mFilter = TaskActivityFilter.COMPLETE;
    		mUpdater = new AdapterUpdater(this);
    		mUpdater.execute((Void[]) null);
    	}
	}

    public static final int DIALOG_LOADING_TASKS = 0;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
	    switch(id) {
        case DIALOG_LOADING_TASKS:
    		// Not cancelable, so the spinner stays up until onPostExecute dismisses it.
    		ProgressDialog progressDialog = new ProgressDialog(getParent());
    		progressDialog.setMessage("Loading...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progressDialog.setCancelable(false);
    		dialog = progressDialog;
	        break;
	    default:
	        break;
	    }
	    return dialog;
	}
    
    private class AdapterUpdater extends AsyncTask<Void, Integer, Void>{
    	private Context mContext;
    	
    	/**
    	 * The running updater is cancelled before the caller assigns the new one to mUpdater, so
    	 * the field still refers to the old build here.
    	 */
    	public AdapterUpdater(Context context) {
    		mContext = context;
    		// A new build stops the one still running, whose posted sections are then dropped.
    		if( mUpdater != null ) {
    			mUpdater.cancel(true);
    		}
    	}

		@Override
		protected Void doInBackground(Void... params) {
	    	SQLiteDatabase db = mDBHelper.getReadableDatabase();
	    	String undatedSelection = null, datedSelection = null, datedDateSelection = null;
	    	// Three selections: tasks without a due date, the distinct due days, and the tasks on
	    	// one given day, which takes the day as its "?" argument.
	    	switch(mFilter) {
	    	case ALL: 
	    		undatedSelection = "dueDate IS NULL";
	    		datedSelection = "dueDateDayOnly = ?";
	    		datedDateSelection = "dueDateDayOnly IS NOT NULL";
	    		break;
	    	case INCOMPLETE:
	    		undatedSelection = "dueDate IS NULL AND " +
	    				"completed = 0";
	    		datedSelection = "dueDateDayOnly = ? AND " +
						"completed = 0";
	    		datedDateSelection = "dueDateDayOnly IS NOT NULL AND " +
						"completed = 0";
	    		break;
	    	case COMPLETE:
	    		undatedSelection = "dueDate IS NULL AND " +
	    				"completed = 1";
	    		datedSelection = "dueDateDayOnly = ? AND " +
						"completed = 1";
	    		datedDateSelection = "dueDateDayOnly IS NOT NULL AND " +
						"completed = 1";
	    		break;
	    	}
	    	String deletedCheckQueryString = "deleted = 0";
	    	String filterCategoryQueryString = FilterManager.getInstance(TasksActivity.this)
	        								.getFilterForCategoriesQueryString("category");
	        String filterPriorityString = FilterManager.getInstance(TasksActivity.this)
								.getFilterForPrioritiesQueryString("priority");
	        
	        // Every query also excludes deleted rows and applies the category and priority
	        // filters; for INCOMPLETE the undated selection becomes "dueDate IS NULL AND completed
	        // = 0 AND deleted = 0 AND" followed by the two FilterManager strings.
	        undatedSelection += " AND " + deletedCheckQueryString + " AND " + filterCategoryQueryString
	        					+ " AND " + filterPriorityString;
	        datedSelection += " AND " + deletedCheckQueryString + " AND " + filterCategoryQueryString
	        					+ " AND " + filterPriorityString;
	        datedDateSelection += " AND " + deletedCheckQueryString + " AND " + filterCategoryQueryString
							+ " AND " + filterPriorityString;
	    	
	    	final String[] columns = {"_id", 
	    			"title", 
	    			"category", 
	    			"completed"};
	    	// Display metrics are read once and shared by every section adapter of this build.
	    	final DisplayMetrics metrics = new DisplayMetrics();
	    	TasksActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    	// select tasks without a due date
	    	final Cursor undatedCursor = db.query("tasks",
	    			columns, undatedSelection,
	    			null, null, null, "title ASC");
	    	// Only a non-empty cursor is posted, so an empty undated set gets no header; the empty
	    	// cursor is closed here.
	    	if(undatedCursor.moveToFirst()) {
	    		TasksActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A cancelled build closes the cursor itself, because it never joined
						// mCursors and no one else would close it.
						if( isCancelled() ) {
							undatedCursor.close();
							return;
						}
			    		mAdapter.addView(getSectionHeaderLabel("No Due Date"));
						mCursors.add(undatedCursor);
			    		mAdapter.addAdapter(new TasksListAdapter(mContext, 
			    				undatedCursor, metrics));
						
					}
				});
	    	}
	    	else {
	    		undatedCursor.close();
	    	}

	    	// get distinct days for tasks that do have a due date
	    	final Cursor datedCursor = db.query("tasks", 
	    			new String[] {"dueDateDayOnly"}, 
	    			datedDateSelection, 
	    			null, "dueDateDayOnly", null, 
	    			"dueDateDayOnly ASC");
	    	// From the initial position moveToNext lands on the first row; the loop then advances
	    	// at its end until the cursor passes the last row.
	    	if(datedCursor.moveToNext()) {
	    		while(!datedCursor.isAfterLast()) {
					// The same day value is formatted for the header and passed back as the string
					// argument that matches "dueDateDayOnly = ?".
					final long milliseconds = datedCursor.getLong(datedCursor.getColumnIndex("dueDateDayOnly"));
					TasksActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if( isCancelled() ) {
								return;
							}
				    		// Runnables posted from this thread run in posting order, so each
				    		// day's header lands before that day's task adapter.
				    		mAdapter.addView(getSectionHeaderLabel(mTaskDateFormatter.format(new Date(milliseconds))));
						}
					});
					// for each of these distinct days, get the matching tasks
					final Cursor cursorForDay = db.query("tasks", 
			    			columns, 
			    			datedSelection,
			    			new String[] {Long.toString(milliseconds)}, 
			    			null, null, "title ASC");
					if(cursorForDay.moveToNext()) {
						TasksActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								if( isCancelled() ) {
									cursorForDay.close();
									return;
								}
								mCursors.add(cursorForDay);
					    		mAdapter.addAdapter(new TasksListAdapter(mContext, 
					    				cursorForDay, metrics));
							}
						});
					}
					else {
						cursorForDay.close();
					}
		    		datedCursor.moveToNext();
	    		}
	    	}
	    	// The day cursor is only read here for its values, so it is closed in the background
	    	// rather than kept in mCursors.
	    	datedCursor.close();
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. The old adapter is detached before its
			// cursors are closed, and mAdapter and mCursors are replaced before any section is
			// posted.
			showDialog(DIALOG_LOADING_TASKS);
			TasksActivity.this.setListAdapter(null);
	    	mAdapter = new MergeAdapter();
	    	if( mCursors != null ) {
				for(Cursor c: mCursors) {
					c.close();
				}
			}
			mCursors = new ArrayList<Cursor>();
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		
		}

		@Override
		protected void onPostExecute(Void result) {
			// The merged adapter is installed only once every section has been posted, and the
			// loading dialog shown in onPreExecute is dismissed.
			TasksActivity.this.setListAdapter(mAdapter);
	    	dismissDialog(DIALOG_LOADING_TASKS);
		}
    	
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tasks_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId() == R.id.syncTaskButton) {
    		Intent syncIntent = new Intent(this, TaskSyncService.class);
    		// Starts a sync; TasksChangedReceiever rebuilds the list when the service broadcasts
    		// TASKS_CHANGED_ACTION.
    		startService(syncIntent);
    	}
    	else if (item.getItemId() == R.id.addTaskButton) {
    		// Set so the list reloads on return from creating a task; the filter option below sets
    		// it for the same reason.
    		mShouldReload = true;
    		Intent taskDetailIntent = new Intent(this, TaskEditActivity.class);
    		startActivity(taskDetailIntent);
    	}
    	else if (item.getItemId() == R.id.filterTaskButton) {
        	mShouldReload = true;
        	Intent filterIntent = new Intent(this, FilterActivity.class);
        	filterIntent.putExtra(FilterActivity.FILTER_MODE, FilterActivity.MODE_TASK);
    		startActivity(filterIntent);
        }
    	return true;
    }

	/**
	 * Button backgrounds switch immediately using the selected index for the pressed filter and
	 * the normal index for the other two. The filter methods then skip the rebuild if that filter
	 * was already active.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.tasksAllButton) {
			tasksAllButton.setBackgroundResource(mTaskButtons[3]);
			tasksCompleteButton.setBackgroundResource(mTaskButtons[2]);
			tasksIncompleteButton.setBackgroundResource(mTaskButtons[1]);
			didPressAllFilter(v);
        } else if (v.getId() == R.id.tasksCompleteButton) {
            tasksCompleteButton.setBackgroundResource(mTaskButtons[5]);
            tasksAllButton.setBackgroundResource(mTaskButtons[0]);
            tasksIncompleteButton.setBackgroundResource(mTaskButtons[1]);
            didPressCompleteFilter(v);
        } else if (v.getId() == R.id.tasksIncompleteButton) {
            tasksIncompleteButton.setBackgroundResource(mTaskButtons[4]);
            tasksCompleteButton.setBackgroundResource(mTaskButtons[2]);
    		tasksAllButton.setBackgroundResource(mTaskButtons[0]);
            didPressIncompleteFilter(v);
        }
	}
	
	/**
	 * Each broadcast starts a full rebuild; the new updater's constructor cancels any build
	 * already in progress.
	 */
	public class TasksChangedReceiever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mUpdater = new AdapterUpdater(context);
    		mUpdater.execute((Void[]) null);
		}
	}
}
