/*
 * Configures the Klondike variant of Type0Game by overriding its feature hooks with fixed answers
 * for the base class to read.
 */
package com.telsafen.android.custom;

import com.telsafen.android.ui.BaseGameActivity;

class KlondikeGame extends Type0Game {

  KlondikeGame(BaseGameActivity activity) {
    super(activity, CustomGameType.KLONDIKE_TYPE);
  }

  @Override
  protected int getMinFreeCellCount() {
    // Zero free cells required, consistent with isEnableFreecells returning false below.
    return 0;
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
  protected boolean isTwoFoundationGroup() {
    return false;
  }

  @Override
  protected boolean isEnableStock() {
    // Stock, tableau series and reserve piles are the hooks this variant turns on.
    return true;
  }

  @Override
  protected boolean isEnableTableauSeries() {
    return true;
  }

  @Override
  protected boolean isEnableFreecells() {
    return false;
  }
}
