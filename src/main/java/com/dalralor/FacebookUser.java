/*
 * Holds one Facebook user's numeric id and display name, set once by the constructor and read
 * through getters.
 */
package com.dalralor;

public class FacebookUser {
	long uid;
	String name;

	public FacebookUser(long uid, String name) {
		this.uid = uid;
		this.name = name;
	}

	public long getUid() {
		return this.uid;
	}

	public String getName() {
		return this.name;
	}
}
