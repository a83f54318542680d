package com.tapjoy;

/**
 * Stand-in for the Tapjoy notifier of its full-screen views opening and closing.
 */
public interface TapjoyViewNotifier {
	void viewWillOpen(int viewType);

	void viewDidOpen(int viewType);

	void viewWillClose(int viewType);

	void viewDidClose(int viewType);
}
