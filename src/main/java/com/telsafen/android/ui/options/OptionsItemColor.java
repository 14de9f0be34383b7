/*
 * Options-list row that shows and edits one color setting, given as a ColorKey. updateView paints
 * a swatch in the stored color inside a frame that contrasts with the theme. A tap opens
 * ColorSelection seeded with the stored color, and onColorChanged writes the result to settings,
 * redraws the list and then reports the key change to the adapter.
 */
package com.telsafen.android.ui.options;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.UiTheme;

class OptionsItemColor extends OptionsItem implements ColorSelection.Listener  {

    private final ColorKey colorKey;

    OptionsItemColor(OptionsListAdapter adapter, ColorKey colorKey) {
        super(adapter, colorKey.key, colorKey.nameId);
        this.colorKey = colorKey;
    }

    @Override
    public int getLayoutId() {
        return R.layout.options_item_color;
    }

    @Override
    public void updateView(View view) {

        UiTheme theme = adapter.getActivity().getUiTheme();

        TextView nameView = view.findViewById(R.id.OptionsItem_Name);
        if (nameView != null) {
            nameView.setText(name);
            nameView.setTextColor(theme.getTextColor());
        }

        View colorView = view.findViewById(R.id.OptionsItem_Color);
        if (colorView != null) {
            colorView.setBackgroundColor(adapter.getSettings().get(colorKey));
        }

        View frameView = view.findViewById(R.id.OptionsItem_ColorLayoutFrame);
        if (frameView != null) {
            // The frame is light gray on a dark theme and black otherwise, so the swatch edge
            // stays visible against either background.
            frameView.setBackgroundColor(theme.isDarkTheme() ? Color.LTGRAY : Color.BLACK);
        }
    }

    @Override
    public void onItemClick() {
        // The row opens only this one selection, so the id 0 passed here is ignored in
        // onColorChanged.
        ColorSelection.show(adapter.getActivity(), 0, adapter.getSettings().get(colorKey), this);
    }

    @Override
    public void onColorChanged(int selectionId, int color) {
        // Settings are written before the redraw so the swatch already shows the new color.
        adapter.getSettings().set(colorKey, color);
        adapter.updateListView();
        adapter.onOptionKeyChanged(key, color);
    }
}
