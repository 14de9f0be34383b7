/*
 * Lists the activity's built-in games with name and icon and handles taps on them. The
 * GAME_ITEM_CLICK setting decides what a tap does: 0 opens the game's menu, any other value starts
 * the game. A long tap always opens the menu. Subclasses choose the games by overriding
 * updateGamesLists, which the constructor calls.
 */
package com.telsafen.android.select;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.SingleGameActivity;

import java.util.Vector;

class GamesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	final SingleGameActivity activity;
	final Vector<GameListElement> games = new Vector<>();

	GamesAdapter(SingleGameActivity activity) {
		this.activity = activity;
		// This runs from the constructor, so an override runs before any subclass fields are
		// initialized. MyGamesAdapter's override uses only inherited fields.
		updateGamesLists();
	}

	void updateGamesLists() {
		games.clear();
		games.addAll(activity.games.allGames);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return games.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the list give null. A subclass with extra rows after the games relies on
		// this.
		return (position < games.size()) ? games.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		GameListElement game = (GameListElement) getItem(position);
		// The row id is the game's id, or -1 for a row with no game.
		return (game != null) ? game.getID() : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GameListElement game = (GameListElement) getItem(position);
		return getView(convertView, game.getName(), game.getIcon(activity));
	}

	/**
	 * Shared row builder, also used by MyGamesAdapter for its extra "new game" row.
	 */
	View getView(View convertView, String name, Drawable icon) {
		if (convertView == null)
			convertView = LayoutInflater.from(activity).inflate(R.layout.list_game_item_view, null);

		TextView textView = convertView.findViewById(R.id.SelectGameItem_Text);
		if (textView != null) {
			textView.setText(name);
			textView.setTextColor(activity.getUiTheme().getTextColor());
		}

		ImageView iconView = convertView.findViewById(R.id.SelectGameItem_Icon);
		if (iconView != null)
			iconView.setImageDrawable(icon);

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GameListElement game = (GameListElement) getItem(position);
		if (activity.get(EnumKey.GAME_ITEM_CLICK) == 0)
			activity.showGameElementMenu(game.getID());
		else
			activity.startGame(game, true, false);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		GameListElement game = (GameListElement) getItem(position);
		// A row with no game, such as MyGamesAdapter's "new game" row, is not consumed, so no menu
		// opens for it.
		if (game == null)
			return false;

		activity.showGameElementMenu(game.getID());
		return true;
	}
}
