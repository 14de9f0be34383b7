/*
 * A rule that accepts every card at every pile.
 */
package com.telsafen.android.solitaires;

final class ConditionEmpty extends Condition
{
	@Override
	boolean Examine(int card, int pileNumber, PileGroup group, boolean checkRank)
	{
		return true;
	}
}
