/*
 * Shows a vertical popup menu of command rows and runs the chosen command when a finger lifts on
 * an enabled row. Each row can have an icon, text and an icon for its bound swipe gesture.
 * Subclasses add items and then call show. resize sets the row height and text offset from font
 * and icon sizes, and draw uses those values. The touch handlers keep the touched row in mCurrent,
 * which draw reads to place the highlight.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.HighlightDrawer;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.SwipeGesture;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public abstract class MenuPopup extends PopupContent {
	
	private final Vector<MenuPopupItem> mMenuItems = new Vector<MenuPopupItem>();
	private final Command.Listener mListener;
	private final HashMap<SwipeGesture, Command> mGestures;
	/**
	 * mCurrent is the highlighted row index, or -1 for none; touch handlers and setCurrent write
	 * it, draw and touchUp read it.
	 */
	private int mItemHeight, mTextOffset, mCurrent = -1;

	private final Paint text_paint = new Paint();
	private final Paint paint = new Paint();
	private final Rect rect = new Rect();
	private final HighlightDrawer mHighlightDrawer = new HighlightDrawer();

	MenuPopup(GameActivity activity, Command.Listener listener, HashMap<SwipeGesture, Command> gestures) {
		super(activity);
		mListener = listener;
		mGestures = gestures;
	}

	public final void show() {
		activity.popupLayer.show(this);
	}

	/**
	 * Scans the gesture map comparing commands by identity and returns the first key bound to the
	 * command. It returns null if the map is null or nothing matches; if several gestures share a
	 * command, HashMap iteration order decides which is returned.
	 */
	private SwipeGesture getGesture(Command command) {
		if (mGestures != null) {
			for (Map.Entry<SwipeGesture, Command> entry : mGestures.entrySet()) {
				if (command == entry.getValue())
					return entry.getKey();
			}
		}

		return null;
	}

	public void addItem(Command command) {
		mMenuItems.add(new MenuPopupItem(command, getGesture(command), true));
	}

	public void addItem(Command command, boolean enable) {
		mMenuItems.add(new MenuPopupItem(command, getGesture(command), enable));
	}

	public void addItems(Command[] commands) {
		for (Command command : commands) {
			mMenuItems.add(new MenuPopupItem(command, getGesture(command), true));
		}
	}

	@Override
	public void resize(int minWidth, int maxWidth, int maxHeight) {
		makeTextPaint();
		Paint.FontMetrics fontMetrics = text_paint.getFontMetrics();
		// Padding is half the font ascent; an ascent of -20 gives 10 pixels.
		int iconsPadding = (int) (-fontMetrics.ascent / 2);

		int maxIconWidth = 0, maxIconHeight = 0, maxWidthWithIcon = 0;
		for (MenuPopupItem item : mMenuItems) {
			int iconWidth = 0;
			Drawable icon = item.getIcon(activity);
			if (icon != null) {
				maxIconWidth = Math.max(maxIconWidth, icon.getIntrinsicWidth());
				maxIconHeight = Math.max(maxIconHeight, icon.getIntrinsicHeight());
			}

			icon = item.getGestureIcon(activity);
			if (icon != null) {
				iconWidth += iconsPadding + icon.getIntrinsicWidth();
				maxIconHeight = Math.max(maxIconHeight, icon.getIntrinsicHeight());
			}

			String text = item.getText(activity);
			if (text.length() > 0)
				maxWidthWithIcon = Math.max(maxWidthWithIcon, iconWidth + (int) text_paint.measureText(text));
		}

		// The text offset reserves the widest left icon plus padding on both sides. For example,
		// icon width 32 and padding 10 give an offset of 52; with the widest text plus gesture
		// icon at 150, the width is 52+150+10=212.
		mTextOffset = maxIconWidth + 2 * iconsPadding;
		width = mTextOffset + maxWidthWithIcon + iconsPadding;
		if (width < minWidth)
			width = minWidth;
		else if (width > maxWidth) {
			width = maxWidth;
			// When clamped to maxWidth, the offset shrinks so text and gesture icon still fit, but
			// it never drops to the icon width or below.
			mTextOffset = maxWidth - maxWidthWithIcon;
			if (mTextOffset <= maxIconWidth)
				mTextOffset = maxIconWidth + 1;
		}

		mItemHeight = maxIconHeight + 2 * iconsPadding;
		// Rows are at least three ascents tall, so rows with small or no icons stay large enough
		// to touch.
		mItemHeight = Math.max(mItemHeight, (int) -fontMetrics.ascent * 3);
		height = mMenuItems.size() * mItemHeight;
		if (height > maxHeight) {
			height = maxHeight;
			// If the rows overflow, they shrink evenly; for example, 10 items with maxHeight 400
			// gives rows 40 tall.
			mItemHeight = maxHeight / mMenuItems.size();
		}
	}

	private void makeTextPaint() {
		text_paint.reset();
		text_paint.setAntiAlias(true);
		text_paint.setTextSize(18 * scale);
		text_paint.setTypeface(Typeface.DEFAULT);
		text_paint.setColor(Theme.POPUP_TEXT_COLOR.getColor());
	}

	@Override
	public void draw(Canvas canvas, int sx, int sy) {
		makeTextPaint();
		boolean rtl = Utils.isRTL(activity);
		Paint.FontMetrics fontMetrics = text_paint.getFontMetrics();
		// Baseline offset that centres text vertically in a row; the ascent is negative, so
		// subtracting it adds the text height.
		int y_off = (int) (mItemHeight - fontMetrics.descent - fontMetrics.ascent) / 2;

		paint.reset();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(Theme.POPUP_SEPARATOR.getColor());
		for (int i = 0, x = sx, y = sy, ty = sy + y_off; i < mMenuItems.size(); i++) {
			MenuPopupItem item = mMenuItems.get(i);
			if (i == mCurrent) {
				rect.set(x, y, x + width, y + mItemHeight);
				mHighlightDrawer.draw(canvas, rect, activity.getScale());
				// The separator stroke settings are set again after the highlight is drawn, before
				// the row's separator line uses this paint.
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1);
				paint.setColor(Theme.POPUP_SEPARATOR.getColor());
			}
			Drawable icon = item.getIcon(activity);
			// In right-to-left layouts the item icon moves to the right edge and the gesture icon
			// to the left; each is centred in a column mTextOffset wide.
			if (icon != null)
				Utils.drawIcon(canvas, icon,
						rtl ? x + width - (mTextOffset + icon.getIntrinsicWidth()) / 2 : x + (mTextOffset - icon.getIntrinsicWidth()) / 2,
						y + (mItemHeight - icon.getIntrinsicHeight()) / 2);

			icon = item.getGestureIcon(activity);
			if (icon != null)
				Utils.drawIcon(canvas, icon,
						rtl ? x + (mTextOffset - icon.getIntrinsicWidth()) / 2 : x + width - (mTextOffset + icon.getIntrinsicWidth()) / 2,
						y + (mItemHeight - icon.getIntrinsicHeight()) / 2);

			String text = item.getText(activity);
			if (text.length() > 0) {
				if (i == mCurrent)
					text_paint.setColor(Theme.HIGHLIGHT_TEXT_COLOR.getColor());
				else
					text_paint.setColor((item.isEnabled() ? Theme.POPUP_TEXT_COLOR : Theme.POPUP_DISABLED_TEXT_COLOR).getColor());
				// Right-to-left text is right-aligned to end mTextOffset from the right edge.
				canvas.drawText(text, rtl ? x + width - mTextOffset - (int) text_paint.measureText(text) : x + mTextOffset, ty,
						text_paint);
			}

			y += mItemHeight;
			ty += mItemHeight;

			// A separator is drawn half a pixel above the next row's top, only between rows, not
			// after the last one.
			if (i + 1 < mMenuItems.size()) {
				canvas.drawLine(x, y - 0.5f, x + width, y - 0.5f, paint);
			}
		}
	}

	/**
	 * Maps popup-local coordinates to a row by integer division; y=95 with 40-pixel rows gives row
	 * 2. Points left or right of the popup, above it or below the last row give -1.
	 */
	private int getItemNumber(int x, int y) {
		if (x < 0 || x >= width || y < 0)
			return -1;

		int i = y / mItemHeight;
		return i < mMenuItems.size() ? i : -1;
	}

	@Override
	public boolean touchDown(int x, int y) {
		mCurrent = getItemNumber(x, y);
		if (mCurrent >= 0)
			activity.popupLayer.postInvalidate();
		// Returns true even when no row was hit.
		return true;
	}

	@Override
	public void touchUp(int x, int y) {
		// The current row is first updated to the release point, so lifting outside every row
		// selects nothing. An enabled row hides the popup before its command is dispatched; a
		// disabled row only clears the highlight.
		touchMove(x, y);
		if (mCurrent >= 0) {
			MenuPopupItem item = mMenuItems.get(mCurrent);
			if (item.isEnabled()) {
				activity.popupLayer.hide(this, false);
				if (mListener != null)
					mListener.doCommand(item.getCommand(), null);
			} else
				touchCancel();
		}

	}

	@Override
	public void touchMove(int x, int y) {
		int item = getItemNumber(x, y);
		if (item != mCurrent) {
			mCurrent = item;
			activity.popupLayer.postInvalidate();
		}
	}

	@Override
	public void touchCancel() {
		if (mCurrent >= 0) {
			mCurrent = -1;
			activity.popupLayer.postInvalidate();
		}
	}

	@Override
	public boolean hasVerticalPadding() {
		return false;
	}

	/**
	 * Lets subclasses preselect a row; no redraw is requested here.
	 */
	protected void setCurrent(int current) {
		mCurrent = current;
	}
}
