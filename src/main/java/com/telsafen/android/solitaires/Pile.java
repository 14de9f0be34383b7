/*
 * Lays out, deals, validates and autoplays one pile of cards in a solitaire game, keeping its
 * settings in the shared PileGroup and reading game state through group.game. correct() turns the
 * pile's bounds into per-card positions and nextOffset values, which draw() and the hit-test
 * methods then read. A deal calls reset(), then optionally setFixedCard(), then dealStep()
 * repeatedly until isDealComplete() reports true. Move checks run through masks: getAddCardMasks()
 * and getEmptyAddCardMask() build the masks this pile accepts, and isEnableRemove() and
 * isEnableAdd() test a run against them. The variant builders and AutoplayData are built on those
 * checks.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.custom.CustomGame;

import java.util.Vector;

/**
 * A pile belongs to exactly one PileGroup, which holds the rules it shares with its sibling piles;
 * number is its index inside that group.
 */
public final class Pile extends CardList {

    /**
     * Values for group.removeType, used by isEnableRemove, getAllRemoveVariants and autoplay.
     * REMOVE_DISABLE still allows removal from a foundation when the FOUNDATION_ENABLE_REMOVE
     * customization bit is set.
     */
    static final int REMOVE_SERIES_ONLY = 4;
    public static final int REMOVE_ANY_ONE = 2;
    public static final int REMOVE_ONE_OR_SERIES = 3;
    public static final int REMOVE_LAST_ONLY = 1;
    public static final int REMOVE_DISABLE = 0;

    /**
     * Values for group.addType. Because ADD_DISABLE is 0, checks such as addType > ADD_DISABLE and
     * addType <= ADD_ONE_ONLY depend on this numeric order.
     */
    public static final int ADD_SERIES_ONLY = 3;
    public static final int ADD_ONE_OR_SERIES = 2;
    public static final int ADD_ONE_ONLY = 1;
    public static final int ADD_DISABLE = 0;

    /**
     * Values for group.addSeriesType, checked in isEnableAdd only when more than one card is
     * moved.
     */
    public static final int ADD_SERIES_TO_NONEMPTY_ONLY = 2;
    public static final int ADD_SERIES_TO_EMPTY_ONLY = 1;
    public static final int ADD_SERIES_TO_ANY = 0;

    /**
     * Values for group.addEmptyType, which choose the base mask in getEmptyAddCardMask.
     */
    public static final int ADD_EMPTY_ANY = 1;
    public static final int ADD_EMPTY_FIXED = 2;
    public static final int ADD_EMPTY_DISABLE  = 0;

    /**
     * Results of getComplexMovePileType, counted by isEnableComplexAdd to estimate how many cards
     * a multi-step move can carry.
     */
    static final int COMPLEX_TYPE_ONLY_ONE = 2;
    static final int COMPLEX_TYPE_SERIES = 1;
    static final int COMPLEX_TYPE_DISABLE = 0;

    /**
     * Values for group.visible, which choose how correct() spreads the cards.
     */
    public static final int VISIBLE_OPTIMAL = 2;
    public static final int VISIBLE_ONLY_LAST = 1;
    public static final int VISIBLE_ALL = 0;

    /**
     * Values for group.startType. The deal code treats any value below START_SIZE_CONDITION as a
     * counted start size.
     */
    public static final int START_SIZE_CONDITION = 2;
    public static final int START_SIZE_INDIVIDUAL = 1;
    public static final int START_SIZE_COMMON = 0;

    /**
     * Values for group.startOpen and group.startLastCard share this block, so some names reuse a
     * number (START_ALL_CLOSE_EXCEPT_LAST and START_LAST_CARD_TO_PILE_START are both 1). They are
     * never compared across the two fields. Layout code treats startOpen values below
     * START_COMMON_CLOSE_REGIONS as the simple open/closed modes.
     */
    static final int START_COMMON_CLOSE_REGIONS = 3;
    public static final int START_INDIVIDUAL_CLOSE_REGIONS = 4;
    public static final int START_LAST_CARD_TO_PILE_START = 1;
    public static final int START_ALL_CLOSE_EXCEPT_LAST = 1;
    private static final int START_LAST_CARD_TO_PILE_END = 0;
    public static final int START_LAST_CARD_TO_PACK = 2;
    public static final int START_ALL_CLOSE = 2;
    public static final int START_ALL_OPEN = 0;

    /**
     * Area this pile may occupy. correct() does nothing while it has zero width or height.
     */
    final Rect bounds = new Rect();
    /**
     * Rectangle of a single card at the pile's start position, set by the layout methods.
     */
    public final Rect cardBounds = new Rect();

    public final PileGroup group;
    int shuffleSize;

    final int number;
    /**
     * Pixel position of the first card, or of the empty-pile placeholder, computed in correct()
     * and reused by draw, isBelong, getOverlapping and getDistanceTo.
     */
    private int xPos;
    private int yPos;

    private final int fixedSuit;
    private final int fixedRank;
    private final int startSize;
    private final CloseRegion[] closeRegion;
    private final AutoplayData autoplayData = new AutoplayData();

    /**
     * Mask of cards allowed on this pile while it is empty. Its low 14 bits are read as ranks by
     * draw(), and correctEmptyCard() refreshes it.
     */
    private int emptyCard;

    /**
     * Set by layout when some cards are squeezed or hidden to fit the bounds; correct() clears it
     * before each pass.
     */
    boolean isExpandable;
    private boolean isDealComplete;
    boolean[] isShuffleOpen;

    public boolean isFoundation() {
        return group.isFoundation;
    }

    /**
     * Reads fixed card, start size and close regions from the game definition, but only where the
     * group marks them as per-pile; otherwise it uses the group's shared values or zeros.
     */
    Pile(int number, PileGroup group, CustomGame game) {
        this.group = group;
        this.number = number;

        if (group.isFixedCard) {
            fixedSuit = game.getFixedSuit(group.index, number);
            fixedRank = game.getFixedValue(group.index, number);
        } else {
            fixedRank = 0;
            fixedSuit = 0;
        }

        startSize = (group.startType == START_SIZE_INDIVIDUAL) ?
                game.getStartSize(group.index, number) :
                group.startSize;

        closeRegion = (group.startOpen == START_INDIVIDUAL_CLOSE_REGIONS) ?
                game.getCloseRegion(group.index, number) :
                group.closeRegion;
    }

    /**
     * Restores the same per-pile settings from a BitStack, requesting each value only when the
     * group flags need it. The order is fixed suit, fixed rank, start size, close regions, and it
     * must match the other constructor's meaning field by field.
     */
    Pile(int number, PileGroup group, BitStack stack) {
        this.group = group;
        this.number = number;

        if (group.isFixedCard) {
            fixedSuit = stack.getInt(2);
            fixedRank = stack.getInt(4);
        } else {
            fixedRank = 0;
            fixedSuit = 0;
        }

        startSize = (group.startType == START_SIZE_INDIVIDUAL) ?
                stack.getIntF(4, 13) :
                group.startSize;

        closeRegion = (group.startOpen == START_INDIVIDUAL_CLOSE_REGIONS) ?
                CloseRegion.load(stack) :
                group.closeRegion;
    }

    /**
     * Recomputes every card position from bounds. It needs card metrics, so it returns silently
     * until both bounds and card data exist.
     */
    public void correct() {
        CardData cardData = group.game.getCardData();
        if ((bounds.width() == 0) || (bounds.height() == 0) || (cardData == null))
            return;

        isExpandable = false;

        // Layout constants below LEFT_TO_RIGHT are handled as vertical layouts; the rest go to
        // horizontal.
        if (group.getCardLayout() < CardsLayout.LEFT_TO_RIGHT)
            verticalCorrect(cardData);
        else
            horizontalCorrect(cardData);

        // Runs after the card positions have been rewritten so that it sees the new layout.
        getBounds(cardBounds, cardData);
    }

    /**
     * Stacks every card on the pile origin, with nextOffset -1 on all but the last card and 0 on
     * the last, so only the top card shows. A single-card pile skips the loop and does not set
     * isExpandable.
     */
    private void correctVisibleOnlyLast() {
        int size = size();
        if (size > 0) {
            if (size > 1) {
                for (Card card : this) {
                    if (card != null) {
                        card.xPos = xPos;
                        card.yPos = yPos;
                        card.nextOffset = -1;
                    }
                }
                isExpandable = true;
            }

            Card last = lastCard();
            if (last != null) {
                last.xPos = xPos;
                last.yPos = yPos;
                last.nextOffset = 0;
            }
        }
    }

    /**
     * Shows at most maxVisibleSize cards and stacks the older ones on the origin with nextOffset
     * -1. Example: height 300, card 100, offset 30 gives 7 visible and remainder 20. With 10
     * cards, indices 0 to 2 are hidden, the start shifts by 19, indices 3 to 8 are spaced 30
     * apart, and the last card lands at origin+199, so it ends exactly at the bounds edge.
     */
    private void correctVisibleOptimal(int incX, int incY, int offset, int maxVisibleSize, int offsetReminder) {
        int curX = xPos;
        int curY = yPos;
        int index = 0;
        int size = size();
        for (; index < size - maxVisibleSize; index++) {
            Card card = getCard(index);
            if (card != null) {
                card.xPos = curX;
                card.yPos = curY;
                card.nextOffset = -1;
                isExpandable = true;
            }
        }

        // Hidden cards leave slack of reminder pixels. The last hidden card gets a visible edge by
        // shifting all visible cards reminder-1 pixels along the layout direction, and only when
        // that shift is at least 1.
        if ((offsetReminder > 0) && (index > 0) && (offsetReminder - 1 > 0)) {
            Card offsetCard = getCard(index - 1);
            if (offsetCard != null)
                offsetCard.nextOffset = offset;

            if (incX > 0)
                curX += offsetReminder - 1;
            else if (incX < 0)
                curX -= offsetReminder - 1;

            if (incY > 0)
                curY += offsetReminder - 1;
            else if (incY < 0)
                curY -= offsetReminder - 1;
        }

        for (; index < size - 1; index++) {
            Card card = getCard(index);
            if (card != null) {
                card.xPos = curX;
                card.yPos = curY;
                card.nextOffset = offset;
                curX += incX;
                curY += incY;
            }
        }

        Card last = lastCard();
        if (last != null) {
            last.xPos = curX;
            last.yPos = curY;
            last.nextOffset = 0;
        }
    }

    /**
     * Horizontal counterpart of verticalCorrect. It picks the start edge and step sign from the
     * layout and mirror flag, aligns vertically, and then spaces cards with closed ones squeezed
     * to a third of the step. It compresses further when the row would overflow bounds.
     */
    private void horizontalCorrect(CardData cardData) {
        CardsLayout layout = (group.game.screenType == Game.SCREEN_LANDSCAPE) ?
                group.landscapeLayout :
                group.layout;
        // Piles whose cards can be taken from any position get a full card-width step, so no card
        // covers another, and a nextOffset of 0.
        boolean reduceVisible = (group.removeType == REMOVE_ANY_ONE);
        int xOffset = reduceVisible ? cardData.width : cardData.xOffset;
        int width = cardData.width;
        int xInc;
        int visibleOffset;
        int direction;

        // mirroring swaps the two directions
        switch (layout.layout) {
            // Unknown layout values leave the existing positions untouched.
            default: return;

            case CardsLayout.LEFT_TO_RIGHT:
                if (group.game.isMirrorLayout()) {
                    direction = CardsLayout.RIGHT_TO_LEFT;
                    xPos = bounds.right - width;
                    xInc = -xOffset;
                    visibleOffset = 4;
                } else {
                    direction = CardsLayout.LEFT_TO_RIGHT;
                    xPos = bounds.left;
                    xInc = xOffset;
                    visibleOffset = 3;
                }
                break;

            case CardsLayout.RIGHT_TO_LEFT:
                if (group.game.isMirrorLayout()) {
                    direction = CardsLayout.LEFT_TO_RIGHT;
                    xPos = bounds.left;
                    xInc = xOffset;
                    visibleOffset = 3;
                } else {
                    direction = CardsLayout.RIGHT_TO_LEFT;
                    xPos = bounds.right - width;
                    xInc = -xOffset;
                    visibleOffset = 4;
                }
                break;
        }

        // The 3/4 (and vertical 1/2) visibleOffset codes are stored into nextOffset for every
        // non-last card and depend only on direction.
        if (reduceVisible)
            visibleOffset = 0;

        switch (layout.align) {
            default:
                yPos = bounds.top;
                break;

            case CardsLayout.ALIGN_BOTTOM:
                yPos = bounds.bottom - cardData.height;
                break;

            case CardsLayout.ALIGN_CENTER:
                yPos = bounds.top + (bounds.height() - cardData.height) / 2;
                break;
        }
        cardBounds.set(xPos, yPos, xPos + width, yPos + cardData.height);

        int size = size();

        switch (size) {
            case 0:
                return;

            case 1: {
                Card first = firstCard();
                if (first != null) {
                    first.xPos = xPos;
                    first.yPos = yPos;
                    first.nextOffset = 0;
                }
                return;
            }

            default:
                break;
        }

        switch (group.visible) {
            case VISIBLE_ONLY_LAST:
                correctVisibleOnlyLast();
                return;

            case VISIBLE_OPTIMAL: {
                int freeSpace = bounds.width() - width;
                int visibleSize = freeSpace / xOffset + 1;

                int reminder = freeSpace % xOffset;
                correctVisibleOptimal(xInc, 0, visibleOffset, visibleSize, reminder);
                return;
            }
        }

        int curX = xPos;
        int curY = yPos;
        int closeCount = 0;

        // Closed-card squeezing applies only in the simple open/closed start modes with all cards
        // visible. It counts the unbroken run of closed cards from the bottom, stopping at the
        // first open or null card.
        if ((group.startOpen < START_COMMON_CLOSE_REGIONS) &&
                (group.visible == VISIBLE_ALL) && (size > 1)) {
            for (Card card : this) {
                if ((card == null) || card.isOpened)
                    break;
                closeCount++;
            }
            if (closeCount == size) //между закрытыми и открытыми должен быть зазор
                closeCount--;
        }

        // Without overflow, closed cards step xInc/3 and open cards step xInc. Example overflow:
        // width 500, card 100, offset 30, 20 cards, 5 closed gives 50+420+100 = 570 > 500. Closed
        // cards then step 10 and open cards (500-100-50)/14 = 25, placing the last card at 400.
        int closeXInc = xInc / 3;
        int closeXSize = closeCount * xOffset / 3;
        int openSize = size - closeCount - 1;
        int openXSize = openSize * xOffset;
        int index = 0;
        if (closeXSize + openXSize + width > bounds.width()) {
            closeXInc = xOffset / 3;
            // With no closed run, or with all but the last card closed, every gap gets the same
            // share of the free width. If squeezing the open cards would make them tighter than
            // the closed ones, all gaps are made equal instead.
            if ((closeCount <= 0) || (closeCount >= (size - 1))) {
                xInc = (bounds.width() - width) / (size - 1);
                isExpandable = true;
            } else {
                xInc = (bounds.width() - width - closeXSize) / openSize;
                if (xInc < closeXInc) {
                    xInc = (bounds.width() - width) / (size - 1);
                    closeXInc = xInc;
                }
            }
            // The recomputed steps are positive, so their sign is restored for right-to-left
            // placement here; the non-overflow steps already carry the sign of xInc.
            if (direction != CardsLayout.LEFT_TO_RIGHT) {
                closeXInc = -closeXInc;
                xInc = -xInc;
            }
        }

        for (; index < closeCount; index++) {
            Card card = getCard(index);
            if (card != null) {
                card.xPos = curX;
                card.yPos = curY;
                card.nextOffset = visibleOffset;
                curX += closeXInc;
            }
        }

        for (; index < size - 1; index++) {
            Card card = getCard(index);
            if (card != null) {
                card.xPos = curX;
                card.yPos = curY;
                card.nextOffset = visibleOffset;
                curX += xInc;
            }
        }

        Card card = lastCard();
        if (card != null) {
            card.xPos = curX;
            card.yPos = curY;
            card.nextOffset = 0;
        }
    }

    /**
     * Vertical layout: TOP_DOWN grows from the top edge and BOTTOM_UP grows from the bottom edge.
     * Mirroring only swaps left and right alignment, and centering is unaffected by it. The rest
     * mirrors horizontalCorrect with heights in place of widths.
     */
    private void verticalCorrect(CardData cardData) {
        CardsLayout layout = (group.game.screenType == Game.SCREEN_LANDSCAPE) ?
                group.landscapeLayout :
                group.layout;

        boolean reduceVisible = (group.removeType == REMOVE_ANY_ONE);
        int yOffset = reduceVisible ? cardData.height : cardData.yOffset;
        int yInc;
        int visibleOffset;
        boolean mirror = group.game.isMirrorLayout();

        switch (layout.layout) {
            // Only TOP_DOWN and BOTTOM_UP are handled; any other layout returns without placing
            // cards.
            default: return;

            case CardsLayout.TOP_DOWN:
                yPos = bounds.top;
                yInc = yOffset;
                visibleOffset = 1;
                break;

            case CardsLayout.BOTTOM_UP:
                yPos = bounds.bottom - cardData.height;
                yInc = -yOffset;
                visibleOffset = 2;
                break;
        }
        if (reduceVisible)
            visibleOffset = 0;

        switch (layout.align) {
            default:
                xPos = mirror ? bounds.right - cardData.width : bounds.left;
                break;

            case CardsLayout.ALIGN_RIGHT:
                xPos = mirror ? bounds.left : bounds.right - cardData.width;
                break;

            case CardsLayout.ALIGN_CENTER:
                xPos = bounds.left + (bounds.width() - cardData.width) / 2;
                break;
        }
        cardBounds.set(xPos, yPos, xPos + cardData.width, yPos + cardData.height);

        int size = size();

        switch (size) {
            case 0:
                return;

            case 1: {
                Card first = firstCard();
                if (first != null) {
                    first.xPos = xPos;
                    first.yPos = yPos;
                    first.nextOffset = 0;
                }
                return;
            }

            default:
                break;
        }

        switch (group.visible) {
            case VISIBLE_ONLY_LAST:
                correctVisibleOnlyLast();
                return;

            case VISIBLE_OPTIMAL: {
                int freeSpace = bounds.height() - cardData.height;
                int visibleSize = 1 + freeSpace / yOffset;

                int reminder = freeSpace % yOffset;
                correctVisibleOptimal(0, yInc, visibleOffset, visibleSize, reminder);
                return;
            }
        }

        int curX = xPos;
        int curY = yPos;
        int closeCount = 0;

        // Same leading closed-run count as the horizontal layout. Keeping at least one card
        // outside the run guarantees openSize is at least zero.
        if ((group.startOpen < START_COMMON_CLOSE_REGIONS) &&
                (group.visible == VISIBLE_ALL) && (size > 1)) {
            for (Card card : this) {
                if ((card == null) || card.isOpened)
                    break;
                closeCount++;
            }
            if (closeCount == size) //между закрытыми и открытыми должен быть зазор
                closeCount--;
        }

        int closeYInc = yInc / 3;
        int closeYSize = closeCount * yOffset / 3;
        int openSize = size - closeCount - 1;
        int openYSize = openSize * yOffset;
        int index = 0;
        // Overflow example: height 600, card 150, offset 40, 12 cards, 3 closed gives 40+320+150 =
        // 510, which fits, so steps stay 40 and 13. With 16 cards, 3 closed: 40+480+150 = 670 >
        // 600, so open cards step (600-150-40)/12 = 34.
        if (closeYSize + openYSize + cardData.height > bounds.height()) {
            closeYInc = yOffset / 3;
            if ((closeCount <= 0) || (closeCount >= (size - 1))) {
                yInc = (bounds.height() - cardData.height) / (size - 1);
                isExpandable = true;
            } else {
                yInc = (bounds.height() - cardData.height - closeYSize) / openSize;
                if (yInc < closeYInc) {
                    yInc = (bounds.height() - cardData.height) / (size - 1);
                    closeYInc = yInc;
                }
            }
            if (layout.layout == CardsLayout.BOTTOM_UP) {
                closeYInc = -closeYInc;
                yInc = -yInc;
            }
        }

        for (; index < closeCount; index++) {
            Card card = getCard(index);
            if (card != null) {
                card.xPos = curX;
                card.yPos = curY;
                card.nextOffset = visibleOffset;
                curY += closeYInc;
            }
        }

        for (; index < size - 1; index++) {
            Card card = getCard(index);
            if (card != null) {
                card.xPos = curX;
                card.yPos = curY;
                card.nextOffset = visibleOffset;
                curY += yInc;
            }
        }

        Card card = lastCard();
        if (card != null) {
            card.xPos = curX;
            card.yPos = curY;
            card.nextOffset = 0;
        }
    }

    /**
     * Prepares for a new deal by emptying the pile and seeding the empty-pile mask from whether
     * the group has any addEmptyCard.
     */
    void reset() {
        clear();
        emptyCard = (group.addEmptyCard != 0) ? 999423 : 0;
        isDealComplete = false;
    }

    /**
     * Pulls the pile's preset card out of the pack by rank and suit. With a counted start size
     * already met, for example startSize 1, the deal is complete at once.
     */
    void setFixedCard() {
        Card card = group.game.pack.removeCardBy(fixedRank, fixedSuit);
        if (card != null)
            append(card);

        if ((group.startType < START_SIZE_CONDITION) &&
                (size() >= startSize))
            isDealComplete = true;
    }

    /**
     * cardCount is the pile size before the next card arrives, so it is that card's index. Close
     * regions hide indices first to first+length-1; for example first 2, length 3 closes 2, 3 and
     * 4. Every mode not listed, including START_ALL_OPEN, deals face up.
     */
    private boolean isDealCardOpen(int cardCount) {
        switch (group.startOpen) {
            case START_ALL_CLOSE_EXCEPT_LAST:
                return cardCount == startSize - 1;

            case START_ALL_CLOSE:
                return false;

            case START_INDIVIDUAL_CLOSE_REGIONS:
            case START_COMMON_CLOSE_REGIONS:
                for (CloseRegion c : closeRegion)
                    if ((c.first <= cardCount) && (cardCount < c.first + c.length))
                        return false;
                break;
        }

        return true;
    }

    /**
     * Opens the top card for START_ALL_CLOSE_EXCEPT_LAST even when the pile ends short of
     * startSize because the pack ran out, since isDealCardOpen opened only index startSize-1.
     */
    private void dealFinish() {
        Card card = lastCard();
        if ((card != null) && !card.isOpened && (group.startOpen == START_ALL_CLOSE_EXCEPT_LAST)) {
            card.isOpened = true;
            group.game.needRedraw();
        }
        isDealComplete = true;
    }

    /**
     * Marks the deal complete lazily when the group is unusable or a counted start size has been
     * reached, so a pile filled by other means also counts as dealt.
     */
    boolean isDealComplete() {
        if (!isDealComplete &&
                (!group.isEnableUse() || ((group.startType < START_SIZE_CONDITION) && (size() >= startSize))))
            isDealComplete = true;
        return isDealComplete;
    }

    /**
     * Deals at most one card per call. Without a moveAction the card is moved directly; with one,
     * the move goes through game.moveCardFromPack. A true result comes only from the condition
     * mode's moves and from a successful moveCardFromPack.
     */
    boolean dealStep(GameAction moveAction) {
        if (isDealComplete)
            return false;

        if (!group.isEnableUse()) {
            isDealComplete = true;
            return false;
        }

        CardList pack = group.game.pack;
        int size = size();
        boolean isOpen = isDealCardOpen(size);

        switch (group.startType) {
            default:
                return false;

            case START_SIZE_CONDITION:
                Card card = pack.lastCard();
                if (card == null) {
                    dealFinish();
                    return false;
                }

                // Condition mode compares the pack's top card against each mask from
                // startCondition. A mask matches only when it contains every bit of that card's
                // mask.
                int[] prev = group.startCondition.getNextCard(new int[]{0});
                int cardMask = card.mask;
                dealLoop:
                for (int pr : prev) {
                    if ((pr & cardMask) != cardMask)
                        continue;

                    switch (group.startLastCard) {
                        // Marks the deal complete and breaks out of the loop, so the matching card
                        // is still appended after the loop as the pile's last card.
                        case START_LAST_CARD_TO_PILE_END:
                            isDealComplete = true;
                            break dealLoop;

                        // Puts the matching card at index 0 and ends the deal. If an animated move
                        // is refused, the remaining masks are tried.
                        case START_LAST_CARD_TO_PILE_START:
                            isDealComplete = true;
                            if (moveAction == null) {
                                Card addCard = pack.moveLastTo(this, 0);
                                if (addCard != null)
                                    addCard.isOpened = isOpen;
                            } else {
                                if (group.game.moveCardFromPack(this, isOpen, moveAction))
                                    return true;
                                continue;
                            }
                            return true;

                        // A match leaves the card in the pack and ends the deal, unless the pile
                        // is still empty; in that case the card is dealt like a non-matching one.
                        case START_LAST_CARD_TO_PACK:
                            if (size > 0) {
                                dealFinish();
                                return false;
                            }
                            break;
                    }
                }

                if (moveAction == null) {
                    card = pack.moveLastTo(this);
                    if (card != null) {
                        card.isOpened = isOpen;
                        return true;
                    }
                    return false;
                }

                return group.game.moveCardFromPack(this, isOpen, moveAction);

            case START_SIZE_COMMON:
            case START_SIZE_INDIVIDUAL:
                // In counted modes an animated move that succeeds returns before the size check.
                // The next call then reaches dealFinish through the size guard.
                if ((size < startSize) && (pack.size() != 0)) {
                    if (moveAction == null) {
                        Card addCard = pack.moveLastTo(this);
                        if (addCard != null)
                            addCard.isOpened = isOpen;
                    } else {
                        if (group.game.moveCardFromPack(this, isOpen, moveAction))
                            return true;
                    }

                    if (size() >= startSize)
                        dealFinish();

                    return false;
                }

                dealFinish();
                return false;
        }
    }

    /**
     * Recomputes the empty-pile mask and reports whether it changed, so callers can tell that the
     * placeholder hint needs updating.
     */
    boolean correctEmptyCard() {
        int mask = getEmptyAddCardMask();
        if (emptyCard != mask) {
            emptyCard = mask;
            return true;
        }

        return false;
    }

    /**
     * Turns up a closed top card when openCondition allows it and records the opening in memory
     * when one is given. On an empty pile it refreshes the empty mask instead and returns whether
     * that mask changed.
     */
    boolean openLastCard(MoveMemory memory) {
        if (size() > 0) {
            Card card = lastCard();
            if ((card != null) && !card.isOpened &&
                    group.openCondition.Examine(card.mask, number, null, false)) {
                card.isOpened = true;
                if (memory != null)
                    memory.addOpenCard(this);
                return true;
            }
            return false;
        }

        return correctEmptyCard();
    }

    @Override
    void draw(Canvas canvas, CardData cardData) {
        // Any card with nextOffset other than -1 means normal drawing applies. Only an empty pile,
        // or one whose cards are all marked hidden, falls through to the placeholder.
        boolean needSuper = false;
        for (Card card : this) {
            if (card.nextOffset != -1) {
                needSuper = true;
                break;
            }
        }

        if (needSuper) {
            super.draw(canvas, cardData);
            return;
        }

        // Example: with low bits 0x2 and that bit present in availableCards, rank 1 is drawn as
        // the hint. With 0x6 no single bit matches and rank stays -1.
        if ((emptyCard & 0x3fff) == 0)
            return;

        // a single available rank allowed on the empty pile is drawn as its hint, otherwise -1
        int availableCards = group.game.pack.availableCards;
        int rank = -1;
        for (int i = 0, bit = 1; i <= 13; i++, bit <<= 1) {
            if (((emptyCard & 0x3fff) == bit) && ((availableCards & bit) != 0)) {
                rank = i;
                break;
            }
        }

        cardData.drawEmpty(canvas, xPos, yPos, rank);
    }

    /**
     * Checks whether cardCount cards starting at index numberInPile may leave. The run must exist,
     * be fully open and pass removeCondition on its first card. Pile 0 of a group may be forbidden
     * to become empty, and then the removeType shape rule applies.
     */
    boolean isEnableRemove(int numberInPile, int cardCount) {
        int size = size();
        if ((size == 0) || (size < cardCount) || (numberInPile >= size) ||
                !group.isEnableUse())
            return false;

        if (group.removeType == REMOVE_DISABLE)
            return group.isFoundation &&
                    ((group.game.getCustomization() & Customization.FOUNDATION_ENABLE_REMOVE.MASK) != 0);

        for (int i = 0; i < cardCount; i++) {
            Card card = getCard(numberInPile + i);
            if ((card == null) || !card.isOpened)
                return false;
        }

        Card card = getCard(numberInPile);
        if ((card == null) || !group.removeCondition.Examine(card.mask, number, group, false))
            return false;

        if (group.isDisableEmptyFirstPile && (number == 0) && (size == cardCount))
            return false;

        switch (group.removeType) {
            default: return true;

            case REMOVE_LAST_ONLY:
                // cardCount of 0 or 1 both pass the count test, but the position must be the top
                // card.
                return (cardCount <= 1) && (numberInPile == size - 1);

            // The exact-size test falls through into the ONE_OR_SERIES rule, so a series must also
            // reach the top and satisfy removeSeries order. Example: size 5, start 2, count 3
            // reaches the top because 2+3 equals 5.
            case REMOVE_SERIES_ONLY:
                if (group.removeSeriesSize != cardCount)
                    return false;

            case REMOVE_ONE_OR_SERIES:
                return  ((numberInPile + cardCount) == size) &&
                        group.removeSeries.testOrder(this, numberInPile, cardCount, true);

            case REMOVE_ANY_ONE:
                return  cardCount <= 1;
        }
    }

    /**
     * Tells whether single cards can be taken at all. REMOVE_SERIES_ONLY and unknown types give
     * false.
     */
    boolean isEnableRemoveByOne() {
        switch (group.removeType) {
            case REMOVE_DISABLE:
                return group.isFoundation &&
                        ((group.game.getCustomization() & Customization.FOUNDATION_ENABLE_REMOVE.MASK) != 0);

            case REMOVE_LAST_ONLY:
            case REMOVE_ANY_ONE:
            case REMOVE_ONE_OR_SERIES:
                return true;
        }

        return false;
    }

    /**
     * Tests removeCondition with an all-zero card mask; any non-empty pile gets that single check.
     */
    boolean isEnableType1Remove() {
        return (size() > 0) && group.removeCondition.Examine(0, number, null, false);
    }

    /**
     * Checks whether count cards starting at index from of pile may land here. It checks capacity,
     * the group conditions, the addType and addSeriesType shape rules, and finally whether the
     * moving card's mask meets the masks this pile accepts next.
     */
    boolean isEnableAdd(Pile pile, int from, int count) {
        if (pile == this)
            return false;

        Card card = pile.getCard(from);
        if ((card == null) || !group.isEnableUse() ||
                (group.addType == ADD_DISABLE) ||
                (size() + count > getMaxSize()) || !group.addCondition.Examine(card.mask, number, pile.group, false) ||
                ((size() == 0) && !group.addEmptyCondition.Examine(card.mask, number, pile.group, false)))
            return false;

        switch (group.addType) {
            default: break;

            case ADD_ONE_ONLY:
                if (count > 1)
                    return false;
                break;

            // The exact-count test falls through so a series must also satisfy addSeries order.
            case ADD_SERIES_ONLY:
                if (count != group.addSeriesSize)
                    return false;
            case ADD_ONE_OR_SERIES:
                if (!group.addSeries.testOrder(pile, from, count, !group.isFoundation || (group.game.gameType == 2)))
                    return false;
                break;
        }

        if (count > 1) {
            switch (group.addSeriesType) {
                case ADD_SERIES_TO_EMPTY_ONLY:
                    if (size() > 0)
                        return false;
                    break;

                case ADD_SERIES_TO_NONEMPTY_ONLY:
                    if (size() == 0)
                        return false;
                    break;

                case ADD_SERIES_TO_ANY:
                    break;
            }
        }

        // A rank-0 leading card has no mask of its own to test. The first ranked card further up
        // the run, found i places after it, is walked back i steps with getPrevCard. Example: for
        // run [0, 0, 7] the 7's mask is stepped back twice. A run with no ranked card tests the
        // constant 999423.
        if (card.rank == 0) {
            if (group.isFoundation && (group.game.gameType != 2))
                return false;
            int masks[] = {999423};
            for (int i = 1; i < count; i++) {
                card = pile.getCard(from + i);
                if ((card != null) && (card.rank != 0)) {
                    masks = new int[] {card.mask};
                    for (int j = i; j > 0; j--)
                        masks = group.addSeries.getPrevCard(masks);
                    break;
                }
            }
            return checkCardMasks(masks, getAddCardMasks());
        }

        return checkCardMask(card.mask, getAddCardMasks());
    }

    /**
     * Single-card form of isEnableAdd without any order or series checks. A series-only group
     * accepts the card only when its series size is 1.
     */
    boolean isEnableAdd(Pile pile, Card card) {
        if ((pile != this) && group.isEnableUse() &&
                (group.addType != ADD_DISABLE) &&
                (size() + 1 <= getMaxSize()) && group.addCondition.Examine(card.mask, number, pile.group, false) &&
                ((size() != 0) || group.addEmptyCondition.Examine(card.mask, number, pile.group, false)) &&
                ((group.addType != ADD_SERIES_ONLY) || (group.addSeriesSize == 1))) {
            if (card.rank == 0)
                return (!group.isFoundation ||
                        (group.game.gameType == 2)) &&
                        checkCardMask(999423, getAddCardMasks());
            else
                return checkCardMask(card.mask, getAddCardMasks());
        }
        return false;
    }

    /**
     * Succeeds when any candidate mask fits any destination mask.
     */
    private boolean checkCardMasks(int[] masks, int[] destMasks) {
        for (int mask : masks)
            if (checkCardMask(mask, destMasks))
                return true;
        return false;
    }

    /**
     * The intersection must keep at least one bit in the 0xf0000 part and one in the 0x3fff part.
     * Example: 0x10004 & 0x10006 = 0x10004 passes, while 0x10004 & 0x20004 = 0x4 fails.
     */
    private boolean checkCardMask(int mask, int[] masks) {
        for (int dest : masks) {
            dest &= mask;
            if (((dest & 0xf0000) != 0) && ((dest & 0x3fff) != 0))
                return true;
        }
        return false;
    }

    /**
     * Builds the masks the next card on this pile may match. An empty array is returned when
     * adding is disabled, and checkCardMask always fails against it.
     */
    private int[] getAddCardMasks() {
        if (group.addType == ADD_DISABLE)
            return new int[0];

        int size = size();
        if (size > 0) {
            Card card = lastCard();
            // A rank-0 or null top card is skipped by finding the nearest ranked card at index i
            // and applying getNextCard size-i times. Example: size 3 with a ranked card at 0
            // applies it once to that card, then twice more. With no ranked card the walk starts
            // from the empty mask at i = -1.
            if ((card == null) || (card.rank == 0)) {
                int masks[] = new int[] {getEmptyAddCardMask()};
                int i;
                for (i = size - 2; i >= 0; i--) {
                    Card c = getCard(i);
                    if ((c != null) && (c.rank != 0)) {
                        masks = group.add.getNextCard(new int[]{c.mask});
                        break;
                    }
                }

                for (i++; i < size; i++)
                    masks = group.add.getNextCard(masks);

                return masks;
            }

            return group.add.getNextCard(new int[] {card.mask});
        }

        return new int[] {getEmptyAddCardMask()};
    }

    /**
     * Starts from the addEmptyType base, then drops each of the 14 low bits that addEmptyCondition
     * rejects when tested alone with the 0xf0000 part. The TABLEAU_ANY_CARD_TO_EMPTY customization
     * can replace all this, and the result is always cut down to the pack's availableCards.
     */
    private int getEmptyAddCardMask() {
        int result = 0;

        if (group.addType > ADD_DISABLE) {
            switch (group.addEmptyType) {
                case ADD_EMPTY_DISABLE:
                    result = 0;
                    break;

                case ADD_EMPTY_ANY:
                    result = 999423;
                    break;

                case ADD_EMPTY_FIXED:
                    result = group.addEmptyCard;
                    break;
            }

            if (!(group.addEmptyCondition instanceof ConditionEmpty)) {
                for (int i = 1; i < 16384; i <<= 1) {
                    if (((i & result) != 0) &&
                            !group.addEmptyCondition.Examine((0xf0000 & result) | i, number, null, false))
                        result &= ~i;
                }
            }

            // The override applies to non-foundation piles unless the fixed empty card's 0x3fff
            // part is exactly 1.
            if (((group.game.getCustomization() & Customization.TABLEAU_ANY_CARD_TO_EMPTY.MASK) != 0) &&
                    !group.isFoundation &&
                    ((group.addEmptyCard & 0x3fff) != 1))
                result = 999423;
        }

        return group.game.pack.availableCards & result;
    }

    /**
     * Looks for the best single card or run among all non-foundation piles to move onto this pile,
     * then performs it. In one-suit mode only an empty pile plays, taking suits[number %
     * suits.length]; for example pile 5 with 4 suits uses suits[1].
     */
    boolean autoplay(MoveMemory memory, boolean playWithLocked, GameAction action,
                     boolean needIncreaseMove, boolean playOneSuit) {
        Game game = group.game;
        int suit = -1;
        if (playOneSuit) {
            if (size() > 0)
                return false;
            int[] suits = game.pack.suits;
            if (suits.length == 0)
                return false;
            suit = suits[number % suits.length];
        }

        autoplayData.reset(playWithLocked);
        if (autoplayData.srcPile == null) {
            for (Pile pile : game.notFoundations) {
                if (pile.size() > 0) {
                    int size = pile.size();
                    // This local shadows the pile field number and counts down from the top card
                    // as longer runs are tried.
                    int number = size - 1;
                    switch (pile.group.removeType) {
                        case REMOVE_ANY_ONE:
                            for (int i = 0; i < size; i++)
                                autoplayData.setPile(pile, number--, 1, suit);
                            break;

                        case REMOVE_ONE_OR_SERIES:
                            if (group.addType == Pile.ADD_ONE_ONLY) {
                                autoplayData.setPile(pile, number--, 1, suit);
                                break;
                            }

                            // Reached for ADD_DISABLE, so such piles receive no runs from this
                            // source.
                            if (group.addType <= Pile.ADD_ONE_ONLY)
                                break;

                            // Tries runs of growing length from the top, stopping at the first
                            // length that setPile rejects because a card is closed, not removable
                            // or of the wrong suit.
                            for (int i = 1; i <= pile.size(); i++) {
                                if (!autoplayData.setPile(pile, number--, i, suit))
                                    break;
                            }
                            break;

                        case Pile.REMOVE_LAST_ONLY:
                            autoplayData.setPile(pile, number, 1, suit);
                            break;

                        case Pile.REMOVE_SERIES_ONLY: {
                            int startFrom = pile.size() - pile.group.removeSeriesSize;
                            if ((startFrom >= 0) && (group.addType > Pile.ADD_ONE_ONLY))
                                autoplayData.setPile(pile, startFrom, pile.group.removeSeriesSize, suit);
                            break;
                        }
                    }
                }
            }
        }

        return autoplayData.start(memory, needIncreaseMove, action);
    }

    /**
     * Called on the source pile. Sources that also accept adds score 500, or 600 when the card
     * under the moved one is closed; other sources score 200 or 100. The source size is added, so
     * for example 8 cards over a closed card scores 608.
     */
    private int getAutoplayPriority(Pile dest, int number) {
        int result;
        if (group.addType != ADD_DISABLE) {
            result = 500;
            if (number > 0) {
                Card under = getCard(number - 1);
                if ((under != null) && !under.isOpened)
                    result = 600;
            }
        } else {
            result = group.isEmptySource ? 200 : 100;
        }

        // With several foundation groups, an empty destination scores 0 when another pile in its
        // group already starts with the same suit.
        if ((dest.size() == 0) && (group.game.getFoundationGroupCount() > 1)) {
            Card card = getCard(number);
            if (card != null)
                for (Pile pile : dest.group.piles)
                    if ((pile != dest) && (pile.size() > 0)) {
                        Card first = pile.firstCard();
                        if ((first != null) && (first.suit == card.suit))
                            result = 0;
                    }
        }

        return result + size();
    }

    /**
     * Ranks a move onto this pile from 0 to 9, higher meaning preferred. A single rank-0 card
     * scores highest when the empty mask's low 16 bits equal exactly 1.
     */
    int getAddPriority(Pile source, int number, int count) {
        Card moveCard = source.getCard(number);
        if ((count == 1) && (moveCard != null) && (moveCard.rank == 0)
                && ((getEmptyAddCardMask() & 0xffff) == 1))
            return 9;

        if (group.isFoundation) {
            if (source.isFoundation() && (group == source.group))
                return (size() > 0) ? 3 : 2; //перемещение фундамента в фундамент

                return 8; //добавление в фундамент
        } else { //не фундамент
            if (size() == 0) {
                if ((count == source.size()) && (group == source.group))
                    return 1; //все карты помещаются в пустой столбик

                return source.isFoundation() ? 4 : 5; //Добавление в пустой столбик
            }

            Card lastMatchCard = lastCard();

            if ((moveCard != null) && (lastMatchCard != null))
                return (moveCard.suit == lastMatchCard.suit) ? 7 : 6;
        }

        return 0;
    }

    /**
     * The smaller of the group cap and the cap that addCondition computes for this pile.
     */
    private int getMaxSize() {
        return Math.min(group.getMaxSize(), group.addCondition.getMaxSize(this));
    }

    /**
     * Counts how many top cards could be moved here one by one by actually moving them, then
     * moving the same number back. Each reverse move returns cards to their original order.
     * Example: moving 4 cards whose last one is rank 0 gives 3. Moving 3 cards whose top two are
     * rank 0 gives 1, which is reported as 0 because only counts above 1 are returned.
     */
    int getSequentiallyAddCount(Pile source) {
        int count = 0;
        while ((source.size() > 0) && source.isEnableRemove(source.size() - 1, 1) &&
                isEnableAdd(source, source.size() - 1, 1)) {
            Card card = source.moveLastTo(this);
            if (card != null)
                count++;
        }

        int nonRankCount = 0;
        int cardNumber = size() - 1;
        for (int i = 0; i < count; i++) {
            Card card = getCard(cardNumber);
            if ((card == null) || (card.rank == 0))
                nonRankCount++;
            else
                break;
            cardNumber--;
        }

        for (int i = 0; i < count; i++)
            moveLastTo(source);

        // When every moved card has rank 0, the full count is kept.
        if (nonRankCount < count)
            count -= nonRankCount;

        return (count > 1) ? count : 0;
    }

    /**
     * Decides whether cardCount top cards of source can reach this pile through the other empty
     * piles used as temporary holders. The run must be open and ordered for group.add, and its
     * lead card must be accepted here.
     */
    boolean isEnableComplexAdd(Pile source, int cardCount) {
        if ((group.addType == ADD_DISABLE) || (getMaxSize() < size() + cardCount))
            return false;

        int srcSize = source.size();
        int from = srcSize - cardCount;

        for (int i = from; i < srcSize; i++) {
            Card c = source.getCard(i);
            if ((c == null) || !c.isOpened)
                return false;
        }

        Card card = source.getCard(from);
        if ((card != null) && (card.rank == 0)) {
            int masks[] = {999423};
            for (int i = from + 1; i < srcSize; i++) {
                card = source.getCard(i);
                if ((card != null) && (card.rank != 0)) {
                    masks = new int[] {card.mask};
                    for (int j = i; j > from; j--)
                        masks = group.add.getPrevCard(masks);
                    break;
                }
            }

            if (!checkCardMasks(masks, getAddCardMasks()))
                return false;
        }

        if (!isEnableAdd(source, from, 1) ||
                !group.add.testOrder(source, from, cardCount, !group.isFoundation))
            return false;

        Pile[] allPiles = group.game.piles;
        int movePileCount = 0;
        int seriesMovePileCount = 0;

        for (Pile pile : allPiles)
            if ((pile != source) && (pile != this))
                switch (pile.getComplexMovePileType()) {
                    case COMPLEX_TYPE_SERIES:
                        seriesMovePileCount++;
                        break;

                    case COMPLEX_TYPE_ONLY_ONE:
                        movePileCount++;
                        break;
                }

        // With no single-card holder, one series holder is used as a single-card holder instead.
        if (movePileCount == 0) {
            movePileCount++;
            seriesMovePileCount--;
        }

        if (movePileCount + seriesMovePileCount >= cardCount - 1)
            return true;

        // Example: 1 single and 2 series holders carry 1 + 2*1 + 2*2 = 7 extra cards, so up to 8
        // move. The direct test above already allows 4.
        int maxCount = 0;
        if ((movePileCount + seriesMovePileCount >= 2) && (seriesMovePileCount > 0)) {
            maxCount = movePileCount;
            for (int i = 1; i <= seriesMovePileCount; i++)
                maxCount += (movePileCount + 1) * i;
        }

        return maxCount >= cardCount - 1;
    }

    /**
     * Classifies this pile as a temporary holder for complex moves. Only an empty pile can hold
     * cards, and whether it holds one card or a series depends on its remove, add and empty-add
     * rules.
     */
    int getComplexMovePileType() {
        Game game = group.game;

        if (size() > 0)
            return COMPLEX_TYPE_DISABLE;

        if (group.removeType == REMOVE_DISABLE)
            return group.isFoundation && ((game.getCustomization() & Customization.FOUNDATION_ENABLE_REMOVE.MASK) != 0) ?
                    COMPLEX_TYPE_SERIES :
                    COMPLEX_TYPE_DISABLE;

        if ((group.removeType == REMOVE_SERIES_ONLY) || (group.addType == ADD_DISABLE) ||
                (group.addType == ADD_SERIES_ONLY))
            return COMPLEX_TYPE_DISABLE;

        if (group.addEmptyType == ADD_EMPTY_DISABLE)
            return !group.isFoundation && ((game.getCustomization() & Customization.TABLEAU_ANY_CARD_TO_EMPTY.MASK) != 0) ?
                    COMPLEX_TYPE_SERIES :
                    COMPLEX_TYPE_DISABLE;

        // A pile that accepts any card when empty, or whose fixed empty card covers every
        // available bit of 0xf3ffe, is a series holder. When its cap is below the pack's maximum
        // it holds only one card.
        int allSuits = game.pack.availableCards & 0xf3ffe;
        if ((group.addEmptyType != ADD_EMPTY_FIXED) || ((group.addEmptyCard & allSuits) == allSuits))
            return (getMaxSize() < game.pack.getMaxSize()) ?
                    COMPLEX_TYPE_ONLY_ONE :
                    COMPLEX_TYPE_SERIES;

        return  !group.isFoundation &&
                ((game.pack.availableCards & 0x3fff) != 1) &&
                ((game.getCustomization() & Customization.TABLEAU_ANY_CARD_TO_EMPTY.MASK) != 0) ?
                COMPLEX_TYPE_SERIES :
                COMPLEX_TYPE_DISABLE;
    }

    /**
     * Refills variants with every removable start and count. The REMOVE_DISABLE foundation case
     * skips isEnableRemove, and runs grow from the top until the first length that fails.
     */
    boolean getAllRemoveVariants(Vector<MoveVariant> variants) {
        variants.clear();
        int size = size();
        if (size > 0) {
            int count;
            switch (group.removeType) {
                case REMOVE_DISABLE:
                    if (((group.game.getCustomization() & Customization.FOUNDATION_ENABLE_REMOVE.MASK) != 0) &&
                            group.isFoundation)
                        variants.add(new MoveVariant(size - 1, 1));
                    break;

                case REMOVE_LAST_ONLY:
                    if (isEnableRemove(size - 1, 1))
                        variants.add(new MoveVariant(size - 1, 1));
                    break;

                case REMOVE_ANY_ONE:
                    for (int i = 0; i < size(); i++)
                        if (isEnableRemove(i, 1))
                            variants.add(new MoveVariant(i, 1));
                    break;

                case REMOVE_ONE_OR_SERIES:
                    for (int i = size - 1; i >= 0; i--) {
                        count = size - i;
                        if (isEnableRemove(i, count))
                            variants.add(new MoveVariant(i, count));
                        else
                            break;
                    }
                    break;

                case REMOVE_SERIES_ONLY:
                    count = group.removeSeriesSize;
                    int number = size - count;
                    if ((number >= 0) && isEnableRemove(number, count))
                        variants.add(new MoveVariant(number, count));
                    break;
            }
        }

        return !variants.isEmpty();
    }

    /**
     * Filters the source's removal variants in place, advancing the index only when a variant is
     * kept. On a start move it then adds SEQUENTIALLY variants for 2 to the sequential count and
     * COMPLEX variants for every length that isEnableComplexAdd accepts.
     */
    boolean getAllAddVariants(Pile source, Vector<MoveVariant> variants, boolean isStartMove) {
        if (source.getAllRemoveVariants(variants)) {
            int i = 0;
            while (i < variants.size()) {
                MoveVariant variant = variants.get(i);
                if (isEnableAdd(source, variant.number, variant.count))
                    i++;
                else
                    variants.remove(i);
            }
        }

        if (!isStartMove)
            return !variants.isEmpty();

        int srcSize = source.size();
        // This temporarily moves cards between the two piles and then restores them, so both piles
        // must not be read in between.
        int maxSequentiallyCount = getSequentiallyAddCount(source);
        for (int i = 2; i <= maxSequentiallyCount; i++)
            variants.add(new MoveVariant(MoveVariant.Type.SEQUENTIALLY, srcSize - i, i));

        switch (source.group.removeType) {
            case REMOVE_LAST_ONLY:
            case REMOVE_ONE_OR_SERIES:
                for (int i = 2; i <= srcSize; i++)
                    if (isEnableComplexAdd(source, i))
                        variants.add(new MoveVariant(MoveVariant.Type.COMPLEX, srcSize - i, i));
                break;
        }

        return !variants.isEmpty();
    }

    /**
     * On an empty pile that accepts adds this is the area shared with the placeholder; for example
     * a shift of 20 and 10 on a 100 by 150 card gives 80*140 = 11200. Otherwise the overlaps with
     * each card are summed.
     */
    int getOverlapping(Card card) {
        CardData cardData = group.game.getCardData();
        int result = 0;
        if (cardData != null) {
            if (size() == 0) {
                if ((group.addType != ADD_DISABLE) && (card.xPos < xPos + cardData.width) &&
                        (xPos < card.xPos + cardData.width) && (card.yPos < yPos + cardData.height) &&
                        (yPos < card.yPos + cardData.height))
                    result = (cardData.width - Math.abs(xPos - card.xPos)) *
                            (cardData.height - Math.abs(yPos - card.yPos));
            } else {
                for (Card c : this)
                    result += c.getOverlapping(card, cardData);
            }
        }
        return result;
    }

    /**
     * Hit test: an empty pile answers only inside its placeholder and only if it accepts adds. A
     * non-empty pile asks each card.
     */
    boolean isBelong(int x, int y) {
        CardData cardData = group.game.getCardData();
        if (cardData != null) {
            if (size() == 0)
                return (group.addType != ADD_DISABLE) && (xPos <= x) && (x < xPos + cardData.width) &&
                        (yPos <= y) && (y < yPos + cardData.height);
            else for (Card c : this)
                if (c.isBelong(x, y, cardData))
                    return true;
        }

        return false;
    }

    /**
     * Falls back to the pile origin when there is no top card.
     */
    int getLastCardCenterX(CardData data) {
        Card card = lastCard();
        return (card != null) ? card.xPos + data.width / 2 : xPos + data.width / 2;
    }

    int getLastCardCenterY(CardData data) {
        Card card = lastCard();
        return (card != null) ? card.yPos + data.height / 2 : yPos + data.height / 2;
    }

    /**
     * Distance between the two piles' start positions, not between their top cards.
     */
    double getDistanceTo(Pile pile) {
        int dx = xPos - pile.xPos;
        int dy = yPos - pile.yPos;

        return Math.sqrt(dx * dx + dy * dy);
    }

    void setDealCompleted() {
        isDealComplete = true;
    }

    /**
     * Holds the best autoplay candidate found so far for the enclosing destination pile, then
     * performs that move.
     */
    private final class AutoplayData {
        Pile srcPile;
        boolean isIgnoreLock;
        int number;
        int count;
        int priority;

        /**
         * Returns true when the card is open, removable and of the requested suit, so autoplay
         * keeps scanning; locked cards and suit clashes still return true. A candidate replaces
         * the stored one only with strictly higher priority, so the first of equal candidates
         * wins.
         */
        boolean setPile(Pile pile, int number, int count, int suit) {
            Card card = pile.getCard(number);
            if ((card != null) && card.isOpened && pile.isEnableRemove(number, count) &&
                    (suit < 0 || (card.suit == suit))) {
                if (!card.isLocked || isIgnoreLock) {
                    // Unless equal-suit autoplay is on, an empty destination skips a card whose
                    // suit already begins another pile of this group.
                    if (size() == 0 && !group.game.isEqualSuitAutoplay()) {
                        for (Pile to : group.piles) {
                            if (to != Pile.this && to.size() > 0) {
                                Card dest = to.firstCard();
                                if (dest != null && card.suit == dest.suit)
                                    return true;
                            }
                        }
                    }
                    if (isEnableAdd(pile, number, count)) {
                        int pilePriority = pile.getAutoplayPriority(Pile.this, number);
                        if (srcPile == null || pilePriority > priority) {
                            srcPile = pile;
                            priority = pilePriority;
                            this.number = number;
                            this.count = count;
                        }
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Moves the chosen run or card directly or through the game's animated move and records it
         * in memory. memory must be non-null whenever a candidate was found.
         */
        boolean start(MoveMemory memory, boolean needIncreaseMove, GameAction moveAction) {
            if (srcPile == null)
                return false;

            if (count > 1) {
                if (moveAction == null) {
                    CardList list = srcPile.removeLast(count);
                    // Uses the number of cards actually removed, in case fewer than count came
                    // back.
                    count = list.size();
                    if (count == 0)
                        return false;
                    append(list);
                    group.game.needCorrect();
                } else if (!group.game.moveCards(srcPile, Pile.this, count, moveAction))
                    return false;

                if (needIncreaseMove)
                    memory.increaseMoveNumber();

                memory.addSeriesCardMove(srcPile, Pile.this, count);
            } else {
                if (moveAction == null) {
                    // Single cards may come from any index, which is needed for REMOVE_ANY_ONE
                    // sources.
                    Card card = srcPile.remove(number);
                    if (card == null)
                        return false;
                    append(card);
                    group.game.needCorrect();
                } else if (!group.game.moveCard(srcPile, number, Pile.this, size(), moveAction))
                    return false;

                if (needIncreaseMove)
                    memory.increaseMoveNumber();

                memory.addOneCardMove(srcPile, number, Pile.this);
            }

            return true;
        }

        /**
         * Clears the stored candidate so each autoplay call starts fresh, with the lock handling
         * set for that call.
         */
        void reset(boolean playWithLocked) {
            this.isIgnoreLock = playWithLocked;
            priority = 0;
            count = 0;
            number = 0;
            srcPile = null;
        }
    }
}
