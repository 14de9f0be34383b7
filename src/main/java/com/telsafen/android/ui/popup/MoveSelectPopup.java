/*
 * Lays out the available move variants in a grid of cells and draws, in each cell, the cards from
 * the source pile that the variant would move. Releasing a touch over a cell runs that variant.
 * show builds the popup and hands it to the activity's popup layer. resize computes the row count,
 * cells per row, row heights and cell width, which draw and getNumberByPos both read. mCurrent
 * holds the highlighted cell index: the touch handlers set it, and touchUp and touchCancel clear
 * it.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.GamePlay_Type0;
import com.telsafen.android.solitaires.MoveVariant;
import com.telsafen.android.solitaires.Pile;
import com.telsafen.android.theme.HighlightDrawer;
import com.telsafen.android.ui.GameActivity;

import java.util.Vector;

public class MoveSelectPopup extends PopupContent {

    private final Pile mFromPile;
    private final Pile mToPile;

    /**
     * Number of rows in the grid; mLineSize below is the number of cells per row.
     */
    private int mLineCount;
    private int mLineSize;

    /**
     * Pixel height of each row, padding included, sized to the tallest stack in that row.
     */
    private int[] mLineHeight;
    private int mCellPadding;
    private int mCellWidth;

    /**
     * Index into mVariants of the highlighted cell, or -1 when none is highlighted.
     */
    private int mCurrent = -1;
    private final Vector<MoveVariant> mVariants;

    private final HighlightDrawer mHighlightDrawer = new HighlightDrawer();

    private MoveSelectPopup(Pile fromPile, Pile toPile, Vector<MoveVariant> variants) {
        super(fromPile.group.game.getActivity(), R.string.move_variants_title);

        mFromPile = fromPile;
        mToPile = toPile;
        mVariants = variants;
    }

    /**
     * Does nothing when the activity has no popup layer.
     */
    public static void show(Pile fromPile, Pile toPile, Vector<MoveVariant> variants) {
        GameActivity activity = fromPile.group.game.getActivity();
        if (activity.popupLayer == null)
            return;

        MoveSelectPopup popup = new MoveSelectPopup(fromPile, toPile, variants);
        activity.popupLayer.show(popup);
    }

    @Override
    public void resize(int minWidth, int maxWidth, int maxHeight) {
        Game game = mFromPile.group.game;
        CardData cardData = game.getCardData();
        if (cardData == null)
            return;

        // Padding on each side of a cell is a sixteenth of the card width, e.g. a 64 px card gives
        // 4 px.
        mCellPadding = cardData.width / 16;

        int count = mVariants.size();
        // How many full cells fit across, e.g. maxWidth 500 with 64 px cards and 4 px padding
        // gives 500 / 72 = 6.
        int cellsInLine = maxWidth / (cardData.width + mCellPadding * 2);
        // Rows come from ceiling division, then cells per row are rebalanced so the rows fill
        // evenly: 7 variants at 6 per row give 2 rows of 4, not 6 + 1.
        mLineCount = (count + cellsInLine - 1) / cellsInLine;
        mLineSize = (count + mLineCount - 1) / mLineCount;

        mLineHeight = new int[mLineCount];

        int i = 0;
        for (MoveVariant variant : mVariants) {
            int line = i / mLineSize;
            // A stack of count cards needs one full card height plus one yOffset for each card
            // after the first.
            int lineHeight = cardData.height + mCellPadding * 2 + cardData.yOffset * (variant.count - 1);
            if (mLineHeight[line] < lineHeight)
                mLineHeight[line] = lineHeight;
            i++;
        }

        mCellWidth = cardData.width + mCellPadding * 2;

        width = mLineSize * mCellWidth;
        // When widened to minWidth, cells grow and draw centres each card in its cell through
        // cardOffset.
        if (width < minWidth) {
            width = minWidth;
            mCellWidth = width / mLineSize;
        }

        height = 0;
        for (int h : mLineHeight)
            height += h;

        // Only the card part of each row is scaled and the padding is kept, e.g. rows 200 and 100
        // with 4 px padding and maxHeight 150 give 192*134/284+8 = 98 and 92*134/284+8 = 51.
        if (height > maxHeight) {
            int freeHeight = maxHeight - mLineCount * 2 * mCellPadding;
            int cardHeight = height - mLineCount * 2 * mCellPadding;

            for (int index = 0; index < mLineCount; index++) {
                mLineHeight[index] = (mLineHeight[index] - 2 * mCellPadding) * freeHeight / cardHeight + 2 * mCellPadding;
            }

            height = maxHeight;
        }

        // By default the popup points at the centre of the target pile's card bounds.
        anchorX = (mToPile.cardBounds.left + mToPile.cardBounds.right) / 2;
        anchorY = (mToPile.cardBounds.top + mToPile.cardBounds.bottom) / 2;

        // With several cards shown, the anchor moves to half an offset from the edge picked by the
        // layout code, e.g. near the top edge for layout 0.
        if (mToPile.size() > 1 && mToPile.group.visible != 1) {
            switch (mToPile.group.getCardLayout()) {
                case 0:
                    anchorY = mToPile.cardBounds.top + cardData.yOffset / 2;
                    break;
                case 1:
                    anchorY = mToPile.cardBounds.bottom - cardData.yOffset / 2;
                    break;
                case 2:
                    anchorX = mToPile.cardBounds.left + cardData.xOffset / 2;
                    break;
                case 3:
                    anchorX = mToPile.cardBounds.right - cardData.xOffset / 2;
                    break;
            }
        }

        // Shifts the anchor from game-view coordinates by the view's left and top.
        anchorX += game.getGameView().getLeft();
        anchorY += game.getGameView().getTop();

        // Anchors above the screen centre get a top callout and the rest get a bottom one.
        int centerY = (game.screen.top + game.screen.bottom) / 2;
        callout = (anchorY < centerY) ?
                TOP_CALLOUT :
                BOTTOM_CALLOUT;
    }

    /**
     * One rectangle is reused for the highlight and the card bounds on every draw.
     */
    private final Rect rect = new Rect();

    @Override
    public void draw(Canvas canvas, int left, int top) {
        CardData cardData = mFromPile.group.game.getCardData();
        if (cardData == null)
            return;

        int index = 0;
        // Centres the card horizontally when the cell is wider than card plus padding.
        int cardOffset = (mCellWidth - cardData.width) / 2;

        int y = top;
        for (int i = 0; i < mLineCount; i++) {
            int height = mLineHeight[i];
            int bottom = y + height;

            int x = left;
            for (int j = 0; j < mLineSize; j++) {
                // The last row may be only partly filled, so drawing stops when the variants run
                // out, still calling correct as the normal exit does.
                if (index >= mVariants.size()) {
                    mFromPile.correct();
                    return;
                }

                MoveVariant variant = mVariants.get(index);
                int right = x + mCellWidth;

                if (index == mCurrent) {
                    rect.set(x, y, right, bottom);
                    mHighlightDrawer.draw(canvas, rect, activity.getScale());
                }

                int cardX = x + cardOffset;
                int yOffset = mCellPadding;
                rect.set(cardX, y + yOffset, cardX + cardData.width, bottom - mCellPadding);

                int first;
                int last;
                int step;

                // For a pile of 10 cards and count 3, SEQUENTIALLY draws indices 9, 8, 7
                // (reversed). Other types draw 7, 8, 9, and a single-card variant draws the card
                // at variant.number.
                if (variant.type == MoveVariant.Type.SEQUENTIALLY) {
                    first = mFromPile.size() - 1;
                    last = first - variant.count + 1;
                    step = -1;
                } else {
                    if (variant.count > 1) {
                        last = mFromPile.size() - 1;
                        first = last - variant.count + 1;
                    } else {
                        first = variant.number;
                        last = first;
                    }
                    step = 1;
                }

                Card card;
                // The first card of a stack gets a full yOffset so its face stays readable.
                if (variant.count > 1) {
                    card = mFromPile.getCard(first);
                    if (card != null) {
                        card.nextOffset = 1;
                        card.xPos = cardX;
                        card.yPos = y + yOffset;
                        card.isMarked = false;
                        card.draw(canvas, cardData);
                    }
                    yOffset += cardData.yOffset;

                    // Middle cards share the space left above the last card, spaced by at most
                    // yOffset and at least twice the card border.
                    if (variant.count > 2) {
                        int freeSpace = bottom - mCellPadding;
                        freeSpace -= (y + yOffset + cardData.height);

                        int middleOffset = freeSpace / (variant.count - 2);
                        if (middleOffset > cardData.yOffset)
                            middleOffset = cardData.yOffset;
                        else if (middleOffset < cardData.border * 2)
                            middleOffset = cardData.border * 2;

                        // Stops before last, which is drawn below with nextOffset 0.
                        int cardNumber = first + step;
                        while (cardNumber != last) {
                            card = mFromPile.getCard(cardNumber);
                            if (card != null) {
                                card.nextOffset = 1;
                                card.xPos = cardX;
                                card.yPos = y + yOffset;
                                card.isMarked = false;
                                card.draw(canvas, cardData);
                            }
                            yOffset += middleOffset;
                            cardNumber += step;
                        }
                    }
                }

                // The last card (or the only one) is drawn in every cell.
                card = mFromPile.getCard(last);
                if (card != null) {
                    card.nextOffset = 0;
                    card.xPos = cardX;
                    card.yPos = y + yOffset;
                    card.isMarked = false;
                    card.draw(canvas, cardData);
                }

                x += mCellWidth;
                index++;
            }
            y += height;
        }
        mFromPile.correct();
    }

    /**
     * Maps a point relative to the content to a variant index: the column comes from the cell
     * width, the row from summing row heights, and the result is -1 outside the grid or past the
     * last variant.
     */
    private int getNumberByPos(int x, int y) {
        if (x < 0 || y < 0)
            return -1;

        x /= mCellWidth;

        if (x >= mLineSize)
            return -1;

        int line = 0;
        int top = 0;

        while (line < mLineCount) {
            top += mLineHeight[line];
            if (y < top)
                break;
            line++;
        }

        if (line >= mLineCount)
            return -1;

        int index = line * mLineSize + x;
        return (index < mVariants.size()) ? index : -1;
    }

    @Override
    public boolean touchDown(int x, int y) {
        // Returns true even off any cell, so the popup consumes every touch-down.
        mCurrent = getNumberByPos(x, y);
        if (mCurrent >= 0)
            activity.popupLayer.invalidate();

        return true;
    }

    @Override
    public void touchUp(int x, int y) {
        // The cell under the release point decides the choice, not the last move event.
        touchMove(x, y);

        if (mCurrent >= 0 && mCurrent < mVariants.size()) {
            // The popup is hidden before the game performs the chosen variant.
            activity.popupLayer.hide(this, false);
            Game game = mFromPile.group.game;
            if (game instanceof GamePlay_Type0)
                ((GamePlay_Type0) game).doVariantAction(mFromPile, mToPile, mVariants.get(mCurrent));
        }

        mCurrent = -1;
    }

    @Override
    public void touchMove(int x, int y) {
        int current = getNumberByPos(x, y);
        if (current != mCurrent) {
            mCurrent = current;
            activity.popupLayer.invalidate();
        }
    }

    @Override
    public void touchCancel() {
        // Redraws only when a highlight was actually showing.
        if (mCurrent >= 0) {
            mCurrent = -1;
            activity.popupLayer.invalidate();
        }
    }
}
