/*
 * Shows a page listing every custom game type by name. Tapping a type creates a new game of that
 * type through its factory and opens the editor on it. The names array is built in the same order
 * as the types array, so a list position indexes the type directly.
 */
package com.telsafen.android.custom;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.GameActivity;

public class GameTypePage extends BaseActivityPage {

	public GameTypePage(GameActivity activity) {
		super(activity, R.layout.list_page, R.string.custom_game_type);

		final CustomGameType[] types = CustomGameType.values();
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++)
			names[i] = activity.getString(types[i].nameId);

		ListView listView = (ListView) findViewById(R.id.ListPage_List);
		listView.setAdapter(new ArrayAdapter<String>(activity, R.layout.list_game_item_view, R.id.SelectGameItem_Text, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The theme's text color is applied on every bind, and every row gets the same
				// game icon.
				View view = super.getView(position, convertView, parent);
				((TextView) view.findViewById(R.id.SelectGameItem_Text)).setTextColor(activity.getUiTheme().getTextColor());
				ImageView icon = view.findViewById(R.id.SelectGameItem_Icon);
				if (icon != null)
					icon.setImageDrawable(Utils.loadIcon(activity, R.drawable.icon_game, -1));
				return view;
			}
		});
		listView.setOnItemClickListener((parent, view, position, id) ->
				activity.showPage(new CustomGameEditor(activity, types[position].factory.create(activity)), true));
	}
}
