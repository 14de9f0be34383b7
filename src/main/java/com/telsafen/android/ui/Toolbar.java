/*
 * Draws a bar of command buttons that can lie horizontally or vertically, and turns touches into
 * commands. Several button sets are supplied, and on every draw or touch the largest set that fits
 * the current length is chosen; that length is split evenly among its buttons. A touch goes first
 * to the optional two-finger swipe handler. Otherwise a press highlights a button, and a release
 * on the same enabled button sends its command to the listener. Icons are cached per command and
 * per enabled state, and the caches are dropped when the theme's icon colours or the old-theme
 * flag change.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.theme.HighlightDrawer;
import com.telsafen.android.theme.Theme;

import java.util.EnumMap;
import java.util.EnumSet;

public class Toolbar extends BaseView {

	public interface TouchEventEnabled {
		boolean isTouchEventEnabled();
	}

	private static final int ICON_SIZE = 32; // dp
	private static final int PADDING = 4; // dp
	private static final int MIN_BUTTON_WIDTH = 56; // dp

	/**
	 * When this is null or empty, getButtons returns null: only the background is drawn and every
	 * touch misses.
	 */
	private Command[][] buttonSets;
	/**
	 * Commands in this set are drawn in the disabled colour and cannot be pressed or sent.
	 */
	private final EnumSet<Command> disabled = EnumSet.noneOf(Command.class);
	/**
	 * Icon caches, one for enabled and one for disabled drawing, cleared by checkIconColors.
	 */
	private final EnumMap<Command, Drawable> icons = new EnumMap<>(Command.class);
	private final EnumMap<Command, Drawable> disabledIcons = new EnumMap<>(Command.class);
	private Command.Listener listener;
	/**
	 * When set and it answers false, a new press is not started; a press already under way goes
	 * on.
	 */
	private TouchEventEnabled touchEventEnabled;
	private SwipeGestureHandler gestureHandler;
	/**
	 * previewMode makes onTouchEvent refuse every event.
	 */
	private boolean vertical = false, previewMode = false;
	/**
	 * length is the bar's size in pixels along its axis; pressed is the highlighted index in the
	 * current set, or -1 for none.
	 */
	private int length = 0, pressed = -1;
	/**
	 * The colours and old-theme flag that the cached icons were made with.
	 */
	private int iconColor, disabledIconColor;
	private boolean oldIcons;

	private final Paint paint = new Paint();
	private final Rect rect = new Rect();
	private final HighlightDrawer highlightDrawer = new HighlightDrawer();

	public Toolbar(Context context) {
		super(context);
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Toolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The toolbar counts as transparent if any colour used for its background has an alpha below
	 * 255.
	 */
	public static boolean isTransparent() {
		if (Theme.OLD_THEME.getBoolean())
			return (Color.alpha(Theme.TOOLBAR_FIRST_COLOR.getColor()) < 255) ||
					(Color.alpha(Theme.TOOLBAR_SECOND_COLOR.getColor()) < 255);

		return Color.alpha(Theme.TOOLBAR_COLOR.getColor()) < 255;
	}

	public void setToolbarButtons(Command[][] buttons) {
		buttonSets = buttons;
		// A pressed index may not exist in the new sets, so any press is dropped.
		pressed = -1;
		postInvalidate();
	}

	public void setSwipeGestureHandler(SwipeGestureHandler handler) {
		gestureHandler = handler;
	}

	public void setCommandListener(Command.Listener listener) {
		this.listener = listener;
	}

	public void setTouchEventEnabled(TouchEventEnabled touchEventEnabled) {
		this.touchEventEnabled = touchEventEnabled;
	}

	public boolean setEnabled(Command command, boolean enabled) {
		// Returns whether the disabled set changed, for example false when disabling a command
		// that is already disabled; nothing is redrawn here.
		return enabled ? disabled.remove(command) : disabled.add(command);
	}

	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}

	public void setPreviewMode(boolean previewMode) {
		this.previewMode = previewMode;
	}

	/**
	 * Sets the length before layout has given a size; onSizeChanged replaces it with the real size
	 * later.
	 */
	public void setHorizontalMode(int width) {
		vertical = false;
		length = width;
	}

	public void setVerticalMode(int height) {
		vertical = true;
		length = height;
	}

	public int getHorizontalHeight() {
		return getButtonHeight();
	}

	public int getVerticalWidth() {
		// 56 dp, for example 168 px at scale 3; it is also the width of one horizontal button when
		// a set is chosen.
		return (int) (MIN_BUTTON_WIDTH * getScale());
	}

	public void onThemeChanged() {
		requestLayout();
		invalidate();
	}

	public int getButtonCount() {
		Command[] buttons = getButtons();
		return (buttons == null) ? 0 : buttons.length;
	}

	public void getButtonCenter(int index, Point out) {
		// Uses the set that fits the current length, so the centre matches the drawn button.
		getButtonRect(index, getButtonCount(), rect);
		out.set(rect.centerX(), rect.centerY());
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		length = vertical ? height : width;
	}

	// the largest button set that fits the toolbar length; the sets go from small to large
	private Command[] getButtons() {
		if ((buttonSets == null) || (buttonSets.length == 0))
			return null;

		// Example: horizontal at scale 2 gives 112 px per button; with length 600 and sets of 4, 5
		// and 6 buttons, 6 × 112 = 672 is too long and 5 × 112 = 560 fits. Set 0 is the fallback
		// even when it overflows.
		int size = vertical ? getButtonHeight() : getVerticalWidth();
		for (int i = buttonSets.length - 1; i > 0; i--) {
			if (buttonSets[i].length * size <= length)
				return buttonSets[i];
		}
		return buttonSets[0];
	}

	private void getButtonRect(int index, int count, Rect out) {
		// The count is at least 1, which avoids dividing by zero. Integer division makes
		// neighbouring edges meet: with length 600 and count 7, button 0 spans 0 to 85 and button
		// 1 spans 85 to 171.
		count = Math.max(count, 1);
		if (vertical)
			out.set(0, length * index / count, getWidth(), length * (index + 1) / count);
		else
			out.set(length * index / count, 0, length * (index + 1) / count, getHeight());
	}

	private int getButtonHeight() {
		makeTextPaint();
		Paint.FontMetrics fm = paint.getFontMetrics();
		float scale = getScale();
		// A 32 dp icon and three 4 dp paddings (44 dp in all), scaled, plus one line of label
		// text.
		return (int) ((ICON_SIZE + PADDING * 3) * scale + fm.descent - fm.ascent);
	}

	private void makeTextPaint() {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(Theme.TOOLBAR_TEXT_SIZE.getSize() * getScale());
	}

	// the icons are kept while the theme colours they were made with stay the same
	private void checkIconColors() {
		int color = Theme.TOOLBAR_ICON_COLOR.getColor();
		int disabledColor = Theme.TOOLBAR_DISABLED_TEXT_COLOR.getColor();
		boolean old = Theme.OLD_THEME.getBoolean();
		if ((color != iconColor) || (disabledColor != disabledIconColor) || (old != oldIcons)) {
			icons.clear();
			disabledIcons.clear();
			iconColor = color;
			disabledIconColor = disabledColor;
			oldIcons = old;
		}
	}

	private Drawable getIcon(Command command, boolean enabled) {
		EnumMap<Command, Drawable> cache = enabled ? icons : disabledIcons;
		Drawable icon = cache.get(command);
		if (icon == null) {
			Context context = getContext();
			if (oldIcons)
				icon = command.getOldIcon(context, enabled);
			else
				icon = command.getIcon(context, enabled ? iconColor : disabledIconColor);
			// A null icon is not cached, so it is asked for again on every draw.
			if (icon != null)
				cache.put(command, icon);
		}
		return icon;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		float scale = getScale();

		paint.reset();
		if (Theme.OLD_THEME.getBoolean())
			paint.setShader(new LinearGradient(0, 0, vertical ? width : 0, vertical ? 0 : height,
					Theme.TOOLBAR_FIRST_COLOR.getColor(), Theme.TOOLBAR_SECOND_COLOR.getColor(), Shader.TileMode.CLAMP));
		else
			paint.setColor(Theme.TOOLBAR_COLOR.getColor());
		canvas.drawRect(0, 0, width, height, paint);

		Command[] buttons = getButtons();
		if (buttons == null)
			return;

		checkIconColors();
		makeTextPaint();
		Paint.FontMetrics fm = paint.getFontMetrics();
		int iconSize = (int) (ICON_SIZE * scale);
		int padding = (int) (PADDING * scale);
		// The icon, a gap and the label line together; top centres this block in each button.
		int contentHeight = iconSize + padding + (int) (fm.descent - fm.ascent);

		for (int i = 0; i < buttons.length; i++) {
			Command command = buttons[i];
			boolean enabled = !disabled.contains(command);
			getButtonRect(i, buttons.length, rect);

			if (i == pressed)
				highlightDrawer.draw(canvas, rect, scale);

			int top = rect.centerY() - contentHeight / 2;
			Drawable icon = getIcon(command, enabled);
			if (icon != null) {
				int left = rect.centerX() - iconSize / 2;
				icon.setBounds(left, top, left + iconSize, top + iconSize);
				icon.draw(canvas);
			}

			String text = getContext().getString(command.textId);
			int textWidth = rect.width() - padding * 2;
			// Cuts the label like the title; a one-character label that does not fit becomes only
			// the ellipsis.
			if (paint.measureText(text) > textWidth) {
				int n = text.length() - 1;
				while ((n > 1) && (paint.measureText(text, 0, n) + paint.measureText("…") > textWidth))
					n--;
				text = text.substring(0, n) + "…";
			}
			paint.setColor((enabled ? Theme.TOOLBAR_TEXT_COLOR : Theme.TOOLBAR_DISABLED_TEXT_COLOR).getColor());
			// Subtracting the negative ascent puts the text baseline one line below the gap under
			// the icon.
			canvas.drawText(text, rect.centerX() - paint.measureText(text) / 2, top + iconSize + padding - fm.ascent, paint);
		}
	}

	private int getButtonIndex(float x, float y) {
		int count = getButtonCount();
		float pos = vertical ? y : x;
		// Points outside the view or beyond the length hit no button.
		if ((count == 0) || (pos < 0) || (pos >= length) || (x < 0) || (y < 0) || (x >= getWidth()) || (y >= getHeight()))
			return -1;
		// Example: length 600, 5 buttons, x = 250 gives 250 × 5 / 600 = 2.08, which is button 2.
		return (int) (pos * count / length);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (previewMode)
			return false;

		// A swipe takes over the touch and clears any press, so a two-finger gesture does not also
		// fire a button.
		if ((gestureHandler != null) && gestureHandler.onTouchEvent(event)) {
			if (pressed >= 0) {
				pressed = -1;
				invalidate();
			}
			return true;
		}

		int index = getButtonIndex(event.getX(), event.getY());
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if ((touchEventEnabled != null) && !touchEventEnabled.isTouchEventEnabled())
					break;
				if ((index >= 0) && !disabled.contains(getButtons()[index])) {
					pressed = index;
					invalidate();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// Sliding off a button cancels the press, and sliding back onto it does not
				// restore it.
				if ((pressed >= 0) && (index != pressed)) {
					pressed = -1;
					invalidate();
				}
				break;

			case MotionEvent.ACTION_UP:
				if ((pressed >= 0) && (index == pressed)) {
					Command command = getButtons()[index];
					pressed = -1;
					invalidate();
					// The disabled set is checked again at release because setEnabled may have
					// changed it during the press.
					if ((listener != null) && !disabled.contains(command))
						listener.doCommand(command, null);
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				pressed = -1;
				invalidate();
				break;
		}
		// Claims every event so that the later moves and the release keep arriving here.
		return true;
	}
}
