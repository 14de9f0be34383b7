/*
 * Game options page listing flag toggles and popup choices for layout, animation, tapping,
 * autoplay, orientation and other play settings, and reacting to the few keys whose change needs
 * immediate action. It keeps the move-to-nearest item because that item's enabled state follows
 * the move-by-tapping flag.
 */
package com.telsafen.android.ui.options;

import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.GameActivity;

class GameStylePage extends OptionsListPage {

    private OptionsItemFlag moveToNearest;

    GameStylePage(GameActivity activity) {
        super(activity, R.string.game_options_group, R.drawable.icon_game_menu);
    }

    @Override
    protected void createOptionsList() {
        // The order of the add calls sets the order of items on screen.
        addItem(Flag.MIRROR_LAYOUT);
        addItem(Flag.ANIMATION);
        addItem(Flag.DEAL_ANIMATION);
        addPopupItem(EnumKey.ANIMATION_SPEED);
        addItem(Flag.NOT_TERMINATE_ANIMATION_BY_TAP);
        addItem(Flag.MOVE_BY_TAPPING);
        moveToNearest =addItem(Flag.MOVE_TO_NEAREST_PILE);
        // Greyed out while moving by tapping is off; onOptionKeyChanged updates it when that flag
        // flips.
        moveToNearest.setEnabled(activity.get(Flag.MOVE_BY_TAPPING));
        addItem(Flag.HIDE_PACK_SIZE);
        addItem(Flag.HIDE_PACK_REDEAL);
        addItem(Flag.HIDE_TIMER);
        addItem(Flag.HIDE_TITLE_IN_LANDSCAPE);
        addPopupItem(EnumKey.AUTOPLAY);
        // The equal-suit autoplay option is only offered when one of these two Utils checks
        // passes.
        if (Utils.is250Plus(activity) || Utils.isFavoriteSolitaires(activity))
            addItem(Flag.EQUAL_SUIT_AUTOPLAY);
        addItem(Flag.FIXED_FOUNDATION_SUIT);
        addItem(Flag.SORT_AVAILABLE_MOVES);
        addPopupItem(EnumKey.ORIENTATION);
        addItem(Flag.COMBINE_GAME_AND_MOVES);
        addPopupItem(EnumKey.LANDSCAPE_TOOLBAR);
        addItem(Flag.KEEP_SCREEN_ON);
        addItem(Flag.PORTRAIT_HEIGHT_2_3);
        addItem(Flag.PORTRAIT_HEIGHT_IN_MENU);
        addPopupItem(EnumKey.GAME_ITEM_CLICK);
        addItem(Flag.DOUBLE_BACK_TO_EXIT);
    }

    @Override
    public void onOptionKeyChanged(String key, Object value) {
        // Orientation reapplies the screen orientation, toolbar or mirror changes relayout the
        // play page, and every other key needs no action here.
        if (key.equals(EnumKey.ORIENTATION.key))
            activity.setOrientation();
        else if (key.equals(EnumKey.LANDSCAPE_TOOLBAR.key) || key.equals(Flag.MIRROR_LAYOUT.key))
            activity.updatePlayPageLayout();
        else if (key.equals(Flag.MOVE_BY_TAPPING.key)) {
            moveToNearest.setEnabled(activity.get(Flag.MOVE_BY_TAPPING));
            // The list must be refreshed so the new enabled state of the move-to-nearest item is
            // drawn.
            adapter.updateListView();
        }
    }
}
