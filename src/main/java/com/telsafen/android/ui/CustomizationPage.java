/*
 * Shows a game's customization flags as a checkbox list, and the page acts as its own ListAdapter
 * and click listener. Rows are built once, from each Customization value whose bit is in either
 * the stored customization or the game's customize mask. Each row starts checked when its bit is
 * set in the stored value. Clicks only flip in-memory state. On back, the checked bits are
 * combined, saved when they differ, and a restart is offered when they differ from the running
 * game.
 */
package com.telsafen.android.ui;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.select.GameListElement;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Customization;
import com.telsafen.android.solitaires.GamePlay;

import java.util.Vector;

@SuppressLint("ViewConstructor")
public class CustomizationPage extends BaseActivityPage implements
ListAdapter, AdapterView.OnItemClickListener {
	/**
	 * One row per Customization bit. isChecked is the only state that changes after construction.
	 */
	private static class CustomizationPageItem {
		final int mask;
		final String title;
		final String text;
		boolean isChecked;

		CustomizationPageItem(int newMask, String newTitle, String newText, boolean newChecked) {
			mask = newMask;
			title = newTitle;
			text = newText;
			isChecked = newChecked;
		}
	}

	private final Vector<CustomizationPageItem> items = new Vector<>();
	private final ListView listView;
	private final GamePlay game;

	public CustomizationPage(GameActivity activity, GamePlay newGame) {
		super(activity, R.layout.customization_page, newGame.getGameInfo().getName());

		game = newGame;

		int def = game.getGameInfo().getCustomization();
		// For example, a stored value of 0b0101 with a customize mask of 0b0011 gives rows for
		// bits 0, 1 and 2, with bits 0 and 2 checked.
		int mask = def | game.getCustomizeMask();

		// A TEXT_ID of 0 means the row has no secondary text, and that line is hidden in getView.
		for (Customization item : Customization.values())
		if ((item.MASK & mask) != 0)
			items.add(new CustomizationPageItem(item.MASK,
					activity.getString(item.TITLE_ID),
					(item.TEXT_ID == 0) ? null : activity.getString(item.TEXT_ID),
					(item.MASK & def) != 0));

		View page = getPageView();
		listView = page.findViewById(R.id.CustomizationPage_List);
		listView.setAdapter(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row's bit serves as its id, which hasStableIds relies on.
		return items.get(position).mask;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CustomizationPageItem item = items.get(position);

		// Rows inflate without a parent and reuse convertView, since there is only one view type.
		if (convertView == null)
			convertView = LayoutInflater.from(activity).inflate(R.layout.options_item_flag, null);

		UiTheme theme = activity.getUiTheme();
		int textColor = theme.getTextColor();
		TextView title = convertView.findViewById(R.id.OptionsItem_Name);
		if (title != null) {
			title.setText(item.title);
			title.setTextColor(textColor);
		}
		TextView text = convertView.findViewById(R.id.OptionsItem_SecondName);
		if (text != null) {
			text.setTextColor(textColor);
			if (item.text != null) {
				text.setText(item.text);
				text.setVisibility(View.VISIBLE);
			} else
				text.setVisibility(View.GONE);
		}

		ImageView image = convertView.findViewById(R.id.OptionsItem_Flag);
		if (image != null)
			image.setImageDrawable(theme.getCheckboxImage(activity, item.isChecked));

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only toggles the row in memory. Nothing is stored until onBackKey runs.
		items.get(position).isChecked = !items.get(position).isChecked;
		listView.invalidateViews();
	}

	@Override
	public boolean onBackKey() {
		int mask = 0;

		for (CustomizationPageItem item : items)
		if (item.isChecked)
			mask |= item.mask;

		GameListElement info = game.getGameInfo();

		// Saves when the mask differs from either the running game's or the stored customization.
		if ((mask != game.getCustomization()) || (mask != info.getCustomization()))
			activity.setCustomization(info.getID(), mask);

		// When the running game differs, the page pops itself and returns true so the caller does
		// not handle back again. The game restarts only if the question is answered with the
		// positive button. Otherwise false leaves the normal back handling to the caller.
		if (mask != game.getCustomization()) {
			Dialog.showQuestion(activity, R.string.customize_apply_question,
					which -> {
						if (which == Dialog.POSITIVE_BUTTON)
							game.restart();
					});
			activity.pageBack();
			return true;
		}

		return false;
	}
}
