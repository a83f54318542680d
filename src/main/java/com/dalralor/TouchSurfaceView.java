/*
 * A GL surface view that turns Android multi-touch events into per-pointer calls to the renderer's
 * onTouchImpl, each queued to run on the GL thread. A map keyed by pointer id holds the last
 * position reported for each pointer that is down. Down events add an entry, up and cancel events
 * remove it, and move events read and update it. Each queued call carries the pointer id, a phase,
 * the current position and the previous one, so the renderer can work out deltas without tracking
 * pointers itself.
 */
package com.dalralor;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

public class TouchSurfaceView extends CustomGLSurfaceView 
{
	/**
	 * Captures one touch by value, so later changes on the UI thread cannot alter what the GL
	 * thread receives; run does nothing if the renderer is null.
	 */
	public static class TouchEventRunnable implements Runnable 
	{
		private GameRenderer renderer;
		private int pointerID;
		private int touchPhase;
		private float x;
		private float y;
		private float previousX;
		private float previousY;

		TouchEventRunnable(GameRenderer r, 
				int pointerIDIn,
				int touchPhaseIn,
				float xIn,
				float yIn,
				float previousXIn,
				float previousYIn)
		{
			renderer = r;
			pointerID = pointerIDIn;
			touchPhase = touchPhaseIn;
			x = xIn;
			y = yIn;
			previousX = previousXIn;
			previousY = previousYIn;
		}
		@Override
		public void run() 
		{
			if(renderer != null) 
			{
				renderer.onTouchImpl(pointerID, touchPhase, x, y, previousX, previousY);
			} 
		}
	}
	
	/**
	 * Last position sent to the renderer for one pointer; during moves it is only updated when an
	 * event is actually sent.
	 */
	private static class TouchData
	{
		public float previousX = 0.0f;
		public float previousY = 0.0f;
	}
	
    private GameRenderer mRenderer;
    /**
     * An id is present from its down event until its up or cancel.
     */
    private Map<Integer, TouchData> touchDataMap = new HashMap<Integer, TouchData>();
    
    public TouchSurfaceView(Context context)
    {
    	// Version 1 means no client version is set, which leaves the surface view's default in
    	// place.
    	this(context, 1);
    }
    
    public TouchSurfaceView(Context context, int openGLVersion) 
    {
        super(context);   
        if(openGLVersion != 1)
        {
        	setEGLContextClientVersion(openGLVersion);
        }
        mRenderer = new GameRenderer();
        setRenderer(mRenderer);
        this.setId(128);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent e) 
    {
        // Returning true marks trackball events as handled, so they go no further and none reach
        // the renderer.
        return true;
    }

    // Touch phases passed to the renderer: 1 began, 2 moved, 3 ended, 4 cancelled.
    @Override
    public boolean onTouchEvent(MotionEvent e)
	{
		// pointerID stays -1 unless a case picks a single pointer to report, and the queueEvent
		// after the switch only fires in that case.
		int pointerID   = -1;
		int touchPhase  = -1;
		float previousX = 0.0f;
		float previousY = 0.0f;
		float x         = 0.0f;
		float y         = 0.0f;		
		int action = e.getAction();
		
		switch(action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
			{
				// Its began event reports previous as 0,0 because nothing came before, while the
				// map stores the start position so the first move has a real previous point.
				pointerID  = e.getPointerId(0);
				touchPhase = 1;
				previousX  = 0.0f;
				previousY  = 0.0f;
				x = e.getX();
				y = e.getY();
				
				TouchData touchData = new TouchData();
				touchData.previousX = e.getX();
				touchData.previousY = e.getY();
				touchDataMap.put(pointerID, touchData);	
				break;
			}			
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				// The index of the changed finger is packed into the action bits; for example, an
				// action of 0x0105 masks to 0x0100 and shifts right by 8 to give index 1.
				final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				pointerID  = e.getPointerId(pointerIndex);
				touchPhase = 1;
				previousX  = 0.0f;
				previousY  = 0.0f;
				x = e.getX(pointerIndex);
				y = e.getY(pointerIndex);
				
				TouchData touchData = new TouchData();
				touchData.previousX = e.getX(pointerIndex);
				touchData.previousY = e.getY(pointerIndex);
				touchDataMap.put(pointerID, touchData);					
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				int id = e.getPointerId(0);
				if(touchDataMap.containsKey(id))
				{
					pointerID  = id;
					touchPhase = 3;			
					TouchData touchData = touchDataMap.get(id);
					previousX = touchData.previousX;
					previousY = touchData.previousY;
					x = e.getX();
					y = e.getY();
					// Once the entry is removed, a later up or move for the same id is only logged
					// and nothing is reported.
					touchDataMap.remove(pointerID);
				}
				else
				{
					Log.e("TAP", "ACTION_UP pointerID does not exists in Map");
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:			
			{
				final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int id = e.getPointerId(pointerIndex);
				if(touchDataMap.containsKey(id))
				{
					pointerID  = id;
					touchPhase = 3;
					TouchData touchData = touchDataMap.get(pointerID);
					previousX = touchData.previousX;
					previousY = touchData.previousY;
					x = e.getX(pointerIndex);
					y = e.getY(pointerIndex);
					touchDataMap.remove(pointerID);
				}
				else
				{
					Log.e("TAP", "ACTION_POINTER_UP pointerID does not exists in Map");
				}				
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				// Moves are queued inside the loop, one per pointer, so pointerID stays -1 and
				// nothing extra is queued after the switch.
				pointerID = -1;
				for(int i = 0; i < e.getPointerCount(); i++)
				{
					int id = e.getPointerId(i);
					if(touchDataMap.containsKey(id))
					{
						touchPhase = 2;
						TouchData touchData = touchDataMap.get(id);
						previousX = touchData.previousX;
						previousY = touchData.previousY;
						x = e.getX(i);
						y = e.getY(i);
						
						//Ignore movements smaller than 0.01 on both axes.
						if(Math.abs(previousX - x) > 0.01f || 
						   Math.abs(previousY - y) > 0.01f)
						{
							// Previous is only advanced when an event is sent, so a slow drag
							// builds up until it exceeds 0.01 on one axis; with steps of 0.006,
							// the second step sends an event with a delta of 0.012.
							touchData.previousX = e.getX(i);
							touchData.previousY = e.getY(i);
							queueEvent(new TouchEventRunnable(mRenderer,
									id,
									touchPhase,
									x,
									y,
									previousX,
									previousY));							
						}
					}
					else
					{
						Log.e("TAP", "ACTION_MOVE pointerID does not exists in Map");
					}
				}
				break;
			}			
			case MotionEvent.ACTION_CANCEL:
			{
				int id = e.getPointerId(0);
				if(touchDataMap.containsKey(id))
				{
					pointerID  = id;
					// Cancel carries no position, so the primary pointer is reported with the zero
					// x, y and previous values set at the top.
					touchPhase = 4;			
					touchDataMap.remove(pointerID);
				}
				else
				{
					Log.e("TAP", "ACTION_CANCEL pointerID does not exists in Map");
				}
				// The other pointers still down are cancelled too, one event each.
				for(int i = 1; i < e.getPointerCount(); i++)
				{
					// remove returns null for ids that are not tracked, so only pointers that
					// still had an entry are sent a cancel.
					if(touchDataMap.remove(e.getPointerId(i)) != null)
					{
						queueEvent(new TouchEventRunnable(mRenderer, e.getPointerId(i), 4, x, y, previousX, previousY));
					}
				}
				break;
			}			
			default:
			{
				Log.e("Tap", "Unknown event: " + action);
				break;
			}
		}	

		if(pointerID != -1)
		{
			// Every case that sets pointerID also sets touchPhase, so this check only trips if a
			// case is later changed to break that rule.
			if(touchPhase == -1)
			{
				throw new IllegalArgumentException("touchPhase is not set");
			}
			queueEvent(new TouchEventRunnable(mRenderer,
				pointerID,
				touchPhase,
				x,
				y,
				previousX,
				previousY));
		}
		
		// Always consumes the event, so Android keeps sending the rest of the gesture to this
		// view.
		return true;
	}
}
