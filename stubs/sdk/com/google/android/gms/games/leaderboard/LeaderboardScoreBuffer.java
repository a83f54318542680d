package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a buffer of leaderboard entries; close releases them. */
public class LeaderboardScoreBuffer {
	private final List<LeaderboardScore> scores;

	LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
		this.scores = new ArrayList<LeaderboardScore>(scores);
	}

	public int getCount() {
		return scores.size();
	}

	public LeaderboardScore get(int position) {
		return scores.get(position);
	}

	public void close() {
		scores.clear();
	}
}
