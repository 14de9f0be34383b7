/*
 * Tests a single rule in a solitaire game definition against a proposed card move: the size of the
 * pack or of a pile, whether a card exists, a card at a set position, whether the top card is face
 * up, the order of cards in a pile, or the source group. One constructor decodes the rule from the
 * game's BitStack, and the other builds it from a few public type codes. Both store a private
 * check kind, and Examine switches on it. getTestPile turns a direct or relative pile number into
 * the pile being tested, and getMaxSize reports a capacity limit taken from "smaller than" size
 * rules.
 */
package com.telsafen.android.solitaires;

public final class ConditionElement extends Condition
{
    /**
     * Public type codes accepted by the second constructor; it maps each one to an internal CHECK_
     * kind below, and any other code becomes CHECK_FAIL.
     */
    public final static int CONDITION_TYPE_SIZE = 0;

    final static int CONDITION_TYPE_ASCENDING_ORDER = 1,
            CONDITION_TYPE_DESCENDING_ORDER = 2,
            CONDITION_TYPE_SOURCE = 3;

    /**
     * Internal check kinds; the BitStack constructor reads these as a 3-bit value, so they must
     * stay within 0..7.
     */
    private final static int CHECK_CARD = 0,
            CHECK_PILE_SIZE = 1,
            CHECK_PACK_SIZE = 2,
            CHECK_IS_CARD_EXISTS = 3,
            CHECK_CARDS_ORDER = 4,
            CHECK_IS_LAST_CARD_OPENED = 5,
            CHECK_SOURCE = 6,
            CHECK_FAIL = 7; // Выдаёт всегда результат false

    /**
     * Comparison used by the size checks; an unrecognized value makes Examine return false.
     */
    private final static int SIZE_EQUAL = 0,
            SIZE_LESS = 1,
            SIZE_MORE = 2;

    /**
     * Sentinel pile numbers for the second constructor: they request a pile relative to the one
     * being examined (same, +1, -1) instead of a fixed index.
     */
    public final static int RELATIVE_PILE_NUMBER = -1,
            ONE_MORE_PILE_NUMBER = -2,
            ONE_LESS_PILE_NUMBER = -3;

    /**
     * Two-bit pile-number modes read from the BitStack; any value not listed falls to the direct
     * case.
     */
    private final static int PILE_NUMBER_DIRECT = 0,
            PILE_NUMBER_RELATIVE = 1,
            PILE_NUMBER_RELATIVE_MORE = 2,
            PILE_NUMBER_RELATIVE_LESS = 3;

    private final int type;
    private final int sizeType;
    private final int groupNumber;
    /**
     * Either a fixed pile index or, when isDirectPileNumber is false, an offset added to the pile
     * number that Examine receives.
     */
    private final int pileNumber;
    private final boolean isDirectPileNumber;
    private final int size;
    private final boolean isCardFromEnd;
    private final int cardNumber;
    private final CardOrder cardRule;
    private final Game game;

    /**
     * The fields are decoded strictly in stream order: type, then group (unless pack size), then
     * pile mode and number, then per-type data. Changing the order of reads would desynchronize
     * every field that follows in the game definition.
     */
    ConditionElement(Game game, BitStack stack)
    {
        this.game = game;
        type = stack.getInt(3);

        // A pack-size check does not look at any pile, so no group or pile bits are stored for it
        // and the fields get fixed zeros.
        if(type == CHECK_PACK_SIZE) {
            isDirectPileNumber = true;
            pileNumber = 0;
            groupNumber = 0;
        } else {
            groupNumber = stack.getInt(game.indexSize);

            // The source check compares groups only, so no pile bits follow the group number.
            if(type == CHECK_SOURCE) {
                isDirectPileNumber = true;
                pileNumber = 0;
            } else {
                switch(stack.getInt(2)) {
                    case PILE_NUMBER_RELATIVE :
                        isDirectPileNumber = false;
                        pileNumber = 0;
                        break;

                    case PILE_NUMBER_RELATIVE_MORE :
                        isDirectPileNumber = false;
                        pileNumber = stack.getIntF(4, 10);
                        break;

                    case PILE_NUMBER_RELATIVE_LESS :
                        isDirectPileNumber = false;
                        pileNumber = -stack.getIntF(4, 10);
                        break;

                    default :
                        isDirectPileNumber = true;
                        pileNumber = stack.getIntF(4, 10);
                        break;
                }
            }
        }

        // Finals can be assigned only once, so the per-type values go into locals with neutral
        // defaults and are copied to the fields after the switch. Kinds not listed below, such as
        // the last-card-opened check, read no further bits.
        CardOrder rule = null;
        boolean isFromEnd = false;
        int number = 0;
        int sType = 0;
        int size = 0;

        switch(type) {
            case CHECK_PILE_SIZE :
            case CHECK_PACK_SIZE :
                sType = stack.getInt(1,2);
                // When the flag is clear no size bits are stored and size stays 0; otherwise the
                // stored value is offset by one, so a stored 0 means size 1.
                if(stack.getFlag()) {
                    size = stack.getIntF(4, 13) + 1;
                }
                break;

            case CHECK_IS_CARD_EXISTS :
            case CHECK_CARDS_ORDER :
                rule = new CardOrder(game, stack);
                break;

            case CHECK_CARD :
                // Read order here is flag, position, then the card rule.
                isFromEnd = stack.getFlag();
                number = stack.getInt(1,6);
                rule = new CardOrder(game, stack);
                break;
        }

        cardNumber = number;
        sizeType = sType;
        this.size = size;
        isCardFromEnd = isFromEnd;
        cardRule = rule;
    }

    public ConditionElement(Game game, int type, int size, int groupNumber, int pileNumber)
    {
        this.game = game;
        this.groupNumber = groupNumber;
        // Example: ONE_MORE_PILE_NUMBER becomes a relative offset of +1, so examining pile 2 tests
        // pile 3. Any other negative value is treated as relative offset 0, meaning the examined
        // pile itself.
        switch(pileNumber) {
            case ONE_LESS_PILE_NUMBER :
                this.pileNumber = -1;
                isDirectPileNumber = false;
                break;
            case ONE_MORE_PILE_NUMBER :
                this.pileNumber = 1;
                isDirectPileNumber = false;
                break;
            case RELATIVE_PILE_NUMBER :
                isDirectPileNumber = false;
                this.pileNumber = 0;
                break;
            default:
                if(pileNumber < 0) {
                    isDirectPileNumber = false;
                    this.pileNumber = 0;
                } else {
                    isDirectPileNumber = true;
                    this.pileNumber = pileNumber;
                }
                break;
        }

        CardOrder rule = null;

        // Both order types use a one-step rank rule; the meaning of the two trailing CardOrder
        // arguments is defined by CardOrder.
        switch(type) {
            case CONDITION_TYPE_ASCENDING_ORDER :
                this.type = CHECK_CARDS_ORDER;
                rule = new CardOrder(game, CardOrder.CUSTOM_RANK_UP, 1, true);
                this.size = 0;
                break;

            case CONDITION_TYPE_DESCENDING_ORDER :
                this.type = CHECK_CARDS_ORDER;
                rule = new CardOrder(game, CardOrder.CUSTOM_RANK_DOWN, 1, true);
                this.size = 0;
                break;

            // sizeType is fixed at 0 further down, so a size condition built here always compares
            // with SIZE_EQUAL.
            case CONDITION_TYPE_SIZE :
                this.type = CHECK_PILE_SIZE;
                this.size = size;
                break;

            case CONDITION_TYPE_SOURCE :
                this.type = CHECK_SOURCE;
                this.size = 0;
                break;

            default :
                this.type = CHECK_FAIL;
                this.size = 0;
                break;
        }

        sizeType = 0;
        cardNumber = 0;
        isCardFromEnd = false;
        cardRule = rule;
    }

    /**
     * Resolves the pile to test. A relative rule adds its offset to the caller's pile number, and
     * a direct rule ignores the argument. Example: offset +1 on pile 3 of a group with 4 piles
     * gives index 4, which is out of range, so the method returns null. A null group also gives
     * null.
     */
    private Pile getTestPile(int pileNumber)
    {
        PileGroup group = game.groups[groupNumber];
        if(group != null) {
            if(!isDirectPileNumber)
                pileNumber += this.pileNumber;
            else
                pileNumber = this.pileNumber;

            if((pileNumber >= 0) && (pileNumber < group.piles.length))
                return group.piles[pileNumber];
        }

        return null;
    }

    /**
     * checkRank is used only by the equal-size check. For most pile-based kinds, a rule whose pile
     * cannot be resolved passes.
     */
    @Override
    boolean Examine(int card, int pileNumber, PileGroup group, boolean checkRank)
    {
        PileGroup testGroup = game.groups[groupNumber];

        switch(type) {
            case CHECK_PACK_SIZE :
                switch(sizeType) {
                    case SIZE_EQUAL :
                        return game.pack.size() == size;
                    case SIZE_LESS :
                        return game.pack.size() < size;
                    case SIZE_MORE :
                        return game.pack.size() > size;
                    default :
                        return false;
                }

            case CHECK_PILE_SIZE : {
                Pile pile = getTestPile(pileNumber);
                if(pile == null)
                    return true;

                switch(sizeType) {
                    case SIZE_EQUAL : {
                        boolean result = (pile.size() == size);
                        // With checkRank set, a "size equals 0" test also passes when every card
                        // in the pile has rank 0, so such cards are treated as if the pile were
                        // empty.
                        if (!result && checkRank && (size == 0)) {
                            for (Card pileCard : pile) {
                                if (pileCard.rank != 0)
                                    return false;
                            }
                            return true;
                        }

                        return result;
                    }
                    case SIZE_LESS :
                        return pile.size() < size;
                    case SIZE_MORE :
                        return pile.size() > size;
                    default :
                        return false;
                }
            }

            case CHECK_IS_CARD_EXISTS: {
                Pile pile = getTestPile(pileNumber);
                if(pile == null)
                    return true;

                // Passes if any card in the tested pile has a successor, under cardRule, that
                // matches the candidate card mask.
                for(Card pileCard : pile) {
                    int[] next = cardRule.getNextCard(new int[]{pileCard.mask});
                    for(int nextMask : next) {
                        int result = (nextMask & card);
                        // both a suit bit and a rank bit have to match
                        if ((result & 0xf0000) != 0 && (result & 0x3fff) != 0)
                            return true;
                    }
                }

                return false;
            }

            case CHECK_CARD : {
                Pile pile = getTestPile(pileNumber);
                if(pile == null)
                    return true;

                // Example: pile of 5 cards, cardNumber 1, counted from the end, gives index 5 - 1
                // - 1 = 3. A position past the pile's size fails.
                if(cardNumber < pile.size()){
                    Card pileCard = pile.getCard(isCardFromEnd? pile.size() - 1 - cardNumber : cardNumber);
                    if(pileCard == null)
                        return false;

                    // The match runs backwards: the candidate card's predecessors under the rule
                    // must match the card at that position.
                    int[] next = cardRule.getPrevCard(new int[]{card});
                    for(int nextMask : next) {
                        int result = (nextMask & pileCard.mask);
                        // both a suit bit and a rank bit have to match
                        if ((result & 0xf0000) != 0 && (result & 0x3fff) != 0)
                            return true;
                    }
                }
                return false;
            }

            case CHECK_IS_LAST_CARD_OPENED : {
                Pile pile = getTestPile(pileNumber);
                if(pile == null)
                    return true;

                Card lastCard = pile.lastCard();
                return (lastCard == null) || lastCard.isOpened;
            }

            case CHECK_CARDS_ORDER : {
                Pile pile = getTestPile(pileNumber);
                // A missing pile, or one with fewer than two cards, counts as ordered. Otherwise
                // every card must be face up.
                if((pile == null) || (pile.size() < 2))
                    return true;

                Card cur = pile.firstCard();
                if(cur == null)
                    return false;

                if (!cur.isOpened)
                    return false;

                int[] current = {cur.mask};
                int[] next = cardRule.getNextCard(current);
                for (int i = 1; i < pile.size(); i++) {
                    Card pileCard = pile.getCard(i);
                    if (pileCard == null)
                        return false;

                    if (!pileCard.isOpened)
                        return false;

                    int mask = pileCard.mask;
                    boolean correct = false;

                    // Each card's mask must be fully contained in one of the expected masks, which
                    // is stricter than the one-suit-bit, one-rank-bit overlap used above.
                    for (int n : next) {
                        if((n & mask) == mask) {
                            correct = true;
                            break;
                        }
                    }

                    if(!correct)
                        return false;

                    // A card of rank 0 does not become the new reference. Instead the expected set
                    // is advanced one more step from the previous set, so the card after it is
                    // checked one rank further on.
                    if(pileCard.rank != 0) {
                        current[0] = pileCard.mask;
                        next = cardRule.getNextCard(current);
                    } else {
                        next = cardRule.getNextCard(next);
                    }
                }

                return true;
            }

            // Passes when the move comes from the configured group, or when either group is
            // unknown.
            case CHECK_SOURCE :
                return ((group == testGroup) || (testGroup == null) || (group == null));

            // Also covers CHECK_FAIL, which has no case of its own.
            default :
                return false;
        }
    }

    /**
     * Returns this rule's size as the pile's capacity only for a "smaller than" pile-size rule
     * aimed at this pile. Otherwise it returns the pack's maximum, so the rule imposes no limit of
     * its own.
     */
    @Override
    int getMaxSize(Pile pile)
    {
        return isMaxSizeCondition(pile)? size : game.pack.getMaxSize();
    }

    private boolean isMaxSizeCondition(Pile pile)
    {
        // The pile counts as targeted when resolving its own number through getTestPile gives back
        // the same object, which holds for a direct rule naming it or a relative rule with offset
        // 0.
        return (type == CHECK_PILE_SIZE) && (pile == getTestPile(pile.number)) && (sizeType == SIZE_LESS);
    }
}
