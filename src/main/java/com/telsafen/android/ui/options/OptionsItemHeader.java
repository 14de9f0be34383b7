/*
 * Non-interactive section header in the options list. It is built with an empty key and disabled
 * via setEnable(false), draws its title in the list_letter layout with the theme's header colors,
 * and ignores taps.
 */
package com.telsafen.android.ui.options;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.UiTheme;

public class OptionsItemHeader extends OptionsItem {

    OptionsItemHeader(OptionsListAdapter adapter, int name) {
        super(adapter, "", name);
        setEnable(false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_letter;
    }

    @Override
    public void updateView(View view) {
        UiTheme theme = adapter.getActivity().getUiTheme();

        view.setBackgroundColor(theme.getListHeaderBackgroundColor());

        TextView nameView = view.findViewById(R.id.ListLetter_Text);
        if (nameView != null) {
            nameView.setText(name);
            // The typeface is reset on every bind, so the title never keeps a different typeface
            // left on the view.
            nameView.setTypeface(Typeface.DEFAULT);
            nameView.setTextColor(theme.getListHeaderTextColor());
        }
    }

    /**
     * Taps do nothing, because the header carries no setting.
     */
    @Override
    public void onItemClick() {
    }
}
