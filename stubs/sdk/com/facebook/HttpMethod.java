package com.facebook;

/** Stand-in for the Facebook SDK 3 HttpMethod. */
public enum HttpMethod {
	/**
	 * There is no DELETE here, unlike the SDK's HttpMethod.
	 */
	GET, POST
}
