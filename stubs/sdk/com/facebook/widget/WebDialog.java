package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK 3 WebDialog (feed and requests dialogs). Facebook's web pages are not
 * rebuilt: send() posts the dialog's parameters to the in-memory graph ("me/feed" or
 * "me/apprequests") and completes with the new id ("post_id" or "request"), or with no values and
 * the error; cancel() completes with an empty bundle.
 */
public class WebDialog extends Dialog {
	private final Session session;
	private final Bundle parameters;
	private final String graphPath;
	private final String idKey;
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Builder builder) {
		super(builder.context);
		session = builder.session;
		parameters = builder.parameters;
		graphPath = builder.graphPath;
		idKey = builder.idKey;
		listener = builder.listener;
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Cancelling completes with an empty bundle and no error; the SDK completes with
				// null values and a FacebookOperationCanceledException.
				listener.onComplete(new Bundle(), null);
			}
		});
	}

	/** The user sends the dialog. */
	public void send() {
		dismiss();
		new Request(session, graphPath, parameters, HttpMethod.POST, new Request.Callback() {
			public void onCompleted(Response response) {
				if (response.getError() != null) {
					listener.onComplete(null, new FacebookException(response.getError().toString()));
				} else {
					Bundle values = new Bundle();
					values.putString(idKey, (String) response.getGraphObject().getProperty("id"));
					listener.onComplete(values, null);
				}
			}
		}).executeAsync();
	}

	public static class Builder {
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private final String graphPath;
		private final String idKey;
		private OnCompleteListener listener;

		Builder(Context context, Session session, Bundle parameters, String graphPath, String idKey) {
			this.context = context;
			this.session = session;
			this.parameters = parameters;
			this.graphPath = graphPath;
			this.idKey = idKey;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, parameters, "me/feed", "post_id");
		}
	}

	public static class RequestsDialogBuilder extends Builder {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, parameters, "me/apprequests", "request");
		}
	}
}
