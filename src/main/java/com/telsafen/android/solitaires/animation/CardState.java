/*
 * A `Card` snapshot that keeps the start position plus end coordinates filled in later. The second
 * constructor also prerenders the card face into a card-sized bitmap, drawing it opened at the
 * origin with no offset. It then restores the source's opened flag and offset.
 */
package com.telsafen.android.solitaires.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.Utils;

class CardState extends Card {
    final int xStart;
    final int yStart;
    final Bitmap image;

    int xEnd;
    int yEnd;

    CardState(Card card) {
        super(card);

        xStart = card.xPos;
        yStart = card.yPos;
        // A null image makes callers fall back to drawing the card normally.
        image = null;
    }

    CardState(Card card, CardData cardData) {
        super(card.suit, card.rank);

        xStart = card.xPos;
        yStart = card.yPos;
        isOpened = true;
        nextOffset = 0;

        xPos = yPos = 0;

        image = Utils.createBitmap(cardData.width, cardData.height);
        if (image != null)
            draw(new Canvas(image), cardData);

        isOpened = card.isOpened;
        nextOffset = card.nextOffset;
    }
}
