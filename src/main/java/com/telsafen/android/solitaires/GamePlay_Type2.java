/*
 * Runs a game in which a touched pile's top card moves straight onto the first foundation that
 * takes it. A foundation topped by a rank-0 card also takes the card when the game allows any card
 * on a joker, or when the last move was a pack open onto that foundation. Hints mark every movable
 * card at once, with no stepping through them, and the marks are cleared from all piles
 * afterwards. Custom game files can limit shuffles, with 0 meaning unlimited; the remaining count
 * drops after each shuffle deal and resetShuffleCounter restores it.
 */
package com.telsafen.android.solitaires;

import com.telsafen.android.custom.CustomGame;
import com.telsafen.android.custom.CustomGameException;
import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.select.BuiltinGameInfo;

import java.io.IOException;
import java.util.Vector;

public final class GamePlay_Type2 extends GamePlay {
	/**
	 * A reusable buffer that getAllAddVariants fills. Each call overwrites its contents.
	 */
	private final Vector<MoveVariant> variants = new Vector<>();

	private final boolean isPutAnyCardOnJoker;

	private final int numberOfShuffles;
	private int numberOfLeftShuffles;

	public GamePlay_Type2(PlayPage playPage, BuiltinGameInfo gameInfo) throws IOException {
		super(playPage, gameInfo);
		// Built-in games never treat jokers as wild and add no shuffle limit of their own.
		isPutAnyCardOnJoker = false;
		numberOfShuffles = 0;
	}

	public GamePlay_Type2(PlayPage playPage, CustomGameFile gameFile)
			throws CustomGameException {
		super(playPage, gameFile);
		CustomGame game = gameFile.getGame(playPage.activity);
		if (game != null) {
			if (game.isEnableShuffle()) {
				int shuffleNumber = game.getNumberOfShuffles();
				numberOfShuffles = (shuffleNumber == 0) ? UNLIMITED_SHUFFLE : shuffleNumber;
			} else {
				numberOfShuffles = 0;
			}
			isPutAnyCardOnJoker = game.isPutAnyCardOnJoker();
		}
		else {
			numberOfShuffles = 0;
			isPutAnyCardOnJoker = false;
		}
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
		// Shuffling that the base class enables counts as unlimited, so the counter applies only
		// to a limit from a custom game.
		return super.isEnableShuffle()
			|| (numberOfShuffles == UNLIMITED_SHUFFLE);
	}

	@Override
	boolean isAvailableShuffles() {
		return isUnlimitedShuffle()
			|| ((numberOfLeftShuffles > 0) && isPossibleShuffle());
	}
	@Override
	protected void Shuffle_DealCardFinish(CardList cards) {
		super.Shuffle_DealCardFinish(cards);
		if (!isUnlimitedShuffle()) {
			numberOfLeftShuffles--;
		}
	}

	@Override
	boolean isTouchDownPile(Pile pile) {
		// A touch is accepted only when the top card can be removed and some foundation can take
		// it.
		return !pile.isFoundation() && pile.isEnableRemove(pile.size() - 1, 1) && (getPileForMove(pile) != null);
	}

	private Pile getPileForMove(Pile startPile) {
		if (startPile.size() > 0) {
			int number = startPile.size() - 1;
			// Foundations are tried in order, and the first one that accepts wins, either by its
			// own add rule or through the joker case.
			for (Pile pile : foundations) {
				if (pile.isEnableAdd(startPile, number, 1)) {
					return pile;
				}
				if (pile.size() > 0) {
					Card card = pile.lastCard();
					if ((card != null) && (card.rank == 0)
						&& (isPutAnyCardOnJoker || moves.lastIsPackOpen(pile))) {

						return pile;
					}
				}
			}
		}

		return null;
	}

	@Override
	void touchDownAction(int x, int y, Vector<Pile> piles) {
		if (!piles.isEmpty()) {
			Pile pile = piles.firstElement();
			Pile newPile = getPileForMove(pile);
			if (newPile != null) {
				moveCardAndSave(pile, pile.size() - 1, newPile, true,
								new ResumeMoveAction(false));
			}
		}
	}

	@Override
	boolean isAvailablePileMove() {
		for (Pile pile1 : foundations) {
			for (Pile pile2 : notFoundations) {
				// Stops at the first foundation and pile pair that yields any variant.
				if (pile1.getAllAddVariants(pile2, variants, false))
					return true;
			}
		}

		return false;
	}

	private boolean findAvailableMoves() {
		resetSelection();
		boolean result = false;

		for (Pile pile1 : foundations) {
			for (Pile pile2 : notFoundations) {
				// Unlike isAvailablePileMove, this keeps going and marks the card of every variant
				// for every pair.
				if (pile1.getAllAddVariants(pile2, variants, false)) {
					for (MoveVariant var : variants) {
						Card card = pile2.getCard(var.number);
						if (card != null) {
							result = true;
							card.isMarked = true;
						}
					}
				}
			}
		}

		return result;
	}

	@Override
	boolean showAvailableMoves() {
		if (findAvailableMoves()) {
			super.showAvailableMoves();
		}
		else {
			showNoAvailableMovesMessage();
		}
		// Returns false whether or not any hints were shown.
		return false;
	}

	@Override
	void availableMovesFinish() {
		// Marks can sit below the top of a pile, so every pile is cleared completely.
		for (Pile pile : piles) {
			pile.unmarkAll();
		}

		super.availableMovesFinish();
	}

	@Override
	boolean hasNextAvailableMoves() {
		// There is only one hint view, so there is no browsing.
		return false;
	}

	@Override
	void nextAvailableMoves() {}

	@Override
	boolean hasPreviousAvailableMoves() {
		return false;
	}

	@Override
	void previousAvailableMoves() {}

	@Override
	boolean isTouchDownPackOpen() {
		return true;
	}

	@Override
	void moveFirstAvailable() {}

	@Override
	protected void resetShuffleCounter() {
		// Restores the limit at the start of a game; for unlimited games the value is ignored.
		numberOfLeftShuffles = numberOfShuffles;
	}
}
