/*
 * Tests the Facebook bridge: Request.graph holds the graph keyed by path, which requests read and
 * write; Session.setUserGrants sets the permissions a user will grant; and Engine records the
 * callbacks the bridge makes. Each test starts MainActivity, logs out, seeds "me" and resets
 * Engine. settle runs the main looper and waits for the GL thread, so callbacks are recorded
 * before onGL reads them by name. Assertions check each callback's order and arguments and the
 * graph state left by posts.
 */
package com.dalralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dalralor.br.MainActivity;
import com.dalralor.br.R;
import com.dalralor.stubs.AppLauncher;
import com.dalralor.stubs.Engine;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AndroidFacebookAPITest {
	/**
	 * Kept so tests can pause and resume the activity, not only reach it.
	 */
	private ActivityController<MainActivity> app;
	private MainActivity activity;

	@Before
	public void start() {
		app = Robolectric.buildActivity(MainActivity.class).setup();
		activity = app.get();
		AndroidFacebookAPI.facebook_logout();
		Request.graph.clear();
		Request.graph.put("me", new GraphObject("id", "42", "name", "Ann"));
		Session.setUserGrants("public_profile", "user_friends", "publish_actions");
		// Reset last, so only calls made during the test are counted.
		Engine.reset();
	}

	@After
	public void leave() {
		// Leaving for Facebook's login screen pauses the app; the pause lets the next resume go on.
		app.pause();
		// Waits for the GL thread so the pause has reached it before the next test builds its
		// activity.
		AppLauncher.awaitGLThread(activity);
	}

	private void settle() {
		// idle() runs everything queued on the main looper; the GL thread is then awaited, since
		// the bridge makes its engine calls there.
		shadowOf(Looper.getMainLooper()).idle();
		AppLauncher.awaitGLThread(activity);
	}

	private void login() {
		// Logs in under request code 1 with read permission only, then resets Engine so this
		// login's callback is not counted in the test.
		AndroidFacebookAPI.facebook_login_with_read_permissions(1, new String[] {"public_profile"});
		settle();
		Engine.reset();
	}

	/**
	 * Wraps a single key and value, the form the dialog and post calls take.
	 */
	private static BundleCreator bundle(String key, String value) {
		BundleCreator bundle = new BundleCreator();
		bundle.putString(key, value);
		return bundle;
	}

	private static String token() {
		return Session.getActiveSession().getAccessToken();
	}

	/** The calls of that name as text, each checked to have arrived on the GL thread. */
	private static List<String> onGL(String name) {
		List<String> texts = new ArrayList<String>();
		for (Engine.Call call : Engine.callsNamed(name)) {
			assertTrue(call + " off the GL thread", call.onGLThread());
			texts.add(call.toString());
		}
		return texts;
	}

	@Test
	public void loginWithReadOrPublishPermissionsReportsTheUserAndFailsWithoutMe() throws Exception {
		AndroidFacebookAPI.facebook_login_with_read_permissions(7, new String[] {"public_profile"});
		settle();
		// Each token is read right after its own login, because the logout that follows ends the
		// session.
		String readToken = token();
		AndroidFacebookAPI.facebook_logout();
		AndroidFacebookAPI.facebook_login_with_publish_permissions(8, new String[] {"publish_actions"});
		settle();
		String publishToken = token();
		AndroidFacebookAPI.facebook_logout();
		// With "me" removed, the expected callback for request 9 is a failure carrying uid 0 and a
		// null token.
		Request.graph.remove("me");
		AndroidFacebookAPI.facebook_login_with_read_permissions(9, new String[] {"public_profile"});
		settle();
		assertEquals(Arrays.asList("loginCallback(true, 7, 42, " + readToken + ")",
				"loginCallback(true, 8, 42, " + publishToken + ")", "loginCallback(false, 9, 0, null)"), onGL("loginCallback"));

		// A login with the activity gone starts nothing, so the next resume has no pause to wait for.
		app.pause();
		AppLauncher.awaitGLThread(activity);
		// Replacing the reference with an empty WeakReference makes the bridge see no activity for
		// the next two logins.
		Field activityRef = AndroidFacebookAPI.class.getDeclaredField("mainActivityWeakRef");
		activityRef.setAccessible(true);
		Object live = activityRef.get(null);
		activityRef.set(null, new WeakReference<Activity>(null));
		AndroidFacebookAPI.facebook_login_with_read_permissions(10, new String[] {"public_profile"});
		AndroidFacebookAPI.facebook_login_with_publish_permissions(11, new String[] {"publish_actions"});
		// The live reference is restored before resume, so the app runs normally afterwards.
		activityRef.set(null, live);
		Field pausing = AndroidFacebookAPI.class.getDeclaredField("facebookPauseResumeAtomic");
		pausing.setAccessible(true);
		assertFalse(((AtomicBoolean) pausing.get(null)).get());
		app.resume();
	}

	@Test
	public void reauthorizationSucceedsOnlyWhenEveryAskedPermissionIsGranted() {
		login();
		// A read reauthorization for a granted permission succeeds and yields a new token, read
		// after settle.
		AndroidFacebookAPI.facebook_read_reauthorize(3, new String[] {"user_friends"});
		settle();
		String newToken = token();
		// manage_pages is not among the user's grants, so asking for it alongside publish_actions
		// fails with a null token.
		AndroidFacebookAPI.facebook_publish_reauthorize(4, new String[] {"publish_actions", "manage_pages"});
		settle();
		assertEquals(Arrays.asList("reauthorizeCallback(true, 3, 0, " + newToken + ")",
				"reauthorizeCallback(false, 4, 0, null)"), onGL("reauthorizeCallback"));
	}

	@Test
	public void queriesAnswerFromTheSessionUntilLogout() {
		// The app id comes from the string resource and needs no login.
		assertEquals(activity.getString(R.string.app_id), AndroidFacebookAPI.facebook_applicationID());
		login();
		assertTrue(AndroidFacebookAPI.facebook_hasUserLogined());
		assertTrue(AndroidFacebookAPI.facebook_hasPermissions(new String[] {"public_profile"}));
		// The login asked only for public_profile, so the session lacks user_friends even though
		// the user would grant it; the check needs every listed permission.
		assertFalse(AndroidFacebookAPI.facebook_hasPermissions(new String[] {"public_profile", "user_friends"}));
		AndroidFacebookAPI.facebook_logout();
		assertFalse(AndroidFacebookAPI.facebook_hasUserLogined());
		assertFalse(AndroidFacebookAPI.facebook_hasPermissions(new String[] {"public_profile"}));
	}

	@Test
	public void feedAndRequestsDialogsPostWhenSentAndFailWhenCancelled() {
		login();
		// send() and cancel() act on the latest dialog, so each is called right after the dialog
		// it targets opens.
		AndroidFacebookAPI.facebook_feeddialog(5, bundle("message", "Hi"));
		((WebDialog) ShadowDialog.getLatestDialog()).send();
		AndroidFacebookAPI.facebook_feeddialog(6, bundle("message", "Bye"));
		ShadowDialog.getLatestDialog().cancel();
		AndroidFacebookAPI.facebook_appRequests(7, bundle("message", "Join"));
		((WebDialog) ShadowDialog.getLatestDialog()).send();
		AndroidFacebookAPI.facebook_appRequests(8, bundle("message", "Again"));
		ShadowDialog.getLatestDialog().cancel();
		// One settle covers all four requests, and the callbacks keep request order.
		settle();
		assertEquals(Arrays.asList("dialogCallback(true, 5)", "dialogCallback(false, 6)"), onGL("dialogCallback"));
		assertEquals(Arrays.asList("appRequestsCallback(true, 7)", "appRequestsCallback(false, 8)"), onGL("appRequestsCallback"));
		// Sent dialogs write their message to the graph and cancelled ones do not, so "me/feed"
		// holds "Hi", not "Bye".
		assertEquals("Hi", Request.graph.get("me/feed").getProperty("message"));
		assertEquals("Join", Request.graph.get("me/apprequests").getProperty("message"));
	}

	@Test
	public void shareDialogNeedsTheFacebookAppAndReportsItsResult() {
		BundleCreator share = bundle("link", "http://example.com");
		// Without the Facebook app installed, sharing is refused, and request 3 fails at once.
		assertFalse(AndroidFacebookAPI.facebook_canPresentShareDialog());
		AndroidFacebookAPI.facebook_shareDialog(3, share);
		PackageInfo facebookApp = new PackageInfo();
		facebookApp.packageName = "com.facebook.katana";
		// Installing the package com.facebook.katana is what makes the share dialog available.
		shadowOf(activity.getPackageManager()).installPackage(facebookApp);
		assertTrue(AndroidFacebookAPI.facebook_canPresentShareDialog());
		AndroidFacebookAPI.facebook_shareDialog(4, share);
		// The share starts an activity for result carrying the bundle's link; feeding RESULT_OK
		// back reports success for request 4.
		Intent shareIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("http://example.com", shareIntent.getStringExtra("link"));
		shadowOf(activity).receiveResult(shareIntent, Activity.RESULT_OK, new Intent());
		settle();
		assertEquals(Arrays.asList("shareDialogCallback(false, 3)", "shareDialogCallback(true, 4)"), onGL("shareDialogCallback"));
	}

	@Test
	public void photoUploadAndPostToFeedNeedAnOpenSession() {
		login();
		AndroidFacebookAPI.facebook_uploadPhoto(3, bundle("message", "Me"));
		AndroidFacebookAPI.facebook_postToMyFeedGraphAPI(4, bundle("message", "Hello"));
		settle();
		// After logout there is no open session, so the same two calls fail, and the graph keeps
		// the posts from before.
		AndroidFacebookAPI.facebook_logout();
		AndroidFacebookAPI.facebook_uploadPhoto(5, bundle("message", "Me"));
		AndroidFacebookAPI.facebook_postToMyFeedGraphAPI(6, bundle("message", "Hello"));
		settle();
		assertEquals(Arrays.asList("uploadPhotoCallback(true, 3)", "uploadPhotoCallback(false, 5)"), onGL("uploadPhotoCallback"));
		assertEquals(Arrays.asList("postToMyFeedGraphAPICallback(true, 4)", "postToMyFeedGraphAPICallback(false, 6)"),
				onGL("postToMyFeedGraphAPICallback"));
		assertEquals("Me", Request.graph.get("me/photos").getProperty("message"));
		assertEquals("Hello", Request.graph.get("me/feed").getProperty("message"));
	}

	@Test
	public void appUsersAreTheFriendsWithTheAppInstalled() {
		login();
		// Only friends marked installed count as app users: id 5 has the flag, id 6 does not.
		Request.graph.put("me/friends", new GraphObject("data", Arrays.asList(
				new GraphObject("id", "5", "name", "Bo", "installed", true), new GraphObject("id", "6", "name", "Cy"))));
		// A null bundle is accepted for this query.
		AndroidFacebookAPI.facebook_getAppUsers(3, null);
		settle();
		assertEquals(1, onGL("getAppUserCallback").size());
		// The users arrive as a FacebookUser array in the third argument, after the success flag
		// and request code.
		Object[] args = Engine.callsNamed("getAppUserCallback").get(0).args;
		assertEquals(Arrays.asList(true, 3), Arrays.asList(args[0], args[1]));
		FacebookUser[] users = (FacebookUser[]) args[2];
		assertEquals(1, users.length);
		assertEquals("5 Bo", users[0].getUid() + " " + users[0].getName());
	}

	@Test
	public void scoreIsPostedOnlyWhenNotLowerThanTheStoredOne() {
		login();
		// The stored 120 beats 100, so request 3 succeeds without posting, and the score stays
		// 120.
		Request.graph.put("me/scores", new GraphObject("score", 120));
		AndroidFacebookAPI.facebook_scoreAPIPut(3, bundle("score", "100"), 100);
		settle();
		assertEquals(120, Request.graph.get("me/scores").getProperty("score"));
		// An equal score still posts: 100 against a stored 100 succeeds, then 150 replaces it.
		Request.graph.put("me/scores", new GraphObject("score", 100));
		AndroidFacebookAPI.facebook_scoreAPIPut(4, bundle("score", "100"), 100);
		settle();
		AndroidFacebookAPI.facebook_scoreAPIPut(5, bundle("score", "150"), 150);
		settle();
		assertEquals(150, Request.graph.get("me/scores").getProperty("score"));
		// With no stored score, the expected result for request 6 is a failure.
		Request.graph.remove("me/scores");
		AndroidFacebookAPI.facebook_scoreAPIPut(6, bundle("score", "100"), 100);
		settle();
		assertEquals(Arrays.asList("scoreAPIPutCallback(true, 3)", "scoreAPIPutCallback(true, 4)", "scoreAPIPutCallback(true, 5)", "scoreAPIPutCallback(false, 6)"),
				onGL("scoreAPIPutCallback"));
	}

	@Test
	public void pageIsLikedWhenItsLikeHasACreatedTime() {
		login();
		// A like counts only when its object has created_time: path 5/likes/7 has one, 5/likes/8
		// is empty, and 5/likes/9 is missing from the graph, so that request fails.
		Request.graph.put("5/likes/7", new GraphObject("created_time", "2014-01-01T00:00:00+0000"));
		Request.graph.put("5/likes/8", new GraphObject());
		AndroidFacebookAPI.facebook_checkPageLiked(3, new BundleCreator(), 5, 7);
		AndroidFacebookAPI.facebook_checkPageLiked(4, new BundleCreator(), 5, 8);
		AndroidFacebookAPI.facebook_checkPageLiked(5, new BundleCreator(), 5, 9);
		settle();
		assertEquals(Arrays.asList("checkPageLikedCallback(true, 3, true)", "checkPageLikedCallback(true, 4, false)",
				"checkPageLikedCallback(false, 5, false)"), onGL("checkPageLikedCallback"));
	}
}
