package com.dalralor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.example.games.basegameutils.GameHelper;

import java.lang.ref.WeakReference;

public class PlayGameService {
	private final static String TAG = "PlayGameService";
	private final static int MAX_AUTO_STARTUP_SIGN_IN_ATTEMPT = 1;
	
	public final static int CLIENT_GAMES = GameHelper.CLIENT_GAMES;
	
	protected static GameHelper mHelper;	
	// Requested clients. By default, that's just the games client.
    protected static int mRequestedClients = CLIENT_GAMES;
    
    // whether to enable debug log
    protected static boolean mDebugLog = true;
    
    // reference to the main activity
    private static WeakReference<Activity> mainActivityWeakRef = new WeakReference<Activity>(null);
	
	public static void onCreate(Activity activity, Bundle savedInstanceState) {
		// The reference is refreshed on every onCreate, but the helper is built only once, from
		// the first activity passed in.
		mainActivityWeakRef = new WeakReference<Activity>(activity);
		
		if (mHelper == null) {
			mHelper = new GameHelper(activity, mRequestedClients);
			mHelper.enableDebugLog(mDebugLog);
			// At most one automatic sign-in attempt at startup.
			mHelper.setMaxAutoSignInAttempts(MAX_AUTO_STARTUP_SIGN_IN_ATTEMPT);
		    mHelper.setup(gameHelperListener);
		}
	}
	
	public static void onStart() {
		Activity activity = getActivity();
		if (activity != null) {
	    	mHelper.onStart(activity);
		}
	}
	
	public static void onStop() {
		// Like onActivityResult, needs onCreate first because mHelper is used without a null
		// check.
		mHelper.onStop();
	}
	
	public static void onActivityResult(int request, int response, Intent data) {
		mHelper.onActivityResult(request, response, data);
	}	
	
    private static GameHelper.GameHelperListener gameHelperListener = new GameHelper.GameHelperListener() {
        @Override
        public void onSignInFailed() {

        }

        @Override
        public void onSignInSucceeded() {

        }
    };
	
    /** Whether the user is signed in to Google Play Games Services. */
    private static boolean isSignedIn() {
        // Requires onCreate to have run, since mHelper is null until then.
        return mHelper.isSignedIn();
    }
    
    /** Begins the user-initiated sign-in flow, trying to connect to Google Play Games Services. */
    private static void beginUserInitiatedSignIn() {
        if (!isSignedIn()) {
            if (mHelper != null) {
                if (!mHelper.isConnecting()) {
                	// Sign-in UI must run on the UI thread; nothing starts while a connection
                	// attempt is in progress.
                	runOnUiThread(new Runnable() {
						@Override
						public void run() {
		                    mHelper.beginUserInitiatedSignIn();
						}
        			});
                }
            }
        } 
    }
    
    /**
     * Check whether the sign in flow in progress.
     */
    private static boolean isSignInInProgress() {
        return mHelper.isConnecting();
    }
    
    /**
     * Signs out the user off Google Play Games Services (just the games services, not all of Google). 
     */
    private static void signOut() {
    	//only signout when logined before (here sign out means disconnecting from the service
        //a popup will not shown up to select account, which is for signin
        if (isSignedIn()) {
        	runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
                    mHelper.signOut();
    			}
        	});            
        }        
    }
    
    /**
     * Whether has local player ID of current signed in account
     */
    private static boolean hasLocalPlayerID() {
    	return isSignedIn() ? (Games.Players.getCurrentPlayerId(getApiClient()) != null) : false;
    }
    
    /**
     * Get the local player ID of current signed in account
     * @return local player id
     */
    private static String getLocalPlayerID() {
    	return isSignedIn() ? Games.Players.getCurrentPlayerId(getApiClient()) : null;
    }
    
    /**
     * Get the local player name of current signed in account
     * @return local player name
     */
    private static String getLocalPlayerName() {
    	if (isSignedIn()) {
    		Player player = Games.Players.getCurrentPlayer(getApiClient());
    		
    		if (player != null) {
    			return player.getDisplayName();
    		}
    	}
    	
    	return null;
    }

    private static void getLeaderboardScores(final int requestID, final String leaderboardID, final int maxResult) {
    	if (isSignedIn()) {
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    	            // all-time top scores among the player's circles
    				PendingResult<Leaderboards.LoadScoresResult> loadTopScoresPendingResult = 
    				Games.Leaderboards.loadTopScores(
    						getApiClient(), 
    	                    leaderboardID, 
    	                    LeaderboardVariant.TIME_SPAN_ALL_TIME,
    	                    LeaderboardVariant.COLLECTION_SOCIAL,
    	                    maxResult);
    				loadTopScoresPendingResult.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {

						@Override
						public void onResult(Leaderboards.LoadScoresResult result) {
							final PlayGameServiceScoreList scoreList = new PlayGameServiceScoreList();
							LeaderboardScoreBuffer scoreBuffer = result.getScores();
							for (int i = 0; i < scoreBuffer.getCount(); i++) {
								LeaderboardScore score = scoreBuffer.get(i);

								String playerID = null;
								Player player = score.getScoreHolder();
								if (player != null) {
									playerID = player.getPlayerId();
								}
								String name = score.getScoreHolderDisplayName();
								long scoreValue = score.getRawScore();
								String profileImageUrl = score.getScoreHolderIconImageUrl();
								// Entries without a player ID are skipped, so the list can be
								// shorter than the buffer.
								if (playerID != null) {
									PlayGameServiceScore scoreContainer = new PlayGameServiceScore(playerID, name, scoreValue, profileImageUrl);								
									scoreList.put(scoreContainer);
								}
							}
							// Fields are copied into plain objects first, so the list outlives the
							// closed buffer.
							scoreBuffer.close();
							
		       				// The native callback gets the same requestID so the caller can match
		       				// the reply to its request.
		       				runOnGLThread(new Runnable() {
								@Override
								public void run() {
		       						getLeaderboardScoresResult(requestID, scoreList);
								}
							});
						}       					
    				});
    			}
    		}); 
		
    	} else {
    		Log.e("android.PlayGameService", "getLeaderboardScores failed. Not logined to GPG yet");
    	}
    }
    
    /**
     * Submit score to Google play game service (with leaderboardID as its id)
     * @param leaderboardID
     * @param score
     */
    private static void submitScore(final String leaderboardID, final int score) {
    	if (isSignedIn()) {
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Games.Leaderboards.submitScore(getApiClient(), leaderboardID, score);
    			}
    		});
    	}
    }
    
    /**
     * Use to increment a number achievement by the given number of steps, or to set the state of a milestone or quest achievement.
     * @param achievementID
     * @param progress
     * Achievement ID to identify achievement generated by Google Play Games Services
     */
    private static void setAchievementProgress(final String achievementID, final int progress)
    {
    	// Zero or negative progress is ignored. setSteps sets the completed step count; it does
    	// not add to it.
    	if ((progress > 0) && isSignedIn()) {
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    	            Games.Achievements.setSteps(getApiClient(), achievementID, progress);
    			}
    		});
    	}
    }
    
    /**
     * Enable the debug log
     */
    private static void enableDebugLog(boolean enabled) {
    	
        mDebugLog = enabled;

        if (mHelper != null) {
        	mHelper.enableDebugLog(enabled);
        }
    }
    
    /**
     * Get invitation id
     */
    protected static String getInvitationId() {
    	return mHelper.getInvitationId();
    }
    
    /**
     * Reconnect the client 
     */
    protected static void reconnectClient() {
    	mHelper.reconnectClient();
    }
    
    /**
     * Has error sign in to Google Play.
     */
    protected static boolean hasSignInError() {
    	return mHelper.hasSignInError();
    }
    
    /**
     * Get sign in error.
     */
    protected static GameHelper.SignInFailureReason getSignInError() {
    	return mHelper.getSignInError();
    }
    
    /**
     * Get the google api client if needed
     */
    private static GoogleApiClient getApiClient() {
    	return mHelper.getApiClient();
    }
    
	private static Activity getActivity() {
		return mainActivityWeakRef.get();
	}
		
	/**
	 * Dropped silently when the activity has been collected.
	 */
	private static void runOnUiThread(final Runnable runnable) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(runnable);
		}
	}
    
	/**
	 * The activity must implement AndroidActivityWithGLThread, or the cast throws
	 * ClassCastException; a collected reference stays null.
	 */
	private static AndroidActivityWithGLThread getActivityWithGLThread() {
		return (AndroidActivityWithGLThread) getActivity();
	}
	
	/**
	 * When the activity is gone the result is only logged, and no native callback arrives for that
	 * request.
	 */
	private static void runOnGLThread(final Runnable runnable) {
		AndroidActivityWithGLThread activity = getActivityWithGLThread();
		if (activity != null) {
			activity.runOnGLThread(runnable);
		} else {
			Log.e("android.PlayGameService", "runOnGLThread: activity is null");
		}
	}
	
	// /////////////////////////////////////////////////////////////////////////////////////////////////////// //
	// C-JAVA-C interfaces
	// /////////////////////////////////////////////////////////////////////////////////////////////////////// //  
	private static native void getLeaderboardScoresResult(int requestID, PlayGameServiceScoreList scoreList); 
}
