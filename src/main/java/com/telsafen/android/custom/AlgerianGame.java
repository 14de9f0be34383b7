/*
 * Sets up the Algerian custom game on top of Type0Game by overriding its option hooks. Reserve
 * piles, stock and free cells are on, tableau series and secret piles are off, no minimum
 * free-cell count applies, and foundations form two groups.
 */
package com.telsafen.android.custom;

import com.telsafen.android.ui.BaseGameActivity;

class AlgerianGame extends Type0Game {

  AlgerianGame(BaseGameActivity context) {
    super(context, CustomGameType.ALGERIAN_TYPE);
  }

  @Override
  protected PilesAvailability getReservePilesAvailability() {
    return PilesAvailability.AVAILABLE;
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
  protected boolean isEnableTableauSeries() {
    return false;
  }

  @Override
  protected int getMinFreeCellCount() {
    return 0;
  }

  @Override
  protected boolean isTwoFoundationGroup() {
    return true;
  }

  @Override
  protected boolean isUsedSecretPiles() {
    return false;
  }
}
