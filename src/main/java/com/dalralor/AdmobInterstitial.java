/*
 * Shows AdMob interstitials on demand and keeps one loaded. onCreate builds the single
 * InterstitialAd, attaches a listener that mirrors its load state into loaded, and starts the
 * first load. Closing an ad starts the next load. Callers can suppress interstitials for a number
 * of seconds; while suppressed, isInterstitialLoaded reports false and displayInterstitial does
 * nothing.
 */
package com.dalralor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AdmobInterstitial {
    private static final String TAG = "AdmobInterstitial";

    /**
     * Starts as a reference to null so getActivity returns null before onCreate instead of
     * failing.
     */
    private static WeakReference<Activity> mainActivityWeakRef = new WeakReference<Activity>(null);

    private static InterstitialAd interstitial;

    private static AtomicBoolean loaded = new AtomicBoolean(false);

    /**
     * Epoch milliseconds before which interstitials are suppressed; the default zero never
     * suppresses.
     */
    private static AtomicLong disableInterstitialUntil = new AtomicLong();

    public static void onCreate(final Activity activity, String adUnitID, Bundle savedInstanceState) {
        mainActivityWeakRef = new WeakReference<>(activity);

        // Create the interstitial.
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(adUnitID);

        // Every callback except onAdLoaded clears loaded, so the flag is true only between a
        // finished load and the next open, leave or failure.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(TAG, "Admob interstitial failed to load");
                loaded.set(false);
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(TAG, "Admob interstitial left application");
                loaded.set(false);
            }

            @Override
            public void onAdLoaded() {
                Log.d(TAG, "Admob interstitial loaded");
                loaded.set(true);
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "Admob interstitial opened");
                loaded.set(false);
            }

            @Override
            public void onAdClosed() {
                Log.d(TAG, "Admob interstitial closed");
                loaded.set(false);
                loadAd();
            }
        });

        loadAd();
    }

    public static void disableInterstitialForSeconds(int seconds) {
        long currentTime = System.currentTimeMillis();
        // For example, seconds = 30 at time T gives T + 30000. A later call replaces the earlier
        // time rather than extending it.
        long disableUntilTime = currentTime + seconds * 1000;
        disableInterstitialUntil.set(disableUntilTime);
    }

    private static boolean isAdMobInterstitialEnabledByGame() {
        long disableUntilTime = disableInterstitialUntil.get();
        // Strict comparison, so interstitials are still suppressed at exactly the stored time.
        return disableUntilTime < System.currentTimeMillis();
    }

    public static boolean isInterstitialLoaded() {
        if (isAdMobInterstitialEnabledByGame() && interstitial != null) {
            return loaded.get();
        }
        return false;
    }

    public static void displayInterstitial() {
        if (isAdMobInterstitialEnabledByGame() && interstitial != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread, since the ad may have been shown or reset
                    // between the caller's check and this run.
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }
            });
        }
    }

    private static void loadAd() {
        // Does nothing before onCreate has created the interstitial.
        if (interstitial != null) {
            // Create ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Begin loading the interstitial.
            interstitial.loadAd(adRequest);
        }
    }

    private static Activity getActivity() {
        return (mainActivityWeakRef == null) ? null : mainActivityWeakRef.get();
    }

    private static void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
}
