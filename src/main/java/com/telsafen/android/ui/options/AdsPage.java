/*
 * Options page listing three ad-related flags in a fixed order; when the ads-sound flag changes,
 * the ad manager is muted or unmuted to match.
 */
package com.telsafen.android.ui.options;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.GameActivity;

public class AdsPage extends OptionsListPage {
    AdsPage(GameActivity activity) {
        super(activity, R.string.game_ads_group, R.drawable.icon_ads);
    }

    @Override
    protected void createOptionsList() {
        addItem(Flag.LOAD_ADS_IN_BACKGROUND);
        addItem(Flag.NON_PERSONALIZED_ADS);
        addItem(Flag.ENABLE_ADS_SOUND);
    }

    @Override
    public void onOptionKeyChanged(String key, Object value) {
        // Other keys are ignored here; mute is the inverse of the flag as read back from the
        // activity, not of the passed value.
        if (key.equals(Flag.ENABLE_ADS_SOUND.key))
            activity.getAdManager().setMuted(!activity.get(Flag.ENABLE_ADS_SOUND));
    }
}
