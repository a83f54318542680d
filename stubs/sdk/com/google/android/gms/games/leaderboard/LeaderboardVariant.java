package com.google.android.gms.games.leaderboard;

/** Stand-in for the leaderboard variant constants: time span and collection of a score query. */
public interface LeaderboardVariant {
	int TIME_SPAN_ALL_TIME = 2;
	int COLLECTION_SOCIAL = 1;
}
