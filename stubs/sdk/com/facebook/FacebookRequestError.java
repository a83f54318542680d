package com.facebook;

/** Stand-in for the Facebook SDK 3 FacebookRequestError: why the in-memory graph refused a request. */
public class FacebookRequestError {
	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return errorMessage;
	}
}
