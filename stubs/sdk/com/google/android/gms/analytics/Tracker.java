package com.google.android.gms.analytics;

/**
 * Stand-in for a Google Analytics tracker: it holds the tracking ID it was made for.
 */
public class Tracker {
	final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

}
