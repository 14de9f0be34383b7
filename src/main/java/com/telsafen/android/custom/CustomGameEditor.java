/*
 * Opens the rules editor for a custom game, giving the base editor the list-page layout, its list
 * view and the rules title.
 */
package com.telsafen.android.custom;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.GameActivity;

public class CustomGameEditor extends BaseCustomGameEditor {
  public CustomGameEditor(GameActivity context, CustomGame customGame) {
    super(context, customGame, R.layout.list_page, R.id.ListPage_List, R.string.rules);
  }
}
