package com.dalralor;

/**
 * An activity that owns the GL thread. The bridges cast their activity to this type to hand
 * work to the engine, which is only called on the GL thread.
 */
public interface AndroidActivityWithGLThread {
	/**
	 * Runs r on the GL thread; engine calls from other threads go through here.
	 */
	void runOnGLThread(Runnable r);
}
