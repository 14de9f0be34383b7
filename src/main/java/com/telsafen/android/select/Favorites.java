/*
 * Keeps the user's favorite games sorted and saves their IDs to settings unless the activity uses
 * fixed favorites. init must run before the other methods, because they read the stored activity.
 */
package com.telsafen.android.select;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.GameActivity;

import java.util.Collections;

public class Favorites extends FavoritesList {

	private GameActivity mActivity;

	public void init(GameActivity activity) {
		mActivity = activity;
		init(activity.getDefaultFavoritesIds(), activity, activity.settings);
	}

	public void setDefault() {
		setDefault(mActivity.getDefaultFavoritesIds(), mActivity);
	}

	public void store() {
		if (!mActivity.isFixedFavorites()) {
			// Example: IDs 3 and 7 give DATA_PREFIX, "3", SEPARATOR, "7", SEPARATOR, so each ID is
			// followed by a separator.
			StringBuilder data = new StringBuilder(DATA_PREFIX);
			for (GameListElement element : this) {
				data.append(element.getID());
				data.append(SEPARATOR);
			}
			mActivity.settings.setString(FAVORITES_KEY, data.toString());
		}
	}

	public boolean addAndStore(GameListElement element, boolean showMessage) {
		if (mActivity.isFixedFavorites()) return false;

		if (isInFavorites(element)) {
			if (showMessage)
				Utils.toast(mActivity, R.string.already_in_favorites, element.getName());
			return false;
		}

		add(element);
		// Sorting after each add keeps the list in compareTo order before it is stored.
		Collections.sort(this);
		store();

		if (showMessage)
			Utils.toast(mActivity, R.string.added_to_favorites, element.getName());

		return true;
	}
}
