package com.zalratra.lanbetec;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ViewFlipper;

import com.zalratra.lanbetec.facebook.FacebookManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 a TabActivity replacement which supports nested activities and forwards
 the options menu to the current child activity.
 */
public class FueledTabActivityGroup extends ActivityGroup {
	
	public static final String ROOT_ACTIVITY_EXTRA = "rootActivity";
	private List<ActivityRecord> mHistory;
	private ViewFlipper mRootLayout;
	
	private boolean mHasTriedToPrepareOptionsMenu = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mRootLayout = new ViewFlipper(this);
		
		mRootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(mRootLayout);
		mHistory = new ArrayList<ActivityRecord>();
		
		// The root activity class must arrive as a Serializable extra; without it the group has no
		// first page and fails at once.
		if(getIntent().getExtras() == null || getIntent().getExtras().getSerializable(ROOT_ACTIVITY_EXTRA) == null){
			throw new UnsupportedOperationException("You must pass a root activity as an intent extra");
		} else {
			Class<?> rootActivityClass = (Class<?>)getIntent().getExtras().getSerializable(ROOT_ACTIVITY_EXTRA);
			// The id keys the child in the local activity manager and is kept in the record, so
			// the same child can later be destroyed or restarted.
			String id = getNewId();
			Intent intent = new Intent(this, rootActivityClass);
			View view = getLocalActivityManager().startActivity(id, intent).getDecorView();
			// The first history entry is the root; goBack never removes it and finishes the group
			// instead.
			mHistory.add(new ActivityRecord(id, view, intent));
			mRootLayout.addView(view);
		}
	}
	
	@Override
	public void onBackPressed () {
		goBack();
	}
	
	/**
	 * Starts an Activity within this group. The implementation of this method
	 * creates a unique ID for the new activity and starts it, records it in
	 * the history so we can return to it later, and replaces the currently
	 * shown view with the new one.
	 *
	 * @param child the activity calling this method
	 * @param intent the intent for the new Activity
	 * @param requestCode the request code
	 */
	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
		
		String id = getNewId();
		// addFlags changes this intent itself, so the stored intent keeps CLEAR_TOP when it is
		// restarted on back navigation.
		View view = getLocalActivityManager().startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		mHistory.add(new ActivityRecord(id, view, intent));
		// Animations are set before showNext so the forward change slides left.
		mRootLayout.setInAnimation(this, R.anim.view_transition_in_left);
		mRootLayout.setOutAnimation(this, R.anim.view_transition_out_left);
		mRootLayout.addView(view);
		mRootLayout.showNext();
		// Only the displayed view stays in the flipper; the previous page's view is dropped and
		// rebuilt from its intent when going back.
		mRootLayout.removeViewAt(mRootLayout.getDisplayedChild() -1);
	}
	
	/**
	 * The back step is posted, so a page that finishes during its own onCreate is fully created
	 * before goBack destroys it.
	 */
	@Override
	public void finishFromChild(Activity child) {
		new Handler().post(new Runnable() {
			public void run() {
				goBack();
			}
		});
	}
	
	private String getNewId(){
		return Integer.toString(new Random().nextInt());
	}

	private void goBack(){
		// With one record left, back finishes the whole group rather than emptying the history.
		if(mHistory.size() > 1){
			ActivityRecord oldRecord = mHistory.remove(mHistory.size() - 1);
			getLocalActivityManager().destroyActivity(oldRecord.id, true);
			ActivityRecord newRecord = mHistory.get(mHistory.size() - 1);
			Window newWindow = getLocalActivityManager().startActivity(newRecord.id, newRecord.intent);
			mRootLayout.setInAnimation(this, R.anim.view_transition_in_right);
			mRootLayout.setOutAnimation(this, R.anim.view_transition_out_right);
			// The restored view is inserted before the current one so showPrevious flips to it;
			// the old view is then removed.
			mRootLayout.addView(newWindow.getDecorView(), mRootLayout.getDisplayedChild() - 1);
			mRootLayout.showPrevious();
			mRootLayout.removeViewAt(mRootLayout.getDisplayedChild() - 1);
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		return true;
	}	
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		boolean rValue;
		
		// Every second call returns true without touching the menu; the calls in between clear it
		// and let the current child create and prepare it.
		if (mHasTriedToPrepareOptionsMenu) {
			mHasTriedToPrepareOptionsMenu = false;
			rValue = true;
		} else {
			Activity currActivity = getLocalActivityManager().getCurrentActivity();
			// Cleared first so items from an earlier child do not stay when the current child adds
			// its own.
			menu.clear();
			
			if (!currActivity.onCreateOptionsMenu(menu)) {
				rValue = false;
			} else {
				mHasTriedToPrepareOptionsMenu = true;
				rValue = currActivity.onPrepareOptionsMenu(menu);
			}
		}
		
		return rValue;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		Activity currActivity = getLocalActivityManager().getCurrentActivity();
		return currActivity.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Facebook authorization request code
		if(requestCode == FacebookManager.FACEBOOK_AUTH_REQUEST_CODE){
			FacebookManager.getInstance(this).authorizeCallback(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Holds what goBack needs to bring a page back: its manager id and the intent that started it.
	 */
	private static final class ActivityRecord{
		String id;
		View view;
		Intent intent;
		
		public ActivityRecord(String id, View view, Intent intent){
			this.id = id;
			this.view = view;
			this.intent = intent;
		}
	}
}
