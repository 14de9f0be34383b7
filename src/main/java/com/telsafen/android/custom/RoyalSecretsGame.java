/*
 * Configures the custom game type built on Type0Game with the royal secrets rules: reserve piles,
 * free cells with no minimum, secret piles, a stock and tableau series moves are all enabled, and
 * a single foundation group is used.
 */
package com.telsafen.android.custom;

import com.telsafen.android.ui.BaseGameActivity;

/**
 * Every setting is given by an override here; fields and pile behavior come from Type0Game.
 */
class RoyalSecretsGame extends Type0Game {

    RoyalSecretsGame(BaseGameActivity activity) {
        super(activity, CustomGameType.ROYAL_SECRETS);
    }

    @Override
    protected PilesAvailability getReservePilesAvailability() {
        return PilesAvailability.AVAILABLE;
    }

    @Override
    protected boolean isTwoFoundationGroup() { return false; }

    @Override
    protected boolean isEnableFreecells() { return true; }

    @Override
    protected boolean isUsedSecretPiles() { return true; }

    @Override
    protected int getMinFreeCellCount() {
        return 0;
    }

    @Override
    protected boolean isEnableStock() {
        return true;
    }

    @Override
    protected boolean isEnableTableauSeries() {
        return true;
    }

}
