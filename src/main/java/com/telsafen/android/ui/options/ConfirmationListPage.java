/*
 * Builds the confirmation options page, titled with the confirmation string and alert icon, as a
 * list of flag toggles whose labels mostly insert a menu item's name into a shared "do not ask"
 * template.
 */
package com.telsafen.android.ui.options;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.GameActivity;

class ConfirmationListPage extends OptionsListPage {

    ConfirmationListPage(GameActivity activity) {
        super(activity, R.string.confirmation, R.drawable.icon_alert);
    }

    @Override
    protected void createOptionsList() {
        // Each label fills the shared template with that menu item's own string, so the start,
        // restart and redeal rows differ only in that name.
        addItem(Flag.DONT_ASK_START, activity.getString(R.string.do_not_ask_confirmation, activity.getString(R.string.start_menu_item)));
        addItem(Flag.DONT_ASK_RESTART, activity.getString(R.string.do_not_ask_confirmation, activity.getString(R.string.restart_menu_item)));
        addItem(Flag.DONT_ASK_REDEAL, activity.getString(R.string.do_not_ask_confirmation, activity.getString(R.string.redeal_menu_item)));
        addItem(Flag.HIDE_DONT_ASK_CHECKBOX, activity.getString(R.string.hide_do_not_ask_again, activity.getString(R.string.do_not_ask_again)));
        // Added by flag alone, with no label passed here.
        addItem(Flag.DEADEND_START_CONFIRMATION);
    }
}
