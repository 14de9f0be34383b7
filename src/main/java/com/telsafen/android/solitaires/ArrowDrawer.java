/*
 * Draws an arrow from one point to another as a round-capped line ending in a filled triangular
 * head. The head size, line width and colors come from the theme, with sizes multiplied by the
 * scale given at construction. One Paint and one Path are reused and reset on each call.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.telsafen.android.theme.Theme;

public class ArrowDrawer {
	private final float scale;

	private final Paint paint = new Paint();
	private final Path path = new Path();

	public ArrowDrawer(float scale) {
		this.scale = scale;
	}

	public void draw(Canvas canvas, int x1, int y1, int x2, int y2, boolean primary) {
		// Points less than 1 pixel apart draw nothing; this also keeps the division below away
		// from zero. (dx, dy) is then the unit direction.
		final float length = (float) Math.hypot(x2 - x1, y2 - y1);
		if (length < 1)
			return;

		final float size = Theme.ARROW_SIZE.getSize() * scale;
		final float dx = (x2 - x1) / length;
		final float dy = (y2 - y1) / length;
		// base of the head
		final float x = x2 - dx * size;
		final float y = y2 - dy * size;

		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(primary ? Theme.ARROW_PRIMARY_COLOR.getColor() : Theme.ARROW_SECONDARY_COLOR.getColor());
		paint.setStrokeWidth(Theme.ARROW_WIDTH.getSize() * scale);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// When the arrow is no longer than its head, only the head is drawn.
		if (length > size)
			canvas.drawLine(x1, y1, x, y, paint);

		path.reset();
		path.moveTo(x2, y2);
		// The back corners sit size/3 to each side of the head's base, perpendicular to the
		// direction. From (0,0) to (100,0) with size 30: tip (100,0), base (70,0), corners (70,10)
		// and (70,-10).
		path.lineTo(x - dy * size / 3, y + dx * size / 3);
		path.lineTo(x + dy * size / 3, y - dx * size / 3);
		path.close();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
	}
}
