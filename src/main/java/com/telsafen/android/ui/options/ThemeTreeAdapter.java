/*
 * Builds a two-level expandable list of the visible theme entries for the options page, grouping
 * entries by shared key and showing each one's current size or color. The constructor turns
 * Theme.values() into a fixed array once, and every view and id method reads it by position.
 * Tapping a child opens a size or color dialog for that entry, handing it the page's tree view.
 */
package com.telsafen.android.ui.options;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telsafen.android.cards.CardDataImages;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.theme.Theme;

import java.util.Vector;

class ThemeTreeAdapter implements ExpandableListAdapter,
		ExpandableListView.OnChildClickListener {
	private final ThemePage page;
	/**
	 * One row per group, in the order each key first appears; every row holds at least one theme,
	 * so index 0 is always valid.
	 */
	private final Theme[][] elements;
	private final CardDataImages images;

	ThemeTreeAdapter(ThemePage page, CardDataImages images) {
		this.page = page;
		this.images = images;

		Vector<Vector<Theme>> elementList = new Vector<>();

		for (Theme theme : Theme.values()) {
			// Entries with no key or marked hidden never reach the tree.
			if (theme.key == null || theme.isHidden())
				continue;

			Vector<Theme> group = null;

			for (Vector<Theme> test : elementList) {
				// Keys are compared by identity, so each distinct key object forms exactly one
				// group.
				if (test.get(0).key == theme.key) {
					group = test;
					break;
				}
			}

			if (group == null) {
				group = new Vector<>();
				elementList.add(group);
			}

			group.add(theme);
		}

		// Copies the vectors into fixed arrays so later lookups by position are plain indexing.
		final int groupCount = elementList.size();
		elements = new Theme[groupCount][];
		for (int i = 0; i < groupCount; i++) {
			Vector<Theme> group = elementList.get(i);
			final int childCount = group.size();
			elements[i] = new Theme[childCount];
			for (int j = 0; j < childCount; j++)
				elements[i][j] = group.get(j);
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public int getGroupCount() {
		return elements.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return elements[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return elements[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return elements[groupPosition][childPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Positions serve as ids; they stay stable because elements never changes after
		// construction.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
							 View convertView, ViewGroup parent) {

		if (convertView == null)
			convertView = LayoutInflater.from(page.activity).inflate(R.layout.tree_group, null);

		TextView group = (TextView) convertView;
		if (group != null) {
			// A group's title comes from the key of its first member.
			if (elements[groupPosition][0].key != null)
				group.setText(elements[groupPosition][0].key.TITLE_ID);

			group.setTextColor(page.activity.getUiTheme().getTextColor());
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {

		Theme theme = elements[groupPosition][childPosition];
		if (theme == null)
			return null;

		if (convertView == null) {
			convertView = LayoutInflater.from(page.activity).inflate(R.layout.options_theme_item, null);
			if (convertView == null)
				return null;
		}

		int textColor = page.activity.getUiTheme().getTextColor();

		TextView name = convertView.findViewById(R.id.OptionsThemeItem_Name);
		if (name != null) {
			name.setText(theme.attr.TITLE_ID);
			name.setTextColor(textColor);
		}

		// By default the color swatch shows and the text value hides; size types swap these and
		// other types hide both.
		int textVisibility = View.INVISIBLE;
		int colorVisibility = View.VISIBLE;

		TextView textValue = convertView.findViewById(R.id.OptionsThemeItem_TextValue);

		switch (theme.attr.TYPE) {
			case SIZE:
			case TEXT_SIZE:
				textVisibility = View.VISIBLE;
				colorVisibility = View.INVISIBLE;
				// A fractional step gets one decimal: size 12 with step 0.5 shows "12.0", with
				// step 1 shows "12".
				textValue.setText(String.format((theme.getStep() < 1) ? "%.1f" : "%.0f", theme.getSize()));
				break;
			case COLOR: {
				View colorView = convertView.findViewById(R.id.OptionsThemeItem_Color);
				colorView.setBackgroundColor(theme.getColor());
				break;
			}
			default:
				colorVisibility = View.INVISIBLE;
				break;
		}

		textValue.setVisibility(textVisibility);
		textValue.setTextColor(textColor);

		View color = convertView.findViewById(R.id.OptionsThemeItem_ColorLayout);
		color.setVisibility(colorVisibility);

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {

	}

	@Override
	public void onGroupCollapsed(int groupPosition) {

	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		// Puts the group id above bit 16 and the child id in the low bits: group 2, child 3 gives
		// 0x20003.
		return (groupId << 16) | childId;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		// Fills the low 16 bits with 0xFFFF, so group 2 gives 0x2FFFF, distinct from that group's
		// child ids below 0xFFFF.
		return (groupId << 16) | 0xFFFF;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
								int childPosition, long id) {

		Theme theme = elements[groupPosition][childPosition];
		switch (theme.attr.TYPE) {
			case SIZE:
			case TEXT_SIZE:
				ThemeSizeDialog.show(page.activity, theme, images, page.getTreeView());
				break;
			case COLOR:
				ThemeColorDialog.show(page.activity, theme, images, page.getTreeView());
				break;
			default:
				break;
		}
		// Returning false leaves the click unreported as handled.
		return false;
	}
}
