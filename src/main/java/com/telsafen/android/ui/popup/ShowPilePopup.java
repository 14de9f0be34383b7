/*
 * Shows one pile's cards in a popup, laid out as rows of overlapping cards. It works on copies so
 * that the layout positions written into them leave the game's cards untouched. resize() builds
 * the grid and anchors the callout at the pile center, and a touch on another non-empty pile of
 * the same group swaps in that pile in place.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Canvas;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.CardList;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.GameView;
import com.telsafen.android.solitaires.Pile;
import com.telsafen.android.solitaires.PileGroup;
import com.telsafen.android.ui.GameActivity;

public class ShowPilePopup extends PopupContent {

	private Pile mPile;
	private final CardList mCards = new CardList();

	private ShowPilePopup(Pile pile) {
		super(pile.group.game.getActivity());

		mPile = pile;
		setPile(pile);
	}

	/**
	 * Copies only suit, rank and open state; positions are assigned by resize().
	 */
	private void setPile(Pile pile) {
		mPile = pile;
		mCards.clear();
		for (Card card : pile) {
			Card newCard = new Card(card.suit, card.rank);
			newCard.isOpened = card.isOpened;
			mCards.append(newCard);
		}
	}

	public static void show(Pile pile) {
		GameActivity activity = pile.group.game.getActivity();
		if (activity.popupLayer != null)
			activity.popupLayer.show(new ShowPilePopup(pile));
	}

	@Override
	public void resize(int minWidth, int maxWidth, int maxHeight) {

		Game game = mPile.group.game;
		CardData cardData = game.getCardData();
		if ((mCards.size() == 0) || (cardData == null))
			return;

		// Counts how many cards fit at xOffset spacing: maxWidth 400, width 100 and xOffset 30
		// give 300 / 30 + 1 = 11 columns; with fewer cards, or zero columns, all cards go in one
		// row.
		int cols = (maxWidth - cardData.width) / cardData.xOffset + 1;
		int size = mCards.size(),
				rows = 1,
				n = 0;
		if ((cols <= size) && (cols != 0)) {
			rows = (size + cols - 1) / cols;
		} else cols = size;

		int last = size - 1,
				lastCol = cols - 1;

		int x = 0, y = 0;
		for (Card card : mCards) {
			card.xPos = x;
			card.yPos = y;
			// The last card of a row or of the pile ends the row and starts the next one.
			if ((n == last) || (n % cols == lastCol)) {
				card.nextOffset = 0;
				y += cardData.height;
				x = 0;
			} else {
				card.nextOffset = 3;
				x += cardData.xOffset;
			}
			n++;
		}

		width = cardData.width + cardData.xOffset * lastCol;
		height = cardData.height * rows;

		// The pile center, moved from game view coordinates to layer coordinates.
		anchorX = (mPile.cardBounds.left + mPile.cardBounds.right) / 2 + game.getGameView().getLeft();
		anchorY = (mPile.cardBounds.top  + mPile.cardBounds.bottom) / 2 + game.getGameView().getTop();
		int mid = (game.screen.top + game.screen.bottom) / 2;
		// A pile in the lower half of the screen gets the popup above it, and one in the upper
		// half gets it below.
		callout = (anchorY >= mid) ? BOTTOM_CALLOUT : TOP_CALLOUT;
	}

	@Override
	public void draw(Canvas canvas, int offsetX, int offsetY) {
		CardData cardData = mPile.group.game.getCardData();
		if (cardData == null)
			return;

		// Offsets are added for drawing and then removed, so the stored layout stays relative to
		// the content origin.
		for (Card card : mCards) {
			card.xPos += offsetX;
			card.yPos += offsetY;
			card.draw(canvas, cardData);
			card.xPos -= offsetX;
			card.yPos -= offsetY;
		}
	}

	@Override
	public boolean outsideTouchDown(int x, int y) {
		PileGroup group = mPile.group;
		// Layer coordinates are converted back to game view coordinates to hit-test the group's
		// other non-empty piles.
		if ((group.piles.length > 1) && (group.visible != 0)) {
			GameView gameView = activity.getPlayPage().getGameView();
			x -= gameView.getLeft();
			y -= gameView.getTop();
			Pile clickPile = null;
			for (Pile pile : group.piles)
				if ((pile != mPile) && (pile.size() > 0) && pile.cardBounds.contains(x, y)) {
					clickPile = pile;
					break;
				}

			if (clickPile != null) {
				setPile(clickPile);
				activity.popupLayer.updateContent();
				return true;
			}
		}
		return false;
	}
}
