/*
 * Builds and shows the per-game dialog menu. The constructor picks the commands that apply to the
 * game, the adapter draws each command as icon and text, and a tap closes the dialog and passes
 * the command and game to the listener. show also puts a preview of the game above the list while
 * the SHOW_GAME_PREVIEW flag is set.
 */
package com.telsafen.android.select;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.custom.CustomGameException;
import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePreview;
import com.telsafen.android.solitaires.GameView;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;

import java.io.IOException;
import java.util.Vector;

public class SelectMenu extends BaseAdapter implements AdapterView.OnItemClickListener {
	private final GameActivity activity;
	private final GameListElement element;
	private final Command.Listener listener;
	private final Vector<Command> commands = new Vector<>();
	private Dialog dialog;

	private SelectMenu(GameActivity activity, GameListElement element, Command.Listener listener) {
		this.activity = activity;
		this.element = element;
		this.listener = listener;

		// A saved state for this game offers resume and start-new instead of a plain start.
		if (activity.getStorage().loadState(element.getID()) != null) {
			commands.add(Command.RESUME_GAME);
			commands.add(Command.START_NEW);
		} else
			commands.add(Command.START);

		if (element.hasDemo(activity))
			commands.add(Command.DEMO);

		commands.add(Command.RULES);

		// While favorites can be changed, a single entry adds or removes the game depending on
		// whether it is already a favorite.
		if (!activity.isFixedFavorites())
			commands.add(activity.favorites.isInFavorites(element) ? Command.REMOVE_FAVORITE : Command.ADD_TO_FAVORITES);

		// The command to show the preview is offered only while the preview is switched off.
		if (!activity.get(Flag.SHOW_GAME_PREVIEW))
			commands.add(Command.SHOW_GAME_PREVIEW);

		// Edit, delete and share are offered only for the user's own custom games; publish also
		// needs allowPublishGame.
		if ((element instanceof CustomGameFile) && ((CustomGameFile) element).isMyGame()) {
			commands.add(Command.EDIT_GAME);
			commands.add(Command.DELETE_GAME);
			commands.add(Command.SHARE_GAME);
			if (activity.allowPublishGame())
				commands.add(Command.PUBLISH_GAME);
		}
	}

	public static void show(GameActivity activity, GameListElement element, Command.Listener listener) {
		SelectMenu menu = new SelectMenu(activity, element, listener);

		View view = LayoutInflater.from(activity).inflate(R.layout.select_menu, null);
		ListView list = view.findViewById(R.id.SelectMenu_List);
		list.setAdapter(menu);
		list.setOnItemClickListener(menu);

		if (activity.get(Flag.SHOW_GAME_PREVIEW))
			menu.showPreview(view.findViewById(R.id.SelectMenu_Preview));

		// Stored so that onItemClick can close the dialog before running the command.
		menu.dialog = Dialog.showView(activity, element.getName(), view, null);
	}

	private void showPreview(GameView view) {
		try {
			// Custom game files and built-in games are previewed through different constructors.
			// If loading fails, the error is printed and the preview's visibility is left
			// unchanged.
			GamePreview preview = (element instanceof CustomGameFile)
					? new GamePreview(activity, view, (CustomGameFile) element)
					: new GamePreview(activity, view, (BuiltinGameInfo) element);
			view.setGame(preview, false);
			view.setVisibility(View.VISIBLE);
		} catch (IOException | CustomGameException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return commands.size();
	}

	@Override
	public Object getItem(int position) {
		return commands.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the command's own id, not its position.
		return commands.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCommandView(activity, commands.get(position), convertView);
	}

	/** A menu row: the command's icon and text. */
	public static View getCommandView(GameActivity activity, Command command, View convertView) {
		if (convertView == null)
			convertView = LayoutInflater.from(activity).inflate(R.layout.list_game_item_view, null);

		TextView textView = convertView.findViewById(R.id.SelectGameItem_Text);
		if (textView != null) {
			textView.setText(command.textId);
			textView.setTextColor(activity.getUiTheme().getTextColor());
		}

		// The old theme uses the command's older icon set; otherwise the icon is tinted with the
		// theme's icon color.
		ImageView iconView = convertView.findViewById(R.id.SelectGameItem_Icon);
		if (iconView != null)
			iconView.setImageDrawable(Theme.OLD_THEME.getBoolean()
					? command.getOldIcon(activity, true)
					: command.getIcon(activity, activity.getUiTheme().getIconColor()));

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog is closed before the listener runs the command.
		dialog.dismiss();
		listener.doCommand(commands.get(position), element);
	}
}
