/*
 * Keeps the undo and redo history of a solitaire game as one list of move records: the first
 * undoCount entries are done and the rest can be redone. Each add method wraps a pile change in a
 * Move subclass stamped with the current move number, so several records can make up one user
 * step, and increaseMoveNumber starts the next step. Undo, redo and bookmark jumps walk the list
 * and call each record's animated undo/redo with a GameAction, or its quick variant with no
 * animation. store and load write and read the history as 4-bit codes in a BitStack, and getDemo
 * writes the done part in a separate layout.
 */
package com.telsafen.android.solitaires;

import java.util.Collections;
import java.util.Vector;

public final class MoveMemory {
	public final GamePlay game;
	/**
	 * Entries from 0 to undoCount - 1 have been applied; entries from undoCount to the end form
	 * the redo tail.
	 */
	private final Vector<Move> moves = new Vector<Move>();
	/**
	 * Number of the current user step; each new record takes this value, so records sharing a
	 * number are undone and redone together.
	 */
	private int moveNumber;
	private int undoCount;

	/**
	 * Width in bits of each record code that store writes and load reads.
	 */
	private static final int MOVE_CODE_SIZE = 4;

	/**
	 * In the stream, code 0 means the move number grows by one before the next record.
	 */
	private static final byte MT_MOVE_NUMBER_INCREMENT = 0;
	private static final byte MT_MOVE_ONE_CARD = 1;
	private static final byte MT_MOVE_SERIES = 2;
	private static final byte MT_MOVE_FROM_PACK = 3;
	private static final byte MT_MOVE_TO_PACK = 4;
	private static final byte MT_TRASH = 5;
	private static final byte MT_OPEN = 6;
	private static final byte MT_ROUND = 7;
	private static final byte MT_BOOKMARK = 8;

	/**
	 * End markers for the undo section and the redo section of the stored stream.
	 */
	private static final byte MT_UNDO_FINISH = 9;
	private static final byte MT_REDO_FINISH = 10;

	MoveMemory(GamePlay game) {
		this.game = game;
		moveNumber = 0;
	}

	/**
	 * Also called at the start of load and when a stream turns out bad, so a failed load leaves an
	 * empty history.
	 */
	void reset() {
		moves.clear();
		undoCount = 0;
		moveNumber = 0;
		game.updateToolbar();
	}

	public boolean isUndoAvailable() {
		// A history whose only done record is a bookmark offers nothing to undo, since a bookmark
		// changes no cards.
		switch (undoCount) {
		case 0:
			return false;
		case 1:
			return moves.get(0).moveCode != MT_BOOKMARK;
		default:
			return true;
		}
	}

	boolean isRedoAvailable() {
		return moves.size() > undoCount;
	}

	private void addUndoMove(Move move) {
		// A new record discards the redo tail: with 5 records and undoCount 3, records 3 and 4 are
		// dropped and the new one becomes record 3.
		if (undoCount < moves.size())
			moves.setSize(undoCount);

		moves.add(move);
		++undoCount;

		game.updateToolbar();
	}

	void addOneCardMove(Pile fromPile, int number, Pile toPile) {
		addUndoMove(new MoveOneCard(moveNumber, fromPile, number, toPile));
	}

	void addSeriesCardMove(Pile fromPile, Pile toPile, int count) {
		addUndoMove(new MoveSeries(moveNumber, fromPile, toPile, count));
	}

	void addMoveFromPack(Pile toPile) {
		addUndoMove(new MoveCardFromPack(moveNumber, toPile));
	}

	void addCardsToPack(Pile fromPile, int count) {
		addUndoMove(new MoveCardsToPack(moveNumber, fromPile, count));
	}

	void addTrashMove(Pile[] piles, int count) {
		addUndoMove(new TrashMove(moveNumber, piles, count));
	}

	void addOpenCard(Pile pile) {
		addUndoMove(new OpenCardMove(moveNumber, pile));
	}

	void addRoundIncrease() {
		addUndoMove(new PackRoundMove(moveNumber));
	}

	/**
	 * Writes the done records, MT_UNDO_FINISH, the redo records, then MT_REDO_FINISH. Before any
	 * record whose number differs from the previous one, a single increment code is written,
	 * counting from 0, so records numbered 1,1,2 give INC r r INC r. Returns false if writing
	 * throws ArrayIndexOutOfBoundsException.
	 */
	boolean store(BitStack stack) {
		try {
			int move_number = 0;

			for (int i = 0; i < undoCount; ++i) {
				Move move = moves.get(i);
				if (move_number != move.moveNumber) {
					stack.add(MT_MOVE_NUMBER_INCREMENT, MOVE_CODE_SIZE);
					move_number = move.moveNumber;
				}
				stack.add(move.moveCode, MOVE_CODE_SIZE);
				move.store(stack);
			}
			stack.add(MT_UNDO_FINISH, MOVE_CODE_SIZE);

			int count = moves.size();
			for (int i = undoCount; i < count; ++i) {
				Move move = moves.get(i);
				if (move_number != move.moveNumber) {
					stack.add(MT_MOVE_NUMBER_INCREMENT, MOVE_CODE_SIZE);
					move_number = move.moveNumber;
				}
				stack.add(move.moveCode, MOVE_CODE_SIZE);
				move.store(stack);
			}
			stack.add(MT_REDO_FINISH, MOVE_CODE_SIZE);
			return true;
		} catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}
	}

	/**
	 * Builds the record for a stream code by reading its own fields; any code not listed gives
	 * null, which load treats as a bad stream.
	 */
	private Move loadMove(BitStack stack, int number, int moveCode) {
		switch (moveCode) {
		case MT_MOVE_ONE_CARD:
			return new MoveOneCard(number, stack);

		case MT_MOVE_SERIES:
			return new MoveSeries(number, stack);

		case MT_MOVE_FROM_PACK:
			return new MoveCardFromPack(number, stack);

		case MT_MOVE_TO_PACK:
			return new MoveCardsToPack(number, stack);

		case MT_TRASH:
			return new TrashMove(number, stack);

		case MT_OPEN:
			return new OpenCardMove(number, stack);

		case MT_ROUND:
			return new PackRoundMove(number);

		case MT_BOOKMARK:
			return new Bookmark(number, stack);

		default:
			return null;
		}
	}

	/**
	 * Each increment code read adds one to the move number, so moveNumber ends as the count of
	 * increments in the undo section, and the redo records continue numbering from there.
	 */
	void load(BitStack stack, int version) {
		reset();

		if (version >= 3) {
			int move_code = stack.getInt(MOVE_CODE_SIZE);
			while (move_code != MT_UNDO_FINISH) {
				if (move_code == MT_MOVE_NUMBER_INCREMENT) {
					++moveNumber;
				} else {
					Move move = loadMove(stack, moveNumber, move_code);
					// An unknown code in the undo section discards everything read so far.
					if (move == null) {
						reset();
						return;
					}

					moves.add(move);
					++undoCount;
				}

				// Running out of data before the finish code means the stream is truncated.
				if (stack.endOfStream()) {
					reset();
					return;
				}

				move_code = stack.getInt(MOVE_CODE_SIZE);
			}

			// Redo records are numbered from a local counter so that moveNumber keeps the current
			// step.
			int move_number = moveNumber;
			move_code = stack.getInt(MOVE_CODE_SIZE);
			while (move_code != MT_REDO_FINISH) {
				if (move_code == MT_MOVE_NUMBER_INCREMENT)
					++move_number;
				else {
					Move move = loadMove(stack, move_number, move_code);
					// An unknown code here ends loading but keeps the records already read.
					if (move == null)
						return;

					moves.add(move);
				}

				if (stack.endOfStream()) {
					reset();
					return;
				}

				move_code = stack.getInt(MOVE_CODE_SIZE);
			}

		} else {
			// older format: the stored data is read and skipped
			stack.getInt(16, 24);
			stack.getInt(16, 24);
			stack.getInt(16, 24);
			stack.getInt(16, 24);
			int length = stack.getInt(16, 24);

			for (int i = 0; i < length; ++i)
				stack.getInt(8);

			length = stack.getInt(4);
			for (int i = 0; i < length; ++i)
				stack.getInt(16);
		}
	}

	/**
	 * Nothing happens with no done records; the action's constructor also clears the selection.
	 */
	void undo() {
		if (undoCount > 0)
			new UndoAction().run();
	}

	/**
	 * Steps back one move number without animation: after the decrement, every done record
	 * numbered above it is reverted from the end, e.g. moveNumber 4 becomes 3 and the records
	 * numbered 4 are quick-undone.
	 */
	public void quickUndo() {
		--moveNumber;
		game.resetSelection();
		while (undoCount > 0) {
			Move move = moves.get(undoCount - 1);
			if (move.moveNumber > moveNumber)
				moves.get(--undoCount).quickUndo();
			else
				break;
		}
		game.needCorrect();
	}

	/**
	 * The move number is raised before the action, so RedoAction replays every redo record
	 * numbered up to the new value.
	 */
	void redo() {
		if (undoCount < moves.size()) {
			++moveNumber;
			new RedoAction().run();
		}
	}

	/**
	 * The do-while always applies the next record, even when its number is above the raised
	 * moveNumber, then continues while the following records are numbered within it.
	 */
	public void quickRedo() {
		if (undoCount < moves.size()) {
			game.resetSelection();
			++moveNumber;
			do {
				Move move = moves.get(undoCount);
				move.quickRedo();
				++undoCount;
			} while ((undoCount < moves.size())
					&& (moves.get(undoCount).moveNumber <= moveNumber));
			game.needCorrect();
		}
	}

	/**
	 * Counts the move numbers that the redo tail spans: a next record numbered 5 and a last record
	 * numbered 8 give 4.
	 */
	public int getQuickRedoCount() {
		if (undoCount < moves.size())
			return moves.lastElement().moveNumber
					- moves.get(undoCount).moveNumber + 1;

		return 0;
	}

	/**
	 * Skips a new bookmark when the last done record already is one, so repeated calls add no
	 * duplicates.
	 */
	void setBookmark() {
		if ((undoCount == 0) || (moves.get(undoCount - 1).moveCode != MT_BOOKMARK))
			addUndoMove(new Bookmark(moveNumber));
	}

	/**
	 * Does nothing if the bookmark is the last done record. Otherwise its list position decides
	 * between undoing back to it and redoing forward to it; a bookmark not in the list is ignored.
	 */
	public void backToBookmark(Bookmark bookmark) {
		if ((undoCount > 0) && (moves.get(undoCount - 1) == bookmark))
			return;

		int i = 0;
		for (Move move : moves) {
			if (move == bookmark) {
				if (i < undoCount) {
					new BackToBookmarkAction(bookmark).run();
				} else {
					new ForwardToBookmarkAction(bookmark).run();
				}
				return;
			}
			++i;
		}
	}

	/**
	 * Collects every bookmark, done or redoable, sorted by move number through Bookmark.compareTo.
	 */
	public Bookmark[] getBookmarks() {
		Vector<Bookmark> array = new Vector<Bookmark>();
		for (Move move : moves) {
			if (move.moveCode == MT_BOOKMARK)
				array.add((Bookmark) move);
		}

		Bookmark[] bookmarks = new Bookmark[array.size()];
		if (bookmarks.length > 0) {
			Collections.sort(array);
			array.toArray(bookmarks);
		}
		return bookmarks;
	}

	/**
	 * True when some bookmark was taken at a move number other than the current one.
	 */
	boolean isBookmarkAvailable() {
		for (Move move : moves) {
			if ((move.moveCode == MT_BOOKMARK) && (move.moveNumber != moveNumber))
				return true;
		}
		return false;
	}

	/**
	 * Looks back through the done records, skipping card-opening records; true only if the first
	 * other record is a draw from the pack onto this pile.
	 */
	boolean lastIsPackOpen(Pile pile) {
		if (undoCount > 0) {
			int i = undoCount - 1;
			do {
				Move move = moves.get(i);
				if (move == null)
					return false;

				if (move.moveCode == MT_MOVE_FROM_PACK)
					return ((MoveCardFromPack) move).toPile == pile;

				if (move.moveCode != MT_OPEN)
					return false;
			} while (--i >= 0);
		}

		return false;
	}

	/**
	 * Tells whether a proposed move equals the next redo record by pile identity plus the card
	 * index for one card, or the count for a series. A record with code 0 is stepped over.
	 */
	boolean isUndoMove(Pile fromPile, int number, int count, Pile toPile) {
		if (undoCount >= moves.size())
			return false;

		Move move = moves.get(undoCount);

		if (move.moveCode == MT_MOVE_NUMBER_INCREMENT) {
			int i = undoCount + 1;
			if (i >= moves.size())
				return false;

			move = moves.get(i);
		}

		if (count == 1) {
			if (move.moveCode != MT_MOVE_ONE_CARD)
				return false;
			MoveOneCard om = (MoveOneCard) move;
			return (om.fromPile == fromPile) && (om.toPile == toPile)
					&& (om.number == number);
		} else {
			if (move.moveCode != MT_MOVE_SERIES)
				return false;

			MoveSeries om = (MoveSeries) move;
			return (om.fromPile == fromPile) && (om.toPile == toPile)
					&& (om.count == count);
		}
	}

	/**
	 * Writes only the done records, in demo layout. Pack records emit nothing themselves; a run of
	 * them sets card_loaded, and a single true bit plus value 1 in 2 bits is written once a later
	 * record has a new move number or is not a pack record.
	 */
	void getDemo(BitStack stack, boolean saveStart, boolean saveEnd) {
		int move_number = -1;
		boolean card_loaded = false;
		for (int i = 0; i < undoCount; ++i) {
			Move move = moves.get(i);
			if (move_number != move.moveNumber) {
				if (card_loaded) {
					stack.add(true);
					stack.add(1, 2);
					card_loaded = false;
				}
				move_number = move.moveNumber;
			}

			if ((move.moveCode == MT_MOVE_FROM_PACK)
					|| (move.moveCode == MT_MOVE_TO_PACK)) {
				card_loaded = true;
			} else {
				if (card_loaded) {
					stack.add(true);
					stack.add(1, 2);
					card_loaded = false;
				}

				move.getDemo(stack, saveStart, saveEnd);
			}
		}
	}

	/**
	 * Writes the group index unless there is a single group, then the pile number unless the
	 * group's number size is zero. loadPile reads the same fields in the same order, so the two
	 * must change together.
	 */
	private void storePile(BitStack stack, Pile pile) {
		if (game.groups.length > 1)
			stack.add(pile.group.index, game.indexSize);

		if (pile.group.numberSize > 0)
			stack.add(pile.number, pile.group.numberSize);
	}

	/**
	 * A field that was not written reads as 0, giving the first group or the first pile.
	 */
	private Pile loadPile(BitStack stack) {
		int group_index = (game.groups.length > 1) ? stack.getInt(game.indexSize)
				: 0;
		PileGroup group = game.groups[group_index];
		int number = (group.numberSize > 0) ? stack.getInt(group.numberSize) : 0;

		return group.piles[number];
	}

	public int getMoveNumber() {
		return moveNumber;
	}

	/**
	 * The count of quick undo steps is the current move number itself.
	 */
	public int getQuickUndoCount() {
		return moveNumber;
	}

	void increaseMoveNumber() {
		++moveNumber;
	}

	/**
	 * Base of every history record. undo and redo get the action driving the sequence and return
	 * true when they handed it to an animated game call, which makes the caller's loop stop; false
	 * means the change is already complete.
	 */
	public static abstract class Move {
		final int moveCode;
		public final int moveNumber;

		abstract void store(BitStack stack);

		abstract boolean undo(GameAction action);

		abstract boolean redo(GameAction action);

		abstract void quickUndo();

		abstract void quickRedo();

		abstract void getDemo(BitStack stack, boolean saveStart, boolean saveEnd);

		Move(int code, int number) {
			moveCode = code;
			moveNumber = number;
		}
	}

	/**
	 * Records turning the top card of a pile face up; undo closes and redo reopens whichever card
	 * is last in the pile at that time.
	 */
	private class OpenCardMove extends Move {
		private final Pile pile;

		OpenCardMove(int number, Pile _pile) {
			super(MT_OPEN, number);
			pile = _pile;
		}

		OpenCardMove(int number, BitStack stack) {
			super(MT_OPEN, number);
			pile = loadPile(stack);
		}

		@Override
		void store(BitStack stack) {
			storePile(stack, pile);
		}

		@Override
		boolean undo(GameAction action) {
			quickUndo();
			return false;
		}

		@Override
		boolean redo(GameAction action) {
			quickRedo();
			return false;
		}

		@Override
		void quickUndo() {
			Card card = pile.lastCard();
			if (card != null)
				card.isOpened = false;
		}

		@Override
		void quickRedo() {
			Card card = pile.lastCard();
			if (card != null)
				card.isOpened = true;
		}

		@Override
		void getDemo(BitStack stack, boolean saveStart, boolean saveEnd) {
			// In demo layout, a true bit and the value 0 in 2 bits come before the pile.
			stack.add(true);
			stack.add(0, 2);
			storePile(stack, pile);
		}
	}

	/**
	 * Records the pack entering a new round; undo raises and redo lowers the current round, and
	 * the record stores no fields.
	 */
	private class PackRoundMove extends Move {
		PackRoundMove(int number) {
			super(MT_ROUND, number);
		}

		@Override
		void store(BitStack stack) {
		}

		@Override
		boolean undo(GameAction action) {
			game.pack.increaseCurrentRound();
			return false;
		}

		@Override
		boolean redo(GameAction action) {
			game.pack.decreaseCurrentRound();
			return false;
		}

		@Override
		void quickUndo() {
			game.pack.increaseCurrentRound();
		}

		@Override
		void quickRedo() {
			game.pack.decreaseCurrentRound();
		}

		@Override
		void getDemo(BitStack stack, boolean saveStart, boolean saveEnd) {
		}
	}

	/**
	 * Records taking the last card of each listed pile to the trash; the constructor copies the
	 * first count piles into its own array.
	 */
	private class TrashMove extends Move {
		private final int count;
		private final Pile[] piles;

		TrashMove(int number, Pile[] ps, int c) {
			super(MT_TRASH, number);
			count = c;
			piles = new Pile[count];
			System.arraycopy(ps, 0, piles, 0, count);
		}

		TrashMove(int number, BitStack stack) {
			super(MT_TRASH, number);

			count = stack.getInt(2, 8);
			piles = new Pile[count];
			for (int i = 0; i < count; ++i)
				piles[i] = loadPile(stack);
		}

		@Override
		void store(BitStack stack) {
			stack.add(count, 2, 8);
			for (int i = 0; i < count; ++i)
				storePile(stack, piles[i]);
		}

		@Override
		boolean undo(GameAction action) {
			// Works in reverse order, so the last card to reach the trash is the first returned; a
			// pile is corrected only when a card actually came back.
			for (int i = count - 1; i >= 0; --i) {
				if (game.trash.moveLastTo(piles[i]) != null)
					piles[i].correct();
			}
			return false;
		}

		@Override
		boolean redo(GameAction action) {
			for (int i = 0; i < count; ++i) {
				if (piles[i].moveLastTo(game.trash) != null)
					piles[i].correct();
			}
			return false;
		}

		@Override
		void quickUndo() {
			for (int i = count - 1; i >= 0; --i)
				game.trash.moveLastTo(piles[i]);
		}

		@Override
		void quickRedo() {
			for (int i = 0; i < count; ++i)
				piles[i].moveLastTo(game.trash);
		}

		@Override
		void getDemo(BitStack stack, boolean saveStart, boolean saveEnd) {
			stack.add(false);
			// Demo layout stores count - 1, so a count of 1 writes 0.
			stack.add(count - 1, 4, 8);
			for (int i = 0; i < count; ++i)
				storePile(stack, piles[i]);
		}
	}

	/**
	 * Records moving the card at index number of fromPile onto the end of toPile.
	 */
	private class MoveOneCard extends Move {
		final int number;
		final Pile fromPile;
		final Pile toPile;

		MoveOneCard(int moveNumber, Pile sourcePile, int cardNumber, Pile dstPile) {
			super(MT_MOVE_ONE_CARD, moveNumber);
			fromPile = sourcePile;
			toPile = dstPile;
			number = cardNumber;
		}

		MoveOneCard(int moveNumber, BitStack stack) {
			super(MT_MOVE_ONE_CARD, moveNumber);

			number = stack.getInt(4, 8);
			fromPile = loadPile(stack);
			toPile = loadPile(stack);
		}

		@Override
		void store(BitStack stack) {
			stack.add(number, 4, 8);
			storePile(stack, fromPile);
			storePile(stack, toPile);
		}

		@Override
		boolean undo(GameAction action) {
			// Takes toPile's last card back to index number of fromPile, reversing redo.
			game.moveCard(toPile, toPile.size() - 1, fromPile, number, action);
			return true;
		}

		@Override
		boolean redo(GameAction action) {
			game.moveCard(fromPile, number, toPile, toPile.size(), action);
			return true;
		}

		@Override
		void quickUndo() {
			toPile.moveLastTo(fromPile, number);
		}

		@Override
		void quickRedo() {
			Card card = fromPile.remove(number);
			if (card != null)
				toPile.append(card);
		}

		@Override
		void getDemo(BitStack stack, boolean saveStart, boolean saveEnd) {
			stack.add(false);

			storePile(stack, fromPile);
			storePile(stack, toPile);

			// The start index is always written as 0. An end index below 16 is written in 5 bits;
			// otherwise a true bit comes first and the index takes 9 bits, e.g. 20 becomes true
			// followed by 20 in 9 bits.
			if (saveStart)
				stack.add(0, 5);

			if (saveEnd) {
				if (number < 16)
					stack.add(number, 5);
				else {
					stack.add(true);
					stack.add(number, 9);
				}
			}
		}
	}

	/**
	 * Records moving the last count cards of fromPile to toPile as one block, keeping their order.
	 */
	private class MoveSeries extends Move {
		final int count;
		final Pile fromPile;
		final Pile toPile;

		MoveSeries(int moveNumber, Pile sourcePile, Pile dstPile, int c) {
			super(MT_MOVE_SERIES, moveNumber);
			fromPile = sourcePile;
			toPile = dstPile;
			count = c;
		}

		MoveSeries(int moveNumber, BitStack stack) {
			super(MT_MOVE_SERIES, moveNumber);
			count = stack.getInt(4, 8);
			fromPile = loadPile(stack);
			toPile = loadPile(stack);
		}

		@Override
		void store(BitStack stack) {
			stack.add(count, 4, 8);
			storePile(stack, fromPile);
			storePile(stack, toPile);
		}

		@Override
		boolean undo(GameAction action) {
			game.moveCards(toPile, fromPile, count, action);
			return true;
		}

		@Override
		boolean redo(GameAction action) {
			game.moveCards(fromPile, toPile, count, action);
			return true;
		}

		@Override
		void quickUndo() {
			fromPile.append(toPile.removeLast(count));
		}

		@Override
		void quickRedo() {
			toPile.append(fromPile.removeLast(count));
		}

		@Override
		void getDemo(BitStack stack, boolean saveStart, boolean saveEnd) {
			stack.add(false);

			storePile(stack, fromPile);
			storePile(stack, toPile);

			// Same size switch as MoveOneCard: counts below 16 take 5 bits, larger ones a true bit
			// and then 9 bits.
			if (count < 16)
				stack.add(count, 5);
			else {
				stack.add(true);
				stack.add(count, 9);
			}
		}
	}

	/**
	 * Records drawing one card from the pack onto a pile and opening it; undo returns it to the
	 * pack closed.
	 */
	private class MoveCardFromPack extends Move {
		final Pile toPile;

		MoveCardFromPack(int moveNumber, Pile pile) {
			super(MT_MOVE_FROM_PACK, moveNumber);
			toPile = pile;
		}

		MoveCardFromPack(int moveNumber, BitStack stack) {
			super(MT_MOVE_FROM_PACK, moveNumber);
			toPile = loadPile(stack);
		}

		@Override
		void store(BitStack stack) {
			storePile(stack, toPile);
		}

		@Override
		boolean undo(GameAction action) {
			game.moveCardsToPack(toPile, 1, action);
			return true;
		}

		@Override
		boolean redo(GameAction action) {
			game.moveCardFromPack(toPile, true, action);
			return true;
		}

		@Override
		void quickUndo() {
			Card card = toPile.moveLastTo(game.pack);
			if (card != null)
				card.isOpened = false;
		}

		@Override
		void quickRedo() {
			Card card = game.pack.moveLastTo(toPile);
			if (card != null)
				card.isOpened = true;
		}

		@Override
		void getDemo(BitStack stack, boolean saveStart, boolean saveEnd) {
		}
	}

	/**
	 * Records putting the last mCount cards of a pile back into the pack, closed; undo draws them
	 * back one by one, opened.
	 */
	private class MoveCardsToPack extends Move {
		final int mCount;
		final Pile fromPile;

		MoveCardsToPack(int moveNumber, Pile pile, int count) {
			super(MT_MOVE_TO_PACK, moveNumber);
			fromPile = pile;
			mCount = count;
		}

		MoveCardsToPack(int moveNumber, BitStack stack) {
			super(MT_MOVE_TO_PACK, moveNumber);
			mCount = stack.getInt(4, 8);
			fromPile = loadPile(stack);
		}

		@Override
		void store(BitStack stack) {
			stack.add(mCount, 4, 8);
			storePile(stack, fromPile);
		}

		@Override
		boolean undo(GameAction action) {
			// Returns the game call's result directly, so the caller stops only when that call
			// reports that it took the action.
			return game.moveCardsFromPack(fromPile, mCount, action);
		}

		@Override
		boolean redo(GameAction action) {
			return game.moveCardsToPack(fromPile, mCount, action);
		}

		@Override
		void quickUndo() {
			for (int i = 0; i < mCount; ++i) {
				Card card = game.pack.moveLastTo(fromPile);
				if (card != null)
					card.isOpened = true;
			}
		}

		@Override
		void quickRedo() {
			for (int i = 0; i < mCount; ++i) {
				Card card = fromPile.moveLastTo(game.pack);
				if (card != null)
					card.isOpened = false;
			}
		}

		@Override
		void getDemo(BitStack stack, boolean saveStart, boolean saveEnd) {
		}
	}

	/**
	 * Undoes every done record numbered at or above moveNumber, then lowers moveNumber. run
	 * animates and stops when a record takes the action; because undoCount is lowered before each
	 * call and the condition is rechecked, running the action again continues with the next
	 * record.
	 */
	private class UndoAction implements GameAction {
		UndoAction() {
			game.resetSelection();
		}

		@Override
		public void run() {
			while ((undoCount > 0) && (moves.get(undoCount - 1).moveNumber >= moveNumber)) {
				--undoCount;
				Move move = moves.get(undoCount);
				if (move.undo(this))
					return;
				game.needCorrect();
			}

			// This guard keeps the move number from going below 0.
			if (moveNumber > 0)
				--moveNumber;

			game.correctAndRedrawIfNeed();
			game.updateToolbar();
		}

		/**
		 * Same walk using quick undo with no animation, then a single correction covering all the
		 * records.
		 */
		@Override
		public void fastRun() {
			while ((undoCount > 0) && (moves.get(undoCount - 1).moveNumber >= moveNumber)) {
				--undoCount;
				Move move = moves.get(undoCount);
				move.quickUndo();
			}

			if (moveNumber > 0)
				--moveNumber;

			game.needCorrect();
			game.correctAndRedrawIfNeed();
			game.updateToolbar();
		}
	}

	/**
	 * Redoes records numbered up to moveNumber, which redo() has already raised, then checks
	 * whether the game is won or stuck.
	 */
	private class RedoAction implements GameAction {
		RedoAction() {
			game.resetSelection();
		}

		@Override
		public void run() {
			while ((undoCount < moves.size())
					&& (moves.get(undoCount).moveNumber <= moveNumber)) {
				++undoCount;
				Move move = moves.get(undoCount - 1);
				if (move.redo(this))
					return;

				game.needCorrect();
			}

			game.correctAndRedrawIfNeed();
			game.updateToolbar();
			game.isVictoryOrDeadEnd();
		}

		@Override
		public void fastRun() {
			while ((undoCount < moves.size())
					&& (moves.get(undoCount).moveNumber <= moveNumber)) {
				Move move = moves.get(undoCount);
				move.quickRedo();
				++undoCount;
			}

			game.correctAndRedrawIfNeed();
			game.updateToolbar();
			game.isVictoryOrDeadEnd();
		}
	}

	/**
	 * Marks a point in the history with a game snapshot taken at creation; it changes no cards, so
	 * undo and redo pass over it.
	 */
	public class Bookmark extends Move implements Comparable<Bookmark> {
		public final byte[] snapshot;

		Bookmark(int number) {
			super(MT_BOOKMARK, number);
			snapshot = game.createSnapshot();
		}

		Bookmark(int number, BitStack stack) {
			super(MT_BOOKMARK, number);

			// The length and each byte are read with the same sizes that store writes them with.
			int length = stack.getInt(7, 15);
			snapshot = new byte[length];
			for (int i = 0; i < length; ++i)
				snapshot[i] = (byte) stack.getInt(7);
		}

		@Override
		void store(BitStack stack) {
			stack.add(snapshot.length, 7, 15);
			for (byte b : snapshot)
				stack.add(b, 7);
		}

		@Override
		boolean undo(GameAction action) {
			return false;
		}

		@Override
		boolean redo(GameAction action) {
			return false;
		}

		@Override
		void quickUndo() {
		}

		@Override
		void quickRedo() {
		}

		@Override
		void getDemo(BitStack stack, boolean saveStart, boolean saveEnd) {
		}

		/**
		 * Orders bookmarks by move number for getBookmarks.
		 */
		@Override
		public int compareTo(Bookmark bookmark) {
			return moveNumber - bookmark.moveNumber;
		}
	}

	/**
	 * Redoes records until the bookmark is the last done record or the list ends, then takes
	 * moveNumber from that last done record.
	 */
	private class ForwardToBookmarkAction implements GameAction {
		private final Bookmark mBookmark;

		ForwardToBookmarkAction(Bookmark bookmark) {
			game.resetSelection();
			mBookmark = bookmark;
		}

		@Override
		public void run() {
			while ((undoCount < moves.size())
					&& ((undoCount == 0) || (moves.get(undoCount - 1) != mBookmark))) {
				++undoCount;
				Move move = moves.get(undoCount - 1);
				if (move.redo(this))
					return;

				game.needCorrect();
			}

			moveNumber = (undoCount > 0) ? moves.get(undoCount - 1).moveNumber : 0;
			game.correctAndRedrawIfNeed();
			game.updateToolbar();
		}

		@Override
		public void fastRun() {
			while ((undoCount < moves.size())
					&& ((undoCount == 0) || (moves.get(undoCount - 1) != mBookmark))) {
				Move move = moves.get(undoCount);
				move.quickRedo();
				++undoCount;
			}

			moveNumber = (undoCount > 0) ? moves.get(undoCount - 1).moveNumber : 0;
			game.needCorrect();
			game.correctAndRedrawIfNeed();
			game.updateToolbar();
		}
	}

	/**
	 * Undoes records until the bookmark is the last done record or nothing is left to undo, then
	 * sets moveNumber from the last done record, or 0.
	 */
	private class BackToBookmarkAction implements GameAction {
		private final Bookmark mBookmark;

		BackToBookmarkAction(Bookmark bookmark) {
			game.resetSelection();
			mBookmark = bookmark;
		}

		@Override
		public void run() {
			while ((undoCount > 0) && (moves.get(undoCount - 1) != mBookmark)) {
				--undoCount;
				Move move = moves.get(undoCount);
				if (move.undo(this))
					return;
				game.needCorrect();
			}

			moveNumber = (undoCount > 0) ? moves.get(undoCount - 1).moveNumber : 0;
			game.correctAndRedrawIfNeed();
			game.updateToolbar();
		}

		@Override
		public void fastRun() {
			while ((undoCount > 0) && (moves.get(undoCount - 1) != mBookmark)) {
				--undoCount;
				Move move = moves.get(undoCount);
				move.quickUndo();
			}

			moveNumber = (undoCount > 0) ? moves.get(undoCount - 1).moveNumber : 0;
			game.needCorrect();
			game.correctAndRedrawIfNeed();
			game.updateToolbar();
		}
	}
}
