/*
 * Defines the Canfield-style custom game type through fixed Type0Game settings: reserve piles are
 * required, the stock and tableau series are enabled, and free cells, a second foundation group
 * and secret piles are disabled. It also changes how empty tableau piles are handled. An empty
 * tableau pile can receive cards from the run of reserve piles that starts at the first reserve
 * entry in indexTable.
 */
package com.telsafen.android.custom;

import com.telsafen.android.solitaires.Condition;
import com.telsafen.android.solitaires.ConditionGroup;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.ui.BaseGameActivity;

class CanfieldGame extends Type0Game {

  CanfieldGame(BaseGameActivity context) {
    super(context, CustomGameType.CANFIELD_TYPE);
  }

  @Override
  public boolean isEmptyAutoAdd(int pileIndex) {
    // Empty tableau piles are filled automatically only when there is exactly one reserve pile and
    // the reserve type is 1.
    return (getReserveCount() == 1) && (getReserveType() == 1) &&
        (indexTable[pileIndex] == TABLEAU_INDEX);
  }

  @Override
  public Condition getAddEmptyCondition(Game game, int pileIndex, Condition condition) {
    int count = getReserveCount();
    // For a tableau pile with at least one reserve pile, the incoming condition is replaced; other
    // piles get it back unchanged.
    if ((indexTable[pileIndex] == TABLEAU_INDEX) && (count > 0)) {
      // first reserve pile
      int index = 0;
      // For example, if indexTable marks entry 3 as the first RESERVE_INDEX, this gives index 3;
      // with no reserve entry within indexCount, index stays 0.
      for (int i = 0; i < indexCount; i++) {
        if (indexTable[i] == RESERVE_INDEX) {
          index = i;
          break;
        }
      }
      // The group covers count piles from index, for example ConditionGroup(game, 3, 2) for two
      // reserve piles starting at 3.
      condition = new ConditionGroup(game, index, count);
    }

    return condition;
  }

  @Override
  protected PilesAvailability getReservePilesAvailability() {
    return PilesAvailability.REQUIRED;
  }

  @Override
  protected boolean isEnableStock() {
    return true;
  }

  @Override
  protected boolean isEnableFreecells() {
    return false;
  }

  @Override
  protected boolean isEnableTableauSeries() {
    return true;
  }

  @Override
  protected int getMinFreeCellCount() {
    return 0;
  }

  @Override
  protected boolean isTwoFoundationGroup() {
    return false;
  }

  @Override
  protected boolean isUsedSecretPiles() {
    return false;
  }
}
