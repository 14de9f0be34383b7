/*
 * Dialog for creating a theme: a name field prefilled with an unused name and a spinner of base
 * themes taken from the page's theme list, whose OK button passes both to ThemePage.createTheme.
 * The constructor builds and shows the dialog itself, so show only has to create an instance,
 * which then lives on as the button listener.
 */
package com.telsafen.android.ui.options;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.Dialog;

class NewThemeDialog implements Dialog.OnButtonClickListener {
    private final ThemePage mPage;
    private final TextView mNameView;
    private final Spinner mBasedOnSpinner;

    private NewThemeDialog(ThemePage page) {
        mPage = page;

        View view = LayoutInflater.from(page.activity).inflate(R.layout.new_theme, null);
        mNameView = view.findViewById(R.id.NewTheme_Name);
        String baseName = page.activity.getString(R.string.theme_my);
        String name = baseName;
        // The suffix is incremented before use, so numbering starts at 2: if the base name and
        // "base 2" both exist, the field gets "base 3".
        int count = 1;
        while (mPage.isThemeExist(name, false))
            name = baseName + ' ' + (++count);
        mNameView.setText(name);
        mBasedOnSpinner = view.findViewById(R.id.NewTheme_BaseTheme);
        mBasedOnSpinner.setAdapter(new ThemeSpinnerAdapter(page.activity, page.themes, false));

        int textColor = page.activity.getUiTheme().getTextColor();
        // The editable name field is colored along with the two labels.
        int[] labels = new int[] {R.id.NewTheme_NameLabel, R.id.NewTheme_Name, R.id.NewTheme_BaseThemeLabel};
        for (int id : labels) {
            TextView textView = view.findViewById(id);
            if (textView != null)
                textView.setTextColor(textColor);
        }

        Dialog.showViewWithOkCancel(page.activity, R.string.theme_new, view, this);
    }

    static public void show(ThemePage page) {
        new NewThemeDialog(page);
    }

    @Override
    public void onDialogButtonClicked(int button) {
        // Cancel does nothing; the spinner's position is passed, which indexes the adapter built
        // from page.themes.
        if (button == Dialog.POSITIVE_BUTTON)
            mPage.createTheme(mNameView.getText().toString(), mBasedOnSpinner.getSelectedItemPosition());
    }
}
