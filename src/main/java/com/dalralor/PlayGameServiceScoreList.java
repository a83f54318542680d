/*
 * An ordered list of scores, kept in the order put adds them.
 */
package com.dalralor;

import java.util.ArrayList;
import java.util.List;

public class PlayGameServiceScoreList {
	private List<PlayGameServiceScore> scores = null;
	
	public PlayGameServiceScoreList() {
		scores = new ArrayList<PlayGameServiceScore>();
	}
	
	public void put(PlayGameServiceScore score) {
		scores.add(score);
	}

	/**
	 * i must be 0 to size()-1, or List.get throws IndexOutOfBoundsException.
	 */
	public PlayGameServiceScore getScoreAt(int i) {
		return scores.get(i);
	}

	public int size() {
		return scores.size();
	}
}
