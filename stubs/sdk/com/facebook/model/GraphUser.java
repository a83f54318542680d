package com.facebook.model;

/** Stand-in for the Facebook SDK 3 GraphUser: a user object of the in-memory graph. */
public class GraphUser extends GraphObject {
	public GraphUser(Object... namesAndValues) {
		super(namesAndValues);
	}

	public String getId() {
		return (String) getProperty("id");
	}

	public String getName() {
		return (String) getProperty("name");
	}
}
