/*
 * Builds a share dialog whose fields travel as extras of an ACTION_SEND intent to the Facebook
 * app, and whether that package is installed alone decides if it can be presented.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3 FacebookDialog share dialog. The share screen belongs to the
 * Facebook app: it can be presented only where the package manager knows that app, and present()
 * starts it for a result, which UiLifecycleHelper.onActivityResult hands to a Callback.
 */
public class FacebookDialog {
	private static final String FACEBOOK_APP = "com.facebook.katana";
	private static final int REQUEST_CODE = 0xFB;

	private final Activity activity;
	private final Bundle fields;

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
		private final int requestCode;

		PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	private FacebookDialog(Activity activity, Bundle fields) {
		this.activity = activity;
		this.fields = fields;
	}

	/**
	 * The features argument is ignored here, whereas the SDK also checks that the installed app
	 * supports them.
	 */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		try {
			context.getPackageManager().getPackageInfo(FACEBOOK_APP, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public PendingCall present() {
		activity.startActivityForResult(new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_APP).putExtras(fields), REQUEST_CODE);
		return new PendingCall(REQUEST_CODE);
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private final Bundle fields = new Bundle();

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			fields.putString("link", link);
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			fields.putString("caption", caption);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			fields.putString("picture", picture);
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			fields.putString("name", name);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			fields.putString("description", description);
			return this;
		}

		public ShareDialogBuilder setFriends(List<String> friends) {
			fields.putStringArrayList("friends", new ArrayList<String>(friends));
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, fields);
		}
	}
}
