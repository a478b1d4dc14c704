/*
 * Drives both registration paths, the first-run screen reached from the theme chooser and the
 * settings tab's Registration page. Each test fills the three name and email fields, presses the
 * button through press and checks the error dialogs, the toast, what RegistrationServer received
 * and what SettingsManager stored. The servers are stopped around a press to check the no-network
 * case and started again afterwards, so later presses in the same test reach them.
 */
package com.zalratra.lanbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalratra.lanbetec.settings.Registration;
import com.zalratra.lanbetec.settings.SettingsManager;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.RegistrationServer;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * The values go in the order first name, last name, email; fewer than three values throws an
	 * ArrayIndexOutOfBoundsException.
	 */
	static void fill(Activity page, int first, int last, int email, String... values) {
		((EditText) page.findViewById(first)).setText(values[0]);
		((EditText) page.findViewById(last)).setText(values[1]);
		((EditText) page.findViewById(email)).setText(values[2]);
	}

	/** Presses the button; returns the title of the error dialog it showed, or null once posted. */
	static String press(Activity page, int button) {
		page.findViewById(button).performClick();
		// Runs main-looper work due within 600 ms so the validation dialog or the post's outcome
		// is in place before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog extends AlertDialog, so it is excluded by name; a dialog that is no
		// longer showing also counts as no error.
		if (!(dialog instanceof AlertDialog) || dialog instanceof ProgressDialog || !dialog.isShowing()) {
			return null;
		}
		// Dismissed so that on a later press that shows no new dialog, getLatestDialog returns
		// this one as not showing and press returns null.
		dialog.dismiss();
		return shadowOf((AlertDialog) dialog).getTitle().toString();
	}

	@Test
	public void firstRunChecksTheFormPostsItAndOpensTheMainScreen() throws Exception {
		Activity chooser = AppHost.launch();
		chooser.findViewById(R.id.themeSelectClassicButton).performClick();
		Activity page = AppHost.follow(chooser);
		int first = R.id.launchRegistrationFirstNameEditText;
		int last = R.id.launchRegistrationLastNameEditText;
		int email = R.id.launchRegistrationEmailEditText;

		// An empty first name is refused before anything is sent.
		fill(page, first, last, email, "", "Lee", "ann@example.com");
		assertEquals("Missing Fields", press(page, R.id.launchRegButton));
		// This address is refused with its own title, and neither refused press reaches the
		// server, as the next assertion shows.
		fill(page, first, last, email, "Ann", "Lee", "ann@example");
		assertEquals("Email Error", press(page, R.id.launchRegButton));
		assertTrue(RegistrationServer.registrations().isEmpty());

		// Spaces and an ampersand in the names check that the values are posted and stored exactly
		// as typed.
		fill(page, first, last, email, "Ann Marie", "Lee & Co", "ann@example.com");
		// Without a network the post fails with a message; the next one sends the boxes as they are then.
		((CheckBox) page.findViewById(R.id.regOpt1CheckBox)).setChecked(false);
		// With the servers stopped the post fails: a failure toast, and the progress dialog is
		// closed rather than left showing.
		StandInServers.stop();
		press(page, R.id.launchRegButton);
		assertEquals("Registration Failed.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		StandInServers.start();
		((CheckBox) page.findViewById(R.id.regOpt1CheckBox)).setChecked(true);
		((CheckBox) page.findViewById(R.id.regOpt2CheckBox)).setChecked(false);
		// Only this second press is recorded: option 1 checked gives ETalkOpt "Y", option 2
		// unchecked gives EmailOpt "N", and option 3 is left as the form showed it, which posts
		// Survey "Y".
		press(page, R.id.launchRegButton);
		assertEquals(1, RegistrationServer.registrations().size());
		Map<String, String> posted = RegistrationServer.registrations().get(0);
		assertEquals("Ann Marie", posted.get("FirstName"));
		assertEquals("Lee & Co", posted.get("LastName"));
		assertEquals("ann@example.com", posted.get("EmailAddr"));
		assertEquals("Android", posted.get("OS"));
		assertEquals("Y", posted.get("ETalkOpt"));
		assertEquals("N", posted.get("EmailOpt"));
		assertEquals("Y", posted.get("Survey"));
		// The first-run screen posts to this host, while the settings page posts to
		// apps-registration.example, as the third test checks.
		assertEquals("www.planner.example", posted.get("Host"));
		assertEquals("Registration Complete.", ShadowToast.getTextOfLatestToast());
		// A successful post also stores the registration in settings.
		SettingsManager settings = SettingsManager.getInstance(page);
		assertTrue(settings.getIsRegistered());
		assertEquals("Lee & Co", settings.getRegistrationLastName());
		assertFalse(settings.isRegistrationOpt2());
		// Only after the success does the registration screen lead on to the main screen.
		assertTrue(AppHost.follow(page) instanceof MainActivity);
	}

	@Test
	public void skipOpensTheMainScreenAndStoresNothing() {
		Activity chooser = AppHost.launch();
		chooser.findViewById(R.id.themeSelectPinkButton).performClick();
		Activity page = AppHost.follow(chooser);
		fill(page, R.id.launchRegistrationFirstNameEditText, R.id.launchRegistrationLastNameEditText,
				R.id.launchRegistrationEmailEditText, "Ann", "Lee", "ann@example.com");
		// Skipping leads to the main screen even with a filled form, yet nothing is posted or
		// stored.
		page.findViewById(R.id.launchRegSkipButton).performClick();
		assertTrue(AppHost.follow(page) instanceof MainActivity);
		assertFalse(SettingsManager.getInstance(page).getIsRegistered());
		assertTrue(RegistrationServer.registrations().isEmpty());
	}

	@Test
	public void settingsRegistrationPostsToItsServerAndShowsTheStoredDetailsAgain() {
		AppHost.freshApp();
		// The main screen opens on tab 4, whose page holds the registration button; pressing it
		// replaces that tab's page with Registration.
		MainActivity main = AppHost.startMain(4);
		AppHost.page(main).findViewById(R.id.settingsRegistrationButton).performClick();
		Registration page = (Registration) AppHost.page(main);
		int first = R.id.settingsRegistrationFirstNameEditText;
		int last = R.id.settingsRegistrationLastNameEditText;
		int email = R.id.settingsRegistrationEmailEditText;
		fill(page, first, last, email, "Bo", "", "bo@example.com");
		// The settings page applies the same checks: an empty last name, then an address with no
		// @.
		assertEquals("Missing Fields", press(page, R.id.settingsRegistrationButton));
		fill(page, first, last, email, "Bo", "Berg", "bo at example.com");
		assertEquals("Email Error", press(page, R.id.settingsRegistrationButton));

		fill(page, first, last, email, "Bo", "Berg", "bo@example.com");
		((CheckBox) page.findViewById(R.id.regOpt3CheckBox)).setChecked(false);
		press(page, R.id.settingsRegistrationButton);
		assertEquals("apps-registration.example", RegistrationServer.registrations().get(0).get("Host"));
		assertEquals("N", RegistrationServer.registrations().get(0).get("Survey"));
		assertEquals("Registration Complete.", ShadowToast.getTextOfLatestToast());
		// Unlike the first-run screen, a successful settings registration stays on the same page.
		assertTrue(AppHost.page(main) == page);

		// Going back and opening the page again shows the stored names, email and option boxes.
		AppHost.back(main);
		AppHost.page(main).findViewById(R.id.settingsRegistrationButton).performClick();
		Registration again = (Registration) AppHost.page(main);
		assertEquals("Bo", ((EditText) again.findViewById(first)).getText().toString());
		assertEquals("bo@example.com", ((EditText) again.findViewById(email)).getText().toString());
		assertFalse(((CheckBox) again.findViewById(R.id.regOpt3CheckBox)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.regOpt1CheckBox)).isChecked());
	}

	@Test
	public void aReplyOtherThanSuccessFailsAndStoresNothing() throws Exception {
		AppHost.freshApp();
		MainActivity main = AppHost.startMain(4);
		AppHost.page(main).findViewById(R.id.settingsRegistrationButton).performClick();
		Registration page = (Registration) AppHost.page(main);
		// Names of spaces pass the screen's check; the server finds them missing.
		fill(page, R.id.settingsRegistrationFirstNameEditText, R.id.settingsRegistrationLastNameEditText,
				R.id.settingsRegistrationEmailEditText, "  ", "Berg", "bo@example.com");
		press(page, R.id.settingsRegistrationButton);
		assertEquals("Registration Failed.", ShadowToast.getTextOfLatestToast());
		assertFalse(SettingsManager.getInstance(page).getIsRegistered());
		assertTrue(RegistrationServer.registrations().isEmpty());

		// Without a network the dialog closes with the same message.
		fill(page, R.id.settingsRegistrationFirstNameEditText, R.id.settingsRegistrationLastNameEditText,
				R.id.settingsRegistrationEmailEditText, "Bo", "Berg", "bo@example.com");
		StandInServers.stop();
		// Reset so the assertion below sees a toast from this press, not the identical one left by
		// the previous press.
		ShadowToast.reset();
		press(page, R.id.settingsRegistrationButton);
		assertEquals("Registration Failed.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(SettingsManager.getInstance(page).getIsRegistered());
		StandInServers.start();
	}
}
