package com.tapjoy;

/**
 * Stand-in for the Tapjoy notifier of a connect request's outcome.
 */
public interface TapjoyConnectNotifier {
	void connectSuccess();

	void connectFail();
}
