package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play Games entry points: the client's player, in-memory leaderboards, and
 * achievements' completed steps keyed by achievement ID.
 */
public final class Games {
	public static final Leaderboards Leaderboards = new Leaderboards();

	public static final class Players {
		public static String getCurrentPlayerId(GoogleApiClient client) {
			return client.player.getPlayerId();
		}

		public static Player getCurrentPlayer(GoogleApiClient client) {
			return client.player;
		}
	}

	public static final class Achievements {
		/** Completed steps by achievement ID. */
		public static final Map<String, Integer> steps = new HashMap<String, Integer>();

		/** An achievement has at least the given steps completed; it never goes back. */
		public static void setSteps(GoogleApiClient client, String achievementId, int numSteps) {
			steps.merge(achievementId, numSteps, Math::max);
		}
	}
}
