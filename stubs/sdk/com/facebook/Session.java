package com.facebook;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Facebook SDK 3 Session. Facebook's login is not rebuilt: opening a session or
 * asking for new permissions grants at once those asked permissions that the user grants (tests
 * decide with setUserGrants), with a new access token. Each state change, and the state of a
 * session that becomes active, is told to the status callbacks that UiLifecycleHelper registers.
 */
public class Session {
	static final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
	private static Session activeSession;
	private static List<String> userGrants = null;
	private static int lastToken = 0;

	private SessionState state = SessionState.CREATED;
	private List<String> permissions = new ArrayList<String>();
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
		if (session != null) {
			session.setState(session.state);
		}
	}

	/** What the user grants when asked from now on; null: the user cancels every login. */
	public static void setUserGrants(String... permissions) {
		userGrants = permissions == null ? null : Arrays.asList(permissions);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void openForRead(OpenRequest openRequest) {
		open(openRequest.permissions);
	}

	public void openForPublish(OpenRequest openRequest) {
		open(openRequest.permissions);
	}

	public void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
		grant(newPermissionsRequest.permissions, SessionState.OPENED_TOKEN_UPDATED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		grant(newPermissionsRequest.permissions, SessionState.OPENED_TOKEN_UPDATED);
	}

	public void closeAndClearTokenInformation() {
		permissions = new ArrayList<String>();
		accessToken = null;
		setState(SessionState.CLOSED);
	}

	private void open(List<String> asked) {
		// An open or closed session is opened again here; the SDK throws
		// UnsupportedOperationException unless the session is still created.
		setState(SessionState.OPENING);
		if (userGrants == null) {
			setState(SessionState.CLOSED_LOGIN_FAILED);
		} else {
			grant(asked, SessionState.OPENED);
		}
	}

	private void grant(List<String> asked, SessionState newState) {
		for (String permission : asked) {
			if (userGrants != null && userGrants.contains(permission) && !permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		accessToken = "token" + (++lastToken);
		setState(newState);
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : callbacks) {
			callback.call(this, newState, null);
		}
	}
}
