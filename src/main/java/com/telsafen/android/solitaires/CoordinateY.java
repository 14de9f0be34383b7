/*
 * Turns a stored vertical placement (type, signed position, offset flag) into pixel Y values,
 * adding them to the pileTop passed in: getTop gives a pile's upper edge and getBottom its lower
 * edge, measured from the top, bottom or centre of the area.
 */
package com.telsafen.android.solitaires;

import com.telsafen.android.cards.CardData;

public class CoordinateY extends Coordinate {

	CoordinateY(BitStack bitStack) {
		super(bitStack);
	}

	public CoordinateY(int aType, int aPosition, boolean anIsOffset) {
		super(aType, aPosition, anIsOffset);
	}

	int getTop(int pileTop, int height, CardData cardData, int offsetY, int centerY, int halfCardHeight) {
		switch (type) {
			case FROM_TOP: {
				pileTop += pos * cardData.height ;
				if (isOffset)
					pileTop += offsetY;
				break;
			}

			case FROM_BOTTOM: {
				// With height 800, card height 100 and pos 0, this adds 700, leaving one card
				// height above the bottom edge.
				pileTop += height - (pos + 1) * cardData.height ;
				if (isOffset)
					pileTop -= offsetY;
				break;
			}

			case FROM_CENTER : {
				pileTop += centerY + pos * halfCardHeight * 2;
				if (isOffset)
					pileTop += (pos < 0) ? -offsetY : offsetY;
				break;
			}

			case FROM_CENTER_PLUS_HALF_CARD: {
				pileTop += centerY   - halfCardHeight + pos * halfCardHeight * 2;
				if (isOffset)
					pileTop += (pos < 0) ? -offsetY : offsetY;
				break;
			}
		}

		return pileTop;
	}

	int getBottom(int pileTop, int height, CardData cardData, int offsetY, int centerY, int halfCardHeight) {
		switch (type) {
			case FROM_TOP: {
				pileTop += (pos + 1) * cardData.height;
				if (isOffset)
					pileTop += offsetY;
				break;
			}

			case FROM_BOTTOM: {
				pileTop += height - pos * cardData.height;
				if (isOffset)
					pileTop -= offsetY;
				break;
			}

			case FROM_CENTER : {
				pileTop += centerY + pos * halfCardHeight * 2;
				if (isOffset)
					pileTop += (pos < 0) ? -offsetY : offsetY;
				break;
			}

			case FROM_CENTER_PLUS_HALF_CARD:
				// With centerY 300, halfCardHeight 50 and pos 0, getTop yields 250 and this yields
				// 350, one full card height apart.
				pileTop += centerY + halfCardHeight + pos * halfCardHeight * 2;
				if (isOffset)
					pileTop += (pos < 0) ? -offsetY : offsetY;
				break;
		}

		return pileTop;
	}
}
