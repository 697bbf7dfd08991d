package com.belronor.storielle_demo;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touches that view_story passes on into swipes and double taps. A fling that is mostly
 * sideways and long enough reports SWIPE_LEFT when the finger moved left and SWIPE_RIGHT when it
 * moved right.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	public final static int SWIPE_LEFT = 3;
	public final static int SWIPE_RIGHT = 4;

	private final static int SWIPE_MIN_DISTANCE = 100;
	private final static int SWIPE_MIN_VELOCITY = 100;

	private final GestureDetector detector;
	private final SimpleGestureListener listener;

	public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
		this.detector = new GestureDetector(context, this);
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
		if (start == null) {
			return false;
		}
		float distanceX = end.getX() - start.getX();
		float distanceY = end.getY() - start.getY();
		if (Math.abs(distanceX) < SWIPE_MIN_DISTANCE || Math.abs(distanceX) < Math.abs(distanceY)
				|| Math.abs(velocityX) < SWIPE_MIN_VELOCITY) {
			return false;
		}
		listener.onSwipe(distanceX < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		listener.onDoubleTap();
		return true;
	}

	public interface SimpleGestureListener {
		void onSwipe(int direction);

		void onDoubleTap();
	}
}
