/*
 * Feeds an expandable list with custom games split into groups: a fixed first group holds the
 * user's own games, then one group follows for each game type among the rest. rebuildTree reads
 * the activity's game list under its lock, fills the groups and sorts them. Every position-based
 * lookup maps list group 0 to the own-games group and list group n to catalog entry n-1. Views are
 * inflated once and rebound on each call, with the theme text color applied each time.
 */
package com.telsafen.android.select;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.custom.CustomGameFileList;
import com.telsafen.android.custom.CustomGameType;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.BaseGameActivity;

import java.util.Collections;
import java.util.Vector;

public class CustomTreeAdapter implements ExpandableListAdapter {

	/**
	 * Named bucket of games; ordering by name is what lets rebuildTree sort the catalog groups
	 * alphabetically, case-sensitively since it uses String.compareTo.
	 */
	private static class Group implements Comparable<Group> {
		final Vector<CustomGameFile> mGames = new Vector<>();
		final String mName;
		/**
		 * Null for the own-games group; catalog groups are matched on this field by reference in
		 * rebuildTree.
		 */
		final CustomGameType mType;

		Group(String name, CustomGameType type) {
			mName = name;
			mType = type;
		}

		@Override
		public int compareTo(Group group) {
			return mName.compareTo(group.mName);
}
	}

	private final BaseGameActivity mActivity;
	private final Group mMyGames;
	/**
	 * Type groups in sorted order; index i here is list group i+1.
	 */
	private final Vector<Group> mCatalog = new Vector<>();

	public CustomTreeAdapter(BaseGameActivity activity) {
		mActivity = activity;
		mMyGames = new Group(activity.getString(R.string.my_games),  null);
		rebuildTree();
	}

	/**
	 * Clears and refills both structures from scratch, so repeated calls never duplicate games.
	 */
	void rebuildTree() {
		mMyGames.mGames.clear();
		mCatalog.clear();

		CustomGameFileList games = mActivity.getCustomGames();
		// Holds the list's sync lock while iterating, so writers that take the same lock wait
		// until the scan ends.
		synchronized (games.sync) {
			for (CustomGameFile game : games.getGames()) {
				if (game.isMyGame())
					mMyGames.mGames.add(game);
				else {
					CustomGameType type = game.getType();
					boolean found = false;
					// Linear search for an existing group of this type; a type seen for the first
					// time gets a new group named from its string resource.
					for (Group group : mCatalog)
						if (group.mType == type) {
							group.mGames.add(game);
							found = true;
							break;
						}
					if (!found) {
						Group group = new Group(mActivity.getString(type.nameId), type);
						group.mGames.add(game);
						mCatalog.add(group);
					}
				}
			}
		}

		// Sorting runs after the lock is released and works only on this adapter's own vectors.
		Collections.sort(mMyGames.mGames);
		for (Group group : mCatalog)
			Collections.sort(group.mGames);

		// The own-games group is not in mCatalog, so it stays first whatever its name.
		Collections.sort(mCatalog);
	}

	@Override
	public int getGroupCount() {
		// One extra for the own-games group, so the count is at least 1 even with no games.
		return mCatalog.size() + 1;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Vector.get throws ArrayIndexOutOfBoundsException for a position past the catalog; that
		// is logged and reported as zero children.
		try {
			Group group = (groupPosition == 0) ? mMyGames : mCatalog.get(groupPosition - 1);
			if (group != null) return group.mGames.size();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return (groupPosition == 0) ? mMyGames : mCatalog.get(groupPosition - 1);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		try {
			Group group = (groupPosition == 0) ? mMyGames : mCatalog.get(groupPosition - 1);
			if (group != null) return group.mGames.get(childPosition);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group 0 gives -1, group 3 gives -4.
		return -(groupPosition + 1);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		CustomGameFile child = (CustomGameFile) getChild(groupPosition, childPosition);
		// Uses the game's own ID, or -1 when the position has no game.
		if (child != null) return child.ID;
		else return -1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
	                         ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.tree_group, null);

		TextView view = (TextView) convertView;

		Group group = (groupPosition == 0) ? mMyGames : mCatalog.get(groupPosition - 1);
		if (group != null)
			view.setText(group.mName);

		// The color is set on every bind because a recycled convertView keeps whatever color it
		// had before.
		view.setTextColor(mActivity.getUiTheme().getTextColor());

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
	                         View convertView, ViewGroup parent) {

		if (convertView == null)
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.custom_game_item_view, null);

		CustomGameFile game = (CustomGameFile) getChild(groupPosition, childPosition);
		// A missing game leaves the recycled or freshly inflated view unchanged.
		if (game == null) return convertView;

		Drawable icon = game.getIcon(mActivity);
		if (icon != null)
			((ImageView) convertView.findViewById(R.id.CustomGameItem_Icon)).setImageDrawable(icon);

		TextView title = convertView.findViewById(R.id.CustomGameItem_Title);
		title.setText(game.getName());
		title.setTextColor(mActivity.getUiTheme().getTextColor());

		TextView author = convertView.findViewById(R.id.CustomGameItem_Author);
		author.setTextColor(mActivity.getUiTheme().getTextColor());
		// The author line is hidden for the user's own games and shown for catalog games.
		if (groupPosition == 0)
			author.setVisibility(View.GONE);
		else {
			author.setVisibility(View.VISIBLE);
			String authorName = game.getAuthor(mActivity).trim();
			// An author that is blank after trimming shows as a dash.
			if (authorName.length() == 0) authorName = "-";
			author.setText(mActivity.getString(R.string.editor_author) + ": " + authorName);
		}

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
		// The own-games group always exists, so the tree is never reported empty.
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
		// Child ids are game IDs and group ids are negative, so both are passed through without
		// combining.
		return childId;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return groupId;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
