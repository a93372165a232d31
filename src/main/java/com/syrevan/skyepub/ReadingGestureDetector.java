/*
 * Turns a pinch gesture into a single font-size step on a ReadingActivity. It also reports through
 * isScaling that a pinch is under way, so that page flips can be held back. The span at
 * onScaleBegin is stored and compared with the span at onScaleEnd, and the flag set at the start
 * is cleared 150 ms after the end.
 */
package com.syrevan.skyepub;

import android.app.Activity;
import android.os.Handler;
import android.view.ScaleGestureDetector;

import com.cylanix.tookbook.library.util.LogUtils;

import java.lang.ref.WeakReference;

public class ReadingGestureDetector implements ScaleGestureDetector.OnScaleGestureListener {
	
	WeakReference<Activity> mActivityRef;
	
	public static final float ZOOM_IN_MIN_SCALE_FACTOR = 1.20f;
	public static final float ZOOM_OUT_MIN_SCALE_FACTOR = 0.80f;

	ScaleGestureDetector mScaleGestureDetector;
	private float mSpanStart;
	
	//Delay after scaling ends before finger moves are handled again
	private static final int SCALING_DELAY = 150;
	private boolean mIsScaling; //use to prevent the immediate flipping of the pages
	
	public ReadingGestureDetector(Activity _activity) {
		mActivityRef = new WeakReference<Activity>(_activity);
		mScaleGestureDetector = new ScaleGestureDetector(_activity.getApplicationContext(), this);
	}
	
	public ScaleGestureDetector getScaleGestureDetector() {
		return mScaleGestureDetector;
	}

	public boolean isScaling() {
		return mIsScaling;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector _detector) {
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector _detector) {
		mSpanStart = _detector.getCurrentSpan();
		mIsScaling = true;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector _detector) {
		
		if(mActivityRef.get() != null && mActivityRef.get() instanceof ReadingActivity) {			
			
			ReadingActivity activity = (ReadingActivity) mActivityRef.get();
			
			// This is the ratio of end span to start span. For example, 300/200 = 1.5 reaches 1.20
			// and enlarges the font, 150/200 = 0.75 is at most 0.80 and shrinks it, and 190/200 =
			// 0.95 changes nothing.
			float scaleFactor = _detector.getCurrentSpan() / mSpanStart;
			
			if(scaleFactor >= ZOOM_IN_MIN_SCALE_FACTOR) {
				//zooming in - increase font
				activity.increaseFontSize();
				
				LogUtils.LOGD("GESTURE", "Zoom IN");
				
			} else if(scaleFactor <= ZOOM_OUT_MIN_SCALE_FACTOR) {
				//pinching - decrease font
				activity.decreaseFontSize();
				
				LogUtils.LOGD("GESTURE", "Zoom OUT");
			}  
			
			// Handler() binds to the calling thread's looper. The flag is cleared only after the
			// delay, so finger moves that end the pinch are not taken as a page flip.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mIsScaling = false;
				}
			}, SCALING_DELAY);
		} 
	}
}
