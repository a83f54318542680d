package com.dalralor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalralor.br.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's start here: Robolectric stands in for the device and hosts MainActivity, with the
 * engine stand-in ({@link Engine}) answering the native calls. It takes the activity through
 * create, start, resume, pause, stop and destroy, and the engine prints what it receives.
 * Run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void start() {
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		app.pause();
		awaitGLThread(app.get());
		app.stop().destroy();
	}

	/** Waits until the GL thread has run what was queued before, then runs the UI thread's tasks. */
	public static void awaitGLThread(MainActivity activity) {
		final CountDownLatch done = new CountDownLatch(1);
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new AssertionError("the GL thread did not run");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
