/*
 * Base type for rules that decide whether a card may be used at a pile. Load reads a tree of these
 * rules from a BitStack, choosing between a single element and a flat or nested group.
 */
package com.telsafen.android.solitaires;

public abstract class Condition
{
    static Condition Load(Game game, BitStack stack)
    {
        // A count of one means one level of elements follows, and a larger count means a group
        // whose members may themselves be groups.
        int count = stack.getInt(1, 3) + 1;
        switch(count) {
            case 0 : return new ConditionEmpty();
            case 1 :  {
                int elementCount = stack.getInt(3, 5) + 1;
                switch(elementCount) {
                    case 0 : return new ConditionEmpty();
                    case 1 : return new ConditionElement(game, stack);
                    default: return new ConditionGroup(game, stack, elementCount, false);
                }
            }
            default : return new ConditionGroup(game, stack, count, true);
        }
    }

    abstract boolean Examine(int card, int pileNumber, PileGroup group, boolean checkRanks);
    /**
     * By default no size limit applies.
     */
    int getMaxSize(Pile pile) {return Integer.MAX_VALUE;}
}
