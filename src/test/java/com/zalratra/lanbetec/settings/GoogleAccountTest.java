/*
 * Walks the Google Tasks settings page through account picking and removal, using Robolectric's
 * shadow AccountManager. On the first pass the account exists but no authenticator is registered,
 * so the token request fails and no account name is stored. After addAuthenticator, the chooser
 * dialog is used again: the picked name is stored and shown, and its cached token is cleared. The
 * remove button then clears the stored name, shows a toast and returns to the settings page.
 */
package com.zalratra.lanbetec.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalratra.lanbetec.App;
import com.zalratra.lanbetec.AppHost;
import com.zalratra.lanbetec.MainActivity;
import com.zalratra.lanbetec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoogleAccountTest {

	@Test
	public void pickingAnAccountStoresAndShowsItAndRemoveClearsIt() {
		AppHost.freshApp();
		App app = (App) RuntimeEnvironment.getApplication();
		Account account = new Account("ann@example.com", "com.google");
		ShadowAccountManager accounts = shadowOf(AccountManager.get(app));
		accounts.addAccount(account);
		// The cached token set here lets the later peekAuthToken check show that the token was
		// invalidated.
		AccountManager.get(app).setAuthToken(account, "Manage your tasks", "token-1");
		// The app reads the device's Google accounts once, when its process starts.
		app.onCreate();

		MainActivity main = AppHost.startMain(4);
		GoogleOauthTasks page = (GoogleOauthTasks) SettingsTest.openRow(main, R.id.settingsGoogleTasksButton);
		// Without an authenticator the token request fails: the loading dialog closes, nothing is kept.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(SettingsManager.getInstance(app).getGoogleAccountName());
		AppHost.back(main);

		// Registering an authenticator for the account's type lets the token request succeed on
		// the second visit.
		accounts.addAuthenticator("com.google");
		page = (GoogleOauthTasks) SettingsTest.openRow(main, R.id.settingsGoogleTasksButton);
		assertEquals(View.VISIBLE, page.findViewById(R.id.googleAccountDescription).getVisibility());
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checking the title confirms that the latest dialog is the account chooser before its
		// first item is clicked.
		assertEquals("Select a Google account", shadowOf(chooser).getTitle().toString());
		shadowOf(chooser).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("ann@example.com", SettingsManager.getInstance(app).getGoogleAccountName());
		// Its cached token was fetched and invalidated before a fresh one was asked for.
		assertNull(AccountManager.get(app).peekAuthToken(account, "Manage your tasks"));
		assertEquals("Account Selected: ann@example.com",
				((TextView) page.findViewById(R.id.googleAccountNametext)).getText().toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.googleAccountRemoveLayout).getVisibility());

		// The stored name and the toast are checked straight after the click; the page only
		// returns to SettingsActivity once the main looper is idled.
		page.findViewById(R.id.googleAccountRemoveButton).performClick();
		assertNull(SettingsManager.getInstance(app).getGoogleAccountName());
		assertEquals("Account Removed.", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppHost.page(main) instanceof SettingsActivity);
	}
}
