/*
 * A renderer that passes surface creation, surface changes, frame draws and touches on to native
 * code. It spaces draws to at least 33 ms apart, about 30 frames per second, by sleeping, and it
 * skips drawing while surface creation is in progress.
 */
package com.dalralor;

import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameRenderer implements CustomGLSurfaceView.Renderer
{
    /**
     * The time the previous frame started; each onDrawFrame measures the gap from this value.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Set only for the length of the native surfaceCreated call; onDrawFrame returns without
     * drawing while it is set.
     */
    private boolean surfaceCreatedBusy = false;

    public GameRenderer()
    {
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        surfaceCreatedBusy = true;
        Log.e("com.dalralor","surfaceCreated start");
        surfaceCreated();
        surfaceCreatedBusy = false;
        Log.e("com.dalralor","surfaceCreated end");
    }

    public void onSurfaceChanged(GL10 gl, int w, int h)
    {
        surfaceChanged();
    }

    public void onDrawFrame(GL10 gl)
    {
        if(surfaceCreatedBusy)
        {
            Log.e("com.sanpoy","skip onDrawFrame as surfaceCreated() has not finished yet");
            return;
        }

        // check  time  and  sleep 
        long endTime = System.currentTimeMillis();
        long dt = endTime - startTime;
        long thirtyThreeMs = 33;
        // If 10 ms have passed since the last frame, this sleeps 23 ms; if 40 ms have passed, it
        // draws at once.
        if(dt < thirtyThreeMs)
        {
            try {
                Thread.sleep(thirtyThreeMs - dt);
            } catch (InterruptedException e) {
            }
        }
        // Stamped after the sleep and before drawFrame, so the drawing time counts toward the next
        // 33 ms gap.
        startTime = System.currentTimeMillis();

        drawFrame();
    }

    /**
     * A public entry point that forwards its touch arguments unchanged to the native onTouch.
     */
    public void onTouchImpl(final int touchPointIndex, final int touchPhase, final float xPos, final float yPos, final float prevXPos, final float prevYPos)
    {
        onTouch(touchPointIndex, touchPhase, xPos, yPos, prevXPos, prevYPos);
    }

    native void surfaceCreated();
    native void surfaceChanged();
    native void drawFrame();
    native void onTouch(final int touchPointIndex, final int touchPhase, final float xPos, final float yPos, final float prevXPos, final float prevYPos);

}
