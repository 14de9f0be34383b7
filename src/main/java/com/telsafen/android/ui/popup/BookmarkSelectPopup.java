/*
 * A popup for browsing the move history's bookmarks: it shows a rendered preview of the game at
 * one bookmark between previous and next buttons, and tapping the preview jumps the game back to
 * that bookmark. A cloned game is restored from each bookmark's snapshot, drawn into an offscreen
 * bitmap the size of the screen, then scaled into the popup. Touches record the area pressed on
 * down and act on up only if released over that same area. Stepping by one bookmark renders both
 * previews side by side into a strip bitmap and slides across it, with run() reposted every 50 ms
 * until 250 ms have passed.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.MoveMemory;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.GameActivity;

import java.util.Locale;

public class BookmarkSelectPopup extends PopupContent implements Runnable {
	/**
	 * Touch area codes; mCapture holds the area pressed at touch down, mTouchArea the area
	 * currently highlighted, which drops to none while the finger is off the pressed area.
	 */
	private static final int CAPTURE_NONE = 0;
	private static final int CAPTURE_LEFT_BUTTON = 1;
	private static final int CAPTURE_RIGHT_BUTTON = 2;
	private static final int CAPTURE_PREVIEW = 3;

	/**
	 * Milliseconds; run() repaints every step until the total time has passed, so a slide lasts
	 * about five frames.
	 */
	private static final long ANIMATION_STEP = 50;
	private static final long ANIMATION_TIME = 250;
	
	private final MoveMemory.Bookmark[] mBookmarks;
	private final GamePlay mCurrentGame, mPreviewGame;
	private int mCurrent, mCapture = CAPTURE_NONE;
	private int mBookmarkTitleHeight, mPreviewWidth, mPreviewHeight, mButtonWidth, mTouchArea = CAPTURE_NONE;
	
	private boolean mAnimation = false;
	private long mAnimationStart;
	private Bitmap mAnimationPreview, mPreview;
	/**
	 * Horizontal source offsets into mAnimationPreview at the start and end of the slide.
	 */
	private int mAnimationStartOff, mAnimationEndOff;
	
	private final Drawable mPrevIcon, mPrevGrayIcon, mPrevHighlightIcon;
	private final Drawable mNextIcon, mNextGrayIcon, mNextHighlightIcon;
	
	private final Paint paint = new Paint();
	private final Rect rect = new Rect(), src_rect = new Rect();
	private final RectF rectF = new RectF();
	
	private BookmarkSelectPopup(GameActivity activity, MoveMemory memory) {
		super(activity, R.string.select_bookmark);
		
		mBookmarks = memory.getBookmarks();
		
		// Picks the last bookmark after index 0 whose move number is below the current move,
		// stopping at the first one that is not. Example: bookmarks at moves 3, 8 and 15 with
		// current move 10 give index 1; with current move 8 the loop breaks at once and index 0
		// stays.
		if (mBookmarks.length > 1) {
			int moveNumber = memory.getMoveNumber();
			mCurrent = 0;
			for (int i = 1; i < mBookmarks.length; i++) {
				if (mBookmarks[i].moveNumber >= moveNumber)
					break;
				mCurrent = i;
			}
		} else
			mCurrent = 0;
		
		mCurrentGame = memory.game;
		// With no bookmarks there is no clone, and the drawing and touch methods check for this.
		mPreviewGame = mBookmarks.length > 0 ? mCurrentGame.cloneGame() : null;
		
		// Without animation this only restores the chosen bookmark's snapshot into the preview
		// game.
		setCurrent(mCurrent, false);
		
		int color = getHighlightColor();
		mPrevIcon = Utils.loadIcon(activity, R.drawable.icon_prev, Theme.POPUP_TEXT_COLOR.getColor()); 
		mPrevGrayIcon = Utils.loadIcon(activity, R.drawable.icon_prev, Theme.POPUP_DISABLED_TEXT_COLOR.getColor());
		mPrevHighlightIcon = Utils.loadIcon(activity, R.drawable.icon_prev, color);
		
		mNextIcon = Utils.loadIcon(activity, R.drawable.icon_next, Theme.POPUP_TEXT_COLOR.getColor());
		mNextGrayIcon = Utils.loadIcon(activity, R.drawable.icon_next, Theme.POPUP_DISABLED_TEXT_COLOR.getColor());
		mNextHighlightIcon = Utils.loadIcon(activity, R.drawable.icon_next, color);
	}
	
	public static void show(MoveMemory memory) {
		GameActivity activity = memory.game.getActivity();
		if (activity.popupLayer != null)
			activity.popupLayer.show(new BookmarkSelectPopup(activity, memory));
	}
	
	private void setCurrent(int current, boolean animate) {
		// Out-of-range indexes and a missing preview game are ignored and mCurrent stays as it
		// was.
		if (current < 0 || current >= mBookmarks.length || mPreviewGame == null)
			return;
		
		if (animate) {
			// Only steps of exactly one animate; any other jump switches directly.
			int diff = current - mCurrent;
			switch (diff) {
			case 1:
				// Must run before mCurrent changes, since startAnimation renders from mCurrent; it
				// restores other snapshots itself, so the target is restored again below.
				startAnimation(false);
				break;
			case -1:
				startAnimation(true);
				break;
			}
		}
		
		mPreviewGame.restoreUsingSnapshot(mBookmarks[current].snapshot);
		mCurrent = current;
	}
	
	private int getSpace() {
		return  (int)(8 * scale);
	}
	
	private void makeTitlePaint() {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setTextSize(18 * scale);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setColor(Theme.POPUP_TEXT_COLOR.getColor());
	}

	@Override
	public void resize(int minWidth, int maxWidth, int maxHeight) {
		if (mBookmarks.length == 0 || mPreviewGame == null)
			return;
		
		makeTitlePaint();
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		
		// The title band is 1.2 times the font height.
		mBookmarkTitleHeight = (int)((fontMetrics.bottom - fontMetrics.top)*1.2f);
		mButtonWidth = mPrevIcon.getIntrinsicWidth()*3/2;
		int space = getSpace();
		
		int preview_src_width = mCurrentGame.screen.width(), preview_src_height = mCurrentGame.screen.height();
		// The preview fills the width left after both buttons and spacings and keeps the screen's
		// aspect ratio; if too tall it is capped and the width recomputed. Example: maxWidth 600,
		// space 8, buttons 48 give width 488; a 1080x1920 screen gives height 867; with maxHeight
		// 500 and title 30 height becomes 470 and width 264, so the popup is 376 wide.
		mPreviewWidth = maxWidth - 2*(space + mButtonWidth);
		mPreviewHeight = mPreviewWidth*preview_src_height/preview_src_width;
		if (mPreviewHeight > maxHeight - mBookmarkTitleHeight) {
			mPreviewHeight = maxHeight - mBookmarkTitleHeight;
			mPreviewWidth = mPreviewHeight*preview_src_width/preview_src_height;
		}
		width = mPreviewWidth + 2*(space + mButtonWidth);
		height = mPreviewHeight + mBookmarkTitleHeight;
	}

	private void drawPreview() {
		int width = mCurrentGame.screen.width(), height = mCurrentGame.screen.height();
		// The bitmap matches the full screen size and is recreated only when that size changes.
		if (mPreview != null && (mPreview.getWidth() != width || mPreview.getHeight() != height)) {
			mPreview.recycle();
			mPreview = null;
		}
		
		if (mPreview == null)
			mPreview = Utils.createBitmap(width, height);
		
		// If no bitmap could be created, nothing is drawn.
		if (mPreview == null)
			return;

		mPreviewGame.setScreenSize(width, height);
		mCurrentGame.updateToolbar();
		Canvas canvas = new Canvas(mPreview);
		activity.background.draw(canvas, mPreviewGame.screen, width, height);
		mPreviewGame.draw(canvas);
	}
	
	private int getHighlightColor() {
		int color =  Theme.HIGHLIGHT_COLOR.getColor();
		// A fully transparent highlight color falls back to the border color so highlights stay
		// visible.
		return Color.alpha(color) == 0 ? Theme.HIGHLIGHT_BORDER_COLOR.getColor() : color;
	}
	
	private void drawButton(Canvas canvas, int x, int y, int color, Drawable icon) {
		float radius = Theme.POPUP_RADIUS.getSize();
		
		// The icon is centred in a button column as tall as the preview; the previous icon's size
		// is used for both buttons.
		Utils.drawIcon(canvas, icon, x + (mButtonWidth - mPrevIcon.getIntrinsicWidth())/2, y + (mPreviewHeight - mPrevIcon.getIntrinsicHeight())/2);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		paint.setStrokeWidth(1);
		// The half-pixel inset keeps the one-pixel stroke on whole pixels inside the button
		// bounds.
		rectF.set(x + 0.5f, y + 0.5f, x + mButtonWidth - 0.5f, y + mPreviewHeight - 0.5f);
		canvas.drawRoundRect(rectF, radius, radius, paint);
	}
	
	@Override
	public void draw(Canvas canvas, int x, int y) {
		if (mBookmarks.length == 0 || mPreviewGame == null)
			return;
		
		int width = getWidth();
		
		paint.reset();
		paint.setAntiAlias(true);
		
		// the preview is centered, the buttons stay at the popup edges
		int px = x + (width - mPreviewWidth)/2;
		
		if (mAnimation) {
			// Elapsed time is clamped so the offset stops exactly at the end offset. Example:
			// start 0, end 496, 125 ms elapsed gives offset 248.
			long time = System.currentTimeMillis() - mAnimationStart;
			if (time > ANIMATION_TIME)
				time = ANIMATION_TIME;
			int offset = mAnimationStartOff + (int)((mAnimationEndOff - mAnimationStartOff)*time/ANIMATION_TIME);
			rect.set(px, y, px + mPreviewWidth, y + mPreviewHeight + mBookmarkTitleHeight);
			// The strip already contains the titles, so it covers the title band as well as the
			// preview.
			src_rect.set(offset, 0, offset + mPreviewWidth, mPreviewHeight + mBookmarkTitleHeight);
			canvas.drawBitmap(mAnimationPreview, src_rect, rect, paint);
		} else {
			drawPreview();
			
			if (mPreview != null) {
				paint.setFilterBitmap(true);
				rect.set(px, y + mBookmarkTitleHeight, px + mPreviewWidth, y + mPreviewHeight + mBookmarkTitleHeight);
				// The preview game's screen rectangle is the source, so the full-screen bitmap is
				// scaled down into the preview area.
				canvas.drawBitmap(mPreview, mPreviewGame.screen, rect, paint);
				if (mTouchArea == CAPTURE_PREVIEW) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(getHighlightColor());
					paint.setStrokeWidth(1 * scale);
					canvas.drawRect(rect, paint);
				}
				
				String title = String.format(Locale.getDefault(), "%s %d", activity.getString(R.string.move), mBookmarks[mCurrent].moveNumber);
				makeTitlePaint();
				Paint.FontMetrics fontMetrics = paint.getFontMetrics();
				int len = (int)paint.measureText(title);
				// Subtracting the negative top places the text so its top touches the popup's top
				// edge.
				canvas.drawText(title, px + (mPreviewWidth - len)/2, y - fontMetrics.top, paint);
			}
			
			mCurrentGame.updateToolbar();
		}
		
		// Buttons sit beside the preview, below the title band.
		y += mBookmarkTitleHeight;
		// The previous button is disabled at the first bookmark, the next button at the last.
		if (mCurrent <= 0)
			drawButton(canvas, x, y, Theme.POPUP_DISABLED_TEXT_COLOR.getColor(), mPrevGrayIcon);
		else {
			if (mTouchArea == CAPTURE_LEFT_BUTTON)
				drawButton(canvas, x, y, getHighlightColor(), mPrevHighlightIcon);
			else
				drawButton(canvas, x, y, Theme.POPUP_TEXT_COLOR.getColor(), mPrevIcon);
		}
		
		x += width - mButtonWidth;
		if (mCurrent >= mBookmarks.length - 1) 
			drawButton(canvas, x, y, Theme.POPUP_DISABLED_TEXT_COLOR.getColor(), mNextGrayIcon);
		else {
			if (mTouchArea == CAPTURE_RIGHT_BUTTON)
				drawButton(canvas, x, y, getHighlightColor(), mNextHighlightIcon);
			else
				drawButton(canvas, x, y, Theme.POPUP_TEXT_COLOR.getColor(), mNextIcon);
		}
	}

	/**
	 * x is relative to the popup; each button's zone extends half a spacing past the button.
	 */
	private int getAreaId(int x) {
		int space = getSpace()/2;
		if (x < mButtonWidth + space)
			return CAPTURE_LEFT_BUTTON;
		if (x > getWidth() - mButtonWidth - space)
			return CAPTURE_RIGHT_BUTTON;
		
		return CAPTURE_PREVIEW;
	}
	
	@Override
	public boolean touchDown(int x, int y) {
		if (mAnimation)
			stopAnimation();
		
		if (mBookmarks.length > 0 || mPreviewGame != null) {
			// Pressing a disabled button captures nothing, so releasing there does nothing.
			mCapture = getAreaId(x);
			switch (mCapture) {
			case CAPTURE_LEFT_BUTTON:
				if (mCurrent == 0)
					mCapture = CAPTURE_NONE;
				break;
			case CAPTURE_RIGHT_BUTTON:
				if (mCurrent == mBookmarks.length - 1)
					mCapture = CAPTURE_NONE;
				break;
			}
			activity.popupLayer.invalidate();
		} else
			mCapture = CAPTURE_NONE;
		
		mTouchArea = mCapture;
		return true;
	}

	@Override
	public void touchUp(int x, int y) {
		if (mBookmarks.length > 0 && mPreviewGame != null) {
			int area = getAreaId(x);
			// Acts only when released over the area that was pressed.
			if (area == mCapture) {
				switch (mCapture) {
				case CAPTURE_PREVIEW:
					// The popup is hidden before the game jumps back to the chosen bookmark.
					activity.popupLayer.hide(this, false);
					mCurrentGame.moves.backToBookmark(mBookmarks[mCurrent]);
					return;
				case CAPTURE_LEFT_BUTTON:
					if (mCurrent > 0)
						setCurrent(mCurrent - 1, true);
					break;
				case CAPTURE_RIGHT_BUTTON:
					if (mCurrent < mBookmarks.length - 1)
						setCurrent(mCurrent + 1, true);
					break; 
				}
			}
		}
		
		mCapture = CAPTURE_NONE;
		mTouchArea = CAPTURE_NONE;
		activity.popupLayer.invalidate();
	}

	@Override
	public void touchMove(int x, int y) {
		if (mBookmarks.length > 0 && mPreviewGame != null) {
			int area = getAreaId(x);
			// The highlight follows whether the finger is still over the pressed area.
			if (mTouchArea != area) {
				if (area == mCapture)
					mTouchArea = mCapture;
				else
					mTouchArea = CAPTURE_NONE;
				activity.popupLayer.invalidate();
			}
		}
	}

	@Override
	public void touchCancel() {
		mCapture = CAPTURE_NONE;
		mTouchArea = CAPTURE_NONE;
		activity.popupLayer.invalidate();
	}
	
	private void startAnimation(boolean backward) {
		int space = getSpace();
		
		if (mAnimationPreview != null)
			mAnimationPreview.recycle();
		
		// The strip holds two previews separated by one spacing: going backward they are bookmarks
		// mCurrent-1 and mCurrent, going forward mCurrent and mCurrent+1.
		mAnimationPreview = Utils.createBitmap(2*mPreviewWidth + space, mPreviewHeight + mBookmarkTitleHeight);
		if (mAnimationPreview == null)
			return;

		paint.reset();
		paint.setAntiAlias(true);
		Canvas canvas = new Canvas(mAnimationPreview);
		int offset = 0;
		int index = mCurrent - (backward ? 1 : 0);
		makeTitlePaint();
		for (int i = 0; i < 2; i++) {
			if (index >= 0 && index < mBookmarks.length) {
				// This overwrites the preview game's state; setCurrent restores its target
				// afterwards.
				mPreviewGame.restoreUsingSnapshot(mBookmarks[index].snapshot);
				drawPreview();
				paint.setFilterBitmap(true);
				rect.set(offset, mBookmarkTitleHeight, offset + mPreviewWidth, mPreviewHeight + mBookmarkTitleHeight);
				canvas.drawBitmap(mPreview, mPreviewGame.screen, rect, paint);
				
				String title = activity.getString(R.string.move) + " #" + mBookmarks[index].moveNumber;
				makeTitlePaint();
				Paint.FontMetrics fontMetrics = paint.getFontMetrics();
				int len = (int)paint.measureText(title);
				// The strip starts at y 0, so the title's top sits at the strip's top edge.
				canvas.drawText(title, offset + (mPreviewWidth - len)/2, -fontMetrics.top, paint);
				
			}
			offset += mPreviewWidth + space;
			index++;
		}
		
		mCurrentGame.updateToolbar();
		mAnimation = true;
		mAnimationStart = System.currentTimeMillis();
		// Going forward slides from the left preview to the right one; going backward starts on
		// the right and slides left.
		if (backward)  {
			mAnimationStartOff = mPreviewWidth + space;
			mAnimationEndOff = 0;
		} else {
			mAnimationStartOff = 0;
			mAnimationEndOff = mPreviewWidth + space;
		}
		
		activity.popupLayer.invalidate();
		activity.popupLayer.postDelayed(this, ANIMATION_STEP);		
	}
	
	/**
	 * Also called when a touch interrupts a slide, after which draw renders the current bookmark
	 * directly.
	 */
	private void stopAnimation() {
		mAnimation = false;
		if (mAnimationPreview != null) {
			mAnimationPreview.recycle();
			mAnimationPreview = null;
		}
		
		activity.popupLayer.invalidate();
	}

	@Override
	public void run() {
		// Stops once the time has passed; draw's clamping makes the last frame rest on the end
		// offset.
		if (System.currentTimeMillis() > mAnimationStart + ANIMATION_TIME)
			stopAnimation();
		else {
			activity.popupLayer.invalidate();
			activity.popupLayer.postDelayed(this, ANIMATION_STEP);
		}
	}
}
