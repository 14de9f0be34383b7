/*
 * Non-clickable divider row in an options list with an empty key and name, painted in the theme
 * text color.
 */
package com.telsafen.android.ui.options;

import android.view.View;

import com.telsafen.android.solitairelib.R;

public class OptionsSeparator extends OptionsItem {
    public OptionsSeparator(OptionsListAdapter listAdapter) {
        super(listAdapter, "", "");
    }

    @Override
    public void onItemClick() {
        //none
    }

    @Override
    public int getLayoutId() {
        return R.layout.options_separator;
    }

    @Override
    public void updateView(View view) {
        // The whole row view becomes the divider line, colored to contrast with the page.
        view.setBackgroundColor(this.adapter.getActivity().getUiTheme().getTextColor());
    }
}
