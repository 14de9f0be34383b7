/*
 * Fills its area with the hosting GameActivity's shared background, resizing it on size changes
 * and drawing within the canvas clip. Both callbacks cast the context, so the view must live in a
 * GameActivity.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class BackgroundView extends View {
	private final Rect clip_rect = new Rect();
	
	public BackgroundView(Context context) {
		super(context);
	}

	public BackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackgroundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    protected void onSizeChanged(int width, int height, int wasWidth, int wasHeight) {
    	GameActivity activity = (GameActivity)getContext();
    	activity.background.update(width, height);
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		// The clip bounds are passed on so the background can limit drawing to the invalidated
		// region.
		canvas.getClipBounds(clip_rect);
		GameActivity activity = (GameActivity)getContext();
    	activity.background.draw(canvas, clip_rect, getWidth(), getHeight());
	}
}
