package com.facebook.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Facebook SDK 3 GraphObjectList: a list of graph objects. */
public class GraphObjectList<T extends GraphObject> extends ArrayList<T> {
	public GraphObjectList(List<T> items) {
		super(items);
	}

	public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
		GraphObjectList<U> cast = new GraphObjectList<U>(new ArrayList<U>());
		for (T item : this) {
			cast.add(item.cast(graphObjectClass));
		}
		return cast;
	}
}
