package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

/** Stand-in for one leaderboard entry: the player who holds it and the raw score. */
public class LeaderboardScore {
	private final Player holder;
	private final long rawScore;

	LeaderboardScore(Player holder, long rawScore) {
		this.holder = holder;
		this.rawScore = rawScore;
	}

	public Player getScoreHolder() {
		return holder;
	}

	public String getScoreHolderDisplayName() {
		return holder.getDisplayName();
	}

	public String getScoreHolderIconImageUrl() {
		return holder.getIconImageUrl();
	}

	public long getRawScore() {
		return rawScore;
	}
}
