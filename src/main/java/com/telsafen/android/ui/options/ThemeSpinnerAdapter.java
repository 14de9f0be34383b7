/*
 * Feeds theme names to a spinner, with an optional trailing "[new theme]" entry. The adapter reads
 * the caller's vector directly, so counts and names follow that list at each call. Positions
 * double as item ids, and observer registration is ignored. The closed view uses the UI theme text
 * colour, while drop-down rows keep the colour from their layout.
 */
package com.telsafen.android.ui.options;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.theme.ThemeData;
import com.telsafen.android.ui.GameActivity;

import java.util.Vector;

class ThemeSpinnerAdapter implements SpinnerAdapter {

	private final GameActivity activity;
	private final Vector<ThemeData> themes;
	private final boolean newThemeItem;

	ThemeSpinnerAdapter(GameActivity activity, Vector<ThemeData> themes, boolean newThemeItem) {
		this.activity = activity;
		this.themes = themes;
		this.newThemeItem = newThemeItem;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public int getCount() {
		int count = themes.size();
		// The extra slot is the new-theme entry, which always comes after the last theme.
		return newThemeItem ? (count + 1) : count;
	}

	@Override
	public Object getItem(int item) {
		// The new-theme position and any out-of-range position return null.
		return (item >= 0 && item < themes.size()) ? themes.get(item) : null;
	}

	private String getItemText(int position) {
		// Any position at or past the end of the list gets the bracketed new-theme label.
		if (position >= themes.size())
			return "[" + activity.getString(R.string.theme_new) + "]";

		return themes.get(position).getName();
	}

	@Override
	public long getItemId(int item) {
		return item;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused; the spinner_text layout root must be a TextView for the cast
		// below.
		if (convertView == null)
			convertView = LayoutInflater.from(activity).inflate(R.layout.spinner_text, null);

		TextView text = (TextView) convertView;
		text.setText(getItemText(position));
		text.setTextColor(activity.getUiTheme().getTextColor());
		return convertView;
	}

	@Override
	public int getItemViewType(int pos) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The dropdown_text layout root must likewise be a TextView.
		if (convertView == null)
			convertView = LayoutInflater.from(activity).inflate(R.layout.dropdown_text, null);

		TextView text = (TextView) convertView;
		text.setText(getItemText(position));
		return convertView;
	}
}
