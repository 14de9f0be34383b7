/*
 * Moves the last `number` cards of one pile onto the end of another as a group. The constructor
 * validates the count and removes the cards. It snapshots each card's start position, appends the
 * cards to the destination, lays it out and reads the end positions. Finally it rewrites
 * `nextOffset` on the moved cards. `prepare`, `resize` and `finish` all assume the moved cards are
 * still the last ones in `toPile`.
 */
package com.telsafen.android.solitaires.animation;

import android.graphics.Canvas;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.CardList;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.GameAction;
import com.telsafen.android.solitaires.Pile;

public class CardsMoveAnimation extends CardAnimation {
    private final Pile toPile;
    private final CardState[] cards;

    public CardsMoveAnimation(Game game, Pile fromPile, Pile toPile, int number, GameAction next) throws Exception {
        super(game, next);

        synchronized (game.cardSync) {
            this.toPile = toPile;

            if (fromPile.size() < number)
                throw new Exception("fromPile.size() == " + fromPile.size() + ", number of moved card == " + number);

            CardList cardList = fromPile.removeLast(number);
            // A short removal is put back before throwing, so the source pile keeps its cards.
            if (number != cardList.size()) {
                fromPile.append(cardList);
                throw new Exception("fromPile.removeLast(" + number + ").size() == " + cardList.size());
            }

            fromPile.correct();

            cards = new CardState[number];
            int index = 0;
            // Keeps the last offset in the group that is neither 0 nor -1, i.e. the spacing the
            // cards had in the source pile.
            int prevOffset = 0;
            for (Card card : cardList) {
                card.isLocked = false;
                cards[index++] = new CardState(card);
                if (card.nextOffset != 0 && card.nextOffset != -1)
                    prevOffset = card.nextOffset;
            }

            toPile.append(cardList);
            toPile.correct();

            Card first = cardList.firstCard();
            // The first moved card stays locked only when it came from a foundation.
            if (first != null)
                first.isLocked = fromPile.isFoundation();

            index = 0;
            int nextOffset = 0;
            for (Card card : cardList) {
                cards[index].xEnd = card.xPos;
                cards[index++].yEnd = card.yPos;
                if (card.nextOffset != 0 && card.nextOffset != -1)
                    nextOffset = card.nextOffset;
            }

            // The moved cards keep their spacing only if both piles agree. Source 20 and
            // destination 30 reset every offset to 0, while 20 and 20 keep 20. The last card
            // always gets 0.
            if (prevOffset != nextOffset)
                prevOffset = 0;

            for (Card card : cardList)
                card.nextOffset = prevOffset;

            Card last = cardList.lastCard();
            if (last != null)
                last.nextOffset = 0;
        }
    }

    /**
     * The largest per-card axis distance, so the duration fits the farthest-travelling card.
     */
    int getDistance() {
        int max = 0;
        for (CardState card : cards)
            max = Math.max(max, Math.max(Math.abs(card.xStart - card.xEnd), Math.abs(card.yStart - card.yEnd)));

        return max;
    }

    void prepare() {
        // With 7 cards in `toPile` and 3 moved, the index is 4. Card 3 gets offset 0, and cards 4
        // to 6 are flagged -1.
        int index = toPile.size() - cards.length;

        if (index > 0) {
            Card dst = toPile.getCard(index - 1);
            if (dst != null) dst.nextOffset = 0;
        }

        for (int i = 0; i < cards.length; i++) {
            Card dst = toPile.getCard(index + i);
            if (dst != null) dst.nextOffset = -1;
        }
    }

    void finish() {
        toPile.correct();
    }

    void draw(Canvas canvas, int time, int duration) {
        CardData cardData = toPile.group.game.getCardData();
        // Without card data nothing is drawn, but the base class still advances time and finishes.
        if (cardData == null) return;

        for (CardState card : cards) {
            card.xPos = card.xStart + ((card.xEnd - card.xStart) * time / duration);
            card.yPos = card.yStart + ((card.yEnd - card.yStart) * time / duration);
            card.draw(canvas, cardData);
        }
    }

    /**
     * Snapshots are matched, in order, to the last cards of `toPile` to pick up new end positions
     * after a layout change.
     */
    public void resize() {
        int index = toPile.size() - cards.length;

        for (CardState card : cards) {
            Card dst = toPile.getCard(index);
            if (dst != null) {
                card.xEnd = dst.xPos;
                card.yEnd = dst.yPos;
            }
            index++;
        }

        prepare();
    }
}
