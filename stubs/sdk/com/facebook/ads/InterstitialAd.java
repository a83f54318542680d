package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for an Audience Network interstitial. A load fills it and tells the listener; show
 * displays the loaded ad (using it up), and close, the user closing it, tells the listener it was
 * dismissed. A destroyed ad tells nothing more.
 */
public class InterstitialAd implements Ad {
	private InterstitialAdListener listener;
	private boolean loaded;
	private boolean showing;

	public InterstitialAd(Context context, String placementId) {
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		// Always loads at once, so onError is never called here, unlike Audience Network.
		loaded = true;
		listener.onAdLoaded(this);
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	public void show() {
		if (loaded && !showing) {
			loaded = false;
			showing = true;
			listener.onInterstitialDisplayed(this);
		}
	}

	/** The user closes the showing ad. */
	public void close() {
		if (showing) {
			showing = false;
			listener.onInterstitialDismissed(this);
		}
	}

	public void destroy() {
		loaded = false;
		showing = false;
	}
}
