/*
 * Void callbacks are only recorded; boolean ones go through Engine.answerBoolean and return false
 * until a test puts true into Engine.answers under that name.
 */
package com.dalralor.stubs;

import com.dalralor.ChartboostXBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for ChartboostXBridge's native methods (see {@link Engine}). */
@Implements(ChartboostXBridge.class)
public class ShadowChartboostXBridge {
	@Implementation
	protected static void didCacheInterstitial(String location) {
		Engine.record("didCacheInterstitial", location);
	}

	@Implementation
	protected static void didClickInterstitial(String location) {
		Engine.record("didClickInterstitial", location);
	}

	@Implementation
	protected static void didCloseInterstitial(String location) {
		Engine.record("didCloseInterstitial", location);
	}

	@Implementation
	protected static void didDismissInterstitial(String location) {
		Engine.record("didDismissInterstitial", location);
	}

	@Implementation
	protected static void didFailToLoadInterstitial(String location) {
		Engine.record("didFailToLoadInterstitial", location);
	}

	@Implementation
	protected static void didClickMoreApps() {
		Engine.record("didClickMoreApps");
	}

	@Implementation
	protected static void didCloseMoreApps() {
		Engine.record("didCloseMoreApps");
	}

	@Implementation
	protected static void didDismissMoreApps() {
		Engine.record("didDismissMoreApps");
	}

	@Implementation
	protected static void didFailToLoadMoreApps() {
		Engine.record("didFailToLoadMoreApps");
	}

	@Implementation
	protected static boolean shouldDisplayInterstitial(String location) {
		return Engine.answerBoolean("shouldDisplayInterstitial", location);
	}

	@Implementation
	protected static boolean shouldRequestInterstitial(String location) {
		return Engine.answerBoolean("shouldRequestInterstitial", location);
	}

	@Implementation
	protected static boolean shouldDisplayLoadingViewForMoreApps() {
		return Engine.answerBoolean("shouldDisplayLoadingViewForMoreApps");
	}

	@Implementation
	protected static boolean shouldDisplayMoreApps() {
		return Engine.answerBoolean("shouldDisplayMoreApps");
	}

	@Implementation
	protected static boolean shouldRequestMoreApps() {
		return Engine.answerBoolean("shouldRequestMoreApps");
	}
}
