/*
 * Turns a horizontal coordinate into pixel edges inside an area that starts at pileLeft and spans
 * width, counting card widths from the left edge, the right edge or the midpoint. When isOffset is
 * set, the caller's offsetX is added, and for the center types it pushes away from the midpoint.
 */
package com.telsafen.android.solitaires;

import com.telsafen.android.cards.CardData;

public class CoordinateX extends Coordinate {

	CoordinateX(BitStack bitStack) {
	   super(bitStack);
	}

	public CoordinateX(int aType, int aPosition, boolean anIsOffset) {
		super(aType, aPosition, anIsOffset);
	}

	/**
	 * Returns the left pixel edge; pileLeft is the area's own left edge and is returned unchanged
	 * for an unknown type.
	 */
	int getLeft(int pileLeft, int width, CardData cardData, int offsetX) {
		switch (type) {
			case FROM_LEFT: {
				pileLeft += pos * cardData.width;
				if (isOffset)
					pileLeft += offsetX;
				break;
			}

			case FROM_RIGHT: {
				// Counts whole cards back from the right edge; with width 1000, card width 100 and
				// pos 0 this gives 900, a card flush right.
				pileLeft += width - (pos + 1) * cardData.width;
				if (isOffset)
					pileLeft -= offsetX;
				break;
			}

			case FROM_CENTER : {
				pileLeft += width / 2 + pos * cardData.width;
				if (isOffset)
					pileLeft += (pos < 0) ? -offsetX : offsetX;
				break;
			}

			case FROM_CENTER_PLUS_HALF_CARD:
				// Centers a card on the midpoint; with width 1000, card width 100 and pos 0 the
				// card spans 450 to 550.
				pileLeft += width / 2 - cardData.width / 2 + pos * cardData.width;
				if (isOffset)
					pileLeft += (pos < 0) ? -offsetX : offsetX;
				break;
		}

		return pileLeft;
	}

	int getRight(int pileLeft, int width, CardData cardData, int offsetX) {
		switch (type) {
			case FROM_LEFT: {
				pileLeft += (pos + 1) * cardData.width;
				if (isOffset)
					pileLeft += offsetX;
				break;
			}

			case FROM_RIGHT: {
				pileLeft += width - pos * cardData.width;
				if (isOffset)
					pileLeft -= offsetX;
				break;
			}

			case FROM_CENTER : {
				// For this type the result is the same point getLeft returns.
				pileLeft += width / 2 + pos * cardData.width;
				if (isOffset)
					pileLeft += (pos < 0) ? -offsetX : offsetX;
				break;
			}

			case FROM_CENTER_PLUS_HALF_CARD:
				pileLeft += width / 2 + cardData.width / 2 + pos * cardData.width;
				if (isOffset)
					pileLeft += (pos < 0) ? -offsetX : offsetX;
				break;
		}

		return pileLeft;
	}
}
