/*
 * Bridges the Chartboost SDK and native game code in both directions. onCreate stores the activity
 * weakly and registers s_chartBoostDelegate with the shared Chartboost instance. The lifecycle
 * methods forward the activity's start, stop, destroy and back press to the SDK. Cache and show
 * requests from the game are posted to the UI thread. The delegate answers the SDK's
 * should-questions by calling native code directly and posts most did-events to the GL thread.
 * interstitialCached is set on caching and cleared on showing, and a game-set suppression time
 * blocks the show and cached checks.
 */
package com.dalralor;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ChartboostXBridge {
    private static final String TAG = "ChartboostX";

    /**
     * Weak so the bridge does not keep the activity alive; the lifecycle methods return without
     * acting once it is gone.
     */
    private static WeakReference<Activity> s_activity;
    /**
     * Set in onCreate. The cache and show methods test it for null, so calls made before onCreate
     * only log a warning.
     */
    private static Chartboost s_chartBoost;

    /**
     * Set by didCacheInterstitial and cleared by didShowInterstitial; one flag covers all
     * locations.
     */
    private static AtomicBoolean interstitialCached = new AtomicBoolean();

    /**
     * Epoch milliseconds before which interstitials are suppressed; the default zero never
     * suppresses.
     */
    private static AtomicLong disableInterstitialUntil = new AtomicLong();

    public static void onCreate(Activity activity, String appId, String appSignature) {
        if (!(activity instanceof AndroidActivityWithGLThread)) {
            throw new IllegalArgumentException("Must inherit from AndroidActivityWithGLThread");
        }
        s_activity = new WeakReference<>(activity);
        s_chartBoost = Chartboost.sharedChartboost();
        // The delegate passed here is how every later SDK event reaches this class.
        s_chartBoost.onCreate(activity, appId, appSignature, s_chartBoostDelegate);
    }

    public static void onStart() {
        Activity activity = s_activity.get();
        if (activity != null) {
            // The SDK's onStart comes first, then a session starts, then an interstitial cache
            // request is made, so an ad may be ready by the time the game asks.
            s_chartBoost.onStart(activity);
            s_chartBoost.startSession();
            s_chartBoost.cacheInterstitial();
        }
    }

    public static void onStop() {
        Activity activity = s_activity.get();
        if (activity != null) {
            s_chartBoost.onStop(activity);
        }
    }

    public static void onDestroy() {
        Activity activity = s_activity.get();
        if (activity != null) {
            s_chartBoost.onDestroy(activity);
        }
    }

    public static boolean onBackPressed() {
        Activity activity = s_activity.get();
        // Returns the SDK's answer on whether it handled the back press. Returns false when the
        // activity is gone, leaving the press to the caller.
        if (activity != null)
            return s_chartBoost.onBackPressed();
        else
            return false;
    }

    public static void disableInterstitialForSeconds(int seconds) {
        long currentTime = System.currentTimeMillis();
        // For example, seconds = 5 at time T stores T + 5000. Each call replaces the previous time
        // rather than adding to it.
        long disableUntilTime = currentTime + seconds * 1000;
        disableInterstitialUntil.set(disableUntilTime);
    }

    private static boolean isChartboostInterstitialEnabledByGame() {
        long disableUntilTime = disableInterstitialUntil.get();
        // Strict less-than, so suppression still holds at exactly the stored time.
        return disableUntilTime < System.currentTimeMillis();
    }

    private static void runOnGLThread(Runnable runnable) {
        Activity activity = s_activity.get();
        if (activity != null) {
            // The cast holds because onCreate rejects activities that are not
            // AndroidActivityWithGLThread.
            AndroidActivityWithGLThread glActivity = (AndroidActivityWithGLThread) activity;
            glActivity.runOnGLThread(runnable);
        }
    }

    public static void cacheInterstitial() {
        Log.v(TAG, "cacheInterstitial() is called...");
        if (s_chartBoost != null) {
            // The SDK call runs on the UI thread, posted through the stored activity.
            s_activity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    s_chartBoost.cacheInterstitial();
                }
            });
        } else {
            Log.w(TAG, "Abort! cannot get shared Chartboost!");
        }
    }

    public static void cacheInterstitial(final String location) {
        Log.v(TAG, "cacheInterstitial(\"" + location + "\") is called...");
        if (s_chartBoost != null) {
            s_activity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    s_chartBoost.cacheInterstitial(location);
                }
            });
        } else {
            Log.w(TAG, "Abort! cannot get shared Chartboost!");
        }
    }

    public static void showInterstitial() {
        Log.v(TAG, "showInterstitial() is called...");
        // Suppression is checked first, so a suppressed call neither reaches the null check nor
        // posts anything.
        if (!isChartboostInterstitialEnabledByGame()) {
            Log.w(TAG, "showInterstitial() is called, but chartboost is disabled by game");
            return;
        }

        if (s_chartBoost != null) {
            s_activity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    s_chartBoost.showInterstitial();
                }
            });
        } else {
            Log.w(TAG, "Abort! cannot get shared Chartboost!");
        }
    }

    public static void showInterstitial(final String location) {
        Log.v(TAG, "showInterstitial(\"" + location + "\") is called...");
        if (!isChartboostInterstitialEnabledByGame()) {
            Log.w(TAG, "showInterstitial() is called, but chartboost is disabled by game");
            return;
        }

        if (s_chartBoost != null) {
            s_activity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    s_chartBoost.showInterstitial(location);
                }
            });
        } else {
            Log.w(TAG, "Abort! cannot get shared Chartboost!");
        }
    }

    public static boolean hasCachedInterstitial() {
        Log.v(TAG, "hasCachedInterstitial() is called...");
        if (!isChartboostInterstitialEnabledByGame()) {
            Log.w(TAG, "hasCachedInterstitial() is called, but chartboost is disabled by game");
            return false;
        }
        return interstitialCached.get();
    }

    /**
     * Returns the same shared flag as the no-argument form, whatever the location.
     */
    public static boolean hasCachedInterstitial(String location) {
        if (!isChartboostInterstitialEnabledByGame()) {
            Log.w(TAG, "hasCachedInterstitial() is called, but chartboost is disabled by game");
            return false;
        }
        return interstitialCached.get();
    }

    public static void cacheMoreApps() {
        Log.v(TAG, "cacheMoreApps() is called...");
        if (s_chartBoost != null) {
            s_activity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    s_chartBoost.cacheMoreApps();
                }
            });
        } else {
            Log.w(TAG, "Abort! cannot get shared Chartboost!");
        }
    }

    public static void showMoreApps() {
        Log.v(TAG, "showMoreApps() is called...");
        if (s_chartBoost != null) {
            s_activity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    s_chartBoost.showMoreApps();
                }
            });
        } else {
            Log.w(TAG, "Abort! cannot get shared Chartboost!");
        }
    }

    /**
     * Receives SDK callbacks. Should-questions are answered synchronously by native code on the
     * calling thread, since the SDK takes the answer as the return value. Events are forwarded to
     * native code on the GL thread.
     */
    private static ChartboostDelegate s_chartBoostDelegate = new ChartboostDelegate() {
        // Chartboost delegate to handle Interstitial events
        public boolean shouldRequestInterstitial(final String location) {
            return ChartboostXBridge.shouldRequestInterstitial(location);
        }

        public boolean shouldDisplayInterstitial(final String location) {
            return ChartboostXBridge.shouldDisplayInterstitial(location);
        }

        public boolean shouldDisplayMoreApps() {
            return ChartboostXBridge.shouldDisplayMoreApps();
        }

        public void didCacheInterstitial(final String location) {
            // Set before the native notice is posted, so a hasCachedInterstitial call made in
            // response already sees true.
            interstitialCached.set(true);
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    ChartboostXBridge.didCacheInterstitial(location);
                }
            });
        }

        // didCacheMoreApps, didFailToLoadUrl and didShowMoreApps are not forwarded to native code.
        public void didCacheMoreApps() {
        }

        // A failed load leaves interstitialCached as it was.
        public void didFailToLoadInterstitial(final String location) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    ChartboostXBridge.didFailToLoadInterstitial(location);
                }
            });
        }

        public void didFailToLoadUrl(String location) {
        }

        public void didFailToLoadMoreApps() {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    ChartboostXBridge.didFailToLoadMoreApps();
                }
            });
        }

        public void didDismissInterstitial(final String location) {
            runOnGLThread(new Runnable() {
                public void run() {
                    ChartboostXBridge.didDismissInterstitial(location);
                }
            });
        }

        public void didDismissMoreApps() {
            runOnGLThread(new Runnable() {
                public void run() {
                    ChartboostXBridge.didDismissMoreApps();
                }
            });
        }

        public void didCloseInterstitial(final String location) {
            runOnGLThread(new Runnable() {
                public void run() {
                    ChartboostXBridge.didCloseInterstitial(location);
                }
            });
        }

        public void didCloseMoreApps() {
            runOnGLThread(new Runnable() {
                public void run() {
                    ChartboostXBridge.didCloseMoreApps();
                }
            });
        }

        public void didClickInterstitial(final String location) {
            runOnGLThread(new Runnable() {
                public void run() {
                    ChartboostXBridge.didClickInterstitial(location);
                }
            });
        }

        public void didClickMoreApps() {
            runOnGLThread(new Runnable() {
                public void run() {
                    ChartboostXBridge.didClickMoreApps();
                }
            });
        }

        // Declines interstitial requests in the first session without asking native code.
        public boolean shouldRequestInterstitialsInFirstSession() {
            return false;
        }

        public void didShowInterstitial(final String location) {
            // Cleared on show rather than on dismiss, so the flag goes false as soon as the cached
            // interstitial is used.
            interstitialCached.set(false);
        }

        public void didShowMoreApps() {
        }

        public boolean shouldRequestMoreApps() {
            return ChartboostXBridge.shouldRequestMoreApps();
        }

        public boolean shouldDisplayLoadingViewForMoreApps() {
            return ChartboostXBridge.shouldDisplayLoadingViewForMoreApps();
        }
    };

    /**
     * Implemented in native code. The did- methods are reached on the GL thread through
     * runOnGLThread; the should- methods are called directly from the delegate.
     */
    private static native void didCacheInterstitial(final String location);
    private static native void didClickInterstitial(final String location);

    private static native void didClickMoreApps();

    private static native void didCloseInterstitial(final String location);

    private static native void didCloseMoreApps();

    private static native void didDismissInterstitial(final String location);

    private static native void didDismissMoreApps();

    private static native void didFailToLoadInterstitial(final String location);

    private static native void didFailToLoadMoreApps();

    private static native boolean shouldDisplayInterstitial(final String location);

    private static native boolean shouldDisplayLoadingViewForMoreApps();

    private static native boolean shouldDisplayMoreApps();

    private static native boolean shouldRequestInterstitial(final String location);

    private static native boolean shouldRequestMoreApps();
}
