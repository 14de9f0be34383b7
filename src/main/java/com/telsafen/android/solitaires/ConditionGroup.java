/*
 * Combines child conditions with either AND or OR, depending on isTrueAll, and answers Examine by
 * asking each child in order and stopping at the first answer that settles the result. Groups are
 * either read from a BitStack, possibly nested one level deep, or built in code. The built forms
 * are foundation-finish rules, source-or-empty-cells rules, and blank groups whose slots are
 * filled through setCondition.
 */
package com.telsafen.android.solitaires;

public final class ConditionGroup extends Condition
{
    // Условия для вычисления разрешения собрать все карты
    public final static int CONDITION_FINISH_FOUNDATION_ASCENDING = 1; // По возрастанию
    public final static int CONDITION_FINISH_FOUNDATION_DESCENDING = 2; // По убыванию

    private final Condition[] conditions;
    /**
     * When true, every child must pass; when false, one passing child is enough.
     */
    private final boolean isTrueAll;

    ConditionGroup(Game game, BitStack stack, int count, boolean advancedGroup)
    {
        // The AND/OR flag is read before any child, so the children's data follows it in the
        // stream.
        isTrueAll = stack.getFlag();
        conditions = new Condition[count];
        if(advancedGroup) {
            for (int i = 0; i < count; i++) {
                // In an advanced group, a size of one reads a single element and any larger size
                // reads a flat group of that many elements.
                int size = stack.getInt(3, 5) + 1;
                if(size == 1)
                    conditions[i] = new ConditionElement(game, stack);
                else
                    conditions[i] = new ConditionGroup(game, stack, size, false);
            }
        } else {
            for (int i = 0; i < count; i++)
                conditions[i] = new ConditionElement(game, stack);
        }
    }

    public ConditionGroup(Game game, int type, int groupNumber, boolean isFreeCell)
    {
        conditions = new Condition[2];

        // In free-cell mode the pile passes if its size condition has value 0, or if it passes the
        // same foundation rule built in the non-free-cell branch.
        if(isFreeCell) {
            isTrueAll = false;
            conditions[0] = new ConditionElement(game, ConditionElement.CONDITION_TYPE_SIZE, 0, groupNumber, ConditionElement.RELATIVE_PILE_NUMBER);
            conditions[1] = new ConditionGroup(game, type, groupNumber, false);
        } else {
            isTrueAll = true;
            // Both a size condition with value 13 and an order condition must pass for the pile.
            conditions[0] = new ConditionElement(game, ConditionElement.CONDITION_TYPE_SIZE, 13, groupNumber, ConditionElement.RELATIVE_PILE_NUMBER);
            int conditionType =  (type == CONDITION_FINISH_FOUNDATION_ASCENDING)?
                    ConditionElement.CONDITION_TYPE_ASCENDING_ORDER  : ConditionElement.CONDITION_TYPE_DESCENDING_ORDER;
            conditions[1] = new ConditionElement(game, conditionType, 0, groupNumber, ConditionElement.RELATIVE_PILE_NUMBER);
        }
    }

    public ConditionGroup(Game game, int groupNumber, int numberOfCells)
    {
        conditions = new Condition[2];

        isTrueAll = false;
        // Passes if the source condition holds or if the cell size conditions hold; with several
        // cells, all of their size conditions must hold together.
        conditions[0] = new ConditionElement(game, ConditionElement.CONDITION_TYPE_SOURCE, 0, groupNumber, ConditionElement.RELATIVE_PILE_NUMBER);
        if(numberOfCells > 1) {
            ConditionGroup group = new ConditionGroup(numberOfCells, true);
            for(int i = 0; i < numberOfCells; i++)
                group.setCondition(i, new ConditionElement(game, ConditionElement.CONDITION_TYPE_SIZE, 0, groupNumber, i));
            conditions[1] = group;
        } else
            conditions[1] = new ConditionElement(game, ConditionElement.CONDITION_TYPE_SIZE, 0, groupNumber, 0);
    }

    /**
     * The slots start as null and must be filled through setCondition before Examine runs.
     */
    public ConditionGroup(int size, boolean trueAll)
    {
        conditions = new Condition[size];
        isTrueAll = trueAll;
    }

    public void setCondition(int index, Condition condition)
    {
        // Out-of-range indices are ignored silently.
        if((index < 0) || (index >= conditions.length))
            return;

        conditions[index] = condition;
    }

    @Override
    boolean Examine(int card, int pileNumber, PileGroup group, boolean checkRank)
    {
        // The AND branch returns false at the first failing child, and the OR branch returns true
        // at the first passing one, so later children are not examined.
        if(isTrueAll) {
            for(Condition condition : conditions) {
                if(!condition.Examine(card, pileNumber, group, checkRank))
                    return false;
            }
            return true;
        } else {
            for(Condition condition : conditions) {
                if(condition.Examine(card, pileNumber, group, checkRank))
                    return true;
            }
            return false;
        }
    }
}
