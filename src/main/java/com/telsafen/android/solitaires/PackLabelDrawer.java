/*
 * Draws a text label centred in the box (x, y, w, h) as a filled, bordered rectangle or rounded
 * rectangle, with sizes from the theme multiplied by scale. The paints and rects are fields reused
 * on every call, so each draw overwrites the last call's measurements.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.telsafen.android.theme.Theme;

public class PackLabelDrawer {
    private final float scale;

    private final Paint textPaint = new Paint();
    private final Rect rect = new Rect();

    private final Paint rectPaint = new Paint();
    private final RectF rectF = new RectF();

    public PackLabelDrawer(float scale) {
        this.scale = scale;
    }

    public void draw(Canvas canvas, String text, int x, int y, int w, int h) {
        // reset clears any text scale X left by an earlier call that squeezed wide text.
        textPaint.reset();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(Theme.PACK_LABEL_TEXT_SIZE.getSize() * scale);
        textPaint.getTextBounds(text, 0, text.length(), rect);

        final float packLabelBorder = Theme.PACK_LABEL_BORDER.getSize() * scale;
        final float packLabelPadding = Theme.PACK_LABEL_PADDING.getSize() * scale;
        final float packLabelRadius = Theme.PACK_LABEL_RADIUS.getSize() * scale;

        float width = rect.width() + (packLabelBorder + packLabelPadding) * 2;
        float height = rect.height() + (packLabelBorder + packLabelPadding) * 2;
        // The label is never narrower than it is tall. Wider than w, it is clamped to w and the
        // text is squeezed horizontally, e.g. maxTextWidth 40 against text width 50 gives scale X
        // 0.8.
        if (width < height)
            width = height;
        else if (width > w) {
            float maxTextWidth = w - (packLabelBorder + 1) * 2;
            if (rect.width() > maxTextWidth) {
                textPaint.setTextScaleX(maxTextWidth / rect.width());
                textPaint.getTextBounds(text, 0, text.length(), rect);
            }
            width = w;
        }

        // The stroke is centred on the rectangle edge, so offsetting by half the border and
        // shrinking by a full border keeps the stroke's outer edge inside width by height.
        float left = x + (w - width) / 2 - packLabelBorder / 2;
        float top = y + (h - height) / 2 - packLabelBorder / 2;
        rectF.set(left, top, left + width - packLabelBorder, top + height - packLabelBorder);

        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);
        rectPaint.setColor(Theme.PACK_LABEL_COLOR.getColor());
        // A radius of 1 pixel or less draws square corners.
        if (packLabelRadius > 1) {
            canvas.drawRoundRect(rectF, packLabelRadius, packLabelRadius, rectPaint);
        } else {
            canvas.drawRect(rectF, rectPaint);
        }

        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setColor(Theme.PACK_LABEL_BORDER_COLOR.getColor());
        rectPaint.setStrokeWidth(packLabelBorder);
        if (packLabelRadius > 1) {
            canvas.drawRoundRect(rectF, packLabelRadius, packLabelRadius, rectPaint);
        } else {
            canvas.drawRect(rectF, rectPaint);
        }

        // Bounds are relative to the baseline, with rect.top negative for ascent, so subtracting
        // it turns the centred top into the baseline y.
        top = top + (height - rect.height()) / 2 - rect.top;
        left = left + (width - rect.width()) / 2 - rect.left;

        textPaint.setColor(Theme.PACK_LABEL_TEXT_COLOR.getColor());
        canvas.drawText(text, left, top, textPaint);
    }

}
