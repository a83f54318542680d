/*
 * Connects a game activity to the Tapjoy SDK and passes results between the Android UI thread,
 * where SDK calls are made, and the activity's GL thread, where native calls run. onCreate must
 * run first: it stores the activity weakly, and each later request looks it up and does nothing if
 * it has been cleared. Once a connect has been requested, resume and pause are forwarded to the
 * SDK. After a successful connect, closing any Tapjoy view starts a native point query. The point
 * path then fetches the balance, spends all of it and reports the spent amount to native code on
 * the GL thread.
 */
package com.dalralor;

import android.app.Activity;
import android.util.Log;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoyOffersNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class TapjoyXBridge
{
	private static final String TAG = "TapjoyX";
	/**
	 * Held weakly so the bridge does not keep a finished activity alive; once it is cleared, both
	 * run helpers drop their work.
	 */
	private static WeakReference<Activity>	s_activity;
	/**
	 * When true, requestTapjoyConnect passes the enable_logging flag to the SDK; nothing in this
	 * class changes it.
	 */
	private static boolean ENABLE_LOGGING = false;
	/**
	 * Guards onResume and onPause so the SDK instance is only used after a connect has been
	 * requested.
	 */
	private static boolean tapJoyConnectInvoked = false;
	
	public static void onCreate(Activity activity)
	{
		// The cast in runOnGLThread depends on this check.
		if(!(activity instanceof AndroidActivityWithGLThread))
		{
			throw new IllegalArgumentException("Must inherit from AndroidActivityWithGLThread");
		}
        s_activity = new WeakReference < Activity > (activity); 
	}
	
	public static void onResume()
	{
		if(tapJoyConnectInvoked)
		{
			TapjoyConnect.getTapjoyConnectInstance().appResume();
		}
	}
	
	public static void onPause()
	{
		if(tapJoyConnectInvoked)
		{
			TapjoyConnect.getTapjoyConnectInstance().appPause();
		}		
	}

	private static void requestTapjoyConnect(final String appId, final String secretKey)
	{
		final Activity activity = s_activity.get();
		if(activity != null)
		{
			runOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
			    	Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
			    	
			    	if(ENABLE_LOGGING)
			    		connectFlags.put("enable_logging", "true");
			    	
			    	TapjoyConnect.requestTapjoyConnect(activity, appId, secretKey, connectFlags, new TapjoyConnectNotifier() {
						@Override
						public void connectSuccess() {
							onConnectSuccess();
						}
						
						@Override
						public void connectFail() {
							Log.e(TAG, "Failed to connect");
						}
			    	});
					// Set right after the request is issued, not in connectSuccess, so lifecycle
					// forwarding starts even if the connect later fails.
					tapJoyConnectInvoked = true;
				}
			});
		}
	}
	
	/**
	 * Registered only after a successful connect, so from then on every close of a Tapjoy view
	 * posts getTapjoyPointNative to the GL thread; the other three view callbacks do nothing.
	 */
	private static void onConnectSuccess()
	{
		TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(new TapjoyViewNotifier() {			
			@Override
			public void viewWillOpen(int viewType) {
				
			}
			
			@Override
			public void viewWillClose(int viewType) {
			}
			
			@Override
			public void viewDidOpen(int viewType) {
				
			}
			
			@Override
			public void viewDidClose(int viewType) {
				runOnGLThread(new Runnable() {
					@Override
					public void run() {
						getTapjoyPointNative();
					}
				});
			}
		});
	}
	
	private static native void getTapjoyPointNative();
	private static native void acg(String currencyName, int pointTotal);
	private static native void setTapjoyPointRunningNative(boolean running);
	
	/**
	 * Reads the balance, then spends all of it, and finally clears the running flag and calls acg
	 * with the currency name and the amount spent. A zero balance or any failure only clears the
	 * running flag. For example, a balance of 50 is spent as 50, the SDK should report 0
	 * remaining, and acg receives 50.
	 */
	private static void getTapPointImpl()
	{
		runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier() {
					@Override
					public void getUpdatePointsFailed(String error) {
						Log.e(TAG, error);
						setTapjoyPointRunning(false);
					}
					
					@Override
					public void getUpdatePoints(final String currencyName, final int pointTotal) {
						if(pointTotal == 0)
						{
							setTapjoyPointRunning(false);
						}
						else
						{
							// The spend call is posted back to the UI thread rather than made
							// directly inside the points callback.
							runOnUIThread(new Runnable() {
								@Override
								public void run() {
									TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointTotal, new TapjoySpendPointsNotifier() {
										@Override
										public void getSpendPointsResponseFailed(String error) {
											Log.e(TAG, error);
											setTapjoyPointRunning(false);
										}
										
										@Override
										public void getSpendPointsResponse(final String currencyName, final int finalPointTotal) {
											runOnGLThread(new Runnable() {
												@Override
												public void run() {
													// Only logged; acg still receives the amount spent,
													// pointTotal, rather than what remains.
													if(finalPointTotal != 0)
													{
														Log.e(TAG, "Final point total should be 0");
													}
													setTapjoyPointRunningNative(false);
													acg(currencyName, pointTotal);
												}
											});
										}
									});
								}
							});
						}   
					}
				});
			}
		});
	}
	
	/**
	 * The native running flag is only changed on the GL thread, so failure paths arriving on other
	 * threads post the update there.
	 */
	private static void setTapjoyPointRunning(final boolean value)
	{
		runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				setTapjoyPointRunningNative(value);
			}
		});
	}
	
	private static void showOffers()
	{
		runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Both response callbacks are empty; further work only happens when the view
				// closes, through the view notifier set in onConnectSuccess.
				TapjoyConnect.getTapjoyConnectInstance().showOffers(new TapjoyOffersNotifier() {
					@Override
					public void getOffersResponseFailed(String error) {
					}
					
					@Override
					public void getOffersResponse() {
					}
				});
			}
		});		
	}

	/**
	 * Drops r when the activity reference has been cleared, and callers get no signal that the
	 * work was skipped.
	 */
	private static void runOnGLThread(Runnable r)
	{
		Activity activity = s_activity.get();
		if(activity != null)
		{
			AndroidActivityWithGLThread glActivity = (AndroidActivityWithGLThread)activity;
			glActivity.runOnGLThread(r);
		}
	}

	private static void runOnUIThread(Runnable r)
	{
		Activity activity = s_activity.get();
		if(activity != null)
		{
			activity.runOnUiThread(r);
		}
	}
}
