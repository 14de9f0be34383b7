/*
 * Lists only the user's own custom games, followed by a "new game" row. Tapping that last row
 * opens the editor on a new custom game; the other rows behave as in GamesAdapter.
 */
package com.telsafen.android.select;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.telsafen.android.custom.CustomGameEditor;
import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.custom.CustomGameFileList;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.SingleGameActivity;

class MyGamesAdapter extends GamesAdapter {

	MyGamesAdapter(SingleGameActivity activity) {
		super(activity);
	}

	@Override
	void updateGamesLists() {
		games.clear();
		CustomGameFileList list = activity.getCustomGames();
		// The games are read while holding the list's sync lock.
		synchronized (list.sync) {
			for (CustomGameFile game : list.getGames())
				if (game.isMyGame())
					games.add(game);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// One extra row, at position games.size(), for creating a new game.
		return games.size() + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Game rows use the inherited builder. The last row shows the new-game text with the
		// customize icon tinted in the theme's icon color.
		if (position < games.size())
			return super.getView(position, convertView, parent);

		return getView(convertView, activity.getString(R.string.custom_new_game),
				Utils.loadIcon(activity, R.drawable.icon_customize, activity.getUiTheme().getIconColor()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the extra row opens the editor; game rows follow the click setting in GamesAdapter.
		if (position < games.size())
			super.onItemClick(parent, view, position, id);
		else
			activity.showPage(new CustomGameEditor(activity, activity.newCustomGame()), true);
	}
}
