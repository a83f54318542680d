package com.tapjoy;

/**
 * Stand-in for the Tapjoy notifier of a points spend, with the balance left.
 */
public interface TapjoySpendPointsNotifier {
	void getSpendPointsResponse(String currencyName, int pointTotal);

	void getSpendPointsResponseFailed(String error);
}
