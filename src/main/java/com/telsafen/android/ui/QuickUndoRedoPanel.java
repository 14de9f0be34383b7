/*
 * A floating panel that steps through the game's quick-undo history, drawn and hit-tested entirely
 * by hand rather than with child views. onDraw paints a rounded popup with a title and close cross
 * in the top band, and the undo and redo icons at the two ends of a bottom row with a slider
 * between them. The slider's marker sits at the fraction of quick moves currently undone.
 * onTouchEvent uses getCaptureArea, which mirrors the drawing layout, to decide which area a touch
 * belongs to. Buttons and slider drags call quickUndo or quickRedo on the game's moves, then
 * refresh the toolbar, the board and this panel.
 */
package com.telsafen.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;

public class QuickUndoRedoPanel extends BaseView {

	private static final int CAPTURE_NONE = 0;
	private static final int CAPTURE_UNDO_BUTTON = 1;
	private static final int CAPTURE_REDO_BUTTON = 2;
	private static final int CAPTURE_CLOSE_BUTTON = 3;
	private static final int CAPTURE_SLIDER = 4;

	private static final int PADDING = 8; // dp

	private Drawable undoNormal, undoGray, redoNormal, redoGray;
	/**
	 * downCapture is the area under the initial press. currentCapture is the area under the finger
	 * only while it still matches downCapture, otherwise CAPTURE_NONE. It drives the close-cross
	 * highlight and whether a release counts as a click.
	 */
	private int downCapture = CAPTURE_NONE, currentCapture = CAPTURE_NONE;
	/**
	 * A single Paint is shared by drawing and measuring; makeTitlePaint resets it, so every caller
	 * sets up the paint again after measuring the title.
	 */
	private final Paint paint = new Paint();
	private final RectF rectF = new RectF();
	private GamePlay game;

	public QuickUndoRedoPanel(Context context) {
		super(context);
		init(context);
	}

	public QuickUndoRedoPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public QuickUndoRedoPanel(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Under the old theme the icons come from the legacy enabled and disabled sets; otherwise both
	 * states are tinted from the toolbar icon colour and the disabled text colour.
	 */
	private void init(Context context) {
		if (Theme.OLD_THEME.getBoolean()) {
			undoNormal = Command.UNDO.getOldIcon(context, true);
			undoGray = Command.UNDO.getOldIcon(context, false);
			redoNormal = Command.REDO.getOldIcon(context, true);
			redoGray = Command.REDO.getOldIcon(context, false);
		} else {
			undoNormal = Command.UNDO.getIcon(context, Theme.TOOLBAR_ICON_COLOR.getColor());
			undoGray = Command.UNDO.getIcon(context, Theme.TOOLBAR_DISABLED_TEXT_COLOR.getColor());
			redoNormal = Command.REDO.getIcon(context, Theme.TOOLBAR_ICON_COLOR.getColor());
			redoGray = Command.REDO.getIcon(context, Theme.TOOLBAR_DISABLED_TEXT_COLOR.getColor());
		}
	}

	public void setGame(GamePlay game) {
		this.game = game;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Context context = getContext();
		float scale = getScale();
		// Height stacks both popup borders, 24 scaled units of spacing, the icon row and the title
		// band. Width is the shorter display side, so the panel fits in either orientation.
		int height = (int) (((24 + Theme.POPUP_BORDER.getSize() * 2) * scale) + getIconHeight() + getTitleHeight(scale));

		setMeasuredDimension(MeasureSpec.makeMeasureSpec(Utils.getMinDisplaySide(context), MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
	}

	private int getTitleHeight(float scale) {
		makeTitlePaint(scale);
		final Paint.FontMetrics fm = paint.getFontMetrics();
		// ascent is negative, so this is descent plus twice the ascent's magnitude, giving room
		// above the glyphs for the close cross.
		return (int) (fm.descent - fm.ascent * 2);
	}

	/**
	 * The slider starts after the border, the icon and three paddings; the same value mirrored
	 * from the right edge gives its end, so drawing and dragging share one span.
	 */
	private int getSliderLeft(float scale) {
		return (int) (Theme.POPUP_BORDER.getSize() * scale + PADDING * scale * 3 + getIconWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (game == null) {
			return;
		}
		Context context = getContext();

		float scale = getScale();
		float radius = Theme.POPUP_RADIUS.getSize() * scale;
		float borderWidth = Theme.POPUP_BORDER.getSize() * scale;
		float padding = PADDING * scale;

		int width = getWidth();

		int height = getHeight();
		int titleHeight = getTitleHeight(scale);

		int highlightColor = Theme.HIGHLIGHT_COLOR.getColor();
		// A fully transparent highlight would be invisible, so the border colour and then the text
		// colour are tried in turn.
		if (Color.alpha(highlightColor) == 0)
			highlightColor = Theme.HIGHLIGHT_BORDER_COLOR.getColor();
		if (Color.alpha(highlightColor) == 0)
			highlightColor = Theme.HIGHLIGHT_TEXT_COLOR.getColor();

		float delta = borderWidth / 2;

		rectF.set(delta, delta, width - delta, height - delta);

		paint.reset();
		paint.setAntiAlias(true);

		// A half-transparent black fill is laid under the popup colour on the same rectangle. A
		// translucent popup colour therefore sits over a darkened base before the border stroke is
		// drawn.
		paint.setColor(0x80000000);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(rectF, radius, radius, paint);

		paint.setColor(Theme.POPUP_COLOR.getColor());
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(borderWidth);
		canvas.drawRoundRect(rectF, radius, radius, paint);

		paint.setColor(Theme.POPUP_BORDER_COLOR.getColor());
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(rectF, radius, radius, paint);

		String text = context.getString(R.string.quick_undo_redo_menu_item);
		makeTitlePaint(scale);

		float offset = padding + borderWidth;
		// The title's width leaves room for the close cross, whose box is titleHeight wide.
		int textWidth = width - (int) (offset * 2) - titleHeight;
		if (paint.measureText(text) > textWidth) {
			// When the title overflows, characters are dropped from the end until the text plus
			// "…" fits, stopping at one character. A trailing space before the cut is also
			// removed, so "Quick undo" cut after "Quick " becomes "Quick…".
			textWidth -= (int) paint.measureText("…");
			int i = text.length() - 1;
			while (i > 1 && paint.measureText(text, 0, i) > textWidth)
				i--;

			if (text.charAt(i - 1) == ' ')
				i--;

			text = text.substring(0, i) + "…";
		}

		boolean rtl = Utils.isRTL(getContext());
		float textX = rtl ? width - offset - (int) paint.measureText(text) : offset;

		Paint.FontMetrics fm = paint.getFontMetrics();
		canvas.drawText(text, textX, (titleHeight - (int) (fm.bottom - fm.top)) / 2 + offset - fm.top, paint);

		paint.setStrokeWidth(2 * scale);
		// The cross is 80% of the icon height, capped at the title height, and is centred
		// vertically in the title band.
		int size = getIconHeight() * 8 / 10;
		if (size > titleHeight)
			size = titleHeight;

		int x = (int) offset;

		int y = (titleHeight - size) / 2 + x;
		// In RTL the cross goes to the left edge at the same inset as its top; otherwise it is
		// mirrored to the right edge.
		if (rtl)
			x = y;
		else
			x = width - y - size;

		if (currentCapture == CAPTURE_CLOSE_BUTTON) {
			paint.setColor(highlightColor);
		}

		canvas.drawLine(x, y, x + size, y + size, paint);
		canvas.drawLine(x + size, y, x, y + size, paint);

		x = (int) offset;
		// The icon row is anchored to the bottom, inset by the same border-plus-padding offset
		// used at the top.
		y = height - getIconHeight() - x;

		int undoCount = game.moves.getQuickUndoCount();
		Drawable icon;
		if (undoCount > 0)
			icon = undoNormal;
		else
			icon = undoGray;
		if (icon != null)
			Utils.drawIcon(canvas, icon, x, y);

		int redoCount = game.moves.getQuickRedoCount();
		if (redoCount > 0)
			icon = redoNormal;
		else
			icon = redoGray;
		if (icon != null)
			Utils.drawIcon(canvas, icon, width - x - icon.getIntrinsicWidth(), y);

		paint.reset();

		y += getIconHeight() / 2;
		x = getSliderLeft(scale);
		int x2 = width - x;

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * scale);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(Theme.POPUP_DISABLED_TEXT_COLOR.getColor());
		canvas.drawLine(x, y, x2, y, paint);

		// For example, with a slider from 100 to 500 and 3 undoable plus 1 redoable move, the
		// marker lands at 100 + 400*3/4 = 400, and the highlighted segment runs from 100 to 400.
		int totalCount = undoCount + redoCount;
		if (totalCount > 0) {
			float markerRadius = 6 * scale;

			// with nothing to redo the marker stays at the right end
			if (redoCount != 0) {
				if (undoCount > 0)
					x2 = x + (x2 - x) * undoCount / totalCount;
				else
					x2 = x;
			}
			paint.setColor(highlightColor);
			if (x2 > x)
				canvas.drawLine(x, y, x2, y, paint);

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(1);
			canvas.drawCircle(x2, y, markerRadius, paint);
		}
	}

	private void makeTitlePaint(float scale) {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setTextSize(18 * scale);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setColor(Theme.POPUP_TEXT_COLOR.getColor());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (game == null) {
			return true;
		}
		int capture;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press fixes the capture area for the whole gesture, so dragging off a button
				// and back does not switch to a different one.
				downCapture = currentCapture = getCaptureArea((int) event.getX(), (int) event.getY());
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				if (downCapture == CAPTURE_SLIDER) {
					int undoCount = game.moves.getQuickUndoCount();
					int totalCount = undoCount + game.moves.getQuickRedoCount();
					int min = getSliderLeft(getScale());
					int max = getWidth() - min;
					int x = (int) event.getX();

					// The touch x is snapped to a history position from 0 to totalCount. With min
					// 100, max 500 and 4 moves, each step is 100 px, so x = 260 rounds to position
					// 2. If 3 moves are undone, one quickUndo is run.
					if (x <= min) {
						x = 0;
					} else if (x >= max) {
						x = totalCount;
					} else {
						float delta = (float) (max - min) / totalCount;
						x = Math.round((x - min) / delta);
					}
					if (x < undoCount) {
						for (int i = 0, n = undoCount - x; i < n; i++)
							game.moves.quickUndo();
					} else if (x > undoCount) {
						for (int i = 0, n = x - undoCount; i < n; i++)
							game.moves.quickRedo();
					} else
						return true;

					game.updateToolbar();
					game.correctAndRedrawIfNeed();
					invalidate();
				} else {
					// Leaving the pressed area clears currentCapture, so a release elsewhere is
					// not treated as a click.
					capture = getCaptureArea((int) event.getX(), (int) event.getY());
					if (capture != downCapture)
						capture = CAPTURE_NONE;
					if (capture != currentCapture) {
						currentCapture = capture;
						invalidate();
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				// A click fires only when release happens over the same area as the press. There
				// is no break, so this case falls into ACTION_CANCEL, which clears both captures
				// after every release.
				if (currentCapture == downCapture) {
					switch (currentCapture) {
						case CAPTURE_UNDO_BUTTON:
							if (game.moves.getQuickUndoCount() > 0) {
								game.moves.quickUndo();
								game.updateToolbar();
								game.correctAndRedrawIfNeed();
								invalidate();
							}
							break;

						case CAPTURE_REDO_BUTTON:
							if (game.moves.getQuickRedoCount() > 0) {
								game.moves.quickRedo();
								game.updateToolbar();
								game.correctAndRedrawIfNeed();
								invalidate();
							}
							break;

						case CAPTURE_CLOSE_BUTTON:
							// The close button hides the QuickMovesPage view in the host activity.
							// The context must therefore be that Activity.
							Activity activity = (Activity) getContext();
							activity.findViewById(R.id.QuickMovesPage).setVisibility(View.INVISIBLE);
							break;

					}
				}

			case MotionEvent.ACTION_CANCEL:
				currentCapture = downCapture = CAPTURE_NONE;
				invalidate();
				break;
		}
		return true;
	}

	private int getCaptureArea(int x, int y) {
		float scale = getScale();

		int side = (int) ((PADDING + Theme.POPUP_BORDER.getSize()) * scale);
		int width = getWidth();

		int titleHeight = getTitleHeight(scale);
		// The top band, border plus padding plus title height, holds only the close button; taps
		// elsewhere in it return CAPTURE_NONE. Below it, the left icon zone is undo, the right
		// icon zone is redo, and the rest is the slider.
		if (y < side + titleHeight) {
			if ((!Utils.isRTL(getContext()) && x >= width - side - titleHeight) || (Utils.isRTL(getContext()) && x < titleHeight)) {
				return CAPTURE_CLOSE_BUTTON;
			}
		} else {
			if (x <= side + getIconWidth())
				return CAPTURE_UNDO_BUTTON;

			if (x >= width - side - getIconWidth())
				return CAPTURE_REDO_BUTTON;

			return CAPTURE_SLIDER;
		}
		return CAPTURE_NONE;
	}

	/**
	 * If no undo icon was loaded, sizes fall back to 32 scaled units so layout still works.
	 */
	private int getIconHeight() {
		if (undoNormal != null) {
			return undoNormal.getIntrinsicHeight();
		}
		return (int) (32 * Utils.getScale(getContext()));
	}

	private int getIconWidth() {
		if (undoNormal != null) {
			return undoNormal.getIntrinsicWidth();
		}
		return (int) (32 * Utils.getScale(getContext()));
	}

}
