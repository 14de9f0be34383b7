/*
 * A Type0Game for the FREECELL_TYPE custom game whose overrides turn on free cells, reserve piles,
 * stock and tableau series, and turn off secret piles and the second foundation group.
 */
package com.telsafen.android.custom;

import com.telsafen.android.ui.BaseGameActivity;

class FreecellGame extends Type0Game {

	FreecellGame(BaseGameActivity activity) {
		super(activity, CustomGameType.FREECELL_TYPE);
	}

	@Override
	protected int getMinFreeCellCount() {
		// At least one free cell is always required.
		return 1;
	}

	@Override
	protected PilesAvailability getReservePilesAvailability() {
		return PilesAvailability.AVAILABLE;
	}

	@Override
	protected boolean isUsedSecretPiles() {
		return false;
	}

	@Override
	protected boolean isEnableStock() {
		return true;
	}

	@Override
	protected boolean isEnableFreecells() {
		return true;
	}

	@Override
	protected boolean isTwoFoundationGroup() {
		return false;
	}

	@Override
	protected boolean isEnableTableauSeries() {
		return true;
	}
}
