package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob (Google Mobile Ads) ad listener: the events an interstitial tells of;
 * each does nothing unless overridden.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
