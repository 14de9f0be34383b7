/*
 * Moves one card from a position in one pile to a position in another. The constructor changes the
 * model at once: the card leaves the source pile, enters the destination and both piles are
 * re-laid out. The end coordinates are then read from the relocated card. A copy of the card is
 * what gets drawn, flying from the old coordinates to the new ones. `prepare` flags the
 * destination card with `nextOffset` -1 while it flies, and `finish` lays the destination out
 * again.
 */
package com.telsafen.android.solitaires.animation;

import android.graphics.Canvas;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.GameAction;
import com.telsafen.android.solitaires.Pile;

public class CardMoveAnimation extends CardAnimation {
    private final Pile toPile;
    private final int xStart;
    private final int yStart;
    private int xEnd;
    private int yEnd;
    private final Card card;
    private final int toNumber;

    /**
     * Runs under `game.cardSync` because both piles are mutated. It throws if the source pile has
     * no card at `fromNumber`, before anything has changed.
     */
    public CardMoveAnimation(Game game, Pile fromPile, int fromNumber, Pile toPile, int toNumber, GameAction next) throws Exception {
        super(game, next);

        synchronized (game.cardSync) {
            this.toPile = toPile;
            Card fromCard = fromPile.remove(fromNumber);
            if (fromCard == null)
                throw new Exception("fromPile.remove(" + fromNumber + ") == null. fromPile.size() == " + fromPile.size());

            xStart = fromCard.xPos;
            yStart = fromCard.yPos;

            // the copy is drawn while moving, the original goes into the destination pile
            card = new Card(fromCard);

            card.nextOffset = 0;
            fromPile.correct();

            // Unlocks every card already in the destination before the new card joins.
            for (Card c : toPile)
                c.isLocked = false;

            // An index past the end is clamped to an append. For a 3-card pile, `toNumber` 99
            // becomes 3, and that value is the one stored for `prepare` and `resize`.
            if (toNumber >= toPile.size()) {
                toNumber = toPile.size();
                toPile.append(fromCard);
            } else toPile.insert(fromCard, toNumber);

            toPile.correct();
            // The moved card stays locked only when it came from a foundation pile.
            fromCard.isLocked = fromPile.isFoundation();

            this.toNumber = toNumber;

            // Read only after `toPile.correct()`, so these are the card's laid-out final
            // coordinates.
            xEnd = fromCard.xPos;
            yEnd = fromCard.yPos;
            if (toNumber > 0) {
                Card prev = toPile.getCard(toNumber - 1);
                if (prev != null)
                    prev.nextOffset = 0;
            }
        }
    }

    int getDistance() {
        // Uses the larger axis distance. A move of dx 300 and dy 100 counts as 300.
        return Math.max(Math.abs(xStart - xEnd), Math.abs(yStart - yEnd));
    }

    void prepare() {
        Card dst = toPile.getCard(toNumber);
        if (dst != null)
            dst.nextOffset = -1;

        if (toNumber > 0) {
            dst = toPile.getCard(toNumber - 1);
            if (dst != null)
                dst.nextOffset = 0;
        }
    }

    void finish() {
        toPile.correct();
    }

    /**
     * After a layout change, the end point is re-read from the card now at `toNumber`. The start
     * point is kept, and the offset flags are set again.
     */
    public void resize() {
        Card dst = toPile.getCard(toNumber);
        if (dst != null) {
            xEnd = dst.xPos;
            yEnd = dst.yPos;
        }
        prepare();
    }

    void draw(Canvas canvas, int time, int duration) {
        // Linear interpolation. From x 100 to x 300, at time 50 of 200 the card is at 100 + 200 *
        // 50 / 200 = 150.
        card.xPos = xStart + ((xEnd - xStart) * time / duration);
        card.yPos = yStart + ((yEnd - yStart) * time / duration);

        CardData cardData = toPile.group.game.getCardData();
        if (cardData != null) card.draw(canvas, cardData);
    }
}
