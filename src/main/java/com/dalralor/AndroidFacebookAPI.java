/*
 * Bridges a native game layer to the Facebook Android SDK through static methods. The host
 * activity forwards its lifecycle events here, and the native side starts logins, permission
 * requests, dialogs and Graph API requests, each tagged with an integer request ID. SDK calls are
 * posted to the UI thread. Results go back by posting a native callback with the same ID onto the
 * activity's GL thread. Login and reauthorization share one pending-ID field, which is filled when
 * the request starts and reset to -1 when the session state callback reports back. onCreate must
 * run first, because it stores the activity and builds the lifecycle helper that the other
 * lifecycle methods use.
 */
package com.dalralor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AndroidFacebookAPI {
	
	/**
	 * When false, the lifecycle forwarding methods and onPauseCompleted return at once; the
	 * facebook_ methods do not check this flag.
	 */
	private static boolean ENABLED = true;
	public static void setEnabled(boolean value) {
		 ENABLED = value;
	}
	/**
	 * Held weakly, so the activity can still be collected even though this field is static. Once
	 * it is gone, getActivity returns null and the UI and GL posting helpers only log an error and
	 * drop the runnable, so whatever callback that runnable would have sent never arrives.
	 */
	private static WeakReference<Activity> mainActivityWeakRef = null;

	private static void runOnUiThread(Runnable runnable) {
		Activity act = getActivity();
		if (act != null) {
			act.runOnUiThread(runnable);
		}
		else {
			Log.e(TAG,"runOnUiThread: activity is null");
		}
	}
	
	/**
	 * Native callbacks run through here on the thread the native side owns. The cast in
	 * getActivityWithGLThread holds because onCreate stores only activities that implement
	 * AndroidActivityWithGLThread.
	 */
	private static void runOnGLThread(Runnable runnable) {
		AndroidActivityWithGLThread mainAct = getActivityWithGLThread();
		if (mainAct != null) {
			mainAct.runOnGLThread(runnable);
		}
		else {
			Log.e(TAG,"runOnGLThread: activity is null");
		}
	}
	
	
	private static final String TAG = "android.facebookimpl";
	
	
	private static Activity getActivity() {
		return (mainActivityWeakRef == null ? null : mainActivityWeakRef.get());
	}
	
	private static AndroidActivityWithGLThread getActivityWithGLThread() {
		return (AndroidActivityWithGLThread) getActivity();
	}
	
	private static Session getSession() {
		return Session.getActiveSession();
	}
	
	/**
	 * Built in onCreate. onDestroy, onSaveInstanceState, onResume, onPause, onActivityResult and
	 * facebook_shareDialog all use it without a null check, so onCreate must have run first.
	 */
	private static UiLifecycleHelper uiHelper;
	
	/* Begin: Login, Logout API */
	
	 private static Session.StatusCallback callback = new Session.StatusCallback() {
	        // Every session state change that the lifecycle helper reports goes to
	        // onSessionStateChange, which decides between the login path and the reauthorization
	        // path.
	        public void call(Session session, SessionState state, Exception exception) {
	            Log.d(TAG, "SessionStateChange callback " + state);
	            AndroidFacebookAPI.onSessionStateChange(session, state, exception);
	        }
	    };
	    
	/**
	 * Stores the application ID and the activity, then creates the lifecycle helper with the
	 * shared status callback. An activity that does not implement AndroidActivityWithGLThread is
	 * rejected with IllegalArgumentException before the helper is created.
	 */
	public static void onCreate(String myApplicationID, Activity mainAct, Bundle savedInstanceState) {
		if (!ENABLED) return;
		Log.i(TAG, "onCreate");
		applicationID = myApplicationID;
		if (mainAct instanceof AndroidActivityWithGLThread) {
			mainActivityWeakRef = new WeakReference<Activity>(mainAct);
		}
		else {
			throw new IllegalArgumentException("Must implement AndroidActivityWithGLThread" );
		}
		
		uiHelper = new UiLifecycleHelper(mainAct, callback);
		uiHelper.onCreate(savedInstanceState);
	}
	
	public static void onDestroy() {
		if (!ENABLED) return;
		Log.i(TAG, "onDestroy");
		uiHelper.onDestroy();
	}
	

	public static void onSaveInstanceState(Bundle outState) {
		if (!ENABLED) return;
		Log.i(TAG, "onSaveInstanceState");
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Set to true on the calling thread by the login and reauthorization methods, and set back to
	 * false only by onPauseCompleted.
	 */
	private static AtomicBoolean facebookPauseResumeAtomic = new AtomicBoolean(false);
	/**
	 * Blocks the calling thread and polls every 20 ms until onPauseCompleted clears the flag. If
	 * the host never calls onPauseCompleted after a login request, this loop does not end. An
	 * interrupt is printed and the polling goes on.
	 */
	public static void onResumeBeforeSuperOnResume() {
		if (!ENABLED) return;
		Log.i(TAG, "onResumeBeforeSuperOnResume");
		while (facebookPauseResumeAtomic.get()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public static void onResume() {
		if (!ENABLED) return;
		Log.i(TAG, "onResume");
		
		// The helper is resumed first. The app is then marked active for SDK event logging, but
		// only if the activity is still reachable.
		uiHelper.onResume();
		Activity act = getActivity();
		if (act != null) {
			AppEventsLogger.activateApp(act);
		}
	}
	
	/* This is a extra API */
	public static void onPauseCompleted() {
		if (!ENABLED) return;
		// Releases any thread that is waiting in onResumeBeforeSuperOnResume.
		facebookPauseResumeAtomic.set(false);
	}

	public static void onPause() {
		if (!ENABLED) return;
		Log.i(TAG, "onPause");
		// Mirrors onResume: the helper is paused first, then the app is marked inactive for event
		// logging.
		uiHelper.onPause();
		Activity act = getActivity();
		if (act != null) {
			AppEventsLogger.deactivateApp(act);	
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!ENABLED) return;
		
		// The helper matches the result against the pending share dialog call tracked in
		// facebook_shareDialog. Both outcomes report the ID stored at that point and then reset it
		// to -1, so a later result reports -1 rather than the old ID.
		uiHelper.onActivityResult(requestCode,  resultCode, data, new FacebookDialog.Callback() {
			
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Log.e(TAG, String.format("Shared Dialog Error: %s", error.toString()));
				onShareDialogResult(false, sharedDialogRequestID);
				sharedDialogRequestID = -1;
			}
			
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Log.i(TAG, "Shared Dialog Success!");
				onShareDialogResult(true, sharedDialogRequestID);
				sharedDialogRequestID = -1;
			}
		});
	}

	private static String applicationID;
	/**
	 * Set when a session is created, so the next open fetches the user's ID. Cleared once the ID
	 * has been fetched; later opens then report an ID of 0 with just the token.
	 */
	private static boolean facebookIDqueryNeeded = true;
	/**
	 * Stops a second ID request from starting while one is in flight. It is checked and set on the
	 * caller's thread, but cleared on the GL thread on success and on the SDK callback thread on
	 * failure.
	 */
	private static boolean facebookIDqueryRunning = false;
	/**
	 * Non-null only while a reauthorization is pending. While it is set, onSessionStateChange
	 * sends each state change to the reauthorization handler instead of the login path.
	 */
	private static List<String> reauthorizePermissions = null;
	
	/**
	 * Request ID of the pending login or reauthorization, or -1 when none is pending. If another
	 * request starts while one is pending, a message is logged and the ID is overwritten, so only
	 * the newer ID is reported.
	 */
	private static int facebookLoginRequestID = -1;
	/**
	 * Request ID of the share dialog that is waiting for its activity result, or -1 when none is
	 * waiting.
	 */
	private static int sharedDialogRequestID = -1;
	
	/**
	 * Fetches the current user with a me request, started from the UI thread. On success, the SDK
	 * callback reads the user's ID as a long along with the access token, and a GL runnable then
	 * finishes the login. On a null user, failure is reported and the running flag is cleared.
	 */
	private static void requestFacebookID() {
		Log.e("FacebookSDK","Request FBID");
		if (facebookIDqueryRunning) {
			Log.e("FacebookSDK","[ERROR] ID query already running. Skip");
			return;
		}
		
		facebookIDqueryRunning = true;
		
		runOnUiThread(new Runnable() {
			public void run() {
				Request requestMe = Request.newMeRequest(getSession(), new Request.GraphUserCallback() {
					
					public void onCompleted(GraphUser user, Response response) {

						if (user != null) {
							final String facebookID = user.getId();
							final long facebookIDLong = Long.parseLong(facebookID);
							final String accessToken = getSession().getAccessToken();
							
							runOnGLThread(new Runnable() {
								public void run() {
									Log.e("FacebookSDK", "FBID retrieved");
									// The flags change on the GL thread, so
									// facebook_isBusyWithFacebookIDquery keeps returning true
									// until this runnable has run.
									facebookIDqueryNeeded = false;
									facebookIDqueryRunning = false;
									// The pending ID is copied to a local and reset before the
									// native call, so the slot is already free while loginCallback
									// runs.
									int requestID = facebookLoginRequestID;
									facebookLoginRequestID = -1;
									loginCallback(true, requestID, facebookIDLong,  accessToken);
								}
							});
							
							
						}
						else {
							requestFacebookIDFailed();
							facebookIDqueryRunning = false;
						}


					}
				});
				requestMe.executeAsync();
			}
		});
	}
	
	/**
	 * Reports a failed login with ID 0 and no token, using up the pending login ID.
	 */
	private static void requestFacebookIDFailed() {
		Log.e("FacebookSDK", "Request FBID Failed");
		runOnGLThread(new Runnable() {
			public void run() {
				int requestID = facebookLoginRequestID;
				facebookLoginRequestID = -1;
				loginCallback(false, requestID,  0,  null);
			}
		});
	}
	
	/**
	 * Used when the ID was already fetched for this session. It reports success with the current
	 * token but an ID of 0, so the native side gets no ID on this path.
	 */
	private static void requestFacebookIDnotNecessary() {
		Log.e("FacebookSDK", "Request FBID Not necessary");
		runOnGLThread(new Runnable() {
			public void run() {
				final String accessToken = getSession().getAccessToken();
				int requestID = facebookLoginRequestID;
				facebookLoginRequestID = -1;
				loginCallback(true, requestID,  0,  accessToken);
			}
		});
	}
	
	public static boolean facebook_isBusyWithFacebookIDquery() {
		return facebookIDqueryRunning;
	}
	
	/**
	 * Handles the state change that ends a reauthorization. The requested permissions are copied
	 * and the field is cleared first, so the following state change goes back to the login path.
	 * Success needs an opened state whose permission list contains every requested permission. For
	 * example, if two permissions are requested and the session afterwards lists only one of them,
	 * the reauthorize callback reports failure.
	 */
	public static void onReauthorizationSessionStateChange(SessionState state, Exception exception) {
		Session session = getSession();
		final List<String> permissionCopy = new ArrayList<String>(reauthorizePermissions);

		reauthorizePermissions = null;
		// Any state other than the two opened states, including closed and failed ones, reports
		// failure with no token.
		switch (state) {
		case OPENED:
		case OPENED_TOKEN_UPDATED: {
			
			final List<String> finalPermissions = session.getPermissions();
			if(finalPermissions != null && finalPermissions.containsAll(permissionCopy)) {
				// We have the new permissions
			
				Log.e("FacebookSDK", "New publish permission granted");
	
				runOnGLThread(new Runnable() {
					public void run() {
						final String accessToken = getSession().getAccessToken();
						final int requestID = facebookLoginRequestID;
						facebookLoginRequestID = -1;
						reauthorizeCallback(true, requestID,  0,  accessToken);
					}
				});
			}
			else {
				Log.e("FacebookSDK", "New publish permission NOT granted");
				runOnGLThread(new Runnable() {
					public void run() {
						final int requestID = facebookLoginRequestID;
						facebookLoginRequestID = -1;
						reauthorizeCallback(false, requestID,  0,  null);
					}
				});

			}
			break;
		}
		default:
		{
			// reauthorize failed
			Log.e("FacebookSDK", "[ERROR] New publish permission NOT granted. " + state.toString());

			runOnGLThread(new Runnable() {
				public void run() {
					final int requestID = facebookLoginRequestID;
					facebookLoginRequestID = -1;
					reauthorizeCallback(false, requestID,  0,  null);
				}
			});

			break;
		}
		}		
	}

	/**
	 * Routes each SDK state change. While a reauthorization is pending, every state goes to its
	 * handler and none reaches the switch below.
	 */
	private static void onSessionStateChange(Session session, SessionState state, Exception exception) {
		Log.e("FacebookSDK","FacebookSessionState: " + state);
		if (reauthorizePermissions != null) {
			Log.e("FacebookSDK","This is a reauthorization request");
			onReauthorizationSessionStateChange(state, exception);
			return;
		}
		
		switch (state) {
		case CLOSED:
			break;
		case CLOSED_LOGIN_FAILED:
			// Reports the failed login, then installs a fresh active session, so the next login
			// call finds a non-null session to open.
			requestFacebookIDFailed();
			Session sessionNew = new Session(MyApplication.getStaticApplicationContext());
			Session.setActiveSession(sessionNew);
			break;
		case CREATED:
			// A new or token-loaded session means the user's ID has to be fetched again on the
			// next open.
			facebookIDqueryNeeded = true;
			break;
		case CREATED_TOKEN_LOADED: 
		{
			facebookIDqueryNeeded = true;
			break;
		}
		case OPENED:
		case OPENED_TOKEN_UPDATED: {
			// A token update also arrives here. Once the ID is known, this only reports success
			// with the new token.
			if (facebookIDqueryNeeded) {
				requestFacebookID();
			}
			else {
				requestFacebookIDnotNecessary();
			}
			break;
		}
		case OPENING:
			break;
		default:
			break;
		
		}
	}

	/**
	 * Returns false when there is no active session; otherwise returns whether that session is
	 * open.
	 */
	public static boolean facebook_hasUserLogined() {
		Session session = getSession();
		if (session != null) {
			return session.isOpened();
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Shows the web feed dialog. Without an activity, failure is reported at once. Otherwise the
	 * dialog result decides: success only when the returned bundle carries a post_id, failure when
	 * the bundle is null or has no post_id.
	 */
	public static void facebook_feeddialog(final int requestID, final BundleCreator parameters) {
		// The bundle is taken on the calling thread, before the UI runnable uses it.
		final Bundle bundle = parameters.getBundle();
		
		Log.e("Facebook","Show Feed Dialog");
		final Activity activity = getActivity();
		if (activity == null) {
			Log.e("Facebook","Activity is null!");
			onDialogResult(false, requestID);
		}
		else {
			runOnUiThread(new Runnable() {
				public void run() {

					WebDialog feedDialog = (
							new WebDialog.FeedDialogBuilder(activity,
									getSession(),
									bundle))
									.setOnCompleteListener(new WebDialog.OnCompleteListener() {

										public void onComplete(Bundle values,
												FacebookException error) {
											if (values == null) {
										                  //there was an error
										                  onDialogResult(false, requestID);
										              } else {
										                 String postId = values.getString("post_id");
										                 if (postId != null) {
																Log.e("Facebook","FB post feed successfully");
																onDialogResult(true, requestID);
										                 } else {
															Log.e("Facebook","FB post feed Failed");
															onDialogResult(false, requestID);
										                     //user clicked "Cancel"
										                 }
										              }
										          }
									}).build();
					feedDialog.show();
				}
			});
		}
	}
	

	/**
	 * Presents the native share dialog. If there is no activity, or the SDK says the dialog cannot
	 * be presented, failure is reported at once. The request ID is stored before the dialog is
	 * presented, because the result comes back later through onActivityResult, which reports that
	 * ID and resets it.
	 */
	public static void facebook_shareDialog(final int requestID, final BundleCreator parameters) {
		final Bundle bundle = parameters.getBundle();
		
		Log.e("Facebook","Show Share Dialog");
		final Activity activity = getActivity();
		if (activity == null) {
			Log.e("Facebook","Activity is null!");
			onShareDialogResult(false, requestID);
		}
		else if(!FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			Log.e("Facebook","Facebook App is not installed");
			onShareDialogResult(false, requestID);
		}
		else {
			
			sharedDialogRequestID = requestID;
			runOnUiThread(new Runnable() {
				public void run() {
		        	// Each of these keys must either be absent or hold a String, or the cast
		        	// throws ClassCastException. An absent key passes null to its setter.
		        	final String name = (String) bundle.get("name");
		        	final String description = (String) bundle.get("description");
		        	final String pictureURL = (String) bundle.get("picture");
		        	final String link = (String) bundle.get("link");
		        	final String caption = (String) bundle.get("caption");
		        	final String to = (String) bundle.get("to");

		        	List<String> friendList = null;
		        	if (to != null) {
		        		// The to value is split on commas: for example "a,b" becomes the list
		        		// ["a", "b"]. Spaces are kept, and a value without a comma gives a
		        		// one-element list.
		        		String toElements[] = to.split(",");
		        		friendList =  Arrays.asList(toElements);
		        	}
		        	
		        	FacebookDialog.ShareDialogBuilder shareDialogBuilder = (new FacebookDialog.ShareDialogBuilder(activity))
					.setLink(link)
		        	.setCaption(caption)
		        	.setPicture(pictureURL)
		        	.setName(name);
					

		        	shareDialogBuilder.setDescription(description);
		        	
		        	if (friendList != null) {
		        		shareDialogBuilder.setFriends(friendList);
		        	}
		        	
					FacebookDialog shareDialog = shareDialogBuilder.build();
					
					// Tracking the pending call is what lets the helper recognise this dialog's
					// result in onActivityResult.
					uiHelper.trackPendingDialogCall(shareDialog.present());
				}
			});
		}
	}
	
	/**
	 * Like the other on...Result helpers, this only moves the native callback onto the GL thread.
	 */
	private static void onUploadPhotoResult(final boolean success, final int requestID) {
		runOnGLThread(new Runnable() {
          public void run() {
         	 uploadPhotoCallback(success, requestID);
          }
	  	});
	}
	
	public static void onDialogResult(final boolean success, final int requestID ) {
		runOnGLThread(new Runnable() {
            public void run() {
            	dialogCallback(success, requestID);
            }
  	  	});
	}
	
	public static void onShareDialogResult(final boolean success, final int requestID ) {
		runOnGLThread(new Runnable() {
            public void run() {
            	shareDialogCallback(success, requestID);
            }
  	  	});
	}
	
	
	/**
	 * Returns false without an activity; otherwise it makes the same SDK check that
	 * facebook_shareDialog makes before presenting.
	 */
	public static boolean facebook_canPresentShareDialog() {
		final Activity activity = getActivity();
		if (activity != null) {
			return FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
		}
		else {
			return false;
		}
	}




	/* End: Login, Logout API */
	
	private static  void runFacebookRequestInUIThread(final Request request) {
		// Starts the request asynchronously from the UI thread. Its result arrives only through
		// the request's own callback.
		runOnUiThread(new Runnable() {
			public void run() {
				Request.executeBatchAsync(request);
			}
		});
	}
	
	
	/* Begin: Basic Query API */
	public static String facebook_applicationID() {
		return applicationID;
	}

	/**
	 * Returns true when the session's granted permissions contain every requested one, so an empty
	 * array gives true. An active session is required, because the session is used without a null
	 * check.
	 */
	public static boolean facebook_hasPermissions(String permissions[]) {
		Session session = getSession();
		List<String> allPermission = session.getPermissions();
		List<String> newPermission = Arrays.asList(permissions);
	
		return allPermission.containsAll(newPermission);
	}

	/**
	 * Opens the active session for reading with the given permissions. The pending login ID is set
	 * on the UI thread just before the session is opened, so the state change that follows can
	 * report it. If there is no activity, the method returns without any callback.
	 */
	public static void facebook_login_with_read_permissions(final int requestID, final String[] permissions) {
		final Activity activity = getActivity();
		if (activity == null) {
			Log.e("Facebook","Activity is null!");
			return;
		}
		// Set only once a login will start, so onResumeBeforeSuperOnResume waits for its pause.
		facebookPauseResumeAtomic.set(true);
		
		runOnUiThread(new Runnable() {
			public void run() {
				Session session = getSession();
				if (session != null) {
					if (facebookLoginRequestID != -1)	{
						Log.e("facebook","facebookLoginRequestID is not -1");
					}
					facebookLoginRequestID = requestID;
					session.openForRead(new Session.OpenRequest(activity).setPermissions(Arrays.asList(permissions)));
				}
				else {
					Log.e("com.dalralor", "Session is NULL!!!!!!!");
				}
			}
		});
	}

	/**
	 * Same flow as the read login, except the session is opened for publishing.
	 */
	public static void facebook_login_with_publish_permissions(final int requestID, final String[] permissions) {
		final Activity activity = getActivity();
		if (activity == null) {
			Log.e("Facebook","Activity is null!");
			return;
		}
		facebookPauseResumeAtomic.set(true);
		
		runOnUiThread(new Runnable() {
			public void run() {
				Session session = getSession();
				if (session != null) {
					if (facebookLoginRequestID != -1)	{
						Log.e("facebook","facebookLoginRequestID is not -1");
					}
					facebookLoginRequestID = requestID;
					session.openForPublish(new Session.OpenRequest(activity).setPermissions(Arrays.asList(permissions)));
				}
				else {
					Log.e("com.dalralor", "Session is NULL!!!!!!!");
				}
			}
		});
	}
	
	
	/**
	 * Stores a copy of the requested permissions, which marks the next session state changes as
	 * part of a reauthorization. It then builds the SDK request for the current activity, or
	 * returns null when there is no activity.
	 */
	private static Session.NewPermissionsRequest createReauthorizeRequest(final List<String> newPermission) {
		reauthorizePermissions = new ArrayList<String>(newPermission);
		
		final Activity activity = getActivity();
		if (activity == null) {
			Log.e("facebook","Activity is null");
			return null;
		}
		return new Session.NewPermissionsRequest(activity, newPermission);
	}
	
	
	/**
	 * Asks the active session for more read permissions and does nothing when there is no session.
	 * The outcome arrives in onSessionStateChange, which sees that reauthorizePermissions is set
	 * and reports through reauthorizeCallback with the stored request ID.
	 */
	public static void facebook_read_reauthorize(final int requestID, final String[] newPermissionsArray) {
		final Session session = getSession();
		if (session == null) {
			return;
		}
		
		final List<String> newPermission = Arrays.asList(newPermissionsArray);
		Log.e("FacebookSDK", "Get read reauthorization");
		final Session.NewPermissionsRequest reauthRequest = createReauthorizeRequest(newPermission);
		facebookPauseResumeAtomic.set(true);
		
		runOnUiThread(new Runnable() {
			public void run() {
				if (facebookLoginRequestID != -1) {
					Log.e("facebook","facebookLoginRequestID is not -1");
				}
				facebookLoginRequestID = requestID;
				session.requestNewReadPermissions(reauthRequest);
			}
		});
	}

	
	
	/**
	 * Publish counterpart of facebook_read_reauthorize, with the same pending-ID and callback
	 * flow.
	 */
	public static void facebook_publish_reauthorize(final int requestID, final String[] newPermissionsArray) {
		final Session session = getSession();
		if (session == null) {
			return;
		}
		
		final List<String> newPermission = Arrays.asList(newPermissionsArray);
		Log.e("FacebookSDK", "Get publish reauthorization");
		final Session.NewPermissionsRequest reauthRequest = createReauthorizeRequest(newPermission);
		facebookPauseResumeAtomic.set(true);
		
		runOnUiThread(new Runnable() {
			public void run() {
				if (facebookLoginRequestID != -1) {
					Log.e("facebook","facebookLoginRequestID is not -1");
				}
				facebookLoginRequestID = requestID;
				session.requestNewPublishPermissions(reauthRequest);
			}
		});
	}



	/**
	 * Closes the session and clears its cached token, then installs a fresh session so that later
	 * login calls find a non-null one. No native callback is sent for logout.
	 */
	public static void facebook_logout() {
		Session session = getSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
			
			Session sessionNew = new Session(MyApplication.getStaticApplicationContext());
			Session.setActiveSession(sessionNew);
		}

	}

	/* End: Basic Query API */
	
	
	public static void facebook_uploadPhoto(final int requestID, final BundleCreator parameters) {
		// Posts the caller's bundle to the user's photos edge; success means the response carries
		// no error. The request is built on the calling thread and started on the UI thread.
		Log.e("FacebookSDK", "Upload photo request with publish permission. GO!");
		
		Bundle bundle = parameters.getBundle(); 

		Request request = new Request(getSession(), "me/photos", bundle, HttpMethod.POST, new Request.Callback() {

			public void onCompleted(Response response) {
				if (response.getError() == null) {
					Log.e("FacebookSDK", "Upload photo success");
					onUploadPhotoResult(true, requestID);
				}
				else {
					Log.e("FacebookSDK", "Upload photo failed");
					onUploadPhotoResult(false, requestID);
				}
			}
		});
		runFacebookRequestInUIThread(request);
	}


	// -----------------------------------------------------------------------------------------
	
	public static void facebook_getAppUsers(final int requestID, final String fql) {
		// Asks for the friends list with name, id and installed, and keeps only friends whose
		// installed flag is true.
		Bundle params = new Bundle();
		params.putString("fields", "name,id,installed");
		Request request = new Request(getSession(), "me/friends", params, null, 
				new Request.Callback() {
			
			public void onCompleted(Response response) {
				// Success needs both the request and the parsing of its list to go through.
				boolean succeeded = (response.getError() == null);
				List<FacebookUser> facebookUsers = new ArrayList<FacebookUser>();
				if (succeeded) {
					try {
						List<GraphUser> users = typedListFromResponse(response, GraphUser.class);


						if (users != null) {
							for (GraphUser user : users) {
								final long uid = Long.parseLong(user.getId());
								final String name = user.getName();
								Boolean installed = (Boolean) user.getProperty("installed");
								// friends without the app may have no "installed" field
								if (installed != null && installed) {
									facebookUsers.add(new FacebookUser(uid, name));
								}
							}		
						}
					}
					catch (Exception e) {
						// Any exception while parsing, such as a non-numeric ID, turns the result
						// into failure. Users collected before the exception are still sent,
						// together with success false.
						succeeded = false;
					}
				}

				final boolean listed = succeeded;
				final FacebookUser[] facebookUserArray = facebookUsers.toArray(new FacebookUser[0]);
				runOnGLThread(new Runnable() {
			          public void run() {
			        	  getAppUserCallback(listed, requestID, facebookUserArray);
			          }
		  	  	});
				
			}
		});
		runFacebookRequestInUIThread(request);
	}

	// -----------------------------------------------------------------------------------------
	public static void facebook_appRequests(final int requestID, BundleCreator parameters) {
		// Shows the web requests dialog. Success is reported only when the returned bundle has a
		// request value. Without an activity, failure is reported at once.
		final Bundle params = parameters.getBundle();
		final Activity activity = getActivity();
		if (activity == null) {
			Log.e("Facebook","Activity is null!");
			onAppRequestsResult(false, requestID);
			return;
		}

		runOnUiThread(new Runnable() {
			public void run() {
				WebDialog appRequestsDialog = (
						new WebDialog.RequestsDialogBuilder(activity,
								getSession(),
								params))
								.setOnCompleteListener(new WebDialog.OnCompleteListener() {

									public void onComplete(Bundle values,
											FacebookException error) {
										if (values == null) {
                                            onAppRequestsResult(false, requestID);
									              } else {
									                 String requestId = values.getString("request");
									                 if (requestId != null) {
															onAppRequestsResult(true, requestID);
									                 } else {
														onAppRequestsResult(false, requestID);
									                     //user clicked "Cancel"
									                 }
									              }
									          }
								}).build();
				appRequestsDialog.show();
			}
		});
	}



	public static void facebook_scoreAPIPut(final int requestID, final BundleCreator parameters, final int newScore) {
		runOnUiThread(new Runnable() {
            public void run() {
                
                // The current score is fetched first. The new score is posted only if it is not
                // lower than the stored one. Example: stored 120 and new 100 means no post (the put
                // still succeeds, as the stored score stands), while stored 100 and new 100 does post.
                Request getScoreRequest = new Request(getSession(), "/me/scores", null, HttpMethod.GET, new Request.Callback() {
					public void onCompleted(Response response) {

					    FacebookRequestError error = response.getError();
					    if (error != null) {
					    	onScoreAPIPutResult(false, requestID);
					    } else {
					        GraphObject go  = response.getGraphObject();
					        // If the response has no score property, oldScore is null and the new
					        // score is posted.
					        Object dataObj = go.getProperty("score");
					        Integer oldScore = (Integer) dataObj;
					        boolean needToPost = true;
					        if (oldScore != null) {
					        	int oldScoreInt = oldScore.intValue();
					        	if (oldScoreInt > newScore) {
					        		needToPost = false;
					        	}
					        }
					        if (needToPost) {
					        	// newScore is used only for the comparison. The score that
					        	// actually gets posted is whatever the caller's bundle holds.
					        	Bundle params = parameters.getBundle();
				        		Request postScoreRequest = new Request(Session.getActiveSession(), "me/scores", params, HttpMethod.POST, new Request.Callback() {
				        	    		
				        	    		public void onCompleted(Response response) {
				        	    			FacebookRequestError error = response.getError();
				        	                if (error != null) {
				        	                	onScoreAPIPutResult(false, requestID);
				        	                } else {
				        	                	onScoreAPIPutResult(true, requestID);
				        	                }
				        	        	}
				        	 		});
				        			postScoreRequest.executeAsync();
					        } else {
					        	onScoreAPIPutResult(true, requestID);
					        }
					    }
					}
                });
                getScoreRequest.executeAsync();
            }
		});
	}
	
	
	/**
	 * Reads the user's like of a single page. For example, ID 42 and page 7 give the path
	 * "/42/likes/7". A successful query with a created_time property means liked, and one without
	 * it means not liked. An error reports failure and not liked.
	 */
	public static void facebook_checkPageLiked(final int requestID, final BundleCreator parameters, final long facebookID, final int pageID) {
		runOnUiThread(new Runnable() {
            public void run() {
                final Bundle params = parameters.getBundle();
                final String requestString = "/" + facebookID + "/likes/" + pageID;
                Request request = new Request(getSession(), 
                		requestString, params, HttpMethod.GET, new Request.Callback() {
        	    		
        	    		public void onCompleted(Response response) {
        	    			FacebookRequestError error = response.getError();
        	                if (error != null) {
        	                	onCheckPageLikedResult(false, requestID, false);
        	                } else {
        	                	GraphObject go  = response.getGraphObject();
        				        Object dataObj = null;
        				        if (go != null) {
        				        	dataObj = go.getProperty("created_time");
        				        }
        				        if (dataObj != null) {
        				        	onCheckPageLikedResult(true, requestID, true);
        				        }
        				        else {
        				        	onCheckPageLikedResult(true, requestID, false);
        				        }
        	                }
        	        	}
         	 		});
        		request.executeAsync();

            }
        });
	}
	
	/**
	 * Posts the caller's bundle straight to the user's feed with a Graph API request, with no
	 * dialog. Any error in the response reports failure.
	 */
	public static void facebook_postToMyFeedGraphAPI(final int requestID, final BundleCreator parameters) {
		runOnUiThread(new Runnable() {
            public void run() {
                final Bundle params = parameters.getBundle();
                final String requestString = "/me/feed";
                Request request = new Request(getSession(), 
                		requestString, params, HttpMethod.POST, new Request.Callback() {
        	    		
        	    		public void onCompleted(Response response) {
        	    			FacebookRequestError error = response.getError();
        	                if (error != null) {
        	                	onPostToMyFeedGraphAPIResult(false, requestID);
        	                } else {
        	                	onPostToMyFeedGraphAPIResult(true, requestID);
        	                }
        	        	}
         	 		});
        		request.executeAsync();
            }
        });
	}
	
	
	/* Callbacks */
	private static void onAppRequestsResult(final boolean success, final int requestID) {
		runOnGLThread(new Runnable() {
	          public void run() {
	        	  appRequestsCallback(success, requestID);
	          }
  	  	});
	}
	
	private static void onScoreAPIPutResult(final boolean success, final int requestID) {
		runOnGLThread(new Runnable() {
	          public void run() {
	        	  scoreAPIPutCallback(success, requestID);
	          }
  	  	});
	}

	private static void onCheckPageLikedResult(final boolean success, final int requestID, final boolean liked) {
		runOnGLThread(new Runnable() {
	          public void run() {
	        	  checkPageLikedCallback(success, requestID, liked);
	          }
  	  	});
	}
	private static void onPostToMyFeedGraphAPIResult(final boolean success, final int requestID) {
		runOnGLThread(new Runnable() {
	          public void run() {
	        	  postToMyFeedGraphAPICallback(success, requestID);
	          }
  	  	});
	}
	
	/**
	 * Implemented in native code. Every call to these methods is made from a runnable posted with
	 * runOnGLThread.
	 */
	public static native void uploadPhotoCallback(boolean success, int requestID);
	public static native void dialogCallback(boolean success, int requestID);
	public static native void shareDialogCallback(boolean success, int requestID);
	public static native void appRequestsCallback(boolean success, int requestID);
	public static native void scoreAPIPutCallback(boolean success, int requestID);
	public static native void checkPageLikedCallback(boolean success, int requestID, boolean liked);
	public static native void postToMyFeedGraphAPICallback(boolean success, int requestID);
	public static native void loginCallback(boolean success, int requestID,  long facebookID, String facebookAccessToken);
	public static native void reauthorizeCallback(boolean success, int requestID,  long facebookID, String facebookAccessToken);
	public static native void getAppUserCallback(boolean success, int requestID,  FacebookUser[] users);


	
    /**
     * Reads the response's data array and views each element as the given graph type. Returns null
     * when the response has no graph result or no data, which facebook_getAppUsers treats as an
     * empty list.
     */
    private static <T extends GraphObject> List<T> typedListFromResponse(Response response, Class<T> clazz) {
        List<T> data = null;
        GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
        if (multiResult != null) {
            GraphObjectList<GraphObject> dataRaw = multiResult.getData();
            if (dataRaw != null) {
                data = dataRaw.castToListOf(clazz);
            }
        }
        return data;
    }
}
