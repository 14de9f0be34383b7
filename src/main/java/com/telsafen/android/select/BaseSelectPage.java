/*
 * Base for selection pages shown in a GameActivity. The keyboard hooks do nothing by default, and
 * subclasses must refresh their game lists.
 */
package com.telsafen.android.select;

import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.GameActivity;

public abstract class BaseSelectPage  extends BaseActivityPage {

	public BaseSelectPage(GameActivity activity, int id) {
		super(activity, id);
	}

	public void showKeyboard() {}

	public void hideKeyboard() {}

	public abstract void updateGamesLists(boolean reload);
}
