/*
 * Opens a colour picker for one theme's colour. When a different colour is chosen, it is set on
 * the theme, the tree view is redrawn and the theme manager stores the themes.
 */
package com.telsafen.android.ui.options;

import android.widget.ExpandableListView;

import com.telsafen.android.cards.CardDataImages;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.GameActivity;

class ThemeColorDialog implements ColorSelection.Listener {

	private final GameActivity activity;
	private final Theme theme;
	private final ExpandableListView treeView;

	public static void show(GameActivity activity, Theme theme,
							CardDataImages cardImages, ExpandableListView treeView) {
		// The picker starts at the theme's current colour and is given key 0.
		ColorSelection.show(activity, 0, theme.getColor(), new ThemeColorDialog(activity, theme, treeView));
	}

	private ThemeColorDialog(GameActivity activity, Theme theme, ExpandableListView treeView) {
		this.activity = activity;
		this.theme = theme;
		this.treeView = treeView;
	}

	@Override
	public void onColorChanged(int key, int color) {
		// Choosing the colour that is already set changes nothing and stores nothing.
		if (color != theme.getColor()) {
			theme.setColor(color);
			treeView.invalidateViews();
			activity.themeManager.store();
		}
	}
}
