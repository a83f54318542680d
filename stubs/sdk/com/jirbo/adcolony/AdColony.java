package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AdColony SDK with one zone. Configuring readies an ad in the zone; showing uses
 * it up, and the next is ready once the main thread's posted work has run. The availability
 * listeners hear each change, posted to the main thread.
 */
public class AdColony {
	private static final List<AdColonyAdAvailabilityListener> listeners = new ArrayList<AdColonyAdAvailabilityListener>();
	private static String zoneId;
	private static boolean available;

	public static void configure(Activity activity, String clientOptions, String appId, String zoneId) {
		AdColony.zoneId = zoneId;
		setAvailable(true);
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		listeners.add(listener);
	}

	public static void pause() {
	}

	public static void resume(Activity activity) {
	}

	/** Uses up the zone's ready ad; false where none is ready. */
	static boolean takeAd() {
		if (!available) {
			return false;
		}
		// The next ad is ready one main-thread turn later; AdColony must first fetch one.
		setAvailable(false);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				setAvailable(true);
			}
		});
		return true;
	}

	private static void setAvailable(final boolean value) {
		available = value;
		final String zone = zoneId;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (AdColonyAdAvailabilityListener listener : listeners) {
					listener.onAdColonyAdAvailabilityChange(value, zone);
				}
			}
		});
	}
}
