/*
 * Draws a preview grid of face-up cards, one row per suit, with the images given to setCards.
 * Until setCards is called, the view is 200 pixels high and draws nothing. After that it is four
 * card heights high, and onDraw picks as many ranks as fit the width, at most 13.
 */
package com.telsafen.android.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.cards.CardDataImages;
import com.telsafen.android.solitaires.Card;
import com.telsafen.android.ui.GameActivity;

public class CardsPreview extends View {
    private CardData cardData;

    public CardsPreview(Context context) {
        super(context);
    }

    public CardsPreview(Context context, AttributeSet attrs)  {
        super(context, attrs);
    }

    public CardsPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCards(GameActivity activity, CardDataImages images) {
        cardData = new CardData(activity, images);
        // The measured height depends on cardData, so the layout has to run again, not just a
        // redraw.
        getParent().requestLayout();
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (cardData != null)? cardData.height * 4 : 200;
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(cardData == null)
            return;

        // The number of whole card columns that fit. When the view is narrower than one card this
        // is 0, and nothing is drawn.
        int w = getWidth() / cardData.width;
        if(w > 13)
            w = 13;

        // Ace first, then king, queen, jack and ten from the right, then 2 upward in the middle.
        // For example, w = 7 gives A 2 3 10 J Q K, and w = 3 gives A Q K.
        int[] ranks = new int[w];

        if(w >= 1)
            ranks[0] = 1;

        if(w >= 2)
            ranks[w - 1] = 13;

        if(w >= 3)
            ranks[w - 2] = 12;

        if(w >= 4)
            ranks[w - 3] = 11;

        if(w >= 5)
            ranks[w - 4] = 10;

        if(w >= 6) {
            for (int i = 1; i <= (w - 5); i++)
                ranks[i] = i + 1;
       }

        int y = 0;
        for(int suit = 0; suit < 4; suit++) {
            int x = 0;
            for(int i = 0; i < ranks.length; i++) {
                int rank = ranks[i];
                Card card = new Card(suit, rank);
                card.xPos = x;
                card.yPos = y;
                card.nextOffset = 0;
                card.isOpened = true;
                // Aces of suits 1 and 3 are drawn marked, so the preview shows both marked and
                // unmarked cards.
                card.isMarked = (rank == 1) && (suit % 2 == 1);
                card.draw(canvas, cardData);

                x += cardData.width;
            }

            y += cardData.height;
        }
    }
}
