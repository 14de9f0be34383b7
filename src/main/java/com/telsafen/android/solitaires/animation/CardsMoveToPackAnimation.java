/*
 * Animates moving the last cards of a pile onto the pack. The constructor moves the cards in the
 * game model at once, turns them face down and records each card's start and end position. draw
 * then interpolates between those positions on each frame while flipping each card: it squeezes
 * the card along one axis to nothing at mid-time, showing its face before that point and the back
 * image after it. resize re-reads the end positions from the pack and reapplies prepare's
 * nextOffset marks.
 */
package com.telsafen.android.solitaires.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.CardList;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.GameAction;
import com.telsafen.android.solitaires.Pile;

public class CardsMoveToPackAnimation extends CardAnimation {
    private final CardState[] cards;
    private final boolean isVerticalRotation;
    /**
     * srcRect, dstRect and paint are fields so that every draw call reuses them instead of
     * creating new ones.
     */
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();
    private final Paint paint = new Paint();
    private final Bitmap backImage;

    public CardsMoveToPackAnimation(Game game, Pile fromPile, int number, GameAction next) throws Exception {
        super(game, next);
        // The constructor throws if card data is missing or the pile holds fewer than number
        // cards, and in both cases no card is moved.
        synchronized (game.cardSync) {
            CardData cardData = game.getCardData();
            if (cardData == null)
                throw new Exception("game.getCardData() == null");

            if (fromPile.size() < number)
                throw new Exception("fromPile.size() == " + fromPile.size() + ", number of moved card == " + number);

            CardList cardList = fromPile.removeLast(number);

            cards = new CardState[cardList.size()];
            int index = 0;
            for (Card card : cardList)
                cards[index++] = new CardState(card, cardData);

            fromPile.correct();

            number = cardList.size();
            // Appending from the end of the list puts cardList's first card last in the pack, and
            // resize relies on this when it maps cards[0] to the pack's last card.
            for (int i = number - 1; i >= 0; i--) {
                Card card = cardList.getCard(i);
                if (card != null) {
                    card.isOpened = false;
                    game.pack.append(card);
                }
            }

            game.pack.correct();

            index = 0;
            int maxDx = 0;
            int maxDy = 0;
            // After pack.correct() each card's xPos/yPos holds its pack slot, which becomes that
            // card's animation end point.
            for (Card card : cardList) {
                cards[index].xEnd = card.xPos;
                cards[index].yEnd = card.yPos;
                cards[index].nextOffset = 0;
                cards[index].isOpened = false;
                maxDx = Math.max(maxDx, Math.abs(cards[index].xStart - cards[index].xEnd));
                maxDy = Math.max(maxDy, Math.abs(cards[index].yStart - cards[index++].yEnd));
            }

            // The flip axis follows the larger travel; for example, a dx of 300 and a dy of 40
            // give a horizontal squeeze of the width.
            isVerticalRotation = maxDy > maxDx;
            backImage = cardData.backImage;
        }
    }

    /**
     * Returns the largest single-axis displacement among the moved cards, or 0 when no card moves.
     */
    int getDistance() {
        int max = 0;
        for (CardState card : cards)
            max = Math.max(max, Math.max(Math.abs(card.xStart - card.xEnd), Math.abs(card.yStart - card.yEnd)));

        return max;
    }

    /**
     * If count equals cards.length, the pack holds only the moved cards and both ends get -1. With
     * exactly one extra card, only the last card does. In any other case nothing changes.
     */
    void prepare() {
        int count = game.pack.size();

        if (cards.length == count) {
            Card card = game.pack.firstCard();
            if (card != null)
                card.nextOffset = -1;

            card = game.pack.lastCard();
            if (card != null)
                card.nextOffset = -1;
        } else if (cards.length == count - 1) {
            Card card = game.pack.lastCard();
            if (card != null)
                card.nextOffset = -1;
        }
    }

    void finish() {
        game.pack.correct();
    }

    void draw(Canvas canvas, int time, int duration) {
        CardData cardData = game.getCardData();
        if (cardData == null) return;

        int width = cardData.width;
        int height = cardData.height;

        srcRect.set(0, 0, width, height);

        // dt rises from 0 to π/2 at mid-time and falls back to 0, so cos goes 1, 0, 1. For
        // example, with duration 400 and time 100, dt is π/4 and the squeezed side is about 0.707
        // of full size.
        double dt = Math.PI * ((time <= duration / 2) ? time : duration - time) / duration;

        if (isVerticalRotation)
            height = (int) (cardData.height * Math.cos(dt));
        else width = (int) (cardData.width * Math.cos(dt));

        // Near mid-time the squeezed side is 0 or 1 pixel, and no card is drawn on that frame.
        if ((width > 1) && (height > 1))
            for (CardState card : cards) {
                if ((backImage != null) && (card.image != null)) {
                    // Adding half the size difference keeps the shrunk card centred on its moving
                    // slot.
                    int x = card.xStart + ((card.xEnd - card.xStart) * time / duration) + (cardData.width - width) / 2;
                    int y = card.yStart + ((card.yEnd - card.yStart) * time / duration) + (cardData.height - height) / 2;
                    dstRect.set(x, y, x + width, y + height);
                    canvas.drawBitmap((time <= duration / 2) ? card.image : backImage, srcRect, dstRect, paint);
                } else {
                    card.xPos = card.xStart + ((card.xEnd - card.xStart) * time / duration);
                    card.yPos = card.yStart + ((card.yEnd - card.yStart) * time / duration);
                    card.draw(canvas, cardData);
                }
            }
    }

    public void resize() {
        // Walks the pack downward from its last card, so cards[0] gets the pack's last slot,
        // matching the reverse append in the constructor.
        int index = game.pack.size() - 1;

        for (CardState card : cards) {
            Card dst = game.pack.getCard(index);
            if (dst != null) {
                card.xEnd = dst.xPos;
                card.yEnd = dst.yPos;
            }
            index--;
        }

        prepare();
    }
}
