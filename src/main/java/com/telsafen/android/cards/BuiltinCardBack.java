/*
 * Lists the built-in card back designs. Each one pairs a drawable with a drawing mode constant
 * from CardBack, a border color and a frame color. Whether a frame is drawn follows from the frame
 * color.
 */
package com.telsafen.android.cards;

import android.graphics.Color;

import com.telsafen.android.solitairelib.R;

public enum BuiltinCardBack {
	BACK0(R.drawable.back0, CardBack.TILE, Color.BLACK, Color.WHITE),
	BACK1(R.drawable.back1, CardBack.TILE, Color.BLACK, Color.WHITE),
	BACK2(R.drawable.back2, CardBack.STRETCH_AND_CUT, 0xFFBC9D00, Color.TRANSPARENT),
	BACK3(R.drawable.back3, CardBack.STRETCH_AND_CUT, 0xFFC4A300, Color.TRANSPARENT),
	BACK4(R.drawable.back4, CardBack.STRETCH, 0xFF7777D6, Color.TRANSPARENT),
	BACK5(R.drawable.back5, CardBack.STRETCH, 0xFFFFD800, Color.TRANSPARENT),
	BACK6(R.drawable.back6, CardBack.STRETCH, 0xFF0026FF, Color.TRANSPARENT),
	BACK7(R.drawable.back7, CardBack.STRETCH, 0xFF7777D6, Color.TRANSPARENT);

	final int imageId;
	final int type;
	final int borderColor, frameColor;
	final boolean hasFrame;

	BuiltinCardBack(int id, int t, int color, int fr) {
		imageId = id;
		type = t;
		borderColor = color;
		frameColor = fr;
		// A frame exists only when the frame color is not Color.TRANSPARENT: BACK0 with white
		// gives true, BACK2 gives false.
		hasFrame = fr != Color.TRANSPARENT;
	}
}
