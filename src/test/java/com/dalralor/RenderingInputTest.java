/*
 * Checks that TouchSurfaceView's renderer and its touch handling pass surface, frame and touch
 * events to Engine on the GL thread. The renderer is taken from the view by reflection and driven
 * directly inside a runnable posted with runOnGLThread. Touches are built as MotionEvents and fed
 * to onTouchEvent. The calls Engine records are then compared by name and arguments.
 */
package com.dalralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.dalralor.br.MainActivity;
import com.dalralor.stubs.AppLauncher;
import com.dalralor.stubs.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenderingInputTest {
	private MainActivity activity;
	private TouchSurfaceView view;

	@Before
	public void start() {
		Engine.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The activity holds the TouchSurfaceView under id 128.
		view = (TouchSurfaceView) activity.findViewById(128);
	}

	@Test
	public void surfaceAndFrameCallsReachTheEngineOnTheGLThreadAFrameAtMostEvery33ms() throws Exception {
		Field field = TouchSurfaceView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		final GameRenderer renderer = (GameRenderer) field.get(view);
		final long[] drawn = new long[2];
		activity.runOnGLThread(() -> {
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, 800, 480);
			renderer.onDrawFrame(null);
			// Each frame is timestamped as it returns. The second frame must end at least 30 ms
			// (30000000 ns) after the first, which leaves slack below the 33 ms spacing named in
			// the test.
			drawn[0] = System.nanoTime();
			renderer.onDrawFrame(null);
			drawn[1] = System.nanoTime();
		});
		AppLauncher.awaitGLThread(activity);

		List<String> names = new ArrayList<String>();
		for (Engine.Call call : new ArrayList<Engine.Call>(Engine.calls)) {
			// Only surface and frame calls are kept, and each must have come on the GL thread.
			if (call.name.matches("surface.*|drawFrame")) {
				assertTrue(call.onGLThread());
				names.add(call.name);
			}
		}
		assertEquals("[surfaceCreated, surfaceChanged, drawFrame, drawFrame]", names.toString());
		assertTrue(drawn[1] - drawn[0] >= 30000000L);
	}

	/** One event with pointers given as id, x, y. */
	private void touch(int action, float... pointers) {
		// Three floats per pointer; integer division drops any trailing incomplete group.
		int count = pointers.length / 3;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = (int) pointers[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointers[3 * i + 1];
			coords[i].y = pointers[3 * i + 2];
		}
		// The arguments after the coordinates are metaState 0, buttonState 0, x and y precision 1,
		// and deviceId, edgeFlags, source and flags all 0.
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void touchPhasesReachTheEngineOnTheGLThreadAndSmallMovesAreDropped() {
		touch(MotionEvent.ACTION_DOWN, 0, 10, 20);
		// Pointer index 1 shifted into the action marks the second pointer as the one going down.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 10, 20, 1, 30, 40);
		// Pointer 0 moves 5 in x and is reported. Pointer 1 moves 0.005, which is expected to be
		// too small to report.
		touch(MotionEvent.ACTION_MOVE, 0, 15, 20, 1, 30.005f, 40);
		touch(MotionEvent.ACTION_UP, 0, 15, 25);
		touch(MotionEvent.ACTION_CANCEL, 1, 30, 40);
		// A cancel ends every pointer still down.
		touch(MotionEvent.ACTION_DOWN, 2, 5, 5);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 5, 5, 3, 6, 6);
		touch(MotionEvent.ACTION_CANCEL, 2, 5, 5, 3, 6, 6);
		AppLauncher.awaitGLThread(activity);

		List<Engine.Call> calls = Engine.callsNamed("onTouch");
		// Each onTouch carries the pointer id, a phase (1 down, 2 move, 3 up, 4 cancel), the
		// position and the previous position. Cancels report zeros, and the last cancel ends
		// pointer 3 before pointer 2.
		assertEquals("[onTouch(0, 1, 10.0, 20.0, 0.0, 0.0), onTouch(1, 1, 30.0, 40.0, 0.0, 0.0), "
				+ "onTouch(0, 2, 15.0, 20.0, 10.0, 20.0), onTouch(0, 3, 15.0, 25.0, 15.0, 20.0), "
				+ "onTouch(1, 4, 0.0, 0.0, 0.0, 0.0), onTouch(2, 1, 5.0, 5.0, 0.0, 0.0), onTouch(3, 1, 6.0, 6.0, 0.0, 0.0), "
				+ "onTouch(3, 4, 0.0, 0.0, 0.0, 0.0), onTouch(2, 4, 0.0, 0.0, 0.0, 0.0)]", calls.toString());
		for (Engine.Call call : calls) {
			assertTrue(call.onGLThread());
		}
	}
}
