/*
 * Tests MainActivity's lifecycle, rotation handling, input dialog, store link, back key and
 * purchase effects by reading Engine's recorded calls and the static state of the ad and analytics
 * bridges. Calls that the activity hands to the GL thread are checked only after
 * AppLauncher.awaitGLThread, which waits until the GL thread has run every task queued before it
 * and then idles the main looper. One test swaps in a GLSurfaceView shadow that remembers pause
 * and resume. Private static fields are read by reflection through staticField, and a test that
 * changes them sets them back.
 */
package com.dalralor.br;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.EditText;

import com.dalralor.AdmobInterstitial;
import com.dalralor.AndroidFacebookAPI;
import com.dalralor.AndroidFacebookAudienceNetwork;
import com.dalralor.ChartboostXBridge;
import com.dalralor.GAHelper;
import com.dalralor.stubs.AppLauncher;
import com.dalralor.stubs.Engine;
import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The controller is kept so that tests can drive pause, resume, stop and destroy after setup.
	 */
	private ActivityController<MainActivity> app;
	private MainActivity activity;

	@Before
	public void start() {
		Engine.reset();
		app = Robolectric.buildActivity(MainActivity.class).setup();
		activity = app.get();
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// The shared list is copied before iterating, since the GL thread may still be adding
		// calls; the copy goes through toArray, which the synchronized list guards.
		for (Engine.Call call : new ArrayList<Engine.Call>(Engine.calls)) {
			names.add(call.name);
		}
		return names;
	}

	/** Robolectric's GL surface ignores pause and resume; this one keeps whether it is paused. */
	@Implements(GLSurfaceView.class)
	public static class SurfacePauseState extends ShadowGLSurfaceView {
		/**
		 * Static, so the test can read it without holding the view; it holds the result of the
		 * last onPause or onResume on any shadowed surface.
		 */
		static boolean paused;

		@Implementation
		protected void onPause() {
			paused = true;
		}

		@Implementation
		protected void onResume() {
			paused = false;
		}
	}

	@Test
	@Config(shadows = SurfacePauseState.class)
	public void startHandsTheEngineItsPathsAndLandscapeSizeThenPausesInTwoHops() throws Exception {
		// setActivityHandle must come before every other engine call.
		assertEquals("setActivityHandle", Engine.calls.get(0).name);
		assertEquals(activity.getApplicationInfo().sourceDir, Engine.callsNamed("setAPKResourcePath").get(0).args[0]);
		assertEquals(activity.getFilesDir().getAbsolutePath(), Engine.callsNamed("setDocumentPath").get(0).args[0]);
		Object[] size = Engine.callsNamed("onCreateFinished").get(0).args;
		// Width at least height: the engine is given a landscape size.
		assertTrue((Integer) size[0] >= (Integer) size[1]);
		assertTrue(names().contains("setResumeFlag"));

		AtomicBoolean facebookPausing = (AtomicBoolean) staticField(AndroidFacebookAPI.class, "facebookPauseResumeAtomic");
		// Set to true so that the pause can be seen clearing it.
		facebookPausing.set(true);
		app.pause();
		AppLauncher.awaitGLThread(activity);
		// The engine's pause must arrive on the GL thread, not the UI thread.
		assertTrue(Engine.callsNamed("onActivityPause").get(0).onGLThread());
		assertFalse(facebookPausing.get());
		assertTrue(SurfacePauseState.paused);

		// A resume that comes before the deferred surface pause keeps the surface running.
		app.resume();
		// With no permits, the GL thread blocks inside this task, so the pause and resume below
		// queue up behind it and the deferred surface pause runs only after the resume.
		Semaphore engineBusy = new Semaphore(0);
		activity.runOnGLThread(engineBusy::acquireUninterruptibly);
		app.pause().resume();
		engineBusy.release();
		AppLauncher.awaitGLThread(activity);
		assertFalse(SurfacePauseState.paused);
		app.pause();
		AppLauncher.awaitGLThread(activity);
		// The rest of the lifecycle must run to destroy without failing.
		app.saveInstanceState(new android.os.Bundle()).stop().destroy();
		assertTrue(activity.isDestroyed());
	}

	@Test
	public void analyticsStartWithTheActivity() throws Exception {
		// The GA tracker is registered under the key YOUR_GA_TRACKING_ID once the activity starts.
		assertTrue(((Map<?, ?>) staticField(GAHelper.class, "trackers")).containsKey("YOUR_GA_TRACKING_ID"));
		int sessions = (Integer) staticField(FlurryAgent.class, "openSessions");
		// Pausing and stopping must close exactly one Flurry session.
		app.pause().stop();
		assertEquals(sessions - 1, staticField(FlurryAgent.class, "openSessions"));
	}

	/**
	 * get(null) works only on static fields; primitive values come back boxed.
	 */
	private static Object staticField(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	@Test
	public void onlyNewQuarterTurnsReachTheEngine() {
		WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// Trace: 90 is reported; the repeated 90, then 0 and 180, are not; 270 is, giving exactly
		// two calls.
		int[] rotations = {Surface.ROTATION_90, Surface.ROTATION_90, Surface.ROTATION_0, Surface.ROTATION_180, Surface.ROTATION_270};
		for (int rotation : rotations) {
			shadowOf(wm.getDefaultDisplay()).setRotation(rotation);
			// An empty Configuration: the rotation is taken from the display, not from this
			// object.
			activity.onConfigurationChanged(new Configuration());
		}
		List<Engine.Call> calls = Engine.callsNamed("onScreenRotation");
		assertEquals(2, calls.size());
		assertEquals(Surface.ROTATION_90, calls.get(0).args[0]);
		assertEquals(Surface.ROTATION_270, calls.get(1).args[0]);
	}

	private AlertDialog inputDialog() {
		activity.showInputDialog("Your name");
		// Idling lets the dialog that showInputDialog posts appear before it is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void inputDialogHandsTheTypedTextOrACancelToTheGLThread() {
		AlertDialog dialog = inputDialog();
		((EditText) shadowOf(dialog).getView()).setText("Ann");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A second dialog, cancelled this time.
		inputDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppLauncher.awaitGLThread(activity);

		List<Engine.Call> results = Engine.callsNamed("onInputDialogResult");
		assertEquals("onInputDialogResult(true, Ann)", results.get(0).toString());
		// A cancel hands the engine false and an empty string.
		assertEquals("onInputDialogResult(false, )", results.get(1).toString());
		assertTrue(results.get(0).onGLThread() && results.get(1).onGLThread());
	}

	@Test
	public void visitStoreURLOpensTheAddressOutOfTheHistory() throws Exception {
		Method visit = MainActivity.class.getDeclaredMethod("visitStoreURL", String.class);
		visit.setAccessible(true);
		visit.invoke(activity, "market://details?id=com.dalralor.br");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.dalralor.br", intent.getDataString());
		// NO_HISTORY keeps the store page out of the back stack.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
	}

	@Test
	public void backKeyGoesToAShowingChartboostAdFirstElseAsksBeforeExiting() {
		Engine.answers.put("shouldRequestInterstitial", true);
		Engine.answers.put("shouldDisplayInterstitial", true);
		// -1 makes any disable period already over, so the ad can be cached and shown.
		ChartboostXBridge.disableInterstitialForSeconds(-1);
		ChartboostXBridge.cacheInterstitial();
		ChartboostXBridge.showInterstitial();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		activity.onBackPressed();
		// With the ad showing, the back key goes to it and no exit dialog appears.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// Later back presses find no ad and ask first: the negative button keeps the activity, the
		// positive one finishes it.
		exitDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		exitDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	private void exitDialogButton(int button) {
		activity.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void makePurchaseTurnsTheThreeInterstitialsOffForThreeMinutes() throws Exception {
		// The shadowed bridges read Robolectric's clock, the others the real one.
		long[] before = {ShadowSystem.currentTimeMillis(), System.currentTimeMillis()};
		activity.makePurchase("coins");
		long[] after = {ShadowSystem.currentTimeMillis(), System.currentTimeMillis()};
		for (Class<?> bridge : new Class<?>[] {ChartboostXBridge.class, AdmobInterstitial.class, AndroidFacebookAudienceNetwork.class}) {
			// 180000 ms is three minutes; taking it off the end time gives the moment the purchase
			// started the disable.
			long from = ((AtomicLong) staticField(bridge, "disableInterstitialUntil")).get() - 180000;
			assertTrue(bridge.getSimpleName(), from >= before[0] && from <= after[0] || from >= before[1] && from <= after[1]);
			// The fields are static, so -1 lifts the disable again and later tests are not
			// affected.
			bridge.getMethod("disableInterstitialForSeconds", int.class).invoke(null, -1);
		}
	}
}
