/*
 * Keeps one Facebook Audience Network interstitial loaded for the game and shows it on request.
 * onCreate stores the activity and placement ID and calls loadAd, which destroys any previous ad
 * and creates a new one with the shared listener. adCached follows the listener's load result. A
 * dismissal reloads at once, while an error schedules a reload on the main looper. A game-set
 * suppression time makes the check and show methods act as if nothing were loaded.
 */
package com.dalralor;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AndroidFacebookAudienceNetwork {
    private static final String TAG = "AudienceNetworkBridge";

    private static WeakReference<Activity> s_activity;
    /**
     * Kept so every reload can build a new ad for the same placement.
     */
    private static String s_placementID;

    private static AtomicBoolean adCached = new AtomicBoolean();

    /**
     * Replaced on every load, so the identity check in onError can tell a stale ad from the
     * current one.
     */
    private static InterstitialAd interstitialAd;

    private static AtomicLong disableInterstitialUntil = new AtomicLong();

    // How long after a failed load the next one starts.
    private static final long RELOAD_AFTER_ERROR_MS = 30000;

    public static void onCreate(Activity activity, String placementID) {
        if (!(activity instanceof AndroidActivityWithGLThread)) {
            throw new IllegalArgumentException("Must inherit from AndroidActivityWithGLThread");
        }
        s_activity = new WeakReference<>(activity);
        s_placementID = placementID;

        // Create the interstitial.
        loadAd();
    }

    public static void onDestroy() {
        // Releases the SDK ad. Setting it to null also stops a pending error reload, because the
        // stored ad no longer equals the failed one.
        if (interstitialAd  != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    public static void disableInterstitialForSeconds(int seconds) {
        long currentTime = System.currentTimeMillis();
        // With seconds = 10 at time T, suppression lasts until T + 10000 ms and overrides any
        // earlier value.
        long disableUntilTime = currentTime + seconds * 1000;
        disableInterstitialUntil.set(disableUntilTime);
    }

    private static boolean isInterstitialEnabledByGame() {
        long disableUntilTime = disableInterstitialUntil.get();
        return disableUntilTime < System.currentTimeMillis();
    }

    /**
     * Reports false while suppressed even when an ad is cached, and logs a warning.
     */
    private static boolean isInterstitialLoaded() {
        if (!isInterstitialEnabledByGame()) {
            Log.w(TAG, "isInterstitialLoaded() is called, but Facebook Audience Network is disabled temporarily");
            return false;
        }
        return adCached.get();
    }

    private static void displayInterstitial() {
        if (!isInterstitialEnabledByGame()) {
            Log.w(TAG, "displayInterstitial() is called, but Facebook Audience Network is disabled temporarily");
            return;
        }
        runOnUIThread(new Runnable() {
            @Override
            public void run() {

                // Re-checked on the UI thread, since onDestroy or a reload may have cleared or
                // replaced the ad after the call was made.
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                }
            }
        });
    }

    private static void loadAd() {
        // Destroys the old ad before creating a new one, so only one SDK ad is held at a time.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        Log.e(TAG, "=======> Loading Facebook Audience Ad");
        // Cleared first so the flag cannot report the destroyed ad as ready while the new one
        // loads.
        adCached.set(false);
        Activity activity = getActivity();
        interstitialAd = new InterstitialAd(activity, s_placementID);
        interstitialAd.setAdListener(adListener);
        interstitialAd.loadAd();
    }

    private static Activity getActivity() {
        return s_activity.get();
    }

    private static void runOnUIThread(Runnable runnable) {
        Activity activity = s_activity.get();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    private static InterstitialAdListener adListener = new InterstitialAdListener() {
        // A load error leaves adCached false until the load started a while later succeeds.
        @Override
        public void onError(final Ad ad, AdError error) {
            // Ad error callback
            Log.e(TAG, "Interstitial ad failed to load: " + error.getErrorMessage());
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Not if the failed ad has since been destroyed or replaced.
                    if (interstitialAd == ad) {
                        loadAd();
                    }
                }
            }, RELOAD_AFTER_ERROR_MS);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Interstitial ad is loaded and ready to be displayed
            Log.e(TAG, "Ad loaded. Click show to present!");
            // The only place that sets adCached to true.
            adCached.set(true);
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Ad clicked callback
            Log.e(TAG, "Ad Clicked");
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            // Called when the interstitial is displayed
            Log.e(TAG, "Interstitial Displayed");
        }

        // Dismissal starts a reload at once; a load error starts one a while later.
        @Override
        public void onInterstitialDismissed(Ad ad) {
            Log.e(TAG, "Interstitial Dismissed");
            // Load Ad again
            loadAd();
        }
    };
}
