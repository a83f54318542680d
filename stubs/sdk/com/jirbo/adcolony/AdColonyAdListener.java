package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony listener of one ad's start and finished attempt.
 */
public interface AdColonyAdListener {
	void onAdColonyAdStarted(AdColonyAd ad);

	void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
