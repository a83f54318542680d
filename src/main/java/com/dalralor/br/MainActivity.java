/*
 * Hosts a native game engine inside a GL surface and connects it to Android and several helper
 * SDKs. The static initializer loads the native library when the class is first used, so the two
 * native methods are bound before onCreate runs. onCreate then gives EngineCore the APK path, the
 * files directory and a landscape-ordered screen size. It then builds the touch surface and
 * initialises the helper SDKs. Lifecycle callbacks are forwarded to those helpers and to the
 * engine, and pausing uses a handshake between the main thread and the GL thread. Public methods
 * such as showInputDialog, makePurchase and runOnGLThread can be called from the engine, and input
 * dialog results go back to native code on the GL thread.
 */
package com.dalralor.br;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.dalralor.AdColonyXBridge;
import com.dalralor.AdmobInterstitial;
import com.dalralor.AndroidActivityWithGLThread;
import com.dalralor.AndroidFacebookAPI;
import com.dalralor.AndroidFacebookAudienceNetwork;
import com.dalralor.ChartboostXBridge;
import com.dalralor.CustomGLSurfaceView;
import com.dalralor.EngineCore;
import com.dalralor.GAHelper;
import com.dalralor.GIB;
import com.dalralor.LocalNotification;
import com.dalralor.MiscAPI;
import com.dalralor.MyApplication;
import com.dalralor.PlayGameService;
import com.dalralor.TapjoyXBridge;
import com.dalralor.TouchSurfaceView;
import com.dalralor.loader.LibraryLoader;

import java.io.File;
import java.util.Objects;

public class MainActivity extends Activity implements AndroidActivityWithGLThread {
	/**
	 * Log tag used only by onActivityResult; every other log line in this class uses
	 * "com.dalralor".
	 */
	static final String TAG = "MainActivityJ";
    private static boolean systemLoadLibrarySuccess = true;

    static {
        // Runs once, when the class is initialised and before any instance exists, so the native
        // libraries are loaded before setActivityHandle is first called.
        String[] ABIs = {"armeabi"};

        // put library file base name here such as "libDalralor.so" -> "Dalralor"
        String[] libraryBaseNames = {
                "Burger"
        };
        boolean attemptWorkaround = false;

        LibraryLoader.loadNow(MyApplication.getStaticApplicationContext(), ABIs, libraryBaseNames, attemptWorkaround);
        // Set after loadNow returns; onResume checks it before touching the engine or the surface.
        systemLoadLibrarySuccess = true;
    }

	/**
	 * Native method; onCreate calls it before any other engine setup.
	 */
	native void setActivityHandle();
	
	/* extension of saf file embedded into the apk */
	public static final String SAF_FILE_EXTENSION_IN_APK = ".aac";
	
	/* on-device extension of saf file */
	public static final String SAF_FILE_EXTENSION = ".saf";

	/**
	 * Assigned in onCreate; runOnGLThread and the pause and resume paths all go through it, so
	 * they must not run before onCreate has created it.
	 */
	private CustomGLSurfaceView mGLSurfaceView;

	// Set by onPause and cleared by onResume; the deferred surface pause runs only while it is set.
	private boolean mPaused = false;

	/**
	 * Starts at -1, which matches no Surface.ROTATION_* value, so the first onConfigurationChanged
	 * call always passes the duplicate check.
	 */
	private int rotationInt = -1;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
	public void onCreate(Bundle savedInstanceState) {
        Log.e("com.dalralor", "onCreate");
		super.onCreate(savedInstanceState);
		try {
			setActivityHandle();
    	    Context applicationContext = getApplicationContext();
			ApplicationInfo applicationInfo = applicationContext.getPackageManager()
			        .getApplicationInfo(applicationContext.getPackageName(), 0);
			// sourceDir is the path of the installed APK; the engine is told to read its resources
			// from there.
			String apkPath = applicationInfo.sourceDir;				
			EngineCore.setAPKResourcePath(apkPath);
			
			File documentDir = applicationContext.getFilesDir();
			EngineCore.setDocumentPath(documentDir.getAbsolutePath());
			
	        // On API 8 and lower, landscape is forced from code here.
	        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        }

            /* pass screen size to JNI */
            Display display = getWindowManager().getDefaultDisplay();
			int width;
			int height;
			// Display.getSize() only exists from API 13 (HONEYCOMB_MR2), which is why onCreate
			// carries that @TargetApi. Older devices use the deprecated getWidth()/getHeight() instead.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				width = size.x;
				height = size.y;
			} else {
				width = display.getWidth();
				height = display.getHeight();
			}
			// Puts the longer side in width whatever the current orientation, e.g. a portrait
			// report of 720x1280 becomes width 1280, height 720.
			if(height > width) {
				int temp = height;
				height = width;
				width = temp;
			}

            // The engine receives the screen size before the surface view is created.
            EngineCore.onCreateFinished(width, height);
			
            mGLSurfaceView = new TouchSurfaceView(this);
            setContentView(mGLSurfaceView);
            mGLSurfaceView.requestFocus();
            mGLSurfaceView.setFocusableInTouchMode(true);
            // Asks GLSurfaceView to keep its EGL context across onPause where the device allows
            // it, so GL resources may not need to be recreated on resume.
            mGLSurfaceView.setPreserveEGLContextOnPause(true);
            
            MiscAPI.setActivity(this);
            
            LocalNotification.setActivity(this, ScheduledNotificationReceiver.class);
			// Every launch clears pending scheduled notifications.
			LocalNotification.cancelAllScheduledNotification();

            PlayGameService.onCreate(this, savedInstanceState);
            GAHelper.getTracker(MyApplication.getStaticApplicationContext(), "YOUR_GA_TRACKING_ID");
			String facebookAppID = this.getResources().getString(R.string.app_id);
            AndroidFacebookAPI.onCreate(facebookAppID, this, savedInstanceState);
            ChartboostXBridge.onCreate(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
            TapjoyXBridge.onCreate(this);
            AdmobInterstitial.onCreate(this, "YOUR_ADMOB_AD_UNIT_ID", savedInstanceState);
            AndroidFacebookAudienceNetwork.onCreate(this, "YOUR_FACEBOOK_PLACEMENT_ID");
            AdColonyXBridge.onCreate(this, "version:1.0,store:google", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
            GIB.onCreate(this, true, "YOUR_GOOGLE_PLAY_LICENSE_KEY");
    	} catch (PackageManager.NameNotFoundException e){
    		e.printStackTrace();
    		throw new RuntimeException("getPackageInfo() failed");
    	}
	}

    @Override
    protected void onStart() {
        Log.e("com.dalralor", "onStart");
        super.onStart();
        PlayGameService.onStart();
        ChartboostXBridge.onStart();
        // Opens an analytics session that onStop closes with onEndSession.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
	
    @Override
    protected void onStop() {
        Log.e("com.dalralor", "onStop");
        super.onStop();
        PlayGameService.onStop();
        ChartboostXBridge.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onDestroy() {
        Log.e("com.dalralor", "onDestroy");
        super.onDestroy();
        ChartboostXBridge.onDestroy();
        GIB.onDestroy();
        AndroidFacebookAPI.onDestroy();
        AndroidFacebookAudienceNetwork.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        EngineCore.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AndroidFacebookAPI.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume(){
        Log.e("com.dalralor", "onResume");
        // Cleared first, so a pause second hop that is still queued from an earlier toBackground
        // sees false and leaves the surface running.
        mPaused = false;
        // This Facebook call is made before super.onResume, and the other Facebook resume call
        // after it.
        AndroidFacebookAPI.onResumeBeforeSuperOnResume();
        super.onResume();
        if (systemLoadLibrarySuccess) {
            AndroidFacebookAPI.onResume();
            TapjoyXBridge.onResume();
            AdColonyXBridge.onResume();

            // The engine's resume flag is set before the GL surface resumes its render thread.
            EngineCore.setResumeFlag();
            mGLSurfaceView.onResume();
        }
    }

    /**
     * Pausing is done in two hops. First the engine pauses on the GL thread. Then the surface is
     * paused back on the thread that called onPause, unless the activity has resumed in between.
     * This keeps mGLSurfaceView.onPause() from running before the engine has finished its pause
     * work.
     */
    private void toBackground() {
        // Created with no explicit Looper, so it binds to the calling thread, here the main
        // thread, and the second hop runs there.
        Handler bgHandler = new Handler();

        final class ToBackgroundRunnable implements Runnable {
            Handler handler;
            ToBackgroundRunnable(Handler handler) {
                this.handler = handler;
            }

            @Override
            public void run() {
                // Runs on the GL thread, inside the engine's own context.
                EngineCore.onActivityPause();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPaused) {
                            Log.e("com.dalralor", "GLSurfaceView onPause called");
                            // Reached only while the activity is still paused, so a quick pause
                            // and resume does not stop the render thread.
                            mGLSurfaceView.onPause();
                        }
                        // Reported whether or not the surface was paused.
                        AndroidFacebookAPI.onPauseCompleted();
                    }
                });
            }
        };
        runOnGLThread(new ToBackgroundRunnable(bgHandler));
    }

    @Override
    protected void onPause(){
        Log.e("com.dalralor", "onPause");

        // mPaused is set before toBackground queues its work, so the later check sees it.
        super.onPause();
        mPaused = true;
        AndroidFacebookAPI.onPause();
        TapjoyXBridge.onPause();
        AdColonyXBridge.onPause();

        toBackground();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // The purchase helper gets the result first; if it handles it, the result does not reach
        // super or the other helpers.
        if (GIB.onActivityResult(requestCode, resultCode, data)) {
            return;
        } else {
            // other components onActivityResult here
            super.onActivityResult(requestCode, resultCode, data);
            AndroidFacebookAPI.onActivityResult(requestCode, resultCode, data);
            PlayGameService.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Separate method so the dialog listener can reach Activity.onBackPressed; calling super
     * inside the anonymous listener would refer to the listener's own superclass.
     */
    private void onBackPressedConfirmed() {
        Log.e("com.dalralor", "onBackPressed");
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // If this helper handles the back press, no exit dialog is shown.
        if (ChartboostXBridge.onBackPressed()) {
            return;
        }


        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Are you sure you want to exit?");
        alert.setMessage("Your progress will be saved");

        // Only confirming runs the default back behaviour, which ends the activity.
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onBackPressedConfirmed();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The rotation is read from the default display instead of from newConfig.
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotationNum = display.getRotation();
        Log.e("surface", "Rotation: " + rotationNum);

        // A configuration change with the same rotation as last time is ignored.
        if (rotationNum == rotationInt) {
            return;
        } else {
            rotationInt = rotationNum;
        }

        // Only the 90 and 270 rotations are forwarded to the engine; 0 and 180 are just recorded,
        // and any other value throws.
        switch (rotationInt)
        {
            case Surface.ROTATION_0:
                break;
            case Surface.ROTATION_90:
                EngineCore.onScreenRotation(Surface.ROTATION_90);
                break;
            case Surface.ROTATION_180:
                break;
            case Surface.ROTATION_270:
                EngineCore.onScreenRotation(Surface.ROTATION_270);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Safe to call from any thread; the dialog is always built on the UI thread.
     */
    public void showInputDialog(final String dialogTitle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInputDialogImpl(dialogTitle);
            }
        });
	}

    private void showInputDialogImpl(final String dialogTitle) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(dialogTitle);

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is read on the UI thread when Ok is clicked, then handed to the GL
                // thread.
                final String value = input.getText().toString();
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onInputDialogResult(true, value);
                    }
                });
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                runOnGLThread(new Runnable() {
					@Override
					public void run() {
                        // A cancel is reported as not confirmed, with an empty string.
                        onInputDialogResult(false, "");
					}
                });
            }
        });

        alert.show();
    }

    /**
     * Native callback; in this class it is only ever invoked on the GL thread through
     * runOnGLThread.
     */
    native void onInputDialogResult(boolean confirmed, String input);

    private void queueNotification(String text, long timeToDeliver) {
        // Each notification has its own ID, so that it does not replace another one's alarm.
        LocalNotification.scheduleNotification(Objects.hash(text, timeToDeliver), text, timeToDeliver);
    }

    /**
     * Opens the given address, e.g. a store page, in a viewing activity.
     *
     * @param address
     *            The target page to open.
     */
    private void visitStoreURL(String address) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse(address));

        // the intent call remove activity from the history stack
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        this.startActivity(intent);
    }

    private void showSharingIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is the app name followed by a store link built from this package name.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(intent, "Share via"));
    }

	public void showHelpActivity() {
        startActivity(new Intent(this, HelpActivity.class));
	}

    @Override
	public void runOnGLThread(Runnable r) {
		// queueEvent runs the runnable on the GLSurfaceView's render thread, in order with other
		// queued events.
		mGLSurfaceView.queueEvent(r);
	}
    
    public void makePurchase(String productID) {
        // disable interstitial ads for a while during the purchase flow
        int timeToDisableInSeconds = 180;
    	ChartboostXBridge.disableInterstitialForSeconds(timeToDisableInSeconds);
        AdmobInterstitial.disableInterstitialForSeconds(timeToDisableInSeconds);
        AndroidFacebookAudienceNetwork.disableInterstitialForSeconds(timeToDisableInSeconds);
    	GIB.makePurchase(productID);
    }
}
