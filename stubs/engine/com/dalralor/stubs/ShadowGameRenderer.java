/*
 * Each surface, frame and touch call is only recorded by Engine.record.
 */
package com.dalralor.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for GameRenderer's native methods (see {@link Engine}). */
@Implements(className = "com.dalralor.GameRenderer")
public class ShadowGameRenderer {
	@Implementation
	protected void surfaceCreated() {
		Engine.record("surfaceCreated");
	}

	@Implementation
	protected void surfaceChanged() {
		Engine.record("surfaceChanged");
	}

	@Implementation
	protected void drawFrame() {
		Engine.record("drawFrame");
	}

	@Implementation
	protected void onTouch(int touchPointIndex, int touchPhase, float xPos, float yPos, float prevXPos, float prevYPos) {
		Engine.record("onTouch", touchPointIndex, touchPhase, xPos, yPos, prevXPos, prevYPos);
	}
}
