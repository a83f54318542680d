/*
 * Before each test, the Engine record is reset, MainActivity is built in Robolectric, and the
 * interstitial pause in all three bridges is lifted, so every test starts alike. Tests drive each
 * ad bridge through its static entry points, then check ad state through private fields and the
 * engine calls recorded by Engine. onGL waits for the GL thread and returns matching calls in
 * order, failing if any arrived on another thread.
 */
package com.dalralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.dalralor.br.MainActivity;
import com.dalralor.stubs.AppLauncher;
import com.dalralor.stubs.Engine;
import com.tapjoy.TapjoyConnect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The ad bridges from the app's start; private entry points are called by reflection as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * Shorthand for the Audience Network bridge, whose entry points these tests reach only by
	 * reflection.
	 */
	private static final Class<?> FAN = AndroidFacebookAudienceNetwork.class;
	private MainActivity activity;

	@Before
	public void start() {
		Engine.reset();
		// setup() takes the activity through create, start and resume; the tests expect the ads to
		// be loaded by the time it returns.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// makePurchase's pause outlives a test: end it.
		AdmobInterstitial.disableInterstitialForSeconds(-1);
		AndroidFacebookAudienceNetwork.disableInterstitialForSeconds(-1);
		ChartboostXBridge.disableInterstitialForSeconds(-1);
	}

	@Test
	public void admobShowsAndLoadsAgainAfterClose() throws Exception {
		// Reads the bridge's private ad object so the test can close it as a user would.
		com.google.android.gms.ads.InterstitialAd ad = field(AdmobInterstitial.class, "interstitial");
		assertTrue(AdmobInterstitial.isInterstitialLoaded());
		AdmobInterstitial.displayInterstitial();
		// Showing uses up the loaded ad, and closing it must trigger a fresh load.
		assertFalse(ad.isLoaded());
		assertFalse(AdmobInterstitial.isInterstitialLoaded());
		ad.close();
		assertTrue(ad.isLoaded());
		assertTrue(AdmobInterstitial.isInterstitialLoaded());
	}

	@Test
	public void audienceNetworkShowsAndLoadsAgainOnDismiss() throws Exception {
		com.facebook.ads.InterstitialAd ad = field(FAN, "interstitialAd");
		assertTrue((Boolean) call(FAN, "isInterstitialLoaded"));
		call(FAN, "displayInterstitial");
		assertFalse(ad.isAdLoaded());
		ad.close();
		// On dismiss the bridge builds a new ad object instead of reloading the old one, hence
		// assertNotSame.
		com.facebook.ads.InterstitialAd next = field(FAN, "interstitialAd");
		assertNotSame(ad, next);
		assertTrue(next.isAdLoaded());
		assertTrue((Boolean) call(FAN, "isInterstitialLoaded"));

		// A failed load is tried again a while later.
		com.facebook.ads.InterstitialAdListener listener = field(FAN, "adListener");
		listener.onError(next, new com.facebook.ads.AdError("No fill"));
		// One minute of simulated main-looper time is enough for the retry to run and replace the
		// failed ad.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertNotSame(next, field(FAN, "interstitialAd"));
		assertTrue((Boolean) call(FAN, "isInterstitialLoaded"));
	}

	@Test
	public void purchasePausesInterstitials() throws Exception {
		com.google.android.gms.ads.InterstitialAd admob = field(AdmobInterstitial.class, "interstitial");
		com.facebook.ads.InterstitialAd fan = field(FAN, "interstitialAd");
		// After makePurchase, both bridges report no ad, and display calls show nothing, leaving
		// the loaded ads untouched.
		activity.makePurchase("coins");
		assertFalse(AdmobInterstitial.isInterstitialLoaded());
		AdmobInterstitial.displayInterstitial();
		assertTrue(admob.isLoaded());
		assertFalse((Boolean) call(FAN, "isInterstitialLoaded"));
		call(FAN, "displayInterstitial");
		assertTrue(fan.isAdLoaded());
	}

	@Test
	public void chartboostEventsReachTheEngineOnGLThread() {
		// Answering true to every "should" question lets Chartboost requests and displays go
		// ahead.
		for (String name : new String[] {"shouldRequestInterstitial", "shouldDisplayInterstitial", "shouldRequestMoreApps", "shouldDisplayMoreApps"}) {
			Engine.answers.put(name, true);
		}
		ChartboostXBridge.cacheInterstitial();
		assertTrue(ChartboostXBridge.hasCachedInterstitial());
		ChartboostXBridge.showInterstitial();
		assertFalse(ChartboostXBridge.hasCachedInterstitial());
		// The back press closes the shown default interstitial, which yields both the close and
		// the dismiss events.
		activity.onBackPressed();
		ChartboostXBridge.cacheInterstitial("Shop");
		assertTrue(ChartboostXBridge.hasCachedInterstitial("Shop"));
		ChartboostXBridge.showInterstitial("Shop");
		// A click dismisses the Shop interstitial; the second show of Shop then has nothing cached
		// and fails to load.
		Chartboost.sharedChartboost().click();
		ChartboostXBridge.showInterstitial("Shop");
		// More apps shown before caching fails; after caching it shows, and the back press closes
		// and dismisses it.
		ChartboostXBridge.showMoreApps();
		ChartboostXBridge.cacheMoreApps();
		ChartboostXBridge.showMoreApps();
		activity.onBackPressed();
		// Equality on the list also checks the order of events across the whole run.
		assertEquals(Arrays.asList("didCacheInterstitial(Default)", "didCloseInterstitial(Default)", "didDismissInterstitial(Default)",
				"didCacheInterstitial(Shop)", "didClickInterstitial(Shop)", "didDismissInterstitial(Shop)", "didFailToLoadInterstitial(Shop)",
				"didFailToLoadMoreApps()", "didCloseMoreApps()", "didDismissMoreApps()"), onGL("did.*"));
	}

	@Test
	public void adColonyVideoResults() throws Exception {
		assertTrue((Boolean) call(AdColonyXBridge.class, "isVideoAdCached"));
		call(AdColonyXBridge.class, "showVideoAds");
		// The zone's one ad is used up.
		call(AdColonyXBridge.class, "showVideoAds");
		assertEquals(Arrays.asList("adColonyVideoAdResult(true)", "adColonyVideoAdResult(false)"), onGL("adColony.*"));
	}

	@Test
	public void tapjoyPointsAndOffers() throws Exception {
		call(TapjoyXBridge.class, "requestTapjoyConnect", "app", "key");
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		// Only the first read finds points, so the one acg call carries 30; closing the offers
		// yields getTapjoyPointNative().
		tapjoy.awardTapPoints(30);
		call(TapjoyXBridge.class, "getTapPointImpl");
		// Now the balance is 0.
		call(TapjoyXBridge.class, "getTapPointImpl");
		call(TapjoyXBridge.class, "showOffers");
		tapjoy.closeOffers();
		assertEquals(Arrays.asList("setTapjoyPointRunningNative(false)", "acg(points, 30)",
				"setTapjoyPointRunningNative(false)", "getTapjoyPointNative()"), onGL("acg|.*Tapjoy.*"));
	}

	/** The engine's calls whose names match, each checked to have arrived on the GL thread. */
	private List<String> onGL(String names) {
		// Waits for the GL thread first, so calls the bridges posted there are counted.
		AppLauncher.awaitGLThread(activity);
		List<String> got = new ArrayList<String>();
		for (Engine.Call call : Engine.calls) {
			if (call.name.matches(names)) {
				assertTrue(call + " off the GL thread", call.onGLThread());
				got.add(call.toString());
			}
		}
		return got;
	}

	/**
	 * Matches on name and parameter count, then invokes with a null receiver, since every target
	 * is static; setAccessible opens private methods.
	 */
	private static Object call(Class<?> type, String name, Object... args) throws Exception {
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Class<?> type, String name) throws Exception {
		// getDeclaredField searches only that class, not its superclasses, and the null receiver
		// means only static fields can be read.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(null);
	}
}
