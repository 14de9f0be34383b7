/*
 * Builds the background options list and shows one of two item groups depending on the background
 * type flag: the two colors and the fill pattern when it is set, or the image picker and
 * tiled-image flag when it is clear. Changes to that flag arrive through onOptionKeyChanged, which
 * swaps the visibility of the two groups and refreshes the visible list.
 */
package com.telsafen.android.ui.options;

import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.theme.Background;
import com.telsafen.android.ui.GameActivity;

import java.util.Vector;

class BackgroundPage extends OptionsListPage {
    /**
     * Items shown only in gradient mode; they are toggled as a group when the background type
     * changes.
     */
    private Vector<OptionsItem> mGradientItems;
    private Vector<OptionsItem> mImageItems;

    BackgroundPage(GameActivity activity) {
        super(activity, R.string.background, R.drawable.icon_background);
    }

    @Override
    protected void createOptionsList() {
        mGradientItems = new Vector<>();
        mImageItems = new Vector<>();

        // Choice index 0 is the gallery image and 1 is the gradient, so a stored 1 or true selects
        // gradient mode below.
        addPopupItem(Flag.BACKGROUND_TYPE, new int[]{R.string.gallery_item, R.string.gradient_item});

        mGradientItems.add(addColorItem(ColorKey.BACKGROUND_COLOR1));
        mGradientItems.add(addColorItem(ColorKey.BACKGROUND_COLOR2));

        OptionsItem pattern = new OptionsItemGradient(adapter, R.string.fill_pattern);
        mGradientItems.add(pattern);
        addItem(pattern);

        OptionsItem background = new OptionsItemImage(adapter, Background.IMAGE_PATH_KEY, "background", R.string.background_image, true);
        addItem(background);
        mImageItems.add(background);
        mImageItems.add(addItem(Flag.TILED_IMAGE));

        if(activity.get(Flag.BACKGROUND_TYPE)) {
            for(OptionsItem item : mImageItems)
                item.setVisible(false);
        }
        else {
            for(OptionsItem item : mGradientItems)
                item.setVisible(false);
        }

        updateVisibleList(false);
    }

    @Override
    public void onOptionKeyChanged(String key, Object value) {
        if(Flag.BACKGROUND_TYPE.key.equals(key)) {
            boolean useGradient;
            // The value may arrive as a popup index or as the flag's boolean; any other type is
            // ignored and visibility stays unchanged.
            if(value instanceof Integer) {
                useGradient = ((Integer) value) != 0;
            }
            else if(value instanceof Boolean) {
                useGradient = (Boolean) value;
            }
            else return;
            for(OptionsItem item : mGradientItems)
                item.setVisible(useGradient);

            for(OptionsItem item : mImageItems)
                item.setVisible(!useGradient);

            updateVisibleList(true);
        }
    }
}
