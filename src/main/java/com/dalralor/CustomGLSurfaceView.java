package com.dalralor;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The game's GL view. GLSurfaceView provides the renderer thread, its Renderer type and the
 * queueEvent, pause and resume calls that the game uses.
 */
public class CustomGLSurfaceView extends GLSurfaceView {
	/**
	 * Only passes the context on; all behaviour comes from GLSurfaceView.
	 */
	public CustomGLSurfaceView(Context context) {
		super(context);
	}
}
