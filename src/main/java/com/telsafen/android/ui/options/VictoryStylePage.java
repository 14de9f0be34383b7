/*
 * Options page for the victory screen, listing a popup choice for the left button, the fullscreen
 * flag and the background, text and button colors.
 */
package com.telsafen.android.ui.options;

import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.GameActivity;

public class VictoryStylePage extends OptionsListPage {
	public VictoryStylePage(GameActivity activity) {
		super(activity, R.string.victory_options_group,
				R.drawable.icon_statistics_popup);
	}

	@Override
	protected void createOptionsList() {
		// Items appear on the page in the order they are added here.
		addPopupItem(EnumKey.VICTORY_LEFT_BUTTON);
		addItem(Flag.VICTORY_FULLSCREEN);
		addColorItem(ColorKey.VICTORY_BACKGROUND);
		addColorItem(ColorKey.VICTORY_TEXT);
		addColorItem(ColorKey.VICTORY_BUTTON);
	}
}
