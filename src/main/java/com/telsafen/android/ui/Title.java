/*
 * Draws the title bar: first a background in the toolbar colour, or a top-to-bottom gradient in
 * the old theme, then the title and an optional timer. In normal mode the timer sits at the end
 * edge (the left edge in right-to-left layouts), and the title is cut with an ellipsis to fit the
 * space that is left. In compact mode only the timer is drawn, centred. The setters store state
 * and ask for a redraw, and getMinHeight measures with the same text paint that drawing uses.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;

public class Title extends BaseView {
	private static final int PADDING = 4; // dp

	/**
	 * Never null, because setTitle turns null into "", so the length checks in onDraw are safe.
	 */
	private String title = "";
	private String timer = null;
	private boolean compact = false;
	private final Paint paint = new Paint();

	public Title(Context context) {
		super(context);
	}

	public Title(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Title(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTitle(String title) {
		this.title = (title == null) ? "" : title;
		// postInvalidate lets the title be changed from threads other than the UI thread.
		postInvalidate();
	}

	public void setTitle(int resId) {
		setTitle(getContext().getString(resId));
	}

	// seconds == -1 hides the timer; text (e.g. the redeals left) follows the time
	public void setTimer(int seconds, String text) {
		if (seconds < 0)
			timer = null;
		else
			timer = (text == null) ? Utils.secondsToString(seconds) : Utils.secondsToString(seconds) + " " + text;
		postInvalidate();
	}

	// compact: only the timer, in the narrow column above the landscape toolbar
	public void setCompact(boolean compact) {
		if (this.compact != compact) {
			this.compact = compact;
			// Redraws only when the mode really changes.
			invalidate();
		}
	}

	public int getMinHeight() {
		makeTextPaint();
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Padding above and below plus one text line: at scale 2 that is 16 px plus descent minus
		// ascent.
		return (int) (PADDING * 2 * getScale() + fm.descent - fm.ascent);
	}

	public void onThemeChanged() {
		invalidate();
	}

	private void makeTextPaint() {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(Theme.TEXT_SIZE * getScale());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();

		paint.reset();
		if (Theme.OLD_THEME.getBoolean())
			paint.setShader(new LinearGradient(0, 0, 0, height, Theme.TOOLBAR_FIRST_COLOR.getColor(),
					Theme.TOOLBAR_SECOND_COLOR.getColor(), Shader.TileMode.CLAMP));
		else
			paint.setColor(Theme.TOOLBAR_COLOR.getColor());
		canvas.drawRect(0, 0, width, height, paint);

		makeTextPaint();
		paint.setColor(Theme.TOOLBAR_TEXT_COLOR.getColor());
		float padding = PADDING * 2 * getScale();

		// the compact column is narrow: the timer shrinks to fit it
		if (compact && (timer != null) && (paint.measureText(timer) > width - padding))
			paint.setTextSize(paint.getTextSize() * (width - padding) / paint.measureText(timer));

		Paint.FontMetrics fm = paint.getFontMetrics();
		// The ascent is negative, so this baseline centres the text line vertically in the bar.
		float y = (height - fm.descent - fm.ascent) / 2;

		if (compact) {
			if (timer != null)
				canvas.drawText(timer, (width - paint.measureText(timer)) / 2, y, paint);
			return;
		}

		boolean rtl = Utils.isRTL(getContext());
		float timerWidth = 0;
		if (timer != null) {
			timerWidth = paint.measureText(timer) + padding;
			canvas.drawText(timer, rtl ? padding : width - timerWidth, y, paint);
		}

		String text = title;
		// The room left for the title after the timer and the padding at both ends.
		float textWidth = width - timerWidth - padding * 2;
		// A title of zero or one character is never cut.
		if ((text.length() > 1) && (paint.measureText(text) > textWidth)) {
			int n = text.length() - 1;
			// Drops one character at a time until the prefix plus the ellipsis fits, stopping at
			// one character, so a very narrow bar still draws one letter and the ellipsis.
			while ((n > 1) && (paint.measureText(text, 0, n) + paint.measureText("…") > textWidth))
				n--;
			text = text.substring(0, n) + "…";
		}
		canvas.drawText(text, rtl ? width - padding - paint.measureText(text) : padding, y, paint);
	}
}
