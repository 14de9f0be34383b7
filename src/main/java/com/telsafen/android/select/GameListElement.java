/*
 * Describes one selectable game. Subclasses supply its data, rules and play and demo factories,
 * while the base picks the list icon and orders names case-insensitively, except for names
 * containing "10x".
 */
package com.telsafen.android.select;

import android.graphics.drawable.Drawable;
import android.text.Spanned;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Demo;
import com.telsafen.android.solitaires.DemoPage;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.PlayPage;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.BaseGameActivity;

public abstract class GameListElement implements Comparable<GameListElement> {
	public abstract int getCustomization();

	public abstract void setCustomization(int custom);

	public abstract int getID();

	public abstract String getName();

	public abstract boolean hasDemo(BaseGameActivity activity);

	public abstract boolean isCustomizable();

	public abstract String getAuthor(BaseGameActivity activity);

	public abstract String getComment(BaseGameActivity activity);

	public abstract String getPurpose(BaseGameActivity activity);

	public abstract boolean isCarpetType();

	public abstract boolean isPyramidType();

	public abstract GamePlay createGamePlay(PlayPage page);

	public abstract Demo createDemo(DemoPage page);

	public abstract Spanned getRulesText(BaseGameActivity activity);

	public Drawable getIcon(BaseGameActivity activity) {
		// The favorite icon is used only when favorites can be edited and this element is among
		// them.
		boolean favorites = !activity.isFixedFavorites()
				&& activity.getFavorites().isInFavorites(this);

		return Utils.loadIcon(activity,
				favorites
						? R.drawable.icon_game_favorite
						: R.drawable.icon_game,
				-1);
	}

	@Override
	public int compareTo(GameListElement another) {
		String t1 = getName();
		String t2 = another.getName();
		// Example: "Game 10x" against "Game 9x" gives i = 5 and b = "Game". The other name has '9'
		// at index 5, so the result is 8 and the "10x" name sorts after, where plain comparison
		// would put it first.
		int i = t1.indexOf("10x");
		if (i > 0) {
			String b = t1.substring(0, i - 1);
			if ((i < t2.length()) && t2.startsWith(b)) {
				char c = t2.charAt(i);
				// Only the digits 2 to 9 count; a '1' or any other character falls through to the
				// plain comparison.
				if (c > '1' && c <= '9') return c - '1';
			}
		} else {
			i = t2.indexOf("10x");
			if ((i > 0) && (i < t1.length())) {
				String b = t2.substring(0, i - 1);
				if (t1.startsWith(b)) {
					char c = t1.charAt(i);
					if (c > '1' && c <= '9') return '1' - c;
				}
			}
		}

		return t1.compareToIgnoreCase(t2);
	}
}
