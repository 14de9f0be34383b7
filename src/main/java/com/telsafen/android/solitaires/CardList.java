/*
 * Holds an ordered pile of cards and the operations the games use on it. These include reading by
 * index (null when out of range), moving top cards between piles, clearing lock and mark flags,
 * drawing and bounds, and saving and restoring the pile through a BitStack. Restoring creates no
 * cards: each stored card is taken out of the given pack. Loading every pile from the same pack
 * therefore places each card of that pack at most once.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.telsafen.android.cards.CardData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

// index 0 is the bottom card, the last index the top one
public class CardList implements Iterable<Card> {
	private final ArrayList<Card> cards = new ArrayList<>();

	public CardList() {
	}

	CardList(Card[] cards) {
		this.cards.addAll(Arrays.asList(cards));
	}

	@Override
	public Iterator<Card> iterator() {
		return cards.iterator();
	}

	public int size() {
		return cards.size();
	}

	public Card getCard(int index) {
		// An index out of range gives null, so firstCard and lastCard on an empty pile give null.
		return ((index >= 0) && (index < cards.size())) ? cards.get(index) : null;
	}

	public Card firstCard() {
		return getCard(0);
	}

	public Card lastCard() {
		return getCard(cards.size() - 1);
	}

	public void append(Card card) {
		cards.add(card);
	}

	public void append(CardList list) {
		cards.addAll(list.cards);
	}

	public void insert(Card card, int index) {
		cards.add(index, card);
	}

	public Card remove(int index) {
		return ((index >= 0) && (index < cards.size())) ? cards.remove(index) : null;
	}

	public CardList removeLast(int count) {
		final CardList result = new CardList();
		// A count larger than the pile takes the whole pile. Order is kept: removeLast(2) on [A,
		// B, C] returns [B, C] and leaves [A].
		final int from = Math.max(cards.size() - count, 0);
		result.cards.addAll(cards.subList(from, cards.size()));
		cards.subList(from, cards.size()).clear();
		return result;
	}

	// searched from the top: the stock cards lie at the bottom of the pack while the piles are loaded
	Card removeCardBy(int rank, int suit) {
		// The search runs from the top, so with duplicate cards the topmost match is removed.
		for (int i = cards.size() - 1; i >= 0; i--) {
			final Card card = cards.get(i);
			if ((card.rank == rank) && (card.suit == suit))
				return cards.remove(i);
		}
		return null;
	}

	public Card moveLastTo(CardList to) {
		// On an empty pile this gives null and leaves the target unchanged.
		final Card card = remove(cards.size() - 1);
		if (card != null)
			to.append(card);
		return card;
	}

	Card moveLastTo(CardList to, int index) {
		final Card card = remove(cards.size() - 1);
		if (card != null)
			to.insert(card, index);
		return card;
	}

	public void clear() {
		cards.clear();
	}

	void unlockAll() {
		for (Card card : cards)
			card.isLocked = false;
	}

	void unmarkAll() {
		for (Card card : cards)
			card.isMarked = false;
	}

	void storeState(BitStack stack) {
		// The count takes 9 bits, so up to 511 cards fit. Each card then takes 7 bits: suit in 2,
		// rank in 4, and the opened flag.
		stack.add(cards.size(), 9);
		for (Card card : cards) {
			stack.add(card.suit, 2);
			stack.add(card.rank, 4);
			stack.add(card.isOpened);
		}
	}

	void loadState(BitStack stack, Pack pack) {
		clear();
		// Reads the same layout storeState writes. All 7 bits of a card are read even when the
		// card is not found, so the stream stays aligned for the following piles.
		for (int i = stack.getInt(9); i > 0; i--) {
			final int suit = stack.getInt(2);
			final int rank = stack.getInt(4);
			final boolean isOpened = stack.getFlag();
			// A card that is no longer in the pack is skipped, so the pile can come out shorter
			// than the stored count.
			final Card card = pack.removeCardBy(rank, suit);
			if (card != null) {
				card.isOpened = isOpened;
				append(card);
			}
		}
	}

	void getBounds(Rect bounds, CardData data) {
		// Rect.union grows the caller's rectangle to cover each card at its position; an empty
		// rectangle simply takes the first card's rectangle.
		for (Card card : cards)
			bounds.union(card.xPos, card.yPos, card.xPos + data.width, card.yPos + data.height);
	}

	void draw(Canvas canvas, CardData data) {
		for (Card card : cards)
			card.draw(canvas, data);
	}
}
