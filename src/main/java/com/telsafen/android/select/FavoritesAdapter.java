/*
 * Supplies a flat list of favorite games with optional extra rows. When a last-played game is
 * known, rows 0 to 2 are a header, that game and a second header, and that game is left out of the
 * favorites below. When the random option is on and not hidden by the setting, a header and a
 * random-solitaire row are appended at the end. updateList rebuilds the favorites copy, and
 * getCount, getItem, getItemId, isEnabled and getItemViewType all derive positions from those two
 * conditions.
 */
package com.telsafen.android.select;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.UiTheme;

import java.util.Vector;

public class FavoritesAdapter implements ListAdapter {

	private final BaseGameActivity mActivity;
	private final boolean mStartRandom;
	/**
	 * Favorites minus the last game; only updateList fills it.
	 */
	private final Vector<GameListElement> mFavoriteGames = new Vector<>();
	private GameListElement mLastGame;

	public FavoritesAdapter(BaseGameActivity activity, boolean startRandom) {
		mActivity = activity;
		mStartRandom = startRandom;
		updateList();
	}

	void updateList() {
		int lastGameId = mActivity.settings.getLastGameId();
		FavoritesList favoritesList = mActivity.getFavorites();

		mFavoriteGames.clear();

		// A negative stored id or an unknown game leaves no last-game section.
		mLastGame = (lastGameId < 0)
				? null
				: mActivity.getGameById(lastGameId);

		// Filtering by ID keeps the last game from appearing twice.
		if (mLastGame == null)
			mFavoriteGames.addAll(favoritesList);
		else for (GameListElement element : favoritesList)
			if (element.getID() != mLastGame.getID())
				mFavoriteGames.add(element);
	}

	private boolean randomSolitaireItem() {
		// Evaluated on each call, so changing the setting shifts the row count without calling
		// updateList.
		return mStartRandom && !mActivity.settings.get(Flag.HIDE_RANDOM_SOLITAIRE);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return (mLastGame == null) && !randomSolitaireItem();
	}

	@Override
	public boolean isEnabled(int position) {
		// The headers at positions 0 and 2 cannot be tapped.
		if ((mLastGame != null) && ((position == 0) || (position == 2)))
			return false;

		if (randomSolitaireItem())
			return position != (getCount() - 2);

		return true;
	}

	@Override
	public int getCount() {
		int count = mFavoriteGames.size();
		// Example: 4 remaining favorites, a last game and the random rows give 4 + 3 + 2 = 9 rows:
		// 0 header, 1 last game, 2 header, 3 to 6 favorites, 7 header, 8 random row.
		if (mLastGame != null) count += 3;
		if (randomSolitaireItem()) count += 2;

		return count;
	}

	@Override
	public Object getItem(int position) {
		if (mLastGame != null) {
			if (position == 0) return null;
			else if (position == 1) return mLastGame;
			else if (position == 2) return null;

			position -= 3;
		}

		// Positions past the favorites, such as the trailing header and random row, return null.
		return (position < mFavoriteGames.size())
				? mFavoriteGames.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		// The random row gets id -1 and its header -2, the same id the other headers get through
		// the null case below.
		if (randomSolitaireItem()) {
			if (position == getCount() - 1)
				return -1;

			if (position == getCount() - 2)
				return -2;
		}

		GameListElement game = (GameListElement) getItem(position);
		return (game != null) ? game.getID() : -2;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GameListElement game = (GameListElement) getItem(position);

		UiTheme uiTheme = mActivity.getUiTheme();
		// Checked before the null test because getItem also returns null for the random row.
		if (randomSolitaireItem() && (position == getCount() - 1)) {

			if (convertView == null)
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_game_item_view, null);

			TextView textView = convertView.findViewById(R.id.SelectGameItem_Text);
			if (textView != null) {
				textView.setText(R.string.random_solitaire);
				textView.setTextColor(uiTheme.getTextColor());
			}

			Drawable randIcon = Utils.loadIcon(mActivity, R.drawable.icon_game_random, -1);
			if (randIcon != null) {
				ImageView iconView = convertView.findViewById(R.id.SelectGameItem_Icon);
				if (iconView != null)
					iconView.setImageDrawable(randIcon);
			}
		} else if (game == null) {
			if (convertView == null)
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_letter, null);

			convertView.setBackgroundColor(uiTheme.getListHeaderBackgroundColor());

			TextView textView = convertView.findViewById(R.id.ListLetter_Text);
			if (textView != null) {
				// The default text applies to the trailing header; positions 0 and 2 are headers
				// only when a last game exists.
				int res = R.string.random_solitaire_button;
				if (mLastGame != null) {
					if (position == 0) res = R.string.last_game;
					else if (position == 2) res = R.string.favorites_tab;
				}

				textView.setText(res);
				textView.setTypeface(Typeface.DEFAULT);
				textView.setTextColor(uiTheme.getListHeaderTextColor());
			}

		} else {
			if (convertView == null)
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_game_item_view, null);

			TextView textView = convertView.findViewById(R.id.SelectGameItem_Text);
			if (textView != null) {
				textView.setText(game.getName());
				textView.setTextColor(uiTheme.getTextColor());
			}

			Drawable icon = game.getIcon(mActivity);
			if (icon != null) {
				ImageView iconView = convertView.findViewById(R.id.SelectGameItem_Icon);
				if (iconView != null)
					iconView.setImageDrawable(icon);
			}
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 is the game-row layout, used by games and the random row; type 1 is the header
		// layout, matching the two layouts getView inflates.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if (randomSolitaireItem()) {
			if (position == getCount() - 1)
				return 0;

			if (position == getCount() - 2)
				return 1;
		}

		// Null items are headers.
		return getItem(position) == null
				? 1
				: 0;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
