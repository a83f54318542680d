package com.chartboost.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the shared Chartboost SDK object. It caches an interstitial per location, and the
 * more-apps page, when the delegate lets it request; showing asks the delegate, uses up the cached
 * ad, and fails to load where none is cached. A showing ad closes on the back key or is clicked;
 * both dismiss it.
 */
public class Chartboost {
	private static final String DEFAULT_LOCATION = "Default";
	private static final Chartboost shared = new Chartboost();

	private ChartboostDelegate delegate;
	private final Set<String> cachedInterstitials = new HashSet<String>();
	private boolean moreAppsCached;
	/** The location of the showing interstitial. */
	private String showingInterstitial;
	private boolean showingMoreApps;

	public static Chartboost sharedChartboost() {
		return shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		this.delegate = delegate;
		cachedInterstitials.clear();
		moreAppsCached = false;
		showingInterstitial = null;
		showingMoreApps = false;
	}

	public void onStart(Activity activity) {
	}

	/**
	 * Nothing is sent here; the Chartboost SDK reports the session to its servers.
	 */
	public void startSession() {
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	public void cacheInterstitial() {
		cacheInterstitial(DEFAULT_LOCATION);
	}

	public void cacheInterstitial(String location) {
		if (delegate.shouldRequestInterstitial(location)) {
			cachedInterstitials.add(location);
			delegate.didCacheInterstitial(location);
		}
	}

	public void showInterstitial() {
		showInterstitial(DEFAULT_LOCATION);
	}

	public void showInterstitial(String location) {
		if (!cachedInterstitials.contains(location)) {
			delegate.didFailToLoadInterstitial(location);
		} else if (delegate.shouldDisplayInterstitial(location)) {
			cachedInterstitials.remove(location);
			showingInterstitial = location;
			delegate.didShowInterstitial(location);
		}
	}

	public void cacheMoreApps() {
		if (delegate.shouldRequestMoreApps()) {
			moreAppsCached = true;
			delegate.didCacheMoreApps();
		}
	}

	public void showMoreApps() {
		if (!moreAppsCached) {
			delegate.didFailToLoadMoreApps();
		} else if (delegate.shouldDisplayMoreApps()) {
			moreAppsCached = false;
			showingMoreApps = true;
			delegate.didShowMoreApps();
		}
	}

	/** Closes a showing ad; true when there was one. */
	public boolean onBackPressed() {
		if (showingInterstitial == null && !showingMoreApps) {
			return false;
		}
		dismiss(false);
		return true;
	}

	/** The user clicks the showing ad. */
	public void click() {
		dismiss(true);
	}

	private void dismiss(boolean clicked) {
		if (showingMoreApps) {
			showingMoreApps = false;
			if (clicked) {
				delegate.didClickMoreApps();
			} else {
				delegate.didCloseMoreApps();
			}
			delegate.didDismissMoreApps();
		} else if (showingInterstitial != null) {
			String location = showingInterstitial;
			showingInterstitial = null;
			if (clicked) {
				delegate.didClickInterstitial(location);
			} else {
				delegate.didCloseInterstitial(location);
			}
			delegate.didDismissInterstitial(location);
		}
	}
}
