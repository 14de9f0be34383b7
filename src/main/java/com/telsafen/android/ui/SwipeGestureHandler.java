/*
 * Recognises a two-finger swipe in a stream of touch events and reports its direction to a
 * listener. When the second finger goes down, the midpoint of the first two pointers is recorded,
 * then tracked on each move, and compared with its start when the first finger lifts. isDone makes
 * sure each gesture is reported at most once, and the return value tells the caller that the
 * events belong to a swipe.
 */
package com.telsafen.android.ui;

import android.view.MotionEvent;

public class SwipeGestureHandler {
	private static final int MIN_DISTANCE = 48; // dp

	private final SwipeGesture.Listener listener;
	/**
	 * The threshold in pixels: 48 dp times the display scale, for example 144 px at scale 3.
	 */
	private final float minDistance;
	private boolean isSwipe = false, isDone = false;
	private float startX, startY, lastX, lastY;

	public SwipeGestureHandler(SwipeGesture.Listener listener, float scale) {
		this.listener = listener;
		minDistance = MIN_DISTANCE * scale;
	}

	// one finger is left to the caller; two fingers make a swipe, reported when the first of them is lifted
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A new first finger starts a fresh gesture, which clears the state left by an
				// earlier one.
				isSwipe = isDone = false;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				if (!isSwipe && (event.getPointerCount() == 2)) {
					isSwipe = true;
					startX = lastX = (event.getX(0) + event.getX(1)) / 2;
					startY = lastY = (event.getY(0) + event.getY(1)) / 2;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (isSwipe && !isDone && (event.getPointerCount() >= 2)) {
					lastX = (event.getX(0) + event.getX(1)) / 2;
					lastY = (event.getY(0) + event.getY(1)) / 2;
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				if (isSwipe && !isDone) {
					isDone = true;
					SwipeGesture gesture = getGesture(lastX - startX, lastY - startY);
					if (gesture != null)
						listener.onSwipeGesture(gesture);
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The final lift still returns true after a swipe, so the caller also swallows it
				// instead of treating it as a tap.
				boolean wasSwipe = isSwipe;
				isSwipe = isDone = false;
				return wasSwipe;
		}
		return isSwipe;
	}

	private SwipeGesture getGesture(float dx, float dy) {
		// Example with minDistance 144: dx -100 and dy 30 give a largest move of 100, so no
		// gesture; dx -200 and dy 50 give TWO_FINGERS_LEFT.
		if (Math.max(Math.abs(dx), Math.abs(dy)) < minDistance)
			return null;

		// When |dx| equals |dy|, the move counts as vertical.
		if (Math.abs(dx) > Math.abs(dy))
			return (dx < 0) ? SwipeGesture.TWO_FINGERS_LEFT : SwipeGesture.TWO_FINGERS_RIGHT;

		return (dy < 0) ? SwipeGesture.TWO_FINGERS_UP : SwipeGesture.TWO_FINGERS_DOWN;
	}
}
