package com.telsafen.android.ui;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.theme.Theme;

class StatisticsViewMenu extends BaseAdapter implements Dialog.OnItemClickListener {
	private final GameActivity activity;
	private final Command[] commands;
	private final Command.Listener listener;

	private StatisticsViewMenu(GameActivity activity, Command[] commands, Command.Listener listener) {
		this.activity = activity;
		this.commands = commands;
		this.listener = listener;
	}

	static void show(GameActivity activity, Command[] commands, Command.Listener listener) {
		StatisticsViewMenu menu = new StatisticsViewMenu(activity, commands, listener);
		Dialog.showList(activity, null, menu, menu);
	}

	@Override
	public int getCount() {
		return commands.length;
	}

	@Override
	public Object getItem(int position) {
		return commands[position];
	}

	@Override
	public long getItemId(int position) {
		return commands[position].id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Command command = commands[position];
		if (convertView == null)
			convertView = LayoutInflater.from(activity).inflate(R.layout.list_game_item_view, null);

		TextView textView = convertView.findViewById(R.id.SelectGameItem_Text);
		if (textView != null) {
			textView.setText(command.textId);
			textView.setTextColor(activity.getUiTheme().getTextColor());
		}

		ImageView iconView = convertView.findViewById(R.id.SelectGameItem_Icon);
		if (iconView != null) {
			Drawable icon = Theme.OLD_THEME.getBoolean() ? command.getOldIcon(activity, true) :
					command.getIcon(activity, activity.getUiTheme().getIconColor());
			iconView.setImageDrawable(icon);
		}

		return convertView;
	}

	@Override
	public void onDialogItemClicked(int item) {
		listener.doCommand(commands[item], null);
	}
}
