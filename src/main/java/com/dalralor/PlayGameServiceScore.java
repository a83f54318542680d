/*
 * Holds one leaderboard entry (player ID, display name, raw score and profile image URL), set once
 * and read back through getters.
 */
package com.dalralor;

public class PlayGameServiceScore {
	String playerID;
	String name;
	long scoreValue;
	String profileImageUrl;
	
	
	public PlayGameServiceScore(String playerID, String name, long scoreValue, String profileImageUrl) {
		this.playerID = playerID;
		this.name = name;
		this.scoreValue = scoreValue;
		this.profileImageUrl = profileImageUrl;
	}


	public String getPlayerID() {
		return this.playerID;
	}

	public String getName() {
		return this.name;
	}
	
	/**
	 * The stored long is cast to int, so values above 2147483647 wrap, e.g. 2147483648 comes back
	 * as -2147483648.
	 */
	public int getScoreValue() {
		return (int)this.scoreValue;
	}
	
	public String getProfileImageUrl() {
		return this.profileImageUrl;
	}
}
