/*
 * Each callback only passes its arguments, in order and under its own name, to Engine.record;
 * nothing is returned, so tests see them only through Engine.calls.
 */
package com.dalralor.stubs;

import com.dalralor.AndroidFacebookAPI;
import com.dalralor.FacebookUser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for AndroidFacebookAPI's native callbacks (see {@link Engine}). */
@Implements(AndroidFacebookAPI.class)
public class ShadowAndroidFacebookAPI {
	@Implementation
	protected static void uploadPhotoCallback(boolean success, int requestID) {
		Engine.record("uploadPhotoCallback", success, requestID);
	}

	@Implementation
	protected static void dialogCallback(boolean success, int requestID) {
		Engine.record("dialogCallback", success, requestID);
	}

	@Implementation
	protected static void shareDialogCallback(boolean success, int requestID) {
		Engine.record("shareDialogCallback", success, requestID);
	}

	@Implementation
	protected static void appRequestsCallback(boolean success, int requestID) {
		Engine.record("appRequestsCallback", success, requestID);
	}

	@Implementation
	protected static void scoreAPIPutCallback(boolean success, int requestID) {
		Engine.record("scoreAPIPutCallback", success, requestID);
	}

	@Implementation
	protected static void checkPageLikedCallback(boolean success, int requestID, boolean liked) {
		Engine.record("checkPageLikedCallback", success, requestID, liked);
	}

	@Implementation
	protected static void postToMyFeedGraphAPICallback(boolean success, int requestID) {
		Engine.record("postToMyFeedGraphAPICallback", success, requestID);
	}

	@Implementation
	protected static void loginCallback(boolean success, int requestID, long facebookID, String facebookAccessToken) {
		Engine.record("loginCallback", success, requestID, facebookID, facebookAccessToken);
	}

	@Implementation
	protected static void reauthorizeCallback(boolean success, int requestID, long facebookID, String facebookAccessToken) {
		Engine.record("reauthorizeCallback", success, requestID, facebookID, facebookAccessToken);
	}

	@Implementation
	protected static void getAppUserCallback(boolean success, int requestID, FacebookUser[] users) {
		Engine.record("getAppUserCallback", success, requestID, users);
	}
}
