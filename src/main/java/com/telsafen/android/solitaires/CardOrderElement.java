/*
 * Represents one rule, made of a suit rule and a rank rule with a parameter, that relates a card
 * to the cards allowed beside it. Candidate sets are int masks in which rank n (1 to 13) is bit n
 * and the four suits are bits 16 to 19. getSuit builds the suit half of a set, and getNextCard or
 * getPrevCard add the rank half. testOrder chains getNextCard along a run of cards, while
 * testTrashPiles compares the rank and suit values of pile top cards directly. A rank-0 card is
 * excused from most of these comparisons.
 */
package com.telsafen.android.solitaires;

final class CardOrderElement {
	private final static int SUIT_ANY                   = 0;
	private final static int SUIT_EQUAL                 = 1;
	private final static int SUIT_RED_BLACK             = 2;
	private final static int SUIT_EQUAL_COLOR           = 3;
	private final static int SUIT_DIFFERENT             = 4;
	private final static int SUIT_DIFFERENT_BUT_EQUAL_COLOR = 5;
	private final static int SUIT_DIRECT                = 6;

	private final static int RANK_ANY                   = 0;
	private final static int RANK_EQUAL                 = 1;
	private final static int RANK_INCREASE              = 2;
	private final static int RANK_DECREASE              = 3;
	private final static int RANK_SYMMETRIC             = 4;
	private final static int RANK_PAIR_SYMMETRIC        = 5;
	private final static int RANK_SUM                   = 6;
	private final static int RANK_DIRECT                = 7;


	/**
	 * suit holds suit bits already shifted into the 0xF0000 position, and only the direct suit
	 * rule reads it.
	 */
	private final int suitRule, suit;
	private final int rankRule;
	/**
	 * Holds the step size for increase and decrease, the axis for the symmetric rules, the target
	 * total for the sum rule, and the rank bit mask for the direct rule; other rules ignore it.
	 */
	private final int rankData;
	final Game game;

	CardOrderElement(Game game, BitStack stack) {
		this.game = game;
		suitRule = stack.getInt(3);
		// A direct suit rule reads a 4-bit suit mask and shifts it into bits 16 to 19; the other
		// suit rules read nothing more.
		suit = (suitRule == SUIT_DIRECT)? stack.getInt(4) << 16 : 0;

		rankRule = stack.getInt(3);
		switch (rankRule) {
			case RANK_INCREASE:
			case RANK_DECREASE:
				// A set flag selects a step of the value read plus 2; otherwise the step is 1.
				if (stack.getFlag())
					rankData = stack.getInt(3) + 2;
				else rankData = 1;
				break;

			case RANK_SYMMETRIC:
			case RANK_PAIR_SYMMETRIC:
				rankData = stack.getInt(4);
				break;

			case RANK_SUM:
				rankData = stack.getInt(4,8) + 2;
				break;

			case RANK_DIRECT:
				// A direct rank rule reads a 14-bit mask that is later ORed straight into
				// candidate sets and tested against card rank masks.
				rankData = stack.getInt(14);
				break;

			default:
				rankData = 0;
		}
	}

	CardOrderElement(Game game, int rankOrder, int rank, int suitOrder, int suit) {
		this.game = game;
		// Every suit code stores suit as given, although only SUIT_DIRECT uses it; unknown codes
		// fall back to SUIT_ANY.
		switch (suitOrder) {
			case CardOrder.CUSTOM_SUIT_EQUAL:
				this.suit = suit;
				this.suitRule = SUIT_EQUAL;
				break;
			case CardOrder.CUSTOM_SUIT_RED_BLACK:
				this.suit = suit;
				this.suitRule = SUIT_RED_BLACK;
				break;
			case CardOrder.CUSTOM_SUIT_COLOR:
				this.suit = suit;
				this.suitRule = SUIT_EQUAL_COLOR;
				break;
			case CardOrder.CUSTOM_SUIT_DIRECT:
				this.suit = suit;
				this.suitRule = SUIT_DIRECT;
				break;
			default:
				this.suit = suit;
				this.suitRule = SUIT_ANY;
		}

		// CUSTOM_RANK_UP_OR_DOWN has no case here and falls to RANK_ANY; CardOrder splits it into
		// up and down elements before calling this.
		switch (rankOrder) {
			case CardOrder.CUSTOM_RANK_EQUAL:
				this.rankData = 0;
				this.rankRule = RANK_EQUAL;
				break;
			case CardOrder.CUSTOM_RANK_UP:
				this.rankData = 1;
				this.rankRule = RANK_INCREASE;
				break;
			case CardOrder.CUSTOM_RANK_DOWN:
				this.rankData = 1;
				this.rankRule = RANK_DECREASE;
				break;
			case CardOrder.CUSTOM_RANK_DIRECT:
				this.rankData = rank;
				this.rankRule = RANK_DIRECT;
				break;
			default:
				this.rankData = 0;
				this.rankRule = RANK_ANY;
		}
	}

	CardOrderElement(Game game, int sum) {
		this.game = game;
		this.suitRule = SUIT_ANY;
		this.suit = 0;
		this.rankRule = RANK_SUM;
		this.rankData = sum;
	}

	int getNextCard(int mask) {
		int result = getSuit(mask);

		switch (rankRule) {
			case RANK_ANY:
				return result | 0x3FFF;

			case RANK_EQUAL:
				return result | (mask & 0x3FFF);

			case RANK_INCREASE:
				// Rank bits shift up by the step, and bits past 13 are dropped; e.g. rank 12
				// (0x1000) with step 1 gives 0x2000, which is rank 13. Unless the game forbids
				// wrapping, a shift down by 13 minus the step brings the overflow back, so rank 13
				// becomes rank 1.
				int value = mask & 0x3FFE;
				result |= (value << rankData) & 0x3FFE;
				if (!game.isNoWrap()) {
					value >>= (13 - rankData);
					result |= value & 0x3FFE;
				}
				return result;

			case RANK_DECREASE:
				value = mask & 0x3FFE;
				// Mirror of the increase case: rank 1 shifts into bit 0, which the mask removes,
				// and it wraps to rank 13 when wrapping is allowed.
				result |= (value >> rankData) & 0x3FFE;
				if (!game.isNoWrap()) {
					value <<= (13 - rankData);
					result |= value & 0x3FFE;
				}
				return result;

			case RANK_SYMMETRIC: {
				// Each set rank n maps to 2 + 2*rankData - n, brought into 1..13 by a single add
				// or subtract of 13, so paired ranks total 2*rankData + 2; e.g. with rankData 6,
				// rank 1 maps to 13 and rank 7 maps to itself.
				int rank_mask = 2;
				for (int n = 1; n <= 13; n++) {
					if ((mask & rank_mask) != 0) {
						int rank = 2 + 2 * rankData - n;
						if (rank > 13)
							rank -= 13;
						else if (rank < 1)
							rank += 13;
						result |= (1 << rank);
					}
					rank_mask <<= 1;
				}
			}
			return result;

			case RANK_PAIR_SYMMETRIC: {
				// Same as the symmetric rule but with an axis one higher: with rankData 5, rank 1
				// pairs with 12 and rank 6 pairs with 7.
				int rank_mask = 2;
				for (int n = 1; n <= 13; n++) {
					if ((mask & rank_mask) != 0) {
						int rank = 3 + 2 * rankData - n;
						if (rank > 13)
							rank -= 13;
						else if (rank < 1)
							rank += 13;
						result |= (1 << rank);
					}
					rank_mask <<= 1;
				}
			}
			return result;

			case RANK_SUM: {
				// The partner rank is rankData - n, wrapped by repeated steps of 13; e.g. with a
				// target of 13, rank 6 maps to 7, and rank 13 maps to 0 and then 13.
				int rank_mask = 2;
				for (int n = 1; n <= 13; n++) {
					if ((mask & rank_mask) != 0) {
						int rank = rankData - n;
						while (rank > 13)
							rank -= 13;
						while (rank < 1)
							rank += 13;
						result |= (1 << rank);
					}
					rank_mask <<= 1;
				}
			}
			return result;

			case RANK_DIRECT:
				// Direct ranks ignore the input rank bits entirely.
				return result | rankData;
		}

		return result;
	}

	/**
	 * Increase and decrease use reversed shifts here; the symmetric and sum mappings are their own
	 * inverses, so those cases match getNextCard.
	 */
	int getPrevCard(int mask) {
		int result = getSuit(mask);

		switch (rankRule) {
			case RANK_ANY:
				return result | 0x3FFF;

			case RANK_EQUAL:
				return result | (mask & 0x3FFF);

			case RANK_INCREASE:
				int value = mask & 0x3FFE;
				result |= (value >> rankData) & 0x3FFE;
				if (!game.isNoWrap()) {
					value <<= (13 - rankData);
					result |= value & 0x3FFE;
				}
				return result;

			case RANK_DECREASE:
				value = mask & 0x3FFE;
				result |= (value << rankData) & 0x3FFE;
				if (!game.isNoWrap()) {
					value >>= (13 - rankData);
					result |= value & 0x3FFE;
				}
				return result;

			case RANK_SYMMETRIC: {
				int rank_mask = 2;
				for (int n = 1; n <= 13; n++) {
					if ((mask & rank_mask) != 0) {
						int rank = 2 + 2 * rankData - n;
						if (rank > 13)
							rank -= 13;
						else if (rank < 1)
							rank += 13;
						result |= (1 << rank);
					}
					rank_mask <<= 1;
				}
			}
				return result;

			case RANK_PAIR_SYMMETRIC: {
				int rank_mask = 2;
				for (int n = 1; n <= 13; n++) {
					if ((mask & rank_mask) != 0) {
						int rank = 3 + 2 * rankData - n;
						if (rank > 13)
							rank -= 13;
						else if (rank < 1)
							rank += 13;
						result |= (1 << rank);
					}
					rank_mask <<= 1;
				}
			}
				return result;

			case RANK_SUM: {
				int rank_mask = 2;
				for (int n = 1; n <= 13; n++) {
					if ((mask & rank_mask) != 0) {
						int rank = rankData - n;
						while (rank > 13)
							rank -= 13;
						while (rank < 1)
							rank += 13;
						result |= (1 << rank);
					}
					rank_mask <<= 1;
				}
			}
				return result;

			case RANK_DIRECT:
				return result | rankData;
		}

		return result;
	}

	/**
	 * Sum rules report their target total, any and direct ranks report 1, and every other rank
	 * rule reports 2; CardOrder takes the maximum over its elements.
	 */
	int getMaxTrashCards() {
		switch (rankRule) {
			case RANK_SUM:
				return rankData;
			case RANK_ANY:
			case RANK_DIRECT:
				return 1;
		}

		return 2;
	}

    boolean testTrashPiles(Pile[] trash, int next) {
		// next is the number of piles to check, starting at trash[0], and that pile's top card
		// must exist and be opened.
		if ((next < 1) || (trash[0] == null))
			return false;

		final Card first_card = trash[0].lastCard();
		if ((first_card == null) || !first_card.isOpened)
			return false;

		Card second_card = null;
		if ((next != 1) && (trash[1] != null))
			second_card = trash[1].lastCard();

		// Rules EQUAL through PAIR_SYMMETRIC compare exactly two cards, so they need next of 2 and
		// an opened second top card. This guard is what keeps second_card non-null in their cases
		// below.
		if (((RANK_EQUAL <= rankRule) && (rankRule <= RANK_PAIR_SYMMETRIC))
						&& ((next != 2) || (second_card == null) || (!second_card.isOpened)))
			return false;

		switch (rankRule) {
			case RANK_EQUAL:
				if ((first_card.rank != second_card.rank) && (first_card.rank != 0) && (second_card.rank != 0))
					return false;
				break;

			case RANK_INCREASE:
			case RANK_DECREASE: {
				// The absolute difference must equal the step, or, when wrapping is allowed, 13
				// minus the difference must; e.g. step 1 accepts 13 and 1 because 13 - 12 = 1.
				int dif = first_card.rank - second_card.rank;
				if (dif < 0)
					dif = -dif;
				if ((rankData != dif) && (game.isNoWrap() || (13 - dif != rankData))
								&& (first_card.rank != 0) && (second_card.rank != 0))
					return false;
			}
			break;

			case RANK_SYMMETRIC:
				if ((first_card.rank != 0) && (second_card.rank != 0)) {
					// This is the partner expected for first_card when reflected about the axis;
					// e.g. rankData 6 with a first rank of 3 expects 11.
					int rank = 2 * (rankData + 1) - first_card.rank;
                    if (rank < 1)
						rank += 13;
					else if (rank > 13)
						rank -= 13;
					if (rank != second_card.rank)
						return false;
				}
				break;

			case RANK_PAIR_SYMMETRIC:
				if ((first_card.rank != 0) && (second_card.rank != 0)) {
					int rank = 2 * rankData + 3 - first_card.rank;
                    if (rank < 1)
						rank += 13;
					else if (rank > 13)
						rank -= 13;
					if (rank != second_card.rank)
						return false;
				}
				break;

			case RANK_SUM:
				// With no rank-0 cards, the ranks must add up to the target exactly. With k rank-0
				// cards, the shortfall must lie between 1 and 13*k; e.g. a target of 13 with a 5
				// and one rank-0 card leaves 8 and passes.
				int sum = 0;
				int anyCardCount = 0;
				for (int i = 0; i < next; i++) {
					if (trash[i] == null)
						return false;
					final Card card = trash[i].lastCard();
					if (card == null)
						return false;
					sum += card.rank;
					if (card.rank == 0)
						anyCardCount++;
				}

				if (anyCardCount == 0) {
					if (sum != rankData)
						return false;
				} else if ((sum >= rankData) || (rankData - sum > anyCardCount * 13))
					return false;
				break;

			case RANK_DIRECT:
				// Each top card up to next needs a rank bit inside rankData unless its rank is 0.
				for (int i = 0; i < next; i++) {
					if (trash[i] == null)
						return false;
					final Card card = trash[i].lastCard();
					if ((card == null) || ((card.rank != 0) && ((card.rankMask & rankData) == 0)))
						return false;
				}
				break;
		}

		Card second;
		switch (suitRule) {
			case SUIT_EQUAL:
				second = first_card; /* Temporary use as saved card */
				// Each card is compared only with the card before it, and a rank-0 card on either
				// side skips the comparison.
				for (int i = 1; i < next; i++) {
					if (trash[i] == null)
						return false;
					final Card card = trash[i].lastCard();
					if (card == null)
						return false;
					if ((card.suit != second.suit) && (second.rank != 0) && (card.rank != 0))
						return false;
					second = card;
				}
				break;

			case SUIT_RED_BLACK:
				// suit / 2 groups suits 0 and 1 against 2 and 3, the same pairing as 0x30000 and
				// 0xC0000 in getSuit. Two cards from one group fail unless either card has rank 0.
				if ((next != 2) || (second_card == null)
								|| ((first_card.suit / 2 == second_card.suit / 2)
								&& (first_card.rank != 0) && (second_card.rank != 0)))
					return false;
				break;

			case SUIT_EQUAL_COLOR:
				second = first_card; /* Temporary use as saved card */
				for (int i = 1; i < next; i++) {
					if (trash[i] == null)
						return false;
					final Card card = trash[i].lastCard();
					if (card == null)
						return false;
					if (((card.suit / 2 != second.suit / 2) && (second.rank != 0) && (card.rank != 0)))
						return false;
					second = card;
				}
				break;

			case SUIT_DIFFERENT:
				// At most four piles are checked, and each non-rank-0 card is compared against all
				// earlier top cards; an earlier rank-0 card is excused, but a missing one rejects.
				if (next > 4)
					return false;
				for (int i = 1; i < next; i++) {
					if (trash[i] == null)
						return false;
					final Card curr = trash[i].lastCard();
					if (curr == null)
						return false;
					if (curr.rank != 0) {
						for (int j = 0; j < i; j++) {
							Card prev = trash[j].lastCard();
							if ((prev == null) || (curr.suit == prev.suit) && (prev.rank != 0))
								return false;
						}
					}
				}
				break;

			case SUIT_DIFFERENT_BUT_EQUAL_COLOR:
				if ((next != 2) || (second_card == null))
					return false;

				// A rank-0 card on either side is accepted without comparing suits.
				if ((first_card.rank == 0) || (second_card.rank == 0))
					break;

				if ((first_card.suit / 2 != second_card.suit / 2) //Different color
								|| (first_card.suit == second_card.suit)) //Equal suits
					return false;
				break;

			case SUIT_DIRECT:
				for (int i = 0; i < next; i++) {
					if (trash[i] == null)
						return false;
					final Card card = trash[i].lastCard();
					if ((card == null) || ((card.rank != 0) && ((card.suitMask & suit) == 0)))
						return false;
				}
				break;
		}

		return true;
	}

    boolean testOrder(CardList cards, int offset, int number, boolean ace_high) {
		// The first card must be opened; a rank-0 first card starts from every suit and ranks 1 to
		// 13.
		Card first = cards.getCard(offset);
		if ((first == null) || !first.isOpened)
			return false;

		int mask = getNextCard((first.rank == 0) ? 0xF3FFE : first.mask);

		// Each following non-rank-0 card must have every mask bit inside the allowed set, which
		// then restarts from that card. A rank-0 card, accepted only with ace_high, keeps the set
		// and advances it one more step: under an increase-by-1 rule, the run 5, rank-0, 7 passes
		// because the set goes from 6 to 7.
		for (int i = 1; i < number; i++) {
			final Card curr = cards.getCard(offset + i);
			if ((curr == null) || !curr.isOpened || ((curr.rank == 0) && !ace_high))
				return false;
			if (curr.rank > 0) {
				if ((mask & curr.mask) != curr.mask)
					return false;
				mask = curr.mask;
			}

			mask = getNextCard(mask);
		}

		return true;
	}

	private int getSuit(int mask) {
		int result = 0;
		// Red-black maps a suit in one pair to both suits of the other pair, and equal color keeps
		// the pair. Different allows every suit except the one given, and
		// different-but-equal-color swaps within the pair (0x10000 gives 0x20000). Several input
		// suits combine their outputs, and unknown rules give 0.
		switch (suitRule) {
			case SUIT_ANY:
				result = 0xF0000; break;
			case SUIT_EQUAL:
				result = mask & 0xF0000;
				break;
			case SUIT_RED_BLACK:
				if ((mask & 0x30000) != 0)
					result = 0xC0000;
				if ((mask & 0xC0000) != 0)
					result |= 0x30000;
				break;
			case SUIT_EQUAL_COLOR:
                if ((mask & 0x30000) != 0)
					result = 0x30000;
                if ((mask & 0xC0000) != 0)
					result |= 0xC0000;
				break;
			case SUIT_DIFFERENT:
				if ((mask & 0x10000) != 0)
					result = 0xE0000;
				if ((mask & 0x20000) != 0)
					result |= 0xD0000;
				if ((mask & 0x40000) != 0)
					result |= 0xB0000;
				if ((mask & 0x80000) != 0)
					result |= 0x70000;
				break;
			case SUIT_DIFFERENT_BUT_EQUAL_COLOR:
				if ((mask & 0x10000) != 0)
					result = 0x20000;
				if ((mask & 0x20000) != 0)
					result |= 0x10000;
				if ((mask & 0x40000) != 0)
					result |= 0x80000;
				if ((mask & 0x80000) != 0)
					result |= 0x40000;
				break;
			case SUIT_DIRECT:
				result = suit;
				break;
		}

		return result;
	}

	boolean isAnyCard() {
		return (rankRule == RANK_ANY) && (suitRule == SUIT_ANY);
	}
}
