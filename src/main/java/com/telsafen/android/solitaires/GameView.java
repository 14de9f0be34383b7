/*
 * Android view that hosts a Game, passing it size changes, drawing and touches. Raw touch events
 * become the game's touchDown, touchMove, touchUp and touchCancel calls. When the game has a swipe
 * gesture handler, each event goes to it first. If the handler consumes an event, any drag the
 * game had captured is cancelled. After every touch event the game may correct and redraw itself.
 */
package com.telsafen.android.solitaires;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.telsafen.android.ui.SwipeGestureHandler;

public class GameView extends View {

	private Game game = null;

	/**
	 * Set from touchDown's result on ACTION_DOWN; move, up and cancel reach the game only while it
	 * is true.
	 */
	private boolean isCapture = false;

	public GameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}
	
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}
	
	public GameView(Context context) {
		super(context);

		init();
	}
	
	public boolean isDemo() {
		return (game != null) && (game instanceof Demo);
	}
	
	public void setGame(final Game g, boolean initGame) {
		game = g;
		
		if (!initGame)
			return;
		
		int width = getWidth();
		int height = getHeight();
		// Before layout the view measures 0, so the display's pixel size is used instead.
		if (width == 0) {
			DisplayMetrics metrics = game.getActivity().getResources().getDisplayMetrics();
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}
		game.setScreenSize(width, height);
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		if (game != null) {
			game.setScreenSize(width, height);
			invalidate();
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (game != null) {
			game.draw(canvas);
			game.setExclusionRect(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (game == null)
			return false;

		SwipeGestureHandler handler = game.getSwipeGestureHandler();
		if ((handler == null) || !handler.onTouchEvent(event)) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isCapture = game.touchDown((int) event.getX(), (int) event.getY());
					break;

				case MotionEvent.ACTION_UP:
					if (isCapture) {
						game.touchUp((int) event.getX(), (int) event.getY());
						isCapture = false;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					if (isCapture)
						game.touchMove((int) event.getX(), (int) event.getY());
					break;

				case MotionEvent.ACTION_CANCEL:
					if (isCapture) {
						game.touchCancel();
						isCapture = false;
					}
					break;

				default: break;
			}
		}
		else if (isCapture) {
			// The swipe handler took this event, so an open drag is cancelled rather than left
			// half-finished.
			game.touchCancel();
			isCapture = false;			
		}

		// Runs after every event the view receives while a game is set, whether or not the game
		// acted on it.
		game.correctAndRedrawIfNeed();
		return true;
	}
	
	private void init() {
	}
}
