/*
 * Lets the user choose a Google account on the device and stores its name and an auth token for
 * task access. onCreate shows any stored account name with a remove button, and opens an account
 * chooser built in onCreateDialog when the App object holds at least one Google account. Picking
 * an account calls gotAccount, which shows a spinner, invalidates the cached token, requests a new
 * one and saves it through SettingsManager. updateAccountNameTextView then closes the spinner and
 * shows the name. The parent activity from getParent() is the context for the account manager,
 * settings, toasts and dialogs.
 */
package com.zalratra.lanbetec.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratra.lanbetec.App;
import com.zalratra.lanbetec.R;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;

import java.io.IOException;
import java.text.SimpleDateFormat;

public class GoogleOauthTasks extends Activity {

	   /** Authorization token type. */
	    private static final String AUTH_TOKEN_TYPE = "Manage your tasks";

	    /** Google Accounts type. */
	    private static final String ACCOUNT_TYPE = "com.google";

	    /** Logging tag. */
	    private static final String TAG = GoogleOauthTasks.class.getSimpleName();

	    /** Dialog id of the account chooser. */
	    private static final int DIALOG_ACCOUNTS = 101;

	    /**
	     * Dialog id of the spinner shown while a token is requested; it stays up until one of the
	     * token callbacks dismisses it.
	     */
	    private static final int DIALOG_LOADING_TASKS = 102;

	    /** The Android account manager. */
	    AccountManager accountManager;

	    /** Builder for the account chooser dialog. */
	    AlertDialog.Builder builder;

	    TextView googleAccountNameText,googleAccountDescription;
	    LinearLayout googleAccountRemoveLayout;
	    Button googleAccountRemoveButton;
	    SimpleDateFormat dateFormater = new SimpleDateFormat();


	    GoogleAccessProtectedResource accessProtectedResource = new GoogleAccessProtectedResource(null);
	    App app;

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.settings_google_tasks_login_layout);
	        googleAccountNameText=(TextView)findViewById(R.id.googleAccountNametext);
	        googleAccountDescription=(TextView)findViewById(R.id.googleAccountDescription);
	        googleAccountRemoveLayout=(LinearLayout)findViewById(R.id.googleAccountRemoveLayout);
	        googleAccountRemoveButton=(Button)findViewById(R.id.googleAccountRemoveButton);
	        
	        accountManager = AccountManager.get(getParent());
	        app = (App) getApplicationContext();
	        // The chooser list comes from the App object's mGoogleAccounts array, not from a fresh
	        // query of the account manager.
	        int size = app.mGoogleAccounts.length;
	        // A stored empty name counts as no account, the same as null.
	        if(SettingsManager.getInstance(getParent()).getGoogleAccountName()!=null&&!SettingsManager.getInstance(getParent()).getGoogleAccountName().equals("")){
	        	googleAccountNameText.setText("Account Selected: "+SettingsManager.getInstance(getParent()).getGoogleAccountName());
	        	googleAccountRemoveLayout.setVisibility(View.VISIBLE);
	        }	        
	        // With no accounts the chooser never opens, and the screen only shows the description
	        // and any stored account.
	        if (size > 0) {
	                showDialog(DIALOG_ACCOUNTS);
	        }
	        showDescription();
	        googleAccountRemoveButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Storing a null name is how removal is recorded; the screen then closes.
					SettingsManager.getInstance(getParent()).setGoogleAccountName(null);
					Toast.makeText(getParent(), "Account Removed.", Toast.LENGTH_SHORT).show();
					finish();
				}
	        });
	        
	    }
	    
	    public void showDescription(){
	    	googleAccountDescription.setVisibility(View.VISIBLE);
	    }

	    @Override
	    protected Dialog onCreateDialog(int id) {
	    	Dialog dialog = null;
	        // Any id other than the two constants returns null.
	        switch (id) {
	        case DIALOG_ACCOUNTS:
	             builder = new AlertDialog.Builder(getParent());
	        	 builder.setTitle("Select a Google account");
	        	 builder.setCancelable(true);	
	        	 final int size = app.mGoogleAccounts.length;
	        	 String[] names = new String[size];        	 
	        	 for (int i = 0; i < size; i++) {
	                 names[i] = app.mGoogleAccounts[i].name;
	        	 }	        	 
	        	 // which is the index into names, so it also indexes mGoogleAccounts, because
	        	 // names was filled in the same order.
	        	 builder.setItems(names, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		                gotAccount(app.mGoogleAccounts[which]);
		           }
	        	 }).setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
	        		 public void onClick(DialogInterface dialog, int which) {
		        		 dialog.cancel();
		        	 }
		        });	        
	        	 dialog = builder.create();
	        	 break;
	        case DIALOG_LOADING_TASKS:
	        	 ProgressDialog progressDialog = new ProgressDialog(getParent());
	        	 dialog=progressDialog;
	        	 progressDialog.setMessage("Authorizing account...");
	        	 progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        	 // The spinner is not cancelable, so it can only be closed by the dismissDialog
	        	 // calls in the token callbacks.
	        	 progressDialog.setCancelable(false);
	        	 break;
	        }
	        return dialog;
	    }

	    public void gotAccount(final Account account) {
	    	showDialog(DIALOG_LOADING_TASKS);
	        // The handler uses the main looper, so the token requests start on the UI thread once
	        // the current message has finished.
	        final Handler mHandler = new Handler(Looper.getMainLooper());
	        mHandler.post(new Runnable() {
	            @Override
	            public void run() {
	            	// Invalidate any cached token first, then request a fresh one
	            	accountManager.getAuthToken(account, AUTH_TOKEN_TYPE, null, getParent(),
	            			new AccountManagerCallback<Bundle>() {
	            		@Override
	            		public void run(AccountManagerFuture<Bundle> future) {
	            			try {
	            				// The first request's token is only passed to invalidateAuthToken,
	            				// so the second request cannot get that cached value back.
	            				Bundle bundle = future.getResult();
	            				accountManager.invalidateAuthToken(ACCOUNT_TYPE, bundle.getString(AccountManager.KEY_AUTHTOKEN));
	            			} catch (OperationCanceledException e) {
	            				// A cancelled first request ends the flow here.
	            				// AuthenticatorException and IOException are only printed, and the
	            				// second request still runs.
	            				dismissDialog(DIALOG_LOADING_TASKS);
	            				return;
	            			} catch (AuthenticatorException e) {
	            				e.printStackTrace();
	            			} catch (IOException e) {
	            				e.printStackTrace();
	            			}
	            			// With a null handler argument, AccountManager runs the callback on
	            			// the main thread, which the view updates below need.
	            			accountManager.getAuthToken(account, AUTH_TOKEN_TYPE, null, getParent(),
	            	                new AccountManagerCallback<Bundle>() {
	            	            public void run(AccountManagerFuture<Bundle> future) {
	            	            	accountManager.invalidateAuthToken(ACCOUNT_TYPE, null);
	            	            	try {
	            	                    Bundle bundle = future.getResult();
	            	                    String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
	            	                    // Name and token are stored before the view is updated, so
	            	                    // updateAccountNameTextView reads back the new name.
	            	                    SettingsManager.getInstance(getParent()).setGoogleAccount(account.name, authToken);
	            	                    updateAccountNameTextView();
	            	                    googleAccountRemoveLayout.setVisibility(View.VISIBLE);
	            	                } catch (OperationCanceledException e) {
	            	                	dismissDialog(DIALOG_LOADING_TASKS);
	            	                } catch (Exception e) {
	            	                	dismissDialog(DIALOG_LOADING_TASKS);
	            	                }
	            	            }
	            	        }, null);
	            			}
	            	        }, null);
	            }
	        });
	    }
	    
	    public void updateAccountNameTextView(){
	    	// Must follow showDialog(DIALOG_LOADING_TASKS), because dismissing a managed dialog
	    	// that was never shown throws.
	    	dismissDialog(DIALOG_LOADING_TASKS);
	    	googleAccountNameText.setText("Account Selected: "+SettingsManager.getInstance(getParent()).getGoogleAccountName());
	    }
	    
	    public void setTitleBar(){
			LinearLayout layout=(LinearLayout)findViewById(R.id.titleViewLayout);
			int titleBarColors[] = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
			GradientDrawable gradientBG=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, titleBarColors);
		    layout.setBackgroundDrawable(gradientBG);
		}

		@Override
		protected void onResume() {
			super.onResume();
			// Calling this on every resume picks up a default theme that was changed on another
			// screen while this one was paused.
			setTitleBar();
		}
}
