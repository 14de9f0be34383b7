/*
 * Configures the custom game type built on Type0Game with Scorpion-style rules, in which
 * foundations are optional and are filled by complete series rather than card by card. The
 * UseFoundations field makes getFoundationCount return 0 when it is off, and that value then
 * drives autoplay, the finish condition, the purpose text and whether the foundation rules section
 * appears. ScorpionBuild picks between two add and series orders for tableau piles. The editor
 * gets custom foundation, tableau and free-cell fields, and the redeal field is left out.
 */
package com.telsafen.android.custom;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.CardOrder;
import com.telsafen.android.solitaires.Condition;
import com.telsafen.android.solitaires.ConditionGroup;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.RulesTextBuilder;

class ScorpionGame extends Type0Game {

    ScorpionGame(BaseGameActivity activity) {
        super(activity, CustomGameType.SCORPION_TYPE);
    }

    @Override
    protected PilesAvailability getReservePilesAvailability() {
        return PilesAvailability.AVAILABLE;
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
    int getFoundationCount() { return getField("UseFoundations") == 1 ? super.getFoundationCount() : 0; }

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
        return false;
    }

    @Override
    protected int getFoundationBuild() {
        return 1;
    }

    @Override
    protected void createFoundationFields() {
        addTitle(R.string.editor_foundation_piles);
        addField("UseFoundations",R.string.editor_foundation_piles);
    }

    @Override
    protected void createTableauFields() {
        addTitle(R.string.editor_tableau_piles);
        addTableauSizeField();
        addField("ScorpionBuild", R.string.editor_tableau_build, SCORPION_BUILD_VALUES);
        addField("TableauEmpty", R.string.editor_add_to_empty_tableau, TABLEAU_ADD_EMPTY_VALUES);
    }

    @Override
    protected void createFreeCellFields() {

        // Opens the free-cell group; unlike the other field groups, no title is added through
        // addTitle.
        addField(new EditorField(this, R.string.editor_freecell_piles));

        addField(new EditorField(this, "FreecellCount",R.string.editor_freecell_count, 0, 8));

        addField(new EditorField(this, "FreecellFilled",R.string.editor_freecell_filled) {
            @Override
            boolean isAvailable() {
                // The filled option is offered only when at least one free cell is configured.
                return game.getField("FreecellCount") > 0;
            }
        });
    }

    private int getScorpionBuild() {
        return getField("ScorpionBuild");
    }

    @Override
    public int getAutoplay() {
        // Autoplay mode 3 is used only when foundations exist; without them autoplay is 0.
        return getFoundationCount() > 0 ? 3 : 0;
    }

    @Override
    public int getRemoveType(int pile_index) {
        switch (indexTable[pile_index]) {
            // Foundations take whole series only, so nothing can be removed from them (type 0).
            case FOUNDATION_INDEX: return 0;
            case TABLEAU_INDEX: return 3;
            default: return super.getRemoveType(pile_index);
        }
    }

    @Override
    public int getAddType(int pile_index) {
        switch (indexTable[pile_index]) {
            case FOUNDATION_INDEX: return 3;
            case TABLEAU_INDEX: return 2;
            default: return super.getAddType(pile_index);
        }
    }

    @Override
    public CardOrder getAddRules(Game game, int pile_index) {
        switch (indexTable[pile_index]) {
            case FOUNDATION_INDEX: return new CardOrder(game, 3, 1, true);
            case TABLEAU_INDEX: {
                // ScorpionBuild 0 adds with the order built with 0 and takes series with the order
                // built with 1; any other build adds with 1 and takes series with the order built
                // from 0, 0.
                return getScorpionBuild() == 0 ?
                        new CardOrder(game, 3, 0, true) :
                        new CardOrder(game, 3, 1, true);
            }
            default: return super.getAddRules(game, pile_index);
        }
    }

    @Override
    public CardOrder getSeriesOrder(Game game, int pile_index) {
        switch (indexTable[pile_index]) {
            case FOUNDATION_INDEX: return new CardOrder(game, 3, 1, true);
            case TABLEAU_INDEX: {
                return getScorpionBuild() == 0 ?
                        new CardOrder(game, 3, 1, true) :
                        new CardOrder(game, 0, 0, true);
            }
            default: return null;
        }
    }

    @Override
    public int getSeriesSize(Game game, int pile_index) {
        // Only foundations declare a series size, 13 cards; other piles return 0.
        return (indexTable[pile_index] == FOUNDATION_INDEX) ? 13 : 0;
    }

    @Override
    protected int getTableauTop() {
        return 1;
    }

    @Override
    protected int getMaxTableauCardCount() {
        int count = getCardCount();
        // When free cells start filled, their cards come out of the tableau's share; for example
        // 52 cards and 4 filled cells leave at most 48 for the tableau.
        return (getFreeCellCount() > 0) && (getField("FreecellFilled") != 0) ?
                count - getFreeCellCount() : count;
    }

    @Override
    public Condition getFinishCondition(Game game, int pile_index, Condition baseCondition) {
        switch (indexTable[pile_index]) {
            case FOUNDATION_INDEX: {
                // With foundations, each foundation finishes through its own series group
                // condition.
                return new ConditionGroup(game, 2, pile_index, false);
            }
            case TABLEAU_INDEX: {
                // without foundations the game ends when the tableau holds only full series
                if (getFoundationCount() == 0)
                    return new ConditionGroup(game, 2, pile_index, true);
                // With foundations present, tableau piles fall through to the base finish
                // condition.
                break;
            }
        }
        return super.getFinishCondition(game, pile_index, baseCondition);
    }

    @Override
    public String getGamePurpose() {
        if (getFoundationCount() > 0)
            return super.getGamePurpose();

        switch (getDeckType()) {
            case DECK_TWO:
            case DECK_TWO_AND_JOKERS:
            case DECK_FOUR_SPADES_DIAMONDS:
            case DECK_EIGHT_SPADES:
                return activity.getString(R.string.rules490);
            default:
                return activity.getString(R.string.rules511);
        }
    }

    /**
     * The empty override leaves the redeal setting out of this game's editor.
     */
    @Override
    protected void addRedealField() {}

    @Override
    protected void getFoundationRulesText(RulesTextBuilder builder) {
        int foundationCount = getFoundationCount();
        // No foundation section is written when foundations are disabled.
        if (getFoundationCount() == 0)
            return;

		boolean secretPiles = isUsedSecretPiles();
		int packLocation = getPackLocation();
		int position;
		// The foundation section sits on the right when the pack is at the bottom or center, on
		// the left otherwise, and one line lower when secret piles are used.
		if ((packLocation == PACK_AT_BOTTOM) || (packLocation == PACK_AT_CENTER))
			position = secretPiles ? RulesTextId.SECOND_LINE_RIGHT : RulesTextId.TOP_RIGHT;
		else
			position = secretPiles ? RulesTextId.SECOND_LINE_LEFT : RulesTextId.TOP_LEFT;

        builder.startSection(foundationCount == 8 ? RulesTextId.FOUNDATION8 :
                                                    RulesTextId.FOUNDATION4, position);
        builder.addItem(RulesTextId.FOUNDATION_BUILD_SERIES);
        builder.endSection();
    }

    @Override
    protected void getTableauRulesText(RulesTextBuilder builder) {
        // The tableau title array is indexed by count minus 2, so it is meant for tableau counts
        // of at least 2.
        builder.startSection(RulesTextId.TABLEAU[getTableauCount() - 2]);

        int scorpionBuild = getScorpionBuild();
        builder.addItem(RulesTextId.BUILD_DOWN[scorpionBuild == 0 ? 0 : 1]);

        // The reserve-play item is listed only when free cells exist.
        if (getFreeCellCount() > 0)
            builder.addItem(RulesTextId.TOP_ONE_PLAY_TABLEAU_OR_RESERVE);
        builder.addItem(RulesTextId.TOP_ONE_OR_SERIES_PLAY_TABLEAU);

        builder.addItem(scorpionBuild == 0 ? RulesTextId.SERIES_SEQUENCE_DOWN_BY_SUIT :
                                             RulesTextId.SERIES_REGARDLESS_SEQUENCE);

        int emptyType = getField("TableauEmpty");
        // The empty-pile rule is added only when the stored value is a valid index into the text
        // table, so an out-of-range setting simply omits that line.
        if ((emptyType >= 0) && (emptyType < RulesTextId.SPACES_FILLED.length))
            builder.addItem(RulesTextId.SPACES_FILLED[emptyType]);

        builder.endSection();
    }
}
