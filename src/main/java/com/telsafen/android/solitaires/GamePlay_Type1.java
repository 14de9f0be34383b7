/*
 * Runs a removal game: the player marks the top cards of piles until the trash rule accepts the
 * marked set, and then those cards go to the trash as one move. markedPiles holds up to
 * getMaxTrashCards piles, and markedCount says how many slots are in use. Touch handling, hint
 * browsing and the automatic move all fill that array, and resetSelection clears the card marks.
 * The hint list is built from single piles and pairs of piles, and currentAvailableMoves indexes
 * into it. For custom games the shuffle limit comes from the game file, where 0 means unlimited;
 * numberOfLeftShuffles goes down after each shuffle deal and resetShuffleCounter restores it.
 */
package com.telsafen.android.solitaires;

import com.telsafen.android.custom.CustomGame;
import com.telsafen.android.custom.CustomGameException;
import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.select.BuiltinGameInfo;

import java.io.IOException;
import java.util.Vector;

public final class GamePlay_Type1 extends GamePlay {
	/**
	 * A hint with one pile or two. pile2 is null when the single top card satisfies the trash rule
	 * on its own.
	 */
	private static final class AvailableMove {
		final Pile pile1;
		final Pile pile2;

		AvailableMove(Pile _pile1) {
			pile1 = _pile1;
			pile2 = null;
		}

		AvailableMove(Pile _pile1, Pile _pile2) {
			pile1 = _pile1;
			pile2 = _pile2;
		}
	}

	/**
	 * Remaining shuffles, used only when shuffling is limited.
	 */
	private int numberOfLeftShuffles;
	private final int numberOfShuffles;

	/**
	 * Sized by the trash rule's maximum card count. Entries at and beyond markedCount are stale.
	 */
	private final Pile[] markedPiles;

	private int markedCount = 0;

	private final Vector<AvailableMove> availableMoves = new Vector<>();
	private int currentAvailableMoves;

	public GamePlay_Type1(PlayPage playPage, BuiltinGameInfo gameInfo) throws IOException {
		super(playPage, gameInfo);
		// Built-in games have no limit of their own, so shuffling there depends only on the base
		// class.
		numberOfShuffles = 0;
		markedPiles = new Pile[trashRule.getMaxTrashCards()];
	}

	public GamePlay_Type1(PlayPage playPage, CustomGameFile gameFile) throws CustomGameException {
		super(playPage, gameFile);
		CustomGame game = gameFile.getGame(playPage.activity);
		if ((game != null) && game.isEnableShuffle()) {
			int shuffleNumber = game.getNumberOfShuffles();
			// A value of 0 in the game file means unlimited.
			numberOfShuffles = (shuffleNumber == 0) ? UNLIMITED_SHUFFLE : shuffleNumber;
		} else {
			numberOfShuffles = 0;
		}

		markedPiles = new Pile[trashRule.getMaxTrashCards()];
	}

	@Override
	boolean isEnableShuffle() {
		return (numberOfShuffles > 0) || super.isEnableShuffle();
	}

	@Override
	protected int getNumberOfLeftShuffles() {
		return isUnlimitedShuffle() ? UNLIMITED_SHUFFLE : numberOfLeftShuffles;
	}

	@Override
	protected void setNumberOfLeftShuffles(int number) {
		if (!isUnlimitedShuffle()) {
			numberOfLeftShuffles = number;
		}
	}

	@Override
	boolean isUnlimitedShuffle() {
		// Shuffling that the base class enables counts as unlimited here, so the counter applies
		// only to a limit set by a custom game.
		return super.isEnableShuffle() || (numberOfShuffles == UNLIMITED_SHUFFLE);
	}

	@Override
	boolean isAvailableShuffles() {
		// A limited shuffle needs at least one remaining and the base isPossibleShuffle check to
		// pass.
		return isUnlimitedShuffle() || ((numberOfLeftShuffles > 0) && isPossibleShuffle());
	}
	@Override
	protected void Shuffle_DealCardFinish(CardList cards) {
		super.Shuffle_DealCardFinish(cards);
		if (!isUnlimitedShuffle()) {
			// The count drops only after the shuffle deal has finished.
			numberOfLeftShuffles--;
		}
	}

	@Override
	void resetSelection() {
		// Only the top card of each marked pile is unmarked, and a redraw is requested only when a
		// mark was actually cleared.
		if (markedCount > 0) {
			for (int i = 0; i < markedCount; i++) {
				Pile pile = markedPiles[i];
				if (pile != null) {
					Card card = pile.lastCard();
					if ((card != null) && card.isMarked) {
						card.isMarked = false;
						needRedraw();
					}
				}
			}
			markedCount = 0;
		}
	}

	@Override
	boolean isTouchDownPile(Pile pile) {
		// A pile is accepted only if it allows removal and the selection still has a free slot.
		// The first pile is always accepted, and an already marked pile is accepted so that it can
		// be unmarked.
		if (pile.isEnableType1Remove() && (markedCount != markedPiles.length)) {
			if (markedCount == 0)
				return true;

			for (int i = 0; i < markedCount; i++) {
				if (markedPiles[i] == pile) {
					return true;
				}
			}

			// try the pile together with the already marked ones
			markedPiles[markedCount] = pile;
			// The candidate goes into slot markedCount without raising the count, so a failed test
			// leaves the selection as it was.
			return trashRule.testTrashPiles(markedPiles, markedCount + 1);
		}
		return false;
	}

	@Override
	void touchDownAction(int x, int y, Vector<Pile> piles) {
		// While a selection is in progress, a touch on the pack is ignored and only the touched
		// pile toggles. Otherwise a pack touch clears the selection and opens cards from the pack
		// first.
		if ((markedCount > 0) && !piles.isEmpty()) {
			markLastCard(piles.firstElement());
		} else {
			if (pack.isBelong(x, y)) {
				resetSelection();
				new PackOpenCardsAction(new ResumeMoveAction(true), moves).run();
			}

			if (!piles.isEmpty()) {
				markLastCard(piles.firstElement());
			}
		}
	}

	private void markLastCard(Pile pile) {
		playTakeSound();
		needRedraw();

		// Touching a marked pile again unmarks it and shifts later entries left to keep the array
		// packed. For example, marked [A,B,C] becomes [A,C] with a count of 2 after B is touched.
		for (int i = 0; i < markedCount; i++) {
			if (markedPiles[i] == pile) {
				Card card = pile.lastCard();
				if (card != null) {
					card.isMarked = false;
				}
				for (i++; i < markedCount; i++) {
					markedPiles[i - 1] = markedPiles[i];
				}
				markedCount--;
				return;
			}
		}

		Card card = pile.lastCard();
		if (card == null)
			return;

		card.isMarked = true;
		markedPiles[markedCount++] = pile;

		// Once the rule accepts the set, each marked top card is unlocked, unmarked and moved to
		// the trash, and its pile is corrected. addTrashMove reads the array, so it must run
		// before markedCount is reset.
		if (trashRule.testTrashPiles(markedPiles, markedCount)) {
			for (int i = 0; i < markedCount; i++) {
				card = markedPiles[i].moveLastTo(trash);
				if (card != null) {
					card.isLocked = false;
					card.isMarked = false;
				}
				markedPiles[i].correct();
			}

			moves.increaseMoveNumber();
			moves.addTrashMove(markedPiles, markedCount);
			markedCount = 0;

			new ResumeMoveAction(true).run();
		} else if (markedCount == markedPiles.length) {
			gameView.postDelayed(() -> {
				resetSelection();
				gameView.invalidate();
			}, 1000);
		}
	}

	@Override
	boolean isAvailablePileMove() {
		// Only single piles and pairs are tested, so a move that needs three or more cards is not
		// found here.
		Pile[] move = new Pile[2];

		for (int i = 0; i < piles.length; i++) {
			if (piles[i].isEnableType1Remove()) {
				move[0] = piles[i];
				if (trashRule.testTrashPiles(move, 1))
					return true;

				for (int j = i + 1; j < piles.length; j++) {
					if (piles[j].isEnableType1Remove()) {
						move[1] = piles[j];
						if (trashRule.testTrashPiles(move, 2))
							return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	boolean showAvailableMoves() {
		resetSelection();
		availableMoves.clear();
		Pile[] move = new Pile[2];

		for (int i = 0; i < piles.length; i++) {
			if (piles[i].isEnableType1Remove()) {
				move[0] = piles[i];
				// When a pile matches alone, pairs that start from it are skipped.
				if (trashRule.testTrashPiles(move, 1)) {
					availableMoves.add(new AvailableMove(move[0]));
				} else {
					for (int j = i + 1; j < piles.length; j++) {
						if (piles[j].isEnableType1Remove()) {
							move[1] = piles[j];
							if (trashRule.testTrashPiles(move, 2)) {
								availableMoves.add(new AvailableMove(move[0], move[1]));
							}
						}
					}
				}
			}
		}

		if (!availableMoves.isEmpty()) {
			// The first hint is preselected before the base class shows the hints.
			setCurrentAvailableMoves(0);
			return super.showAvailableMoves();
		} else {
			showNoAvailableMovesMessage();
			return false;
		}
	}

	private void setCurrentAvailableMoves(int index) {
		// An index out of range is ignored and the current selection is kept. The hint's piles are
		// written into markedPiles so that moveFirstAvailable can act on them.
		if ((index >= 0) && (index < availableMoves.size())) {
			resetSelection();
			currentAvailableMoves = index;
			AvailableMove move = availableMoves.get(index);
			Card card = move.pile1.lastCard();
			if (card != null) {
				card.isMarked = true;
			}
			markedPiles[0] = move.pile1;
			if (move.pile2 != null) {
				card = move.pile2.lastCard();
				if (card != null) {
					card.isMarked = true;
				}
				markedPiles[1] = move.pile2;
				markedCount = 2;
			} else {
				markedCount = 1;
			}
		}
	}

	@Override
	boolean hasNextAvailableMoves() {
		// True while the shown hint is not the last one in the list.
		return (currentAvailableMoves < availableMoves.size() - 1);
	}

	@Override
	void nextAvailableMoves() {
		setCurrentAvailableMoves(currentAvailableMoves + 1);
		updateAvailableMoves();
	}

	@Override
	boolean hasPreviousAvailableMoves() {
		return (currentAvailableMoves > 0);
	}

	@Override
	void previousAvailableMoves() {
		setCurrentAvailableMoves(currentAvailableMoves - 1);
		updateAvailableMoves();
	}

	@Override
	void availableMovesFinish() {
		resetSelection();
		availableMoves.clear();
		super.availableMovesFinish();
	}

	@Override
	void moveFirstAvailable() {
		// Moves the hint currently shown. The base finish is called directly, because this class's
		// override would reset the very selection that is about to be moved.
		if ((currentAvailableMoves >= 0) && (currentAvailableMoves < availableMoves.size())) {
			availableMoves.clear();
			super.availableMovesFinish();

			Card card;
			for (int i = 0; i < markedCount; i++) {
				card = markedPiles[i].moveLastTo(trash);
				if (card != null) {
					card.isLocked = false;
					card.isMarked = false;
				}
				markedPiles[i].correct();
			}

			moves.increaseMoveNumber();
			moves.addTrashMove(markedPiles, markedCount);
			markedCount = 0;

			new ResumeMoveAction(true).run();
		}
	}

	@Override
	boolean isTouchDownPackOpen() {
		// Touches on the pack are handled in touchDownAction instead.
		return false;
	}

	@Override
	protected void resetShuffleCounter() {
		// For unlimited games this copies UNLIMITED_SHUFFLE, which getNumberOfLeftShuffles ignores
		// anyway.
		numberOfLeftShuffles = numberOfShuffles;
	}
}
