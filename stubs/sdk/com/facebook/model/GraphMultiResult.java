package com.facebook.model;

import java.util.List;

/** Stand-in for the Facebook SDK 3 GraphMultiResult: an object whose "data" property lists graph objects. */
public class GraphMultiResult extends GraphObject {
	public GraphMultiResult(Object... namesAndValues) {
		super(namesAndValues);
	}

	@SuppressWarnings("unchecked")
	public GraphObjectList<GraphObject> getData() {
		List<GraphObject> data = (List<GraphObject>) getProperty("data");
		return data == null ? null : new GraphObjectList<GraphObject>(data);
	}
}
