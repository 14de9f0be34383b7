/*
 * Models the stock of a solitaire game. It builds its cards either from a custom game definition
 * or from a packed BitStack description, then shuffles or reorders them, lays them out, draws
 * them, and saves or restores their order and round counter. It also answers whether a redeal or
 * any move from the stock is still possible. After construction, a startDeal variant fills the
 * list from gamePack, calls correct to place the cards, copies the resulting order into startPack
 * and resets currentRound. loadState must read back exactly what storeState wrote, and both depend
 * on getRoundCount giving the same answer at both times.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.custom.CustomGame;

import java.util.Locale;
import java.util.Vector;

final public class Pack extends CardList {
	public final Game game;

	final Rect bounds = new Rect();
	final boolean isUse;
	final int deckCount;
	final int[] suits;
	/**
	 * OR of the mask of every non-joker card created by init, with bit 1 set when there is at
	 * least one joker.
	 */
	final int availableCards;

	private final int openCount;
	private final int roundCount;
	private final boolean isFinishNotEmpty;
	private final CoordinateX xPos;
	private final CoordinateX xLandscapePos;
	private final CoordinateY yPos;
	private final CoordinateY yLandscapePos;
	private final PackLabelDrawer labelDrawer;
	/**
	 * Every card created at construction, in init order. Its length fixes the size of startPack
	 * and the number of cards loadState appends.
	 */
	private final Card[] gamePack;
	/**
	 * One byte per card, holding the rank in the low four bits and the suit shifted left by four;
	 * suit 2 rank 13 gives 13 | 32 = 45, which fits the six bits storeState writes.
	 */
	private final byte[] startPack;

	/**
	 * Set from getRoundCount at each deal, and changed only while the round count is below
	 * Game.UNLIMITED_PACK_ROUND.
	 */
	private int currentRound;

	Pack(Game game, CustomGame custom) {
		this.game = game;
		labelDrawer = new PackLabelDrawer(game.getActivity().getScale());

		isUse = custom.isPackUse();
		if (isUse) {
			openCount = custom.getPackOpen();
			roundCount = custom.getPackRound();
		}
		else {
			openCount = 0;
			roundCount = 0;
		}
		isFinishNotEmpty = custom.isFinishPackNotEmpty();

		xPos = custom.getPackX();
		xLandscapePos = xPos;
		yPos = custom.getPackY();
		yLandscapePos = yPos;

		deckCount = custom.getDeckCount();
		int jokerCount = custom.getJokerCount();
		int deckSuitMask = custom.getDeckSuitMask();

		int[][] deck = new int[deckCount][4];
		for (int i = 0; i < deck.length; i++) {
			// every deck uses the same suit bits of the mask
			int bit = 1;
			for (int j = 0; j < deck[i].length; j++) {
				// Each entry is a 13-bit rank mask, where 0x1FFF holds ranks 1 to 13; suit j is
				// full when bit j of the suit mask is set, so mask 0b0101 fills suits 0 and 2.
				deck[i][j] = ((deckSuitMask & bit) == 0) ? 0 : 0x1FFF;
				bit <<= 1;
			}
		}
		suits = getSuits(deck);
		availableCards = init(deck, jokerCount);

		int size = size();
		gamePack = new Card[size];
		startPack = new byte[size];

		if (size > 0) {
			int i = 0;
			for (Card card : this) {
				gamePack[i] = card;
				i++;
			}
		}
	}

	Pack(Game game, BitStack stack) {
		this.game = game;
		labelDrawer = new PackLabelDrawer(game.getActivity().getScale());

		isUse = stack.getFlag();
		if (isUse) {
			// The stored value is one less than the open count, so a stored zero means cards are
			// opened one at a time.
			openCount = stack.getInt(3, 5) + 1;
			roundCount = stack.getInt(3, 4);
			isFinishNotEmpty = stack.getFlag();
		}
		else {
			openCount = 0;
			roundCount = 0;
			isFinishNotEmpty = false;
		}

		deckCount = stack.getInt(2, 4) + 1;
		int jokerCount = stack.getFlag() ? (stack.getInt(3, 5) + 1) : 0;

		final int decks;
		boolean loadAllDecks;
		// A single deck needs no flag; with more decks, a flag says whether one description is
		// shared by all of them, in which case only deck[0] is read.
		if (deckCount == 1) {
			decks = 1;
			loadAllDecks = true;
		}
		else {
			loadAllDecks = stack.getFlag();
			decks = (loadAllDecks) ? 1 : deckCount;
		}

		boolean[] fullDeck = new boolean[deckCount];
		boolean[] equalsSuits = new boolean[deckCount];
		int[][] deck = new int[deckCount][4];

		for (int i = 0; i < decks; i++) {
			fullDeck[i] = stack.getFlag();
			if (!fullDeck[i]) {
				equalsSuits[i] = stack.getFlag();
				deck[i][0] = stack.getInt(13);
				if (!equalsSuits[i]) {
					for (int j = 1; j < 4; j++)
						deck[i][j] = stack.getInt(13);
				} else
					for (int j = 1; j < 4; j++)
						deck[i][j] = deck[i][0];
			}
		}

		xPos = new CoordinateX(stack);
		yPos = new CoordinateY(stack);

		if (stack.getFlag()) {
			xLandscapePos = new CoordinateX(stack);
			yLandscapePos = new CoordinateY(stack);
		} else {
			xLandscapePos = xPos;
			yLandscapePos = yPos;
		}

		// Expands the flags into rank masks after the coordinates are read, then copies deck[0]
		// into every other deck when the description is shared.
		if (loadAllDecks) {
			if (fullDeck[0])
				for (int j = 0; j < 4; j++)
					deck[0][j] = 0x1FFF;
			else if (equalsSuits[0])
				for (int j = 1; j < 4; j++)
					deck[0][j] = deck[0][0];

			for (int i = 1; i < deckCount; i++)
				System.arraycopy(deck[0], 0, deck[i], 0, deck[0].length);
		} else {
			for (int i = 0; i < deckCount; i++) {
				if (fullDeck[i])
					for (int j = 0; j < 4; j++)
						deck[i][j] = 0x1FFF;
				else if (equalsSuits[i])
					for (int j = 1; j < 4; j++)
						deck[i][j] = deck[i][0];
			}
		}
		suits = getSuits(deck);
		availableCards = init(deck, jokerCount);

		int size = size();
		gamePack = new Card[size];
		startPack = new byte[size];

		if (size > 0) {
			int i = 0;
			for (Card card : this) {
				gamePack[i] = card;
				i++;
			}
		}
	}

	/**
	 * Appends the jokers first as Card(0, 0), then the other cards by rank 1 to 13, within each
	 * rank deck by deck, and within a deck suit 0 to 3. With two full decks, both decks' aces come
	 * before any two.
	 */
	private int init(int[][] deck, int jokers) {
		for (int j = 0; j < jokers; j++)
			append(new Card(0, 0));

		int mask = (jokers > 0) ? 1 : 0;
		for (int rank = 1, bit = 1; rank <= 13; rank++, bit <<= 1) {
			for (int[] array : deck)
				for (int suit = 0; suit < 4; suit++)
					if ((array[suit] & bit) != 0) {
						Card card = new Card(suit, rank);
						append(card);
						mask |= card.mask;
					}
		}

		return mask;
	}

	/**
	 * Lists, in order 0 to 3, each suit that has cards in any deck; when all four are present it
	 * returns the fixed order 0, 3, 1, 2 instead, while suits 1 and 2 alone give {1, 2}.
	 */
	private int[] getSuits(int[][] deck) {
		Vector<Integer> suits = new Vector<>();
		for (int i = 0; i < 4; i++)
			for (int[] cards: deck)
				if (cards[i] != 0) {
					suits.add(i);
					break;
				}
		final int size = suits.size();
		if (size == 4)
			return new int[]{0, 3, 1, 2};
		else {
			int[] result = new int[size];
			for (int i = 0; i < size; i++)
				result[i] = suits.get(i);
			return result;
		}
	}

	int getCardCount() {
		return gamePack.length;
	}

	CardList getAllCards() {
		return new CardList(gamePack);
	}

	int getOpenCount() {
		// The open-by-one customization overrides the configured open count.
		return ((game.getCustomization() & Customization.PACK_OPEN_BY_ONE.MASK) != 0) ? 1 : openCount;
	}

	private int getRoundCount() {
		// The unlimited-round customization overrides the configured round count.
		return ((game.getCustomization() & Customization.PACK_UNLIMITED_ROUND.MASK) != 0) ? Game.UNLIMITED_PACK_ROUND :
				roundCount;
	}

	void decreaseCurrentRound() {
		// The counter stays fixed while rounds are unlimited.
		if (getRoundCount() < Game.UNLIMITED_PACK_ROUND)
			currentRound--;
	}

	void increaseCurrentRound() {
		if (getRoundCount() < Game.UNLIMITED_PACK_ROUND)
			currentRound++;
	}

	/**
	 * Writes the start order, then, only for a used pack, the round counter (for limited, non-zero
	 * round counts only), the size in nine bits, and each card's suit and rank in current order.
	 */
	@Override
	void storeState(BitStack stack) {
		for (int i = 0; i < gamePack.length; i++)
			stack.add(startPack[i], 6);

		if (isUse) {
			int rounds = getRoundCount();
			if (rounds > 0 && rounds < Game.UNLIMITED_PACK_ROUND)
				stack.add(currentRound, 4);

			int size = size();
			stack.add(size, 9);
			for (Card card : this) {
				stack.add(card.suit, 2);
				stack.add(card.rank, 4);
			}
		}
	}

	/**
	 * Resets the list to gamePack order and reads startPack back. For each stored card, it
	 * searches from the end down to position i+1 for a matching card and moves it to i, so
	 * positions 0 to i follow the saved order. Cards never named stay after them, and with several
	 * decks any identical card serves.
	 */
	void loadState(BitStack stack) {
		clear();

		Card card;
		for (int i = 0; i < gamePack.length; i++) {
			startPack[i] = (byte) stack.getInt(6);
			append(gamePack[i]);
		}

		if (isUse) {
			int rounds = getRoundCount();
			// With no stored counter, currentRound takes the round count itself, mirroring what
			// storeState skips.
			currentRound = ((rounds > 0) && (rounds < Game.UNLIMITED_PACK_ROUND)) ? stack.getInt(4) : rounds;

			int size = stack.getInt(9);
			for (int i = 0; i < size; i++) {
				int suit = stack.getInt(2);
				int rank = stack.getInt(4);
				for (int k = size() - 1; k > i; k--) {
					card = getCard(k);
					if (card != null && card.rank == rank && card.suit == suit) {
						card = remove(k);
						if (card != null) {
							insert(card, i);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing until card data exists. It computes bounds for the current orientation, then
	 * closes, unlocks and unmarks every card, placing the first at the bounds corner and every
	 * other one offset down and right by one step.
	 */
	public void correct() {
		final CardData cardData = game.getCardData();
		if (cardData == null)
			return;

		final int offset = game.ADDITION_OFFSET;

		final Rect screen = game.screen;
		final int left;
		final int top;
		if (game.screenType == Game.SCREEN_LANDSCAPE) {
			left = xLandscapePos.getLeft(screen.left, game.screen.width(), cardData, offset);
			top = yLandscapePos.getTop(screen.top, game.screen.height(),
					cardData, offset, (screen.top + screen.bottom) / 2, cardData.height / 2);
		}
		else {
			left = xPos.getLeft(screen.left, game.screen.width(), cardData, offset);
			top = yPos.getTop(screen.top, game.screen.height(),
					cardData, offset, (screen.top + screen.bottom) / 2, cardData.height / 2);
		}

		// Mirroring flips the position horizontally: on a screen from 0 to 1000 with left 20, card
		// width 100 and offset 4, bounds.left becomes 876.
		bounds.left = game.isMirrorLayout() ? screen.left + screen.width() - left - cardData.width - offset : left;
		bounds.top = top;
		bounds.right = bounds.left + cardData.width;
		bounds.bottom = bounds.top + cardData.height;

		final int size = size();
		if (size <= 0)
			return;

		final Card card = firstCard();
		int xPos = bounds.left, yPos = top;
		if (card != null) {
			card.isOpened = false;
			card.isLocked = false;
			card.isMarked = false;
			card.xPos = xPos;
			card.yPos = yPos;
			card.nextOffset = 0;
		}

		if (size > 1) {
			// The bounds grow by the offset so the stacked cards stay inside them for isBelong and
			// isAround.
			bounds.right += offset;
			bounds.bottom += offset;

			xPos += offset;
			yPos += offset;

			for (int i = 1; i < size; i++) {
				Card next = getCard(i);
				if (next != null) {
					next.isOpened = false;
					next.isLocked = false;
					next.isMarked = false;
					next.xPos = xPos;
					next.yPos = yPos;
					next.nextOffset = 0;
				}
			}
		}
	}

	/**
	 * Rebuilds the order from saved bytes, each split into its low four bits and the bits above
	 * them to look up a matching card. Cards no byte matched are appended at the end, and
	 * startPack is then rewritten from the actual order.
	 */
	void startDeal(byte[] pack) {
		clear();

		final CardList hand = new CardList(gamePack);
		for (int i = 0; i < gamePack.length; i++) {
			byte cardId = pack[i];
			Card c = hand.removeCardBy(cardId & 15, cardId >> 4);
			if (c != null)
				append(c);
		}

		if (hand.size() > 0)
			append(hand);

		correct();

		int i = 0;
		for (Card card : this) {
			startPack[i] = (byte) (card.rank | (card.suit << 4));
			i++;
		}
		currentRound = getRoundCount();
	}

	/**
	 * Shuffles every card into this list and returns the seed that deal used.
	 */
	int startDeal(int start) {
		clear();

		int result = deal(start, new CardList(gamePack), this);
		correct();

		int i = 0;
		for (Card card : this) {
			startPack[i] = (byte) (card.rank | (card.suit << 4));
			i++;
		}
		currentRound = getRoundCount();
		return result;
	}

	// Shuffles twice; next x = (x * 1220703125) mod 2^31
	int deal(int start, CardList in, CardList out) {
		// The seed is raised to at least the lower 31 bits of the current time in milliseconds;
		// the value returned is the one actually used.
		start = Math.max(start, (int)(System.currentTimeMillis() & 0x7FFFFFFF));

		// Each pass removes the card at x modulo the remaining size and appends it to the target,
		// so with five cards and x = 7 it takes index 2. The mask keeps x non-negative so the
		// index stays valid, and the last card is moved separately.
		in.unlockAll();

		CardList tmp = new CardList();
		int x = start;
		while (in.size() > 1) {
			Card card = in.remove(x % in.size());
			if (card != null)
				tmp.append(card);
			x = (x * 1220703125) & 0x7FFFFFFF;
		}
		in.moveLastTo(tmp);

		while (tmp.size() > 1) {
			Card card = tmp.remove(x % tmp.size());
			if (card != null)
				out.append(card);
			x = (x * 1220703125) & 0x7FFFFFFF;
		}
		tmp.moveLastTo(out);

		return start;
	}

	/**
	 * Only the first and last cards are drawn, since correct stacks all the others at the last
	 * card's spot. An empty stock shows a placeholder only when a redeal is possible.
	 */
	@Override
	void draw(Canvas canvas, CardData data) {
		int size = size();

		int x = bounds.left;
		int y = bounds.top;
		switch (size) {
			case 0:
				if (isAvailable())
					data.drawEmpty(canvas, bounds.left, bounds.top, -1);
				else
					return;
				break;
			case 1:
				Card card = firstCard();
				if (card != null) {
					card.draw(canvas, data);
					x = card.xPos;
					y = card.yPos;
				}
				break;
			default:
				card = firstCard();
				if (card != null)
					card.draw(canvas, data);
				card = lastCard();
				if (card != null) {
					card.draw(canvas, data);
					x = card.xPos + game.ADDITION_OFFSET;
					y = card.yPos + game.ADDITION_OFFSET;
				}
				break;
		}

		if (!game.isHidePackSize()) {
			String text;
			if (getRoundCount() < Game.UNLIMITED_PACK_ROUND && !game.isHidePackRedeal()) {
				// With 24 cards and a counter of 2 this reads "24/2".
				text = String.format(Locale.getDefault(), "%d/%d", size(), currentRound);
			}
			else {
				text = String.format(Locale.getDefault(), "%d", size());
			}
			// The label is anchored at the last drawn card, or at the bounds corner when the stock
			// is empty.
			labelDrawer.draw(canvas, text, x, y, data.width, data.height);
		}
	}

	/**
	 * True while cards remain, or while the round counter is positive and any enabled pack pile
	 * still holds cards to redeal.
	 */
	boolean isAvailable() {
		if (isUse) {
			if (size() > 0)
				return true;

			if (currentRound > 0)
				for (PileGroup group : game.groups)
					if (group.isPackPile && group.isEnableUse())
						for (Pile pile : group.piles)
							if (pile.size() > 0)
								return true;
		}
		return false;
	}

	boolean isAvailableMove() {
		// An unused pack reports no move; an empty one reports a move only when a redeal is
		// possible, checking pack piles without the enabled test.
		if (!isUse || size() == 0) {
			if (isUse && currentRound > 0)
				for (PileGroup group : game.groups) {
					if (group.isPackPile)
						for (Pile pile : group.piles)
							if (pile.size() > 0)
								return true;
				}
			return false;
		}

		Pile packPile = null;
		int packPileCount = 0;

		for (PileGroup group : game.groups)
			if (group.isPackPile && group.isEnableUse()) {
				for (Pile pile : group.piles) {
					if (pile.size() > 0)
						return true;
				}
				packPileCount += group.piles.length;
				packPile = group.piles[0];
			}

		// With no enabled pack pile, or more than one, it does not simulate and assumes a move
		// exists.
		if (packPile == null || packPileCount > 1)
			return true;

		int openCount = getOpenCount();
		if (game.gameType == 1) {
			if (game.trashRule.getMaxTrashCards() <= 2) {
				Pile[] trash = new Pile[]{packPile, null};
				// It tests the indexes reached by opening openCount cards at a time from the end,
				// plus index 0 when a partial batch is left over; size 7 with openCount 3 tests
				// indexes 4, 1 and then 0.
				int openIndex = size() - openCount;
				while (openIndex >= 0) {
					if (testType1StockCard(trash, openIndex))
						return true;
					openIndex -= openCount;
				}

				if ((size() % openCount > 0) && testType1StockCard(trash, 0))
					return true;

			} else
				return true;
		} else {
			int openIndex = size() - openCount;
			while (openIndex >= 0) {
				Card card = getCard(openIndex);
				if (card != null) {
					// The card is marked open only while the piles are asked, and is closed again
					// before every return.
					card.isOpened = true;
					for (PileGroup group : game.groups) {
						if (!group.isPackPile && group.isEnableUse())
							for (Pile pile : group.piles) {
								if (pile.isEnableAdd(packPile, card)) {
									card.isOpened = false;
									return true;
								}
							}
					}
					card.isOpened = false;
				}
				openIndex -= openCount;
			}

			if (size() % openCount > 0) {
				Card card = getCard(0);
				if (card != null) {
					card.isOpened = true;
					for (PileGroup group : game.groups) {
						if (!group.isPackPile && group.isEnableUse())
							for (Pile pile : group.piles)
								if (pile.isEnableAdd(packPile, card)) {
									card.isOpened = false;
									return true;
								}
					}
					card.isOpened = false;
				}
			}
		}

		return false;
	}

	/**
	 * Moves the card onto the pack pile and opens it, then tests it alone and paired with each
	 * removable non-pack pile. It always puts the card back at the same index, closed, so the
	 * stock is left unchanged.
	 */
	private boolean testType1StockCard(Pile[] trash, int index) {
		Card card = remove(index);
		if (card == null)
			return false;

		card.isOpened = true;
		boolean result = false;
		trash[0].append(card);
		if (game.trashRule.testTrashPiles(trash, 1))
			result = true;
		else {
			for (PileGroup group : game.groups) {
				if (!group.isPackPile && group.isEnableUse())
					for (Pile pile : group.piles)
						if (pile.isEnableType1Remove()) {
							trash[1] = pile;
							if (game.trashRule.testTrashPiles(trash, 2)) {
								result = true;
								break;
							}
						}

				if (result)
					break;
			}
		}
		trash[0].moveLastTo(this, index);
		card.isOpened = false;

		return result;
	}

	boolean isBelong(int x, int y) {
		return bounds.contains(x, y);
	}

	boolean isAround(int x, int y) {
		if (!isAvailable())
			return false;

		if (bounds.contains(x, y))
			return true;

		// Uses the larger of the horizontal and vertical gaps: with bounds.left 100, x 90 and y
		// inside, the distance is 10.
		int dist = 0;
		if (x < bounds.left)
			dist = bounds.left - x;
		else if (x >= bounds.right)
			dist = x - bounds.right;

		if (y < bounds.top)
			dist = Math.max(dist, bounds.top - y);
		else if (y >= bounds.bottom)
			dist = Math.max(dist, y - bounds.bottom);

		return dist <= game.TOUCH_AREA;
	}

	boolean isFinish() {
		// The stock counts as finished when unused, when finishing may leave it non-empty, or when
		// it is empty.
		return !isUse || isFinishNotEmpty || (size() == 0);
	}

	boolean setStartPack(byte[] pack) {
		// Copies only when the lengths match and otherwise returns false, leaving startPack
		// unchanged.
		if ((pack != null) && (startPack.length == pack.length)) {
			System.arraycopy(pack, 0, startPack, 0, pack.length);
			return true;
		}
		return false;
	}

	int getMaxSize() {
		return gamePack.length;
	}

	int getOriginalOpenCount() {
		// Returns the configured value, ignoring the customization that getOpenCount applies.
		return openCount;
	}

	int getOriginalRoundCount() {
		return roundCount;
	}

	/**
	 * Returns the internal array itself, so writing to it changes the stored start order.
	 */
	public byte[] getStartPack() {
		return startPack;
	}
}
