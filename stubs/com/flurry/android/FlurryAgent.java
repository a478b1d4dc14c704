/*
 * Stand-in for the Flurry analytics SDK, which is not rebuilt here: sessions are only counted,
 * nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private static int sOpenSessions;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sOpenSessions++;
	}

	public static synchronized void onEndSession(Context context) {
		if (sOpenSessions > 0) {
			sOpenSessions--;
		}
	}
}
