package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;

/**
 * Stand-in for GameHelper from Google's Play Games samples (on no registry). Signing in connects its
 * client, on the main thread's next turn, as {@link #account}, the player who picks an account in the
 * sign-in flow (none: the flow fails), and tells the listener; signing out disconnects. onStart signs
 * in again by itself, at most the set number of attempts in a row, only where the player signed in
 * before; onStop disconnects.
 */
public class GameHelper {
	public static final int CLIENT_GAMES = 1;

	/** The player who signs in when the sign-in flow runs; null makes the flow fail. */
	public static Player account;

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/** Why the last sign-in failed: no account was picked. */
	public static class SignInFailureReason {
	}

	private final GoogleApiClient client = new GoogleApiClient();
	private GameHelperListener listener;
	private boolean debugLog;
	/**
	 * Starts at 0, so onStart never signs in until this is set; GameHelper's default is 3.
	 */
	private int maxAutoSignInAttempts;
	private int autoSignInAttempts;
	private boolean signedInBefore;
	private boolean connecting;
	private SignInFailureReason signInError;

	public GameHelper(Activity activity, int clientsToUse) {
	}

	public void enableDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	public void setMaxAutoSignInAttempts(int max) {
		maxAutoSignInAttempts = max;
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
	}

	public void onStart(Activity activity) {
		// Needs an earlier sign-in here; GameHelper also tries on the first start.
		if (signedInBefore && !isSignedIn() && !connecting && autoSignInAttempts < maxAutoSignInAttempts) {
			autoSignInAttempts++;
			connect();
		}
	}

	public void onStop() {
		client.player = null;
	}

	/** The stand-in's sign-in flow starts no activity, so no result comes back for it. */
	public void onActivityResult(int request, int response, Intent data) {
	}

	public boolean isSignedIn() {
		return client.player != null;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void beginUserInitiatedSignIn() {
		connect();
	}

	public void signOut() {
		signedInBefore = false;
		client.player = null;
		log("signed out");
	}

	public GoogleApiClient getApiClient() {
		return client;
	}

	/** No invitation ever arrives in the stand-in. */
	public String getInvitationId() {
		return null;
	}

	public void reconnectClient() {
		client.player = null;
		connect();
	}

	public boolean hasSignInError() {
		return signInError != null;
	}

	public SignInFailureReason getSignInError() {
		return signInError;
	}

	private void connect() {
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				connecting = false;
				if (account == null) {
					signInError = new SignInFailureReason();
					log("sign-in failed");
					listener.onSignInFailed();
				} else {
					signInError = null;
					client.player = account;
					signedInBefore = true;
					autoSignInAttempts = 0;
					log("signed in as " + account.getPlayerId());
					listener.onSignInSucceeded();
				}
			}
		});
	}

	private void log(String message) {
		if (debugLog) {
			Log.d("GameHelper", message);
		}
	}
}
