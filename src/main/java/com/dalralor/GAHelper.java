/*
 * Caches one Analytics tracker per tracking ID in a static map shared by every caller, building it
 * only on first request.
 */
package com.dalralor;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one Google Analytics tracker per tracking ID.
 */
public class GAHelper {
	private static final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

	public static synchronized Tracker getTracker(Context context, String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		// The first call for an ID creates and stores the tracker; because the method is
		// synchronized, concurrent first calls still end with a single instance.
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(context).newTracker(trackingId);
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
