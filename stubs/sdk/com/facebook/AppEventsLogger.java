package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK 3 AppEventsLogger: app activation events go to Facebook's servers,
 * which are not rebuilt, so this keeps no state.
 */
public class AppEventsLogger {
	public static void activateApp(Context context) {
	}

	public static void deactivateApp(Context context) {
	}
}
