/*
 * Feeds an Android list with every built-in and custom game, merged, sorted and split into letter
 * sections, with optional search highlighting. updateList copies both game sources into
 * mSourceGameList and sorts it. applyFilter then rebuilds mFilteredList from it, inserting a null
 * entry as a section header wherever the first letter changes. Every adapter query reads
 * mFilteredList, where null means a header and anything else a game, so setFilter or updateList
 * must run before the list next reads positions. Matched text in each row is bolded and
 * underlined.
 */
package com.telsafen.android.select;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.custom.CustomGameFileList;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.UiTheme;

import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

public class AllGamesListAdapter implements ListAdapter {
	private final BaseGameActivity mActivity;
	/**
	 * Every known game after the sort, unfiltered; applyFilter reads it and never changes it.
	 */
	private final Vector<GameListElement> mSourceGameList = new Vector<GameListElement>();
	/**
	 * What the list shows: kept games, with a null header before each run that shares a first
	 * letter.
	 */
	private final Vector<GameListElement> mFilteredList = new Vector<GameListElement>();
	
	/**
	 * Null means no search; setFilter never stores an empty string, so getUnderlinedText only runs
	 * with a non-empty filter.
	 */
	private String mFilter = null;
	
	public AllGamesListAdapter(BaseGameActivity activity)  {
		mActivity = activity;
		// Fills both lists at once, so the adapter can answer getCount before any filter is set.
		updateList();
	}
	
	void updateList() {
		mSourceGameList.clear();
    	mSourceGameList.addAll(mActivity.getBuiltinGames().allGames);
	    		
    	CustomGameFileList list = mActivity.getCustomGames();
    	// The custom list is copied while holding its sync lock, so the whole snapshot is taken
    	// under one lock.
    	synchronized (list.sync) {
    		mSourceGameList.addAll(list.getGames());
		}

		// Sorting must come before applyFilter, since headers are placed by comparing each game
		// with the one before it.
		Collections.sort(mSourceGameList);

		applyFilter();
	}
	
	/**
	 * Null and empty both clear the search, and the shown list is rebuilt at once.
	 */
	public void setFilter(String filter) {
		if ((filter == null) || (filter.length() == 0))
			mFilter = null;
		else
			mFilter = filter;

		applyFilter();
	}
	
	/**
	 * Rebuilds mFilteredList; for example, names Alpha, Acorn and Bison with no filter give [null,
	 * Alpha, Acorn, null, Bison].
	 */
	private void applyFilter() {
		Locale locale = Locale.getDefault();
		mFilteredList.clear();
		
		if (mFilter == null) {				
			String prefix = null;
			
			for (GameListElement game: mSourceGameList) {
				String name = game.getName().toUpperCase(locale);				
				// Letters are compared after upper-casing, so 'apple' and 'Avalon' share one
				// header.
				if ((prefix == null) || (prefix.charAt(0) != name.charAt(0)))
					mFilteredList.add(null); 
				
				mFilteredList.add(game);
				prefix = name;
			}
			
		}
		else {
			String filter = mFilter.toUpperCase(locale);
			String prefix = null;

			for (GameListElement game: mSourceGameList) {
				String name = game.getName().toUpperCase(locale);
				// A game is kept when its upper-cased name contains the upper-cased filter, or,
				// for catalog custom games (ID at or above BASE_ID with the CATALOG_GAME bit set),
				// when its author does; filter 'ace' keeps 'Spider Race'.
				if (name.contains(filter) 
				|| ((game.getID() >= CustomGameFile.BASE_ID) && ((game.getID() & CustomGameFile.CATALOG_GAME) != 0) 
					&& game.getAuthor(mActivity).toUpperCase(locale).contains(filter))) {
					// Headers depend only on kept games, so a filtered list gets headers only for
					// letters that still have matches.
					if ((prefix == null) || (prefix.charAt(0) != name.charAt(0)))
						mFilteredList.add(null); 
					
					mFilteredList.add(game);
					prefix = name;
				}
			}			
		}		
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Header rows make some items unselectable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Null entries are letter headers and cannot be clicked.
		return mFilteredList.get(position) != null;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {}

	@Override
	public int getCount() {
		return mFilteredList.size();
	}

	@Override
	public boolean isEmpty() {
		return mFilteredList.size() == 0;
	}

	@Override
	public Object getItem(int position) {
		return mFilteredList.get(position);
	}

	@Override
	public long getItemId(int position) {
		GameListElement element = mFilteredList.get(position);
		// Headers have no game, so they report -1.
		return element == null ? -1 : element.getID();
	}

	@Override
	public int getItemViewType(int position) {

		GameListElement element = mFilteredList.get(position);		
		if (element == null)
			return 0;  //Letter header
		
		// This is the same catalog test used in applyFilter and getView, so type 2 rows always get
		// the custom layout with an author line.
		int id = element.getID();
		if ((id >= CustomGameFile.BASE_ID)
		&& ((id & CustomGameFile.CATALOG_GAME) != 0))
			return 2; //Custom workshop game		
		
		return 1; //Built-in or custom game
	}

	@Override
	public int getViewTypeCount() {
		// Must match the three values getItemViewType returns, so recycled views come back with
		// the right layout.
		return 3;
	}

	/**
	 * Returns the text with each case-insensitive match of the filter bolded and underlined,
	 * skipping matches that start before offset.
	 */
	private Spannable getUnderlinedText(String text, int offset) {
		Locale locale = Locale.getDefault();
		String name = text.toUpperCase(locale);
		String filter = mFilter.toUpperCase(locale);
		int filterSize = mFilter.length();
		int index = name.indexOf(filter);

		Spannable result = new SpannableString(text);
		
		while (index >= 0) {
			try {
				if (index >= offset) {
					int end = index + filterSize;
					// each occurrence needs its own span objects
					result.setSpan(new UnderlineSpan(), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					result.setSpan(new StyleSpan(Typeface.BOLD), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// Searching resumes past the whole match, so matches never overlap: filter 'AA' in
				// 'AAAA' marks 0-2 and 2-4.
				index = name.indexOf(filter, index + filterSize);
			}
			catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				break;
			}
		}
		return result;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		GameListElement game = mFilteredList.get(position);
		UiTheme theme = mActivity.getUiTheme();
		
		if (game == null) {
			if (view == null) {		
				LayoutInflater vi = LayoutInflater.from(mActivity);
				view = vi.inflate(R.layout.list_letter, null);
			}
			
			view.setBackgroundColor(theme.getListHeaderBackgroundColor());
			TextView text = view.findViewById(R.id.ListLetter_Text);
			// A header is always followed by a game, because applyFilter adds null only right
			// before adding one, so position + 1 is the first game of this section.
			String name = mFilteredList.get(position + 1).getName();
			text.setText(name.substring(0, 1).toUpperCase());
			text.setTextColor(theme.getListHeaderTextColor());
		}
		else {
			int id = game.getID();
			boolean custom = (id >= CustomGameFile.BASE_ID) 
							&& ((id & CustomGameFile.CATALOG_GAME) != 0);
			if (view == null) {		
				LayoutInflater vi = LayoutInflater.from(mActivity);
				// A recycled view comes from the same view type, so it already has the layout
				// chosen here.
				view = vi.inflate(custom ? R.layout.custom_game_item_view : R.layout.list_game_item_view, null);
			}
			//Name
			TextView text = view.findViewById(custom ? R.id.CustomGameItem_Title : R.id.SelectGameItem_Text);
			text.setTextColor(theme.getTextColor());
			String name = mFilteredList.get(position).getName();
			if (mFilter != null)
				text.setText(getUnderlinedText(name, 0));
			else
				text.setText(name);

			if (custom) {
				text = view.findViewById(R.id.CustomGameItem_Author);
				text.setTextColor(theme.getTextColor());				
				
				String authorName = mFilteredList.get(position).getAuthor(mActivity);
				// An empty author shows as '-'.
				if (authorName.length() == 0)
					authorName = "-";				
				authorName = mActivity.getString(R.string.editor_author) + ": " + authorName;
				if (mFilter != null)
					text.setText(getUnderlinedText(authorName, mActivity.getString(R.string.editor_author).length() + 2));
				else
					text.setText(authorName);
			}
			
			Drawable icon = game.getIcon(mActivity);
			// The image is set only when the game supplies an icon.
			if (icon != null) {				
				ImageView img = view.findViewById(custom ? R.id.CustomGameItem_Icon : R.id.SelectGameItem_Icon);
				img.setImageDrawable(icon);
			}			
		}
		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Every header reports ID -1, so IDs are not unique.
		return false;
	}
}
