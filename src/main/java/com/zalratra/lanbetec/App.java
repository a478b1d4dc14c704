/*
 * Keeps one DatabaseHelper for the whole process and reads the device's accounts of type
 * "com.google" once at startup, so other code can reach the helper through getDBHelper.
 */
package com.zalratra.lanbetec;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.zalratra.lanbetec.db.DatabaseHelper;

public class App extends Application {

	private DatabaseHelper mDBHelper;
	public Account[] mGoogleAccounts;
	
	@Override
	public void onCreate(){
		super.onCreate();
		mDBHelper = new DatabaseHelper(this);
		mGoogleAccounts = AccountManager.get(this).getAccountsByType("com.google");
	}
	
	public DatabaseHelper getDBHelper(){
		return mDBHelper;
	}
	
	@Override
	public void onTerminate(){
		super.onTerminate();
		// Closes the helper created in onCreate.
		mDBHelper.close();
	}
}
