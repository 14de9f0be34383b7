/*
 * Builds a read-only game for preview. Construction clears the table, then shows the stored game
 * for this game ID if it loads and is not yet won. Otherwise it deals a new random pack across the
 * piles and opens each pile's last card. Commands, swipes, shuffling, the toolbar and redeal
 * callbacks do nothing.
 */
package com.telsafen.android.solitaires;

import com.telsafen.android.custom.CustomGameException;
import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.select.BuiltinGameInfo;
import com.telsafen.android.storage.GameState;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.SwipeGesture;
import com.telsafen.android.ui.SwipeGestureHandler;
import com.telsafen.android.ui.Toolbar;

import java.io.IOException;

public class GamePreview extends Game {

	public GamePreview(GameActivity activity, GameView view, BuiltinGameInfo info) throws IOException {
		super(activity, view, info);
		
		init();
	}

	public GamePreview(GameActivity activity, GameView view, CustomGameFile dataFile) throws CustomGameException {
		super(activity, view, dataFile);
		
		init();
	}

	private void init() {
		trash.clear();
		redealCurrent = 0;
		for(Pile pile : piles)
			pile.reset();

		GameState state = getStorage().loadState(getGameID());
		// A saved unfinished game is shown as it is; a won one is wiped and replaced by a fresh
		// deal.
		if ((state != null) && (loadState(state, state.Version))) {
			if (!isVictory())
				return;

			trash.clear();
			redealCurrent = 0;
			for(Pile pile : piles)
				pile.reset();
		}

		int pile = 0;
		// The seed lies in 1 to Integer.MAX_VALUE/2, because nextInt returns 0 up to one less than
		// its bound.
		pack.startDeal(activity.random.nextInt(Integer.MAX_VALUE / 2) + 1);
		for(PileGroup group : groups)
			group.setFixedCard();
		
		while (pack.size() > 0) {
			piles[pile].dealStep(null);
			// With deal-by-one the deal moves on after every card; otherwise a pile keeps
			// receiving cards until its deal is complete.
			if (isDealByOne || piles[pile].isDealComplete()) {
				if ((pile = nextDealPile(pile)) < 0) {
					for(Pile p : piles)
						p.openLastCard(null);
					return;
				}
			}
		}
		
		for(Pile p : piles)
			p.openLastCard(null);
	}

	/**
	 * Checks at most piles.length piles, cycling from the one after current: with 4 piles and
	 * current 3 it checks 0, 1, 2, 3. It returns -1 when the pack is empty or every pile is
	 * complete.
	 */
	private int nextDealPile(int current) {
		if (pack.size() > 0) {
			for(int i = 0; i < piles.length; i++) {
				current++;
				current = current % piles.length;
				if (!piles[current].isDealComplete())
					return current;
			}
		}
		return -1;
	}
	
	public final boolean loadState(BitStack bits, int version) {
		// Rejecting older versions makes init fall back to a fresh deal.
		if (version < 4)
			return false;

		bits.getInt(31); // game number
		bits.getInt(10,30); // time

		if (bits.getFlag())
			redealCurrent = bits.getInt(4);

		// The value is read and discarded so the pack and piles read from the right position in
		// the bit stream.
		if (bits.getFlag())
			bits.getInt(5,24);

		pack.loadState(bits);
		for(Pile pile : piles)
			pile.loadState(bits, pack);

		if (gameType == 1)
			trash.loadState(bits, pack);

		for(Pile pile : piles)
			pile.correctEmptyCard();
		
		setStartedFlag();
		return true;
	}
	
	@Override
	public void doCommand(Command command, Object param) {}
	
	@Override
	public void onSwipeGesture(SwipeGesture gesture) {}

	@Override
	protected void Shuffle_DealCardFinish(CardList cards) {}

	@Override
	protected void Redeal_DealCardFinish() {}

	@Override
	public void initToolbar(Toolbar toolBar) {}

	@Override
	boolean isEnableShuffle() {
		return false;
	}

	@Override
	SwipeGestureHandler getSwipeGestureHandler() {
		return null;
	}	
}
