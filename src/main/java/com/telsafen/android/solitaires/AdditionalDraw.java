/*
 * Callback for drawing extra content onto a canvas.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;

interface AdditionalDraw {
	void additionalDraw(Canvas canvas);
}
