package com.google.android.gms.games;

/** Stand-in for a Play Games player: its ID, display name and icon image URL. */
public class Player {
	private final String playerId;
	private final String displayName;
	private final String iconImageUrl;

	public Player(String playerId, String displayName, String iconImageUrl) {
		this.playerId = playerId;
		this.displayName = displayName;
		this.iconImageUrl = iconImageUrl;
	}

	public String getPlayerId() {
		return playerId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getIconImageUrl() {
		return iconImageUrl;
	}
}
