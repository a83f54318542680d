package com.tapjoy;

/**
 * Stand-in for the Tapjoy notifier of an offers request.
 */
public interface TapjoyOffersNotifier {
	void getOffersResponse();

	void getOffersResponseFailed(String error);
}
