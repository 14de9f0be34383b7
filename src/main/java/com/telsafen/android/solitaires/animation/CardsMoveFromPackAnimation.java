/*
 * Deals up to `number` cards from the end of `game.pack` onto a pile, optionally turning them face
 * up. The constructor collects the cards, stopping early if the pack runs out, and snapshots them.
 * For opened cards the snapshot includes a prerendered face. It appends the cards, lays out both
 * piles and reads the end positions. It also picks a flip axis from whether vertical travel
 * exceeds horizontal. `draw` fakes a flip by squeezing one dimension with a cosine, showing the
 * back for the first half and the face for the second.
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

public class CardsMoveFromPackAnimation extends CardAnimation {
    private final Pile toPile;
    private final CardState[] cards;
    private final boolean isVerticalRotation;
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();
    private final Paint paint = new Paint();
    private final Bitmap backImage;
    private final boolean isOpen;

    /**
     * Deals a single card with an explicit opened state.
     */
    public CardsMoveFromPackAnimation(Game game, Pile toPile, boolean opened, GameAction next) throws Exception {
        this(game, toPile, 1, opened, next);
    }

    /**
     * Deals several cards, always opened.
     */
    public CardsMoveFromPackAnimation(Game game, Pile toPile, int number, GameAction next) throws Exception {
        this(game, toPile, number, true, next);
    }

    private CardsMoveFromPackAnimation(Game game, Pile toPile, int number, boolean opened, GameAction next) throws Exception {
        super(game, next);
        synchronized (game.cardSync) {
            this.toPile = toPile;
            this.isOpen = opened;

            CardData cardData = game.getCardData();
            // Card data is needed up front because face bitmaps are rendered from it.
            if (cardData == null)
                throw new Exception("game.getCardData() == null");

            CardList cardList = new CardList();
            for (int i = 0; i < number; i++) {
                if (game.pack.size() > 0)
                    game.pack.moveLastTo(cardList);
                else break;
            }

            // `number` becomes the real count. Asking for 3 with 2 left in the pack animates 2.
            number = cardList.size();
            if (number == 0)
                throw new Exception("mPack.remove(...) == 0. mPack.size() == " + game.pack.size());

            cards = new CardState[number];
            int index = 0;

            for (Card card : cardList) {
                // The face bitmap is rendered opened whatever the card's prior state, before
                // `isOpened` is changed.
                cards[index++] = opened ? new CardState(card, cardData) : new CardState(card);
                card.isOpened = opened;
                toPile.append(card);
            }

            game.pack.correct();
            toPile.correct();

            index = 0;
            int maxDx = 0;
            int maxDy = 0;
            for (Card card : cardList) {
                cards[index].xEnd = card.xPos;
                cards[index].yEnd = card.yPos;
                // Snapshots are drawn with no offset and in the target face state.
                cards[index].nextOffset = 0;
                cards[index].isOpened = opened;
                maxDx = Math.max(maxDx, Math.abs(cards[index].xStart - cards[index].xEnd));
                maxDy = Math.max(maxDy, Math.abs(cards[index].yStart - cards[index++].yEnd));
            }

            // Travel of dx 200 and dy 500 squeezes the height. A tie squeezes the width.
            isVerticalRotation = maxDy > maxDx;
            backImage = cardData.backImage;
        }
    }

    int getDistance() {
        int max = 0;
        for (CardState card : cards)
            max = Math.max(max, Math.max(Math.abs(card.xStart - card.xEnd), Math.abs(card.yStart - card.yEnd)));

        return max;
    }

    void prepare() {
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
        CardData cardData = game.getCardData();
        if (cardData == null) return;

        if (isOpen) {
            int width = cardData.width;
            int height = cardData.height;

            srcRect.set(0, 0, width, height);

            // `dt` rises from 0 to π/2 at mid-duration and falls back, so the cosine goes 1, 0, 1.
            // With duration 200, time 50 or 150 gives π/4, so a 100-pixel width shrinks to 70.
            double dt = Math.PI * ((time <= duration / 2) ? time : duration - time) / duration;

            if (isVerticalRotation)
                height = (int) (cardData.height * Math.cos(dt));
            else width = (int) (cardData.width * Math.cos(dt));

            // Near the midpoint the card is a sliver of at most 1 pixel, so the frame draws
            // nothing.
            if ((width > 1) && (height > 1))
                for (CardState card : cards) {
                    if ((backImage != null) && (card.image != null)) {
                        // Half the lost size is added so the squeezed card stays centred on its
                        // path.
                        int x = card.xStart + ((card.xEnd - card.xStart) * time / duration) + (cardData.width - width) / 2;
                        int y = card.yStart + ((card.yEnd - card.yStart) * time / duration) + (cardData.height - height) / 2;
                        dstRect.set(x, y, x + width, y + height);
                        // Shows the back image up to mid-duration and the prerendered face after.
                        canvas.drawBitmap((time <= duration / 2) ? backImage : card.image, srcRect, dstRect, paint);
                    } else {
                        card.xPos = card.xStart + ((card.xEnd - card.xStart) * time / duration);
                        card.yPos = card.yStart + ((card.yEnd - card.yStart) * time / duration);
                        card.draw(canvas, cardData);
                    }
                }
        } else for (CardState card : cards) {
            card.xPos = card.xStart + ((card.xEnd - card.xStart) * time / duration);
            card.yPos = card.yStart + ((card.yEnd - card.yStart) * time / duration);
            card.draw(canvas, cardData);
        }
    }

    /**
     * New end points come, in order, from the last cards of `toPile`, and the offset flags are
     * then set again.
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
