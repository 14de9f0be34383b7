/*
 * Builds the list shown in a dialog when the user picks a command for one swipe gesture, and
 * applies the choice. GesturesPage calls show with itself and the tapped gesture; the constructor
 * fills an item array whose first entry has no command, followed by one entry per command in a
 * fixed order. The same object serves as the dialog's list adapter and its click listener, so a
 * clicked row index maps straight into the item array. A click stores or removes the gesture's
 * mapping in the activity's gesture map, saves all gestures through settings, and asks the page to
 * redraw its rows.
 */
package com.telsafen.android.ui.options;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.SwipeGesture;

class CommandSelectMenu implements ListAdapter, Dialog.OnItemClickListener {
    private final GesturesPage mPage;
    private final SwipeGesture mGesture;
    private final MenuItem[] mItems;

    private CommandSelectMenu(GesturesPage page, SwipeGesture gesture) {
        mPage = page;
        mGesture = gesture;

        Command[] commands = {Command.UNDO, Command.REDO, Command.QUICK_UNDO_REDO, Command.COLLECT, Command.AVAILABLE, Command.SET_BOOKMARK,
                Command.BACK_BOOKMARK, Command.START, Command.RESTART, Command.REDEAL, Command.SHUFFLE, Command.STATISTICS, Command.CUSTOMIZATION,
                Command.SELECT_GAME, Command.DEMO, Command.RULES, Command.OPTIONS, Command.PORTRAIT_HEIGHT
        };

        // One slot longer than the command list because index 0 is the "no command" row; row i+1
        // holds commands[i], so the 18 commands give 19 rows, with UNDO at row 1 and
        // PORTRAIT_HEIGHT at row 18.
        mItems = new MenuItem[commands.length + 1];
        mItems[0] = new MenuItem();
        for (int i = 0; i < commands.length; i++)
            mItems[i + 1] = new MenuItem(commands[i]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list passes one in; otherwise inflates the same row
        // layout the gestures page uses.
        if (convertView == null)
            convertView = LayoutInflater.from(mPage.activity).inflate(R.layout.list_game_item_view, null);

        MenuItem item = mItems[position];

        ImageView iconView = convertView.findViewById(R.id.SelectGameItem_Icon);
        if (iconView != null)
            iconView.setImageDrawable(item.mIcon);

        TextView textView = convertView.findViewById(R.id.SelectGameItem_Text);
        if (textView != null) {
            // A null command marks the "none" row, which shows a dash instead of a command name.
            if (item.mCommand == null)
                textView.setText("—");
            else
                textView.setText(item.mCommand.textId);
            textView.setTextColor(mPage.activity.getUiTheme().getTextColor());
        }

        return convertView;
    }

    /**
     * Entry point: the menu object is passed twice, once as the list adapter and once as the item
     * click listener, with no title.
     */
    static void show(GesturesPage page, SwipeGesture gesture) {
        CommandSelectMenu menu = new CommandSelectMenu(page, gesture);
        Dialog.showList(page.activity, null, menu, menu);
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    /**
     * The item array never changes after construction, so no observers are kept.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {}

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {}

    /**
     * Returns null for row 0, the "none" row.
     */
    @Override
    public Object getItem(int i) {
        return mItems[i].mCommand;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void onDialogItemClicked(int index) {
        MenuItem item = mItems[index];
        // Choosing the dash row removes the gesture's mapping so it triggers nothing; any other
        // row replaces whatever command the gesture had before.
        if (item.mCommand == null)
            mPage.activity.gestures.remove(mGesture);
        else
            mPage.activity.gestures.put(mGesture, item.mCommand);

        // Persists the changed map, then redraws the page's rows so they show the new assignment.
        mPage.activity.settings.saveGestures(mPage.activity);
        mPage.updateList();
    }

    /**
     * Inner, not static, so both constructors can reach mPage.activity for scale, resources and
     * theme.
     */
    private class MenuItem {
        final Command mCommand;
        final Drawable mIcon;

        MenuItem() {
            mCommand = null;
            GameActivity activity = mPage.activity;
            // The "none" row gets a bitmap icon 32 units square scaled by the activity's scale,
            // e.g. a scale of 1.5 gives a 48 by 48 pixel bitmap.
            int iconSize = (int)(32 * activity.getScale());
            Bitmap bitmap = Utils.createBitmap(iconSize, iconSize);
            mIcon = new BitmapDrawable(activity.getResources(), bitmap);
        }

        MenuItem(Command command) {
            mCommand = command;
            GameActivity activity = mPage.activity;
            // The old-theme flag selects the legacy icon; otherwise the icon is tinted with the UI
            // theme's icon color.
            mIcon = Theme.OLD_THEME.getBoolean() ?
                    command.getOldIcon(activity, true) :
                    command.getIcon(activity, activity.getUiTheme().getIconColor());
        }
    }
}
