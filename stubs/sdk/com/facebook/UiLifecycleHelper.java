package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Stand-in for the Facebook SDK 3 UiLifecycleHelper: registers the activity's status callback,
 * makes a session active if none is, and hands a tracked share dialog's activity result to the
 * dialog callback (RESULT_OK completes it, any other result is an error).
 */
public class UiLifecycleHelper {
	private final Activity activity;
	private final Session.StatusCallback callback;
	private FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (!Session.callbacks.contains(callback)) {
			Session.callbacks.add(callback);
		}
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(activity));
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		Session.callbacks.remove(callback);
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		this.pendingCall = pendingCall;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
		// Results for anything but the tracked share dialog are dropped; the SDK also hands them
		// to the active session for login.
		if (pendingCall == null || pendingCall.getRequestCode() != requestCode) {
			return;
		}
		FacebookDialog.PendingCall call = pendingCall;
		pendingCall = null;
		Bundle results = (data == null || data.getExtras() == null) ? new Bundle() : data.getExtras();
		if (resultCode == Activity.RESULT_OK) {
			dialogCallback.onComplete(call, results);
		} else {
			dialogCallback.onError(call, new FacebookException("share dialog result " + resultCode), results);
		}
	}
}
