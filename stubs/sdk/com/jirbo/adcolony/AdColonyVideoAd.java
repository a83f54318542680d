package com.jirbo.adcolony;

/**
 * Stand-in for an AdColony video ad of the configured zone. show plays the zone's ready ad to the
 * end, or finds no fill where none is ready, and tells the listener.
 */
public class AdColonyVideoAd extends AdColonyAd {
	private AdColonyAdListener listener;

	public AdColonyVideoAd withListener(AdColonyAdListener listener) {
		this.listener = listener;
		return this;
	}

	public void show() {
		if (AdColony.takeAd()) {
			listener.onAdColonyAdStarted(this);
			shown = true;
		}
		// Finishes at once here; AdColony reports this only after the video ends.
		listener.onAdColonyAdAttemptFinished(this);
	}
}
