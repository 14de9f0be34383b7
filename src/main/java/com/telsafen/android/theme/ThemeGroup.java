/*
 * Sections of the theme, each with the XML element tag ThemeFile.store writes and a title
 * resource. Enum order sets the element order in the stored file.
 */
package com.telsafen.android.theme;

import com.telsafen.android.solitairelib.R;

public enum ThemeGroup {
    TOOLBAR("Toolbar", R.string.theme_group_toolbar),
    HIGHLIGHT("Highlight", R.string.theme_group_highlight),
    POPUP("Popup", R.string.theme_group_popups),
    ARROW("Arrow", R.string.theme_group_arrow),
    PACK_LABEL("PackLabel", R.string.theme_group_pack_label),
    CARDS("Cards", R.string.cards);

    public final String TAG;
    public final int TITLE_ID;

    ThemeGroup(String tag, int title)  {
        TAG = tag;
        TITLE_ID = title;
    }
}
