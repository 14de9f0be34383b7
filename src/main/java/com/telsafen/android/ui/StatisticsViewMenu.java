/*
 * Shows a set of commands as a list dialog and runs the one that is picked. The show method builds
 * one object that is both the list adapter and the click listener, so a clicked position indexes
 * the same array the rows were drawn from. Each row reuses SelectMenu's command view.
 */
package com.telsafen.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telsafen.android.select.SelectMenu;
import com.telsafen.android.solitaires.Command;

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
		// The row id is the command's own id, not its position.
		return commands[position].id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return SelectMenu.getCommandView(activity, commands[position], convertView);
	}

	@Override
	public void onDialogItemClicked(int item) {
		// The dialog's item index is a row position, so it maps straight to commands[item]; null
		// goes as the second argument.
		listener.doCommand(commands[item], null);
	}
}
