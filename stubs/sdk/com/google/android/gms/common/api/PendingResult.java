package com.google.android.gms.common.api;

/** Stand-in for a Play services call's pending result: it holds the result and hands it to the callback. */
public class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	/**
	 * Calls back synchronously, before returning; Play services delivers the result later on the
	 * main thread.
	 */
	public void setResultCallback(ResultCallback<R> callback) {
		callback.onResult(result);
	}
}
