package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Facebook SDK 3 GraphObject: one object of the in-memory graph, its properties by name. */
public class GraphObject {
	private final Map<String, Object> properties = new HashMap<String, Object>();

	/** An object from name, value pairs, for example new GraphObject("id", "42", "name", "Ann"). */
	public GraphObject(Object... namesAndValues) {
		for (int i = 0; i < namesAndValues.length; i += 2) {
			properties.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
	}

	public Object getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	/** The same properties seen as another graph type (GraphUser, GraphMultiResult). */
	public <T extends GraphObject> T cast(Class<T> graphObjectClass) {
		try {
			// A copy here; the SDK's cast shares the backing JSON.
			T cast = graphObjectClass.getConstructor(Object[].class).newInstance((Object) new Object[0]);
			((GraphObject) cast).properties.putAll(properties);
			return cast;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
