/*
 * Paints a highlight box in a rectangle, taking colours and sizes from Theme and multiplying the
 * sizes by a scale. The fill is drawn first and the border on top. One Paint and one RectF are
 * reused across calls.
 */
package com.telsafen.android.theme;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class HighlightDrawer {
    private final Paint paint = new Paint();
    private final RectF rectF = new RectF();

    public HighlightDrawer() {
        paint.setAntiAlias(true);
    }

    public void draw(Canvas canvas, Rect rect, float scale) {
        int color = Theme.HIGHLIGHT_COLOR.getColor();
        int bColor = Theme.HIGHLIGHT_BORDER_COLOR.getColor();
        float radius = Theme.HIGHLIGHT_RADIUS.getSize() * scale;
        float width = Theme.HIGHLIGHT_BORDER.getSize() * scale;

        paint.setStrokeWidth(width);
        // Insets by half the stroke so the stroke stays inside rect; a border width of 4 insets by
        // 2.
        float d = width / 2f;
        rectF.set(rect.left + d, rect.top + d, rect.right - d, rect.bottom - d);

        // A colour whose RGB bits are zero counts as switched off, whatever its alpha.
        if((color & 0xFFFFFF) != 0) {
            paint.setColor(color);
            // With no border, the stroke extends the fill out to the edge the border would have
            // covered.
            paint.setStyle((bColor & 0xFFFFFF) == 0 ? Paint.Style.FILL_AND_STROKE :Paint.Style.FILL);
            if(radius > 1f)
                canvas.drawRoundRect(rectF, radius, radius, paint);
            else
                canvas.drawRect(rectF, paint);
        }

        if((bColor & 0xFFFFFF) != 0) {
            paint.setColor(bColor);
            paint.setStyle(Paint.Style.STROKE);
            if(radius > 1f)
                canvas.drawRoundRect(rectF, radius, radius, paint);
            else
                canvas.drawRect(rectF, paint);
        }
    }
}
