/*
 * The score callback is only recorded.
 */
package com.dalralor.stubs;

import com.dalralor.PlayGameService;
import com.dalralor.PlayGameServiceScoreList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for PlayGameService's native callback (see {@link Engine}). */
@Implements(PlayGameService.class)
public class ShadowPlayGameService {
	@Implementation
	protected static void getLeaderboardScoresResult(int requestID, PlayGameServiceScoreList scoreList) {
		Engine.record("getLeaderboardScoresResult", requestID, scoreList);
	}
}
