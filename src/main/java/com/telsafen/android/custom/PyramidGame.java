/*
 * Defines the editor fields and the card layout for custom pyramid-style games, in which cards are
 * removed in pairs or singly from a figure of piles. The constructor registers the trash rule,
 * shuffle, pack, tableau and reserve settings, and onLoaded converts settings saved by older
 * format versions into the current fields. prepare reads the trash rule, lets the superclass build
 * the pile index table, then appends one entry for the reserve piles, and the pile query methods
 * switch on that table's entries to give start sizes, visibility and layouts. getRulesText calls
 * prepare first so the rules text matches the current settings.
 */
package com.telsafen.android.custom;

import android.text.Spanned;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.CardOrder;
import com.telsafen.android.solitaires.CardsLayout;
import com.telsafen.android.solitaires.CoordinateX;
import com.telsafen.android.solitaires.CoordinateY;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.RulesTextBuilder;

public class PyramidGame extends FigureGame {

    /**
     * Cached copy of the TrashRule field, refreshed by prepare; 0 selects the single-argument card
     * order built with 13, any other value the alternative order.
     */
    private int trashRule;

    PyramidGame(BaseGameActivity activity) {
        super(activity);

        addField("TrashRule", R.string.editor_pair_removal, DISCARD_PAIR_VALUES);
        addShuffleField();
        // Registers the pack field with the waste-only type values; the extra 3 is passed through
        // to the shared pack field helper.
        addPackField(WASTE_ONLY_TYPE_VALUES, 3);

        addTitle(R.string.editor_tableau_piles);
        addTableauSizeField();

        addTitle(R.string.editor_reserve_piles);
        addField("ReserveSize", R.string.editor_reserve_count, 0, 10);
    }

    @Override
    void onLoaded(int version) {
        // Saves older than version 6 stored a figure-shaped tableau as TableauType 1; when the
        // figure type is at least 3 the figure size becomes a plain tableau, for example width 7
        // and height 3 turn into 7 piles of 3 cards.
        if (version < 6) {
            if ((getField("TableauType") == 1) && (getFigureType() >= 3)) {
                int width = getField("FigureWidth");
                int height = getField("FigureHeight");
                setField("TableauType", 0);
                setField("TableauCount", width);
                setField("TableauStartSizeType", 0);
                setField("TableauStartSize", height);
            }

            // The older closed-tableau flag is moved to the figure's own closed flag when the
            // tableau is laid out as a figure.
            if (isTableauFigure() && (getField("TableauClosed") != 0)) {
                setField("FigureClosed", 1);
            }
        }
    }

    @Override
    public CustomGameType getRulesType() {
        return CustomGameType.PYRAMID_TYPE;
    }

    @Override
    public void prepare() {
        // The index table is refilled from position 0 on each prepare, so repeated calls such as
        // the one in getRulesText do not append duplicate entries.
        indexCount = 0;
        trashRule = getField("TrashRule");

        super.prepare();

        reserveCount = getField("ReserveSize");

        // The reserve entry goes after every entry the superclass added, so it is always the last
        // index, and only when at least one reserve pile is configured.
        if (reserveCount > 0) {
            // reserve piles
            indexTable[indexCount] = RESERVE_INDEX;
            indexCount++;
        }
    }

    @Override
    int getPackLocation() {
        // With waste piles the pack sits at the bottom, otherwise it takes the center position.
        return (wasteCount > 0) ? PACK_AT_BOTTOM : PACK_AT_CENTER;
    }

    @Override
    public CoordinateX getPackX() {
        // The center location uses a different X coordinate than the bottom location.
        return (packLocation != PACK_AT_CENTER) ? new CoordinateX(1, 0, true) :
                new CoordinateX(3, -1, false);
    }

    @Override
    public CardOrder getTrashRules(Game game) {
        return trashRule == 0 ? new CardOrder(game, 13) :
                new CardOrder(game, 1, 0, true);
    }

    @Override
    public int getPileCount(int pile_index) {
        // A reserve entry covers all reserve piles at once, so its pile count is the configured
        // reserve size.
        return indexTable[pile_index] == RESERVE_INDEX ? reserveCount :
                super.getPileCount(pile_index);
    }

    @Override
    public int getVisibleType(int pile_index) {
        switch (indexTable[pile_index]) {
            case WASTE_INDEX: return 2;
            case RESERVE_INDEX: return 1;
            default:
                // Every index from PYRAMID_INDEX up to, but not including, PYRAMID_INDEX +
                // PYRAMID_INDEX_COUNT is one pyramid pile and gets visible type 1.
                if ((indexTable[pile_index] >= PYRAMID_INDEX) && (indexTable[pile_index] < PYRAMID_INDEX + PYRAMID_INDEX_COUNT))
                    return 1;
                return super.getVisibleType(pile_index);
        }
    }

    @Override
    public int getStartSize(int pile_index, int hole) {
        switch (indexTable[pile_index]) {
            case WASTE_INDEX:
            // Waste, reserve and pyramid piles each start with one card.
            case RESERVE_INDEX: return 1;
            default:
                return ((indexTable[pile_index] >= PYRAMID_INDEX) && (indexTable[pile_index] < PYRAMID_INDEX + PYRAMID_INDEX_COUNT)) ?
                        1 : super.getStartSize(pile_index, hole);
        }
    }

    @Override
    public int getStartOpenState(int pile_index) {
        switch (indexTable[pile_index]) {
            case WASTE_INDEX:
            // Waste and reserve piles start in open state 0; other piles keep the superclass
            // state.
            case RESERVE_INDEX: return 0;
            default: return super.getStartOpenState(pile_index);
        }
    }

    @Override
    public CardsLayout getPortraitLayout(int pile_index) {
        switch (indexTable[pile_index]) {
            case WASTE_INDEX: {
                // A single waste pile starts at X 2 instead of 0 in portrait, and all waste piles
                // share one row.
                CoordinateX xStart = new CoordinateX(wasteCount > 1 ? 0 : 2,0, false);
                CoordinateX xEnd = new CoordinateX(1,1, true);
                CoordinateY y = new CoordinateY(1,0, false);
                return new CardsLayout(2, 0, wasteCount, false, xStart, y, xEnd, y);
            }
            case RESERVE_INDEX: {
                CoordinateX xStart = new CoordinateX(0,0, false);
                CoordinateX xEnd = new CoordinateX(1,0, false);
                CoordinateY y = new CoordinateY(0,0, false);
                return new CardsLayout(2, 0, reserveCount, false, xStart, y, xEnd, y);
            }
            case TABLEAU_INDEX: {
                return getTableauLayout(5, 1, 1);
            }
            default: {
                // Any other entry is a figure pile; when the figure has no layout for it, a
                // one-card layout is used instead.
                CardsLayout layout = getFigureLayout(pile_index);
                if (layout != null)
                    return layout;

                CoordinateX x = new CoordinateX(0, 0, true);
                CoordinateY y = new CoordinateY(0, 0, false);
                return new CardsLayout(0, 0, 1, false, x, y, x, y);
            }
        }
    }

    @Override
    public CardsLayout getLandscapeLayout(int pile_index) {
        switch (indexTable[pile_index]) {
            // In landscape the waste piles form a vertical column instead of a portrait row.
            case WASTE_INDEX: {
                CoordinateX x = new CoordinateX(1, 0, false);
                CoordinateX xEnd = new CoordinateX(1,0, false);
                CoordinateY yStart = new CoordinateY(0, 0, false);
                CoordinateY yEnd = new CoordinateY(1, 1, true);
                return new CardsLayout(0, 0, wasteCount, true, x, yStart, xEnd, yEnd);
            }
            case RESERVE_INDEX: {
                CoordinateX xStart = new CoordinateX(0,0, false);
                CoordinateX xEnd = new CoordinateX(0,0, false);
                CoordinateY yStart = new CoordinateY(0, 0, false);
                CoordinateY yEnd = new CoordinateY(1,0, false);
                return new CardsLayout(0, 0, reserveCount, true, xStart, yStart, xEnd, yEnd);
            }
            case TABLEAU_INDEX: {
                return getTableauLayout(4, 0, 0);
            }
            default: {
                CardsLayout layout = getFigureLayout(pile_index);
                if (layout != null)
                    return layout;

                CoordinateX x = new CoordinateX(0, 0, true);
                CoordinateY y = new CoordinateY(0, 0, false);
                return new CardsLayout(0, 0, 1, false, x, y, x, y);
            }
        }
    }

    @Override
    public String getGamePurpose() {
        // Both pyramid figures share one purpose text; any figure type not listed uses the generic
        // text.
        switch (getFigureType()) {
            case FIGURE_PYRAMID:
            case FIGURE_INVERTED_PYRAMID: return activity.getString(R.string.rules446);
            case FIGURE_DIAMOND: return activity.getString(R.string.rules435);
            case FIGURE_RECTANGLE: return activity.getString(R.string.rules427);
            default: return activity.getString(R.string.rules458);
        }
    }

    @Override
    public Spanned getRulesText() {
        // prepare refreshes trashRule, reserveCount, wasteType and packLocation, which the
        // sections below read.
        prepare();

        RulesTextBuilder builder = new RulesTextBuilder(activity);

        builder.startSection(getTableauTitle());
        // Trash rule 0 is described by four items, any other rule by one.
        if (trashRule == 0) {
            builder.addItem(R.string.rules437);
            builder.addItem(R.string.rules438);
            builder.addItem(R.string.rules439);
            builder.addItem(R.string.rules440);
        } else
            builder.addItem(R.string.rules429);
        builder.endSection();


		// The reserve section is added only when reserve piles exist.
		if (reserveCount > 0) {
			builder.startSection(R.string.editor_reserve_piles, RulesTextId.TOP);
			builder.addItem(RulesTextId.TOP_ONE_PLAY_FOUNDATION);
			builder.endSection();
		}

        getStockAndWasteRulesText(builder, wasteType, packLocation, 0, R.string.rules085);

        return builder.getText();
    }

    @Override
    int getDefaultTableauType() {
        return 1;
    }

    @Override
    public int getGameType() {
        return 1;
    }

}
