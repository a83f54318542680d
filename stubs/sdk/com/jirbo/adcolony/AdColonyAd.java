package com.jirbo.adcolony;

/**
 * Stand-in for an AdColony ad's outcome. The stand-in has no player to cancel or skip, so an
 * attempt either was shown or found no fill.
 */
public abstract class AdColonyAd {
	boolean shown;

	public boolean shown() {
		return shown;
	}

	public boolean noFill() {
		return !shown;
	}

	public boolean notShown() {
		return !shown;
	}

	public boolean canceled() {
		return false;
	}

	public boolean skipped() {
		return false;
	}
}
