/*
 * Shows a list of Commands as a pop-up menu dialog and runs the one the user picks on the
 * activity. show builds an AlertDialog themed dark or light to match the UI theme. One OptionsMenu
 * object serves as both the dialog's list adapter and its click listener. The window is pinned to
 * the top corner on the end side for the layout direction, without dimming behind it. Each
 * MenuItem resolves its icon once at construction, so getView only binds text, text color and
 * icon.
 */
package com.telsafen.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;

@SuppressWarnings("unused")
public class OptionsMenu implements ListAdapter, DialogInterface.OnClickListener {
	private final MenuItem[] items;
	private final GameActivity activity;
	
	/**
	 * Pairs a command with its icon, using the old icon when OLD_THEME is on and otherwise the
	 * icon tinted with the UI theme's icon color.
	 */
	private class MenuItem {
		final Command command;
		final Drawable icon;

		MenuItem(Command command) {
			this.command = command;
			icon = Theme.OLD_THEME.getBoolean() ?
					command.getOldIcon(activity, true) :
					command.getIcon(activity, activity.getUiTheme().getIconColor());
		}
	}

	private OptionsMenu(GameActivity activity, Command[] commands) {
		// activity must be set before the MenuItems are built, since their constructors read it.
		this.activity = activity;
		items = new MenuItem[commands.length];
		for (int i = 0; i < commands.length; i++)
			items[i] = new MenuItem(commands[i]);
	}
	
	public static void show(GameActivity activity, Command[] commands) {
		// No dialog is built for an empty command list.
		if (commands.length == 0)
			return;

		boolean dark_theme = activity.getUiTheme().isDarkTheme();
	    AlertDialog.Builder builder;
		// From API level M the alert theme is passed directly; older versions wrap the activity in
		// a ContextThemeWrapper with the plain dialog theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			builder = new AlertDialog.Builder(activity,
					dark_theme ? android.R.style.Theme_DeviceDefault_Dialog_Alert :
							android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		else
			builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
					dark_theme ? android.R.style.Theme_DeviceDefault_Dialog :
							android.R.style.Theme_DeviceDefault_Light_Dialog));

		OptionsMenu menu = new OptionsMenu(activity, commands);		
		// Because the same object supplies the rows and receives the clicks, a click index always
		// matches a position in items.
		builder.setAdapter(menu, menu);
		builder.setCancelable(true);

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		Window window = dialog.getWindow();
		if (window != null) {
			WindowManager.LayoutParams lp = window.getAttributes();
			// In a right-to-left layout this gives top-left; otherwise it gives top-right.
			lp.gravity = Gravity.TOP | (Utils.isRTL(activity) ? Gravity.LEFT : Gravity.RIGHT);
			// Clearing the dim flag keeps the game behind the menu undimmed.
			lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(lp);
		}

		dialog.show();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Observers are ignored because items never changes after construction.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {}
	

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id; this stays stable because the array is fixed.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem item = items[position];

		// A recycled row is reused as is; with a single view type, any convertView has the right
		// layout.
		if (convertView  == null)
			convertView = LayoutInflater.from(activity).inflate(R.layout.list_game_item_view, null);

		TextView textView = convertView.findViewById(R.id.SelectGameItem_Text);
		if (textView != null) {
			textView.setText(item.command.textId);				
			textView.setTextColor(activity.getUiTheme().getTextColor());
		}
		
		ImageView iconView = convertView.findViewById(R.id.SelectGameItem_Icon);
		if (iconView != null)
			iconView.setImageDrawable(item.icon);
		
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		// Always false, since show returns before creating a menu with no commands.
		return false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the clicked row's position, mapped straight to its command.
		activity.doCommand(items[which].command);
	}	
}
