/*
 * Connects the AdColony video ad SDK to native game code. onCreate stores the activity weakly,
 * configures AdColony and registers a listener that keeps adCached in step with ad availability.
 * The game can poll that flag and ask for a video, which is built and shown on the UI thread. The
 * outcome goes back to native code through adColonyVideoAdResult, posted to the GL thread.
 * onCreate must run before the other methods, since they read s_activity.
 */
package com.dalralor;

import android.app.Activity;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdColonyXBridge {
    private static final String TAG = "AdColonyXBridge";

    /**
     * Held weakly so the static bridge does not keep a finished activity alive; the thread helpers
     * check for null before using it.
     */
    private static WeakReference<Activity> s_activity;

    /**
     * Written from the SDK's availability callback and read by isVideoAdCached, so it is atomic
     * across threads.
     */
    private static AtomicBoolean adCached = new AtomicBoolean();

    private static native boolean adColonyVideoAdResult(boolean shown);

    public static void onCreate(final Activity activity, String clientOption, String appId, String zoneId) {
        if (!(activity instanceof AndroidActivityWithGLThread)) {
            throw new IllegalArgumentException("Must inherit from AndroidActivityWithGLThread");
        }
        s_activity = new WeakReference<>(activity);

        AdColony.configure(
                activity,
                clientOption,
                appId,
                zoneId // this is zone ID!
        );

        // Starts false so nothing reports a ready video until AdColony says one is available.
        adCached.set(false);

        AdColony.addAdAvailabilityListener(new AdColonyAdAvailabilityListener() {

            @Override
            public void onAdColonyAdAvailabilityChange(boolean available, String zone_id) {
                // zone_id is not compared, so a change in any zone sets the flag.
                adCached.set(available);
                Log.i(TAG, "AdColony Ad cached: " + available);
            }
        });

    }

    public static void onPause() {
        AdColony.pause();
    }

    public static void onResume() {
        Activity activity = getActivity();
        // Skips the resume once the activity has been collected.
        if (activity != null) {
            AdColony.resume(activity);
        }
    }

    private static boolean isVideoAdCached() {
        return adCached.get();
    }

    private static void showVideoAds() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Each request builds a new ad object, and every one shares the listener that
                // reports the result.
                AdColonyVideoAd ad = new AdColonyVideoAd().withListener(adEventListener);
                ad.show();
            }
        });
    }

    private static AdColonyAdListener adEventListener = new AdColonyAdListener() {

        @Override
        public void onAdColonyAdStarted(AdColonyAd ad) {
        }
        @Override
        public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
            // Only a shown ad counts as success. No fill, canceled, skipped, not shown and any
            // other state all give false. The checks run in this order, so an ad that is both
            // skipped and shown reports false.
            final boolean successInGLThread;
            if (ad.noFill()) {
                successInGLThread = false;
            }
            else if (ad.canceled()) {
                successInGLThread = false;
            }
            else if (ad.skipped()) {
                successInGLThread = false;
            }
            else if (ad.notShown()) {
                successInGLThread = false;
            }
            else if (ad.shown()) {
                successInGLThread = true;
            } else {
                successInGLThread = false;
            }
            // The result is captured in a final local and handed to native code on the GL thread,
            // not on the thread the SDK calls back on.
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    adColonyVideoAdResult(successInGLThread);
                }
            });
        }

    };

    private static Activity getActivity() {
        return s_activity.get();
    }

    private static void runOnGLThread(Runnable runnable) {
        Activity activity = s_activity.get();
        if (activity != null) {
            AndroidActivityWithGLThread glActivity = (AndroidActivityWithGLThread) activity;
            glActivity.runOnGLThread(runnable);
        }
    }

    private static void runOnUIThread(Runnable runnable) {
        Activity activity = s_activity.get();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
}
