package com.google.android.gms.ads;

/**
 * Stand-in for an AdMob ad request: a plain request with no targeting, made by its Builder.
 */
public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
