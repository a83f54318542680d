package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Games leaderboards: in memory, keyed by leaderboard ID, each keeping every
 * player's best score. All players count as the player's circles, and every score as all-time.
 */
public class Leaderboards {
	/** The scores a load found. */
	public static class LoadScoresResult {
		private final LeaderboardScoreBuffer scores;

		LoadScoresResult(LeaderboardScoreBuffer scores) {
			this.scores = scores;
		}

		public LeaderboardScoreBuffer getScores() {
			return scores;
		}
	}

	private final Map<String, Map<String, LeaderboardScore>> boards = new HashMap<String, Map<String, LeaderboardScore>>();

	/** Submits the client's player's score; the leaderboard keeps the player's best. */
	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		Map<String, LeaderboardScore> board = boards.computeIfAbsent(leaderboardId, id -> new HashMap<String, LeaderboardScore>());
		LeaderboardScore best = board.get(client.player.getPlayerId());
		// Higher always wins here; a Play Games leaderboard can be set to rank lower scores first.
		if (best == null || score > best.getRawScore()) {
			board.put(client.player.getPlayerId(), new LeaderboardScore(client.player, score));
		}
	}

	/** The top scores, highest first, at most maxResults of them. */
	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults) {
		List<LeaderboardScore> top = new ArrayList<LeaderboardScore>(boards.getOrDefault(leaderboardId, new HashMap<String, LeaderboardScore>()).values());
		top.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));
		// maxResults is not checked here; Play Games accepts only 1 to 25.
		return new PendingResult<LoadScoresResult>(new LoadScoresResult(new LeaderboardScoreBuffer(top.subList(0, Math.min(maxResults, top.size())))));
	}
}
