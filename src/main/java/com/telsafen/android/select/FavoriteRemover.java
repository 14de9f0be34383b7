/*
 * Confirmation callback that, on the positive button only, removes one game from the activity's
 * favorites, persists the list and tells the activity to refresh; any other button does nothing.
 */
package com.telsafen.android.select;

import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;

public class FavoriteRemover implements Dialog.OnButtonClickListener {

	private final GameActivity mActivity;
	private final GameListElement mElement;

	public FavoriteRemover(GameActivity parentActivity, GameListElement element) {
		mActivity = parentActivity;
		mElement = element;
	}

	@Override
	public void onDialogButtonClicked(int buttonID) {
		if (buttonID == Dialog.POSITIVE_BUTTON) {
			mActivity.favorites.remove(mElement);
			mActivity.favorites.store();
			mActivity.onFavoritesChanged();
		}
	}
}
