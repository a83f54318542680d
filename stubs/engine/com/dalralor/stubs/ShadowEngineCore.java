/*
 * Each method is recorded under its own name; boolean and array results come from Engine.answers
 * (false or an empty array when unset). setSkipPauseResumeBackgroundCode also stores true, so
 * isSkipPauseResumeBackgroundCode returns true until Engine.reset.
 */
package com.dalralor.stubs;

import com.dalralor.EngineCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for EngineCore's native methods (see {@link Engine}). */
@Implements(EngineCore.class)
public class ShadowEngineCore {
	@Implementation
	protected static void setAPKResourcePath(String apkResourcePath) {
		Engine.record("setAPKResourcePath", apkResourcePath);
	}

	@Implementation
	protected static void setDocumentPath(String path) {
		Engine.record("setDocumentPath", path);
	}

	@Implementation
	protected static void onScreenRotation(int rotation) {
		Engine.record("onScreenRotation", rotation);
	}

	@Implementation
	protected static void onActivityPause() {
		Engine.record("onActivityPause");
	}

	@Implementation
	protected static void setResumeFlag() {
		Engine.record("setResumeFlag");
	}

	@Implementation
	protected static void setSkipPauseResumeBackgroundCode() {
		Engine.record("setSkipPauseResumeBackgroundCode");
		Engine.answers.put("isSkipPauseResumeBackgroundCode", true);
	}

	@Implementation
	protected static boolean isSkipPauseResumeBackgroundCode() {
		return Engine.answerBoolean("isSkipPauseResumeBackgroundCode");
	}

	@Implementation
	protected static void onLowMemory() {
		Engine.record("onLowMemory");
	}

	@Implementation
	protected static String[] getProductIDs() {
		return Engine.answerStrings("getProductIDs");
	}

	@Implementation
	protected static String[] getOneTimePurchaseProductIDs() {
		return Engine.answerStrings("getOneTimePurchaseProductIDs");
	}

	@Implementation
	protected static boolean canHandleTransactionNow() {
		return Engine.answerBoolean("canHandleTransactionNow");
	}

	@Implementation
	protected static void setSU(String transactionID, String data) {
		Engine.record("setSU", transactionID, data);
	}

	@Implementation
	protected static boolean kip(boolean isSubscription, String transactionID, String productID, String type) {
		return Engine.answerBoolean("kip", isSubscription, transactionID, productID, type);
	}

	@Implementation
	protected static boolean pm(boolean isSubscription, String transactionID, String productID, long date, String token, String isTrial) {
		return Engine.answerBoolean("pm", isSubscription, transactionID, productID, date, token, isTrial);
	}

	@Implementation
	protected static void onCreateFinished(int width, int height) {
		Engine.record("onCreateFinished", width, height);
	}
}
