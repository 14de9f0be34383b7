/*
 * Options-list row with a checkbox bound to a boolean Flag setting. updateView draws the name, an
 * optional explanatory second line and the checkbox image for the current value. When the row is
 * disabled through setEnabled, it uses the disabled text color and a grayscale image. onItemClick
 * acts only when enabled: it inverts the stored flag, reports the new value and redraws the list.
 */
package com.telsafen.android.ui.options;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.UiTheme;

class OptionsItemFlag extends OptionsItem {

    private final Flag flag;
    private final String nameSecondLine;
    /**
     * This class's own enable state, separate from the base class's setEnable, and true by
     * default. It affects both drawing and tap handling.
     */
    private boolean isEnabled = true;

    /**
     * Rows built with an explicit name get no second line.
     */
    OptionsItemFlag(OptionsListAdapter adapter, Flag flag, String name) {
        super(adapter, flag.key, name);
        this.flag = flag;
        nameSecondLine = null;
    }

    OptionsItemFlag(OptionsListAdapter adapter, Flag flag) {
        super(adapter, flag.key, flag.nameId);
        this.flag = flag;
        // An infoId of 0 means the flag has no info text. Otherwise the string is resolved once
        // here rather than on each draw.
        nameSecondLine = flag.infoId == 0 ? null : adapter.activity.getString(flag.infoId);
    }

    @Override
    public int getLayoutId() {
        return R.layout.options_item_flag;
    }

    @Override
    public void updateView(View view) {
        GameActivity activity = adapter.getActivity();
        UiTheme theme = activity.getUiTheme();
        int textColor = isEnabled ? theme.getTextColor() : theme.getDisabledTextColor();

        TextView nameView = view.findViewById(R.id.OptionsItem_Name);
        if (nameView != null) {
            nameView.setText(name);
            nameView.setTextColor(textColor);
        }

        TextView secondNameView = view.findViewById(R.id.OptionsItem_SecondName);
        if (secondNameView != null) {
            if (nameSecondLine == null)
                secondNameView.setVisibility(View.GONE);
            else {
                secondNameView.setVisibility(View.VISIBLE);
                secondNameView.setText(nameSecondLine);
            }
            secondNameView.setTextColor(textColor);
        }

        ImageView imageView = view.findViewById(R.id.OptionsItem_Flag);
        if (imageView != null) {
            boolean flagValue = activity.get(flag);
            Drawable image = theme.getCheckboxImage(activity, flagValue);
            // The grayscale filter is applied to the drawable the theme returns, on top of the
            // disabled text color chosen above.
            if (!isEnabled)
                image.setColorFilter(Utils.createGrayscaleFilter());

            imageView.setImageDrawable(image);
        }
    }

    @Override
    public void onItemClick() {
        if (isEnabled) {
            Settings settings = adapter.getSettings();
            // This is a read, invert and write: a stored true becomes false, and false is the
            // value passed to onOptionKeyChanged.
            boolean flagValue = !settings.get(flag);
            settings.set(flag, flagValue);
            adapter.onOptionKeyChanged(key, flagValue);
            adapter.updateListView();
        }
    }

    void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
