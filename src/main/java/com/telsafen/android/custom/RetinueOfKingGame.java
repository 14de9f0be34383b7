/*
 * Configures the custom game type built on Type0Game with the retinue rules: no reserve piles,
 * free cells enabled with at least one, no stock and no secret piles. The tableau pile count
 * follows the foundation count, one more when RetinueType is 1, and the editor's titles for that
 * field switch with the foundation count. Tableau piles get their own start size type, last card
 * and start condition, while all other piles fall back to the base class.
 */
package com.telsafen.android.custom;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.CardOrder;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.ui.BaseGameActivity;

class RetinueOfKingGame extends Type0Game {

    RetinueOfKingGame(BaseGameActivity activity) {
        super(activity, CustomGameType.RETINUE_OF_KING);
    }

    @Override
    protected PilesAvailability getReservePilesAvailability() {
        return PilesAvailability.UNAVAILABLE;
    }

    @Override
    protected void createTableauFields() {
        addTitle(R.string.editor_tableau_piles);

        addField(new EditorField(this, "RetinueType", R.string.editor_tableau_count, TABLEAU_COUNT_4_5) {
            @Override
            int[] getValueTitles() {
                // The value titles follow the foundation count, so the same two field values read
                // as 4 or 5 piles with four foundations and as 8 or 9 otherwise.
                return getFoundationCount() == 4 ? TABLEAU_COUNT_4_5 : TABLEAU_COUNT_8_9;
            }
        });

        addField("TableauBuild", R.string.editor_tableau_build, TABLEAU_BUILD_SUIT_VALUES);
        addField("Series", R.string.editor_move_cards_by_series);
        addField("TableauEmpty", R.string.editor_add_to_empty_tableau, TABLEAU_ADD_EMPTY_VALUES);
    }

    @Override
    protected boolean isTwoFoundationGroup() { return false; }

    @Override
    protected boolean isEnableFreecells() {
        return true;
    }

    @Override
    protected boolean isUsedSecretPiles() { return false; }

    @Override
    protected int getMinFreeCellCount() {
        return 1;
    }

    @Override
    protected int getTableauCount() {
        // RetinueType 1 adds one pile to the foundation count; for example 8 foundations give 9
        // tableau piles.
        int count = getFoundationCount();
        return (getField("RetinueType") == 1) ? count + 1 : count;
    }

    @Override
    protected boolean isEnableStock() {
        return false;
    }

    @Override
    protected boolean isEnableTableauSeries() {
        return true;
    }

    @Override
    public int getStartSizeType(int pile_index) {
        return (indexTable[pile_index] == TABLEAU_INDEX) ? 2 : super.getStartSizeType(pile_index);
    }

    @Override
    public int getStartLastCard(int pile_index) {
        if (indexTable[pile_index] == TABLEAU_INDEX) {
            // RetinueType 0 yields 1 here, any other value yields 2.
            return getField("RetinueType") == 0 ? 1 : 2;
        } else
            return super.getStartLastCard(pile_index);
    }

    @Override
    public CardOrder getStartCondition(Game game, int pile_index) {
        if (indexTable[pile_index] == TABLEAU_INDEX) {
            // The start condition's build value depends on FoundationBuild: 8192 when it is 0,
            // otherwise 2.
            int build = getField("FoundationBuild") == 0 ? 8192 : 2;
            return new CardOrder(game, 5, build, 0, 0, true);
        } else
            return super.getStartCondition(game, pile_index);
    }
}
