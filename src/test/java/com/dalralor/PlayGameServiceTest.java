/*
 * Drives PlayGameService's private static methods by reflection, as the engine calls them. The
 * test sets and reads state directly on GameHelper, Player and the games classes. Each test starts
 * signed out with the account set to Ann (p1), so beginUserInitiatedSignIn signs in as that
 * player. Other players' scores go in through separate clients. Leaderboard results come back as
 * Engine's getLeaderboardScoresResult call on the GL thread, read after awaitGLThread.
 */
package com.dalralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalralor.br.MainActivity;
import com.dalralor.stubs.AppLauncher;
import com.dalralor.stubs.Engine;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.example.games.basegameutils.GameHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;

/** Play Games through PlayGameService's private entry points, called by reflection as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class PlayGameServiceTest {
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		Engine.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// signOut runs before the account is set, so every test starts signed out.
		call("signOut");
		GameHelper.account = new Player("p1", "Ann", "http://a/1.png");
	}

	private Object call(String name, Object... args) throws Exception {
		// The match is on name alone, so the arguments must fit that method's parameters; invoke
		// unboxes them. The main looper is idled before returning so that posted work has run.
		for (Method method : PlayGameService.class.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				Object answer = method.invoke(null, args);
				shadowOf(Looper.getMainLooper()).idle();
				return answer;
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static void otherScore(String board, String id, String name, long score) {
		// A separate client with its own player submits the score, so the board holds entries from
		// players other than the signed-in one.
		GoogleApiClient other = new GoogleApiClient();
		other.player = new Player(id, name, null);
		Games.Leaderboards.submitScore(other, board, score);
	}

	/**
	 * Returns null when the engine got no result call; otherwise it checks that the call came on
	 * the GL thread with the same request ID.
	 */
	private PlayGameServiceScoreList scores(int requestID, String board) throws Exception {
		call("getLeaderboardScores", requestID, board, 10);
		AppLauncher.awaitGLThread(activity);
		List<Engine.Call> results = Engine.callsNamed("getLeaderboardScoresResult");
		if (results.isEmpty()) {
			return null;
		}
		assertTrue(results.get(0).onGLThread());
		assertEquals(requestID, results.get(0).args[0]);
		return (PlayGameServiceScoreList) results.get(0).args[1];
	}

	@Test
	public void signInAnswersThePlayer() throws Exception {
		assertEquals(false, call("hasLocalPlayerID"));
		call("beginUserInitiatedSignIn");
		assertEquals(true, call("hasLocalPlayerID"));
		assertEquals("p1", call("getLocalPlayerID"));
		assertEquals("Ann", call("getLocalPlayerName"));
	}

	@Test
	public void signOutSignsOut() throws Exception {
		call("beginUserInitiatedSignIn");
		call("signOut");
		assertEquals(false, call("hasLocalPlayerID"));
		assertNull(call("getLocalPlayerID"));
		assertNull(call("getLocalPlayerName"));
	}

	@Test
	public void submittedScoreComesBackWithTheOthersHighestFirst() throws Exception {
		otherScore("board", "p2", "Bob", 500);
		otherScore("board", "p3", "Cy", 200);
		call("beginUserInitiatedSignIn");
		// 300 falls between 500 and 200, so highest-first ordering puts p1 in the middle.
		call("submitScore", "board", 300);
		PlayGameServiceScoreList list = scores(7, "board");
		assertEquals(3, list.size());
		String[] ids = {"p2", "p1", "p3"};
		int[] values = {500, 300, 200};
		for (int i = 0; i < 3; i++) {
			assertEquals(ids[i], list.getScoreAt(i).getPlayerID());
			assertEquals(values[i], list.getScoreAt(i).getScoreValue());
		}
		// Only the signed-in player's entry carries the account's name and image URL.
		assertEquals("Ann", list.getScoreAt(1).getName());
		assertEquals("http://a/1.png", list.getScoreAt(1).getProfileImageUrl());
	}

	@Test
	public void achievementProgressSetsStepsAndIgnoresZero() throws Exception {
		call("beginUserInitiatedSignIn");
		call("setAchievementProgress", "ach", 4);
		// Zero steps must leave no entry at all, not an entry of 0.
		call("setAchievementProgress", "none", 0);
		assertEquals(Integer.valueOf(4), Games.Achievements.steps.get("ach"));
		assertFalse(Games.Achievements.steps.containsKey("none"));
	}

	@Test
	public void notSignedInSendsAndStoresNothing() throws Exception {
		// Signed out, the query gets no result call at all, and the earlier submission is not
		// kept: after sign-in the board is empty.
		call("submitScore", "empty", 100);
		assertNull(scores(1, "empty"));
		call("beginUserInitiatedSignIn");
		assertEquals(0, scores(2, "empty").size());
	}
}
