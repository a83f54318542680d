package com.google.android.gms.common.api;

import com.google.android.gms.games.Player;

/** Stand-in for the Google Play services client: connected while it holds a signed-in player. */
public class GoogleApiClient {
	/** The signed-in player; null while disconnected. */
	public Player player;
}
