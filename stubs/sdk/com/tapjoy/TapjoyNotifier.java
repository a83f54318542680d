package com.tapjoy;

/**
 * Stand-in for the Tapjoy notifier of a points balance read.
 */
public interface TapjoyNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
