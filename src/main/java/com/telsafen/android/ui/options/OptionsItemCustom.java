/*
 * Generic options row with a name, an optional second line and an optional icon, whose action is
 * left to the adapter: a tap only reports the item's key with a null value. The icon is tinted to
 * the theme's text color each time the row is drawn. setSecondText only stores the text, which
 * appears on the next updateView.
 */
package com.telsafen.android.ui.options;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.UiTheme;

class OptionsItemCustom extends OptionsItem {

    /**
     * Fixed at construction; null means the icon view is hidden with GONE.
     */
    private final Drawable icon;
    private String secondText;

    OptionsItemCustom(OptionsListAdapter adapter, String key, int nameId) {
        super(adapter, key, nameId);
        icon = null;
    }

    OptionsItemCustom(OptionsListAdapter adapter, String key, int nameId, Drawable icon) {
        super(adapter, key, nameId);
        this.icon = icon;
    }

    @Override
    public int getLayoutId() {
        return R.layout.options_item;
    }

    @Override
    public void updateView(View view) {
        UiTheme theme = adapter.getActivity().getUiTheme();
        int textColor = theme.getTextColor();

        TextView nameView = view.findViewById(R.id.OptionsItem_Name);
        if (nameView != null) {
            nameView.setText(name);
            nameView.setTextColor(textColor);
        }

        TextView secondNameView = view.findViewById(R.id.OptionsItem_SecondName);
        if (secondNameView != null) {
            // A null text hides the second line with GONE so it takes no space. An empty string
            // still leaves a visible, empty line.
            if (secondText != null) {
                secondNameView.setText(secondText);
                secondNameView.setVisibility(View.VISIBLE);
            }
            else
                secondNameView.setVisibility(View.GONE);

            secondNameView.setTextColor(textColor);
        }

        ImageView iconView = view.findViewById(R.id.OptionsItem_Icon);
        if (iconView != null) {
            if (icon != null) {
                // The filter is set on the held drawable itself and redone on every draw, so the
                // icon follows the current theme's text color.
                icon.setColorFilter(Utils.createColorFilter(textColor));
                iconView.setImageDrawable(icon);
                iconView.setVisibility(View.VISIBLE);
            }
            else
                iconView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick() {
        // The null value tells the adapter this is a tap on the item, not a new setting value.
        adapter.onOptionKeyChanged(key, null);
    }

    void setSecondText(String text) {
        secondText = text;
    }
}
