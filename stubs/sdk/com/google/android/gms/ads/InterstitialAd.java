package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for an AdMob interstitial. A load fills it and tells the listener; show opens the loaded
 * ad (using it up), and close, the user closing it, tells the listener it closed.
 */
public class InterstitialAd {
	private AdListener listener;
	private boolean loaded;
	private boolean showing;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Always loads at once and never fails; AdMob loads asynchronously and can report
	 * onAdFailedToLoad.
	 */
	public void loadAd(AdRequest request) {
		loaded = true;
		listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (loaded && !showing) {
			loaded = false;
			showing = true;
			listener.onAdOpened();
		}
	}

	/** The user closes the showing ad. */
	public void close() {
		if (showing) {
			showing = false;
			listener.onAdClosed();
		}
	}
}
