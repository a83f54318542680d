package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry Analytics SDK, which no registry serves: it keeps the open session
 * count and logs session starts and ends instead of sending them.
 */
public final class FlurryAgent {
	private static int openSessions;

	public static synchronized void onStartSession(Context context, String apiKey) {
		openSessions++;
		Log.i("FlurryAgent", "session started for " + apiKey + ", open: " + openSessions);
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0) {
			openSessions--;
		}
		Log.i("FlurryAgent", "session ended, open: " + openSessions);
	}
}
