/*
 * Combines one or more CardOrderElement rules as alternatives that describe which cards may follow
 * or precede others. Cards and candidate sets are passed as int masks, with suit bits in 0xF0000
 * and rank bits in 0x3FFF. getNextCard and getPrevCard send each input mask through every element
 * and fold the outputs together. The test methods accept as soon as any single element accepts.
 * The masks vector is scratch space shared by both walk methods and is cleared at the start of
 * each call.
 */
package com.telsafen.android.solitaires;

import java.util.Vector;

public final class CardOrder {
	/**
	 * Public codes that callers pass to the constructors; CardOrderElement translates them into
	 * its own internal rule numbers.
	 */
	public final static int CUSTOM_SUIT_ANY = 0;
	public final static int CUSTOM_SUIT_EQUAL = 1;
	public final static int CUSTOM_SUIT_RED_BLACK = 2;
	public final static int CUSTOM_SUIT_COLOR = 3;
	final static int CUSTOM_SUIT_DIRECT = 4;

	public final static int CUSTOM_RANK_ANY = 0;
	public final static int CUSTOM_RANK_EQUAL = 1;
	public final static int CUSTOM_RANK_UP = 2;
	public final static int CUSTOM_RANK_DOWN = 3;
	public final static int CUSTOM_RANK_UP_OR_DOWN = 4;
	public final static int CUSTOM_RANK_DIRECT = 5;

	private final Vector<Integer> masks;
	/**
	 * These are alternatives: a set or run qualifies when any one element accepts it. The
	 * no-argument constructor leaves this empty, so the walk methods return empty arrays and every
	 * test method returns false.
	 */
	private final CardOrderElement[] order;

	public CardOrder() {
		masks = new Vector<>();

		order = new CardOrderElement[0];
	}

	CardOrder(Game game, BitStack stack) {
		masks = new Vector<>();
		// The element count is one more than the value read, and that many serialized elements
		// then follow on the same stack, in order.
		final int count = stack.getInt(1, 4) + 1;
		order = new CardOrderElement[count];
		for (int i = 0; i < count; i++)
			order[i] = new CardOrderElement(game, stack);
	}

	public CardOrder(Game game, int rankOrder, int rank, boolean noWrap) {
		this(game, rankOrder, 0, rank, 0, noWrap);
	}

	public CardOrder(Game game, int rankOrder, int rank, int suitOrder, int suit, boolean noWrap) {

		masks = new Vector<>();
		// Up-or-down is split into an up element and a down element, since CardOrderElement has no
		// combined rank rule.
		if (rankOrder == CUSTOM_RANK_UP_OR_DOWN) {
			// Unless suitOrder is any or noWrap is set, the suit rule moves into its own any-rank
			// element and the rank elements allow any suit, so a card qualifies by the rank step
			// or by the suit rule.
			if (suitOrder == CUSTOM_SUIT_ANY || noWrap)
				order = new CardOrderElement[] {
						new CardOrderElement(game, CUSTOM_RANK_UP, 0, suitOrder, suit),
						new CardOrderElement(game, CUSTOM_RANK_DOWN, 0, suitOrder, suit)};
			else order = new CardOrderElement[] {
						new CardOrderElement(game, CUSTOM_RANK_UP, 0, 0, 0),
						new CardOrderElement(game, CUSTOM_RANK_DOWN, 0, 0, 0),
						new CardOrderElement(game, CUSTOM_RANK_ANY, 0, suitOrder, suit)};
		} else if (suitOrder == CUSTOM_SUIT_ANY || noWrap)
			order = new CardOrderElement[] {
					new CardOrderElement(game, rankOrder, rank, suitOrder, suit)};
		else order = new CardOrderElement[] {
					new CardOrderElement(game, rankOrder, rank, 0, 0),
					new CardOrderElement(game, CUSTOM_RANK_ANY, 0, suitOrder, suit)};
	}

	public CardOrder(Game game, int sum) {
		masks = new Vector<>();

		order = new CardOrderElement[] {
				new CardOrderElement(game, sum)};
	}

	int[] getNextCard(int[] masks) {
		this.masks.clear();

		// Each element result is folded into an existing entry that has exactly the same suit bits
		// or exactly the same rank bits; e.g. 0xF0020 and 0xF0040 merge into 0xF0060, while
		// 0x10020 and 0x20040 stay separate.
		for (int mask : masks) {
			for (CardOrderElement element : order) {
				int result = element.getNextCard(mask);
				final int suit = result & 0xF0000;
				final int rank = result & 0x3FFF;

				boolean flag = true;
				for (int i = 0; i < this.masks.size(); i++) {
					int old = this.masks.elementAt(i);
					if ((old & 0xF0000) == suit || (old & 0x3FFF) == rank) {
						this.masks.set(i, result | old);
						flag = false;
						break;
					}
				}

				if (flag)
					this.masks.add(result);
			}
		}

		int[] result = new int[this.masks.size()];
		for (int i = 0; i < this.masks.size(); i++) {
			result[i] = this.masks.elementAt(i);
        }

		return result;
	}

	/**
	 * Mirror of getNextCard that uses each element's getPrevCard, with the same merging of
	 * entries.
	 */
	int[] getPrevCard(int[] masks) {
		this.masks.clear();

		for (int mask : masks) {
			for (CardOrderElement element : order) {
				int result = element.getPrevCard(mask);
				final int suit = result & 0xF0000;
				final int rank = result & 0x3FFF;

				boolean flag = true;
				for (int i = 0; i < this.masks.size(); i++) {
					int old = this.masks.elementAt(i);
					if ((old & 0xF0000) == suit || (old & 0x3FFF) == rank) {
						this.masks.set(i, result | old);
						flag = false;
						break;
					}
				}

				if (flag)
					this.masks.add(result);
			}
		}

		int[] result = new int[this.masks.size()];
		for (int i = 0; i < this.masks.size(); i++) {
			result[i] = this.masks.elementAt(i);
        }

		return result;
	}

    /**
     * Returns the largest per-element value, or 0 when there are no elements.
     */
    int getMaxTrashCards() {

		int result = 0;
		for (CardOrderElement element : order) {
			final int number = element.getMaxTrashCards();
			if (result < number)
				result = number;
		}
		return result;
	}

    boolean testTrashPiles(Pile[] trash, int next) {

		for (CardOrderElement element : order) {
			if (element.testTrashPiles(trash, next))
				return true;
		}

		return false;
	}

	boolean testOrder(CardList cards, int offset, int number, boolean ace_high) {
		// Without ace_high, any rank-0 card in the range rejects the run before any element is
		// consulted.
		if (!ace_high)
			for (int i = 0; i < number; i++) {
				final Card card = cards.getCard(offset + i);
				if ((card != null) && (card.rank == 0))
                    return false;
			}

		for (CardOrderElement element : order) {
			if (element.testOrder(cards, offset, number, ace_high))
				return true;
		}

        return false;
	}

	boolean isAnyCard() {
		for (CardOrderElement element : order) {
			if (element.isAnyCard())
				return true;
		}

        return false;
	}
}
