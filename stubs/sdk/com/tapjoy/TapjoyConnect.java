package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

/**
 * Stand-in for the Tapjoy SDK: a connect request makes the connected instance, which holds a
 * points balance in one currency. A caller can award points; spending more than the balance
 * fails. showOffers opens the offer wall view, and closeOffers, the user closing it, closes it.
 */
public class TapjoyConnect {
	private static final int OFFER_WALL_VIEW = 0;

	private static TapjoyConnect instance;

	private final String currencyName = "points";
	private int points;
	private TapjoyViewNotifier viewNotifier;
	private boolean offersShowing;

	/**
	 * Always succeeds at once and ignores the keys; Tapjoy connects over the network and can call
	 * connectFail.
	 */
	public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, Object> flags, TapjoyConnectNotifier notifier) {
		instance = new TapjoyConnect();
		notifier.connectSuccess();
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void appResume() {
	}

	public void appPause() {
	}

	public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
		viewNotifier = notifier;
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		notifier.getUpdatePoints(currencyName, points);
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		if (amount > points) {
			notifier.getSpendPointsResponseFailed("Balance too low");
		} else {
			points -= amount;
			notifier.getSpendPointsResponse(currencyName, points);
		}
	}

	/** Adds points to the balance, as a completed offer does. */
	public void awardTapPoints(int amount) {
		points += amount;
	}

	public void showOffers(TapjoyOffersNotifier notifier) {
		viewNotifier.viewWillOpen(OFFER_WALL_VIEW);
		offersShowing = true;
		viewNotifier.viewDidOpen(OFFER_WALL_VIEW);
		notifier.getOffersResponse();
	}

	/** The user closes the offer wall. */
	public void closeOffers() {
		if (offersShowing) {
			viewNotifier.viewWillClose(OFFER_WALL_VIEW);
			offersShowing = false;
			viewNotifier.viewDidClose(OFFER_WALL_VIEW);
		}
	}
}
