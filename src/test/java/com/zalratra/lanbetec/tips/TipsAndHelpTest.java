/*
 * Robolectric tests for the tips tab and the help tab. The tips list must show every entry of the
 * tips string array, and tapping one opens it whole in a dialog that only its button closes. The
 * help buttons must start view intents for web pages and, for email, choosers wrapping send
 * intents.
 */
package com.zalratra.lanbetec.tips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratra.lanbetec.AppHost;
import com.zalratra.lanbetec.MainActivity;
import com.zalratra.lanbetec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TipsAndHelpTest {

	@Before
	public void setUp() {
		AppHost.freshApp();
	}

	@Test
	public void tipsListEveryTipAndATapShowsItWhole() {
		// Tab 2 is the tips page.
		MainActivity main = AppHost.startMain(2);
		TipsActivity tips = (TipsActivity) AppHost.page(main);
		String[] all = tips.getResources().getStringArray(R.array.tips);
		ListView list = tips.getListView();
		// Each tip appears once, in array order, and each row's text equals its array entry.
		assertEquals(all.length, list.getCount());
		for (int i = 0; i < all.length; i++) {
			assertEquals(all[i], ((TextView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.list_item_text)).getText().toString());
		}

		// Position 3 is the fourth tip, and the dialog title is "Tip".
		list.performItemClick(null, 3, 3);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Tip", shadowOf(dialog).getTitle().toString());
		assertEquals(all[3], shadowOf(dialog).getMessage().toString());
		// The dialog cannot be cancelled, so the negative button closes it; the looper is idled
		// before checking that it is gone.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	/**
	 * Clicks a button on the current page and returns the next activity start that Robolectric
	 * recorded, or null when the click started none.
	 */
	static Intent tap(MainActivity main, int buttonId) {
		AppHost.page(main).findViewById(buttonId).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void helpOpensTheWebPagesAndEmailChoosers() {
		MainActivity main = AppHost.startMain(3);
		Intent faq = tap(main, R.id.helpWebsiteFAQsButton);
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		assertEquals(Uri.parse("http://www.planner.example/iphoneapps/faqs.asp"), faq.getData());
		assertEquals(Uri.parse("http://www.planner.example"), tap(main, R.id.helpLanbeTecWebsiteButton).getData());

		// Buttons and recipient addresses are paired by index; each chooser's EXTRA_INTENT must be
		// a send intent with exactly that one recipient.
		int[] buttons = { R.id.helpEmailUs, R.id.helpSendSuggestionButton };
		String[] addresses = { "apphelp@planner.example", "suggestions@planner.example" };
		for (int i = 0; i < buttons.length; i++) {
			Intent chooser = tap(main, buttons[i]);
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, email.getAction());
			assertArrayEquals(new String[] { addresses[i] }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		}
	}
}
