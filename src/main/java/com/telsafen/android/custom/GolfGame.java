/*
 * Defines the editor fields and pile rules of a custom solitaire game built on FigureGame: one
 * foundation starting with a single card, tableau piles, an optional waste, and figure piles
 * handled by the parent. The constructor registers the editable fields whose stored values
 * getField later reads. prepare puts the foundation first in indexTable. Every per-pile method
 * switches on indexTable[pile_index] to choose counts, add and remove types, build orders, layouts
 * and open or remove conditions. Only the foundation has build rules; the other piles get null
 * from getAddRules.
 */
package com.telsafen.android.custom;

import android.text.Spanned;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.CardOrder;
import com.telsafen.android.solitaires.CardsLayout;
import com.telsafen.android.solitaires.Condition;
import com.telsafen.android.solitaires.CoordinateX;
import com.telsafen.android.solitaires.CoordinateY;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.RulesTextBuilder;

class GolfGame extends FigureGame {

  GolfGame(BaseGameActivity activity) {
    super(activity);

    addShuffleField();
    addPackField(WASTE_FOUNDATION_TYPE_VALUES, 6);

    addTitle(R.string.rules505);
    // FoundationBuild indexes GOLF_BUILD_MAIN_ORDERS and FoundationBuild2 indexes
    // GOLF_BUILD_ALTERNATIVE_ORDERS in getAddRules. Each field's value list must therefore stay
    // aligned with its order array.
    addField("FoundationBuild", R.string.editor_foundations_build, GOLF_BUILD_MAIN_VALUES);
    addField("FoundationBuild2", R.string.or, GOLF_BUILD_ALTERNATIVE_VALUES);
    // A Wrap value of 0 makes isNoWrap true and selects the no-wraparound line in getRulesText.
    addField("Wrap", R.string.editor_cards_wrap);
    addField(new EditorField(this,"AnyCardOnJoker", R.string.editor_any_card_on_joker) {
      // Offered only when the Desk field selects one of the two jokers decks. Any other desk hides
      // the option.
      @Override
      boolean isAvailable() {
        switch (game.getField("Desk")) {
          case DECK_ONE_AND_JOKERS:
          case DECK_TWO_AND_JOKERS:
            return true;
        }
        return false;
      }
    });

    addTitle(R.string.editor_tableau_piles);
    addTableauSizeField();
  }

  @Override
  public CustomGameType getRulesType() {
    return CustomGameType.GOLF_TYPE;
  }

  @Override
  public void prepare() {
    // Restarting indexCount puts FOUNDATION_INDEX at indexTable[0] on every call, before
    // super.prepare runs.
    indexCount = 0;
    indexTable[indexCount++] = FOUNDATION_INDEX;

    super.prepare();
  }

  @Override
  int getPackLocation() {
    // Any waste pile moves the pack to the top. With none, it sits in the centre, which getPackX
    // places at CoordinateX(2, -1, true).
    return (wasteCount > 0) ? PACK_AT_TOP : PACK_AT_CENTER;
  }

  @Override
  public boolean isNoWrap() {
    return getField("Wrap") == 0;
  }

  @Override
  public boolean isPutAnyCardOnJoker() {
    return getField("AnyCardOnJoker") != 0;
  }

  @Override
  public CoordinateX getPackX() {
    return packLocation != PACK_AT_CENTER ? new CoordinateX(1, 0, true) : new CoordinateX(2, -1, true);
  }

  @Override
  public int getPileCount(int pile_index) {
    // The foundation is a single pile. Every other pile takes its count from FigureGame.
    return indexTable[pile_index] == FOUNDATION_INDEX ? 1 : super.getPileCount(pile_index);
  }

  @Override
  public int getRemoveType(int pile_index) {
    // Remove and add types mirror each other: the foundation gets 0 and 1, every other pile 1 and
    // 0.
    return (indexTable[pile_index] == FOUNDATION_INDEX) ? 0 : 1;
  }

  @Override
  public int getAddType(int pile_index) {
    return (indexTable[pile_index] == FOUNDATION_INDEX) ? 1 : 0;
  }

  @Override
  public CardOrder getAddRules(Game game, int pile_index) {
    if (indexTable[pile_index] == FOUNDATION_INDEX) {
      try {
        // Example: FoundationBuild 1 with FoundationBuild2 0 gives CardOrder(game,
        // GOLF_BUILD_MAIN_ORDERS[1], 0, true). A nonzero FoundationBuild2 k pairs the same main
        // order with GOLF_BUILD_ALTERNATIVE_ORDERS[k] and the flag false.
        int mainOrder = GOLF_BUILD_MAIN_ORDERS[getField("FoundationBuild")];
        int alternative = getField("FoundationBuild2");
        return (alternative == 0) ? new CardOrder(game, mainOrder, 0, true)
                                  : new CardOrder(game, mainOrder, GOLF_BUILD_ALTERNATIVE_ORDERS[alternative], false);
      }catch (IndexOutOfBoundsException e) {
        // A stored field value past the end of either order array falls back to a fixed CardOrder
        // instead of failing setup.
        e.printStackTrace();
        return new CardOrder(game, 4, 0, true);
      }
    }

    return null;
  }

  @Override
  public int getStartSize(int pile_index, int pile_number) {
    // The foundation starts with one card dealt onto it.
    return (indexTable[pile_index] == FOUNDATION_INDEX) ? 1 : super.getStartSize(pile_index, pile_number);
  }

  @Override
  public CardsLayout getPortraitLayout(int pile_index) {
    CoordinateX x_start;
    CoordinateX x_end;
    CoordinateY y_start;
    CoordinateY y_end;
    int group_count;

    switch (indexTable[pile_index]) {
      case FOUNDATION_INDEX:
        x_start = new CoordinateX(2, 0, true);
        x_end = new CoordinateX(2, 1, true);
        y_start = new CoordinateY(1, 0, false);
        y_end = new CoordinateY(1, 0, false);
        group_count = 1;
        break;
      case WASTE_INDEX:
        // One waste pile starts from CoordinateX(2, 0, false). Several start from column 0 and are
        // laid out as wasteCount groups.
        x_start = wasteCount == 1 ? new CoordinateX(2, 0, false) : new CoordinateX(0, 0, false);
        x_end = new CoordinateX(1, 1, true);
        y_start = new CoordinateY(0, 0, false);
        y_end = new CoordinateY(0, 0, false);
        group_count = wasteCount;
        break;
      case TABLEAU_INDEX:
        return getTableauLayout(5, 1, 1);
      default:
        // Figure piles take their layout from FigureGame. A null there falls back to a single
        // group with all coordinates at zero.
        CardsLayout layout = getFigureLayout(pile_index);
        if (layout != null)
          return layout;
        x_start = new CoordinateX(0, 0, true);
        x_end = new CoordinateX(0, 0, true);
        y_start = new CoordinateY(0, 0, false);
        y_end = new CoordinateY(0, 0, false);
        group_count = 1;
    }

    return new CardsLayout(0, 0, group_count, false, x_start, y_start, x_end, y_end);
  }

  @Override
  public CardsLayout getLandscapeLayout(int pile_index) {
    CoordinateX x_start;
    CoordinateX x_end;
    CoordinateY y_start;
    CoordinateY y_end;
    int group_count;
    boolean horizontal;

    switch (indexTable[pile_index]) {
      case FOUNDATION_INDEX:
        x_start = new CoordinateX(2, 0, true);
        x_end = new CoordinateX(2, 1, true);
        y_start = new CoordinateY(1, 0, false);
        y_end = new CoordinateY(1, 0, false);
        group_count = 1;
        horizontal = false;
        break;
      case WASTE_INDEX:
        x_start = new CoordinateX(1, 1, false);
        x_end = new CoordinateX(1, 0, false);
        y_start = new CoordinateY(0, 1, true);
        // Landscape lays waste piles out horizontally. y_end uses 2 for a single pile and 1 for
        // several.
        y_end = wasteCount == 1 ? new CoordinateY(2, 0, false) : new CoordinateY(1, 0, false);
        group_count = wasteCount;
        horizontal = true;
        break;
      case TABLEAU_INDEX:
        // Landscape tableau arguments differ from the portrait call, which passes 5 and 1 in the
        // first two places.
        return getTableauLayout(4, 0, 1);
      default:
        CardsLayout layout = getFigureLayout(pile_index);
        if (layout != null)
          return layout;
        x_start = new CoordinateX(0, 0, true);
        x_end = new CoordinateX(0, 0, true);
        y_start = new CoordinateY(0, 0, false);
        y_end = new CoordinateY(0, 0, false);
        group_count = 1;
        horizontal = false;
    }

    return new CardsLayout(0, 0, group_count, horizontal, x_start, y_start, x_end, y_end);
  }

  @Override
  public Condition getOpenCondition(Game game, int pile_index, Condition start) {
    // Figure piles use the figure condition for opening only while FigureClosed is nonzero.
    // Otherwise the parent's rule applies.
    if (indexTable[pile_index] >= PYRAMID_INDEX
        && indexTable[pile_index] < PYRAMID_INDEX + PYRAMID_INDEX_COUNT
        && getField("FigureClosed") != 0)
      return getFigureCondition(game, pile_index, start);

    return super.getOpenCondition(game, pile_index, start);
  }

  @Override
  public Condition getPileRemoveCondition(Game game, int pile_index, Condition start_condition) {
    // Unlike opening, removal from figure piles always uses the figure condition, whatever
    // FigureClosed holds.
    if (indexTable[pile_index] >= PYRAMID_INDEX && indexTable[pile_index] < PYRAMID_INDEX + PYRAMID_INDEX_COUNT)
      return getFigureCondition(game, pile_index, start_condition);

    return super.getPileRemoveCondition(game, pile_index, start_condition);
  }

  @Override
  public int getGameType() {
    return 2;
  }

  @Override
  public String getGamePurpose() {
    return activity.getString(R.string.rules504);
  }

  @Override
  public Spanned getRulesText() {
    RulesTextBuilder builder = new RulesTextBuilder(activity);
    // The foundation text says bottom-left only when the pack is at the bottom and there is more
    // than one waste pile. Every other setup says bottom-centre.
    builder.startSection(RulesTextId.FOUNDATION1, packLocation == PACK_AT_BOTTOM && wasteCount > 1 ? RulesTextId.BOTTOM_LEFT : RulesTextId.BOTTOM_CENTER);
    builder.addItem(RulesTextId.BUILD_UP_DOWN[0]);
    // Reads the same Wrap field as isNoWrap, so the rules text matches play.
    builder.addItem(getField("Wrap") == 0 ? RulesTextId.NO_WRAPAROUND : RulesTextId.WRAPAROUND);
    builder.endSection();

    builder.startSection(getTableauTitle());
    builder.addItem(RulesTextId.TOP_ONE_PLAY_FOUNDATION);
    builder.addItem(RulesTextId.NO_BUILDING);
    builder.endSection();
    // The stock and waste text reuses the tableau's play-to-foundation item.
    getStockAndWasteRulesText(builder, wasteType, packLocation, 0, RulesTextId.TOP_ONE_PLAY_FOUNDATION);

    return builder.getText();
  }

  @Override
  int getDefaultTableauType() {
    return 0;
  }

  @Override
  public int getMaxSize(int pile_index) {
    // No pile size limit is imposed.
    return Integer.MAX_VALUE;
  }
}
