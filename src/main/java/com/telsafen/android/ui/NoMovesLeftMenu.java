/*
 * Shows a dialog when no moves are left, listing four commands in a ListView that this class feeds
 * as adapter and click listener. show inflates the layout, binds the list, sets the message text
 * and keeps the dialog so a click can dismiss it. The undo row is enabled only while undo is
 * available, and disabled rows are drawn in the theme's disabled color. A click closes the dialog,
 * then starts or restarts the game (after a confirmation question when the flag asks for one) or
 * hands any other command to the game.
 */
package com.telsafen.android.ui;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePlay;

@SuppressWarnings("unused")
public class NoMovesLeftMenu implements ListAdapter, AdapterView.OnItemClickListener {
    private final GamePlay mGame;

    /**
     * Rows appear in this fixed order, and every adapter method indexes this array by position.
     */
    private static final Command[] mCommands = new Command[] {Command.START, Command.RESTART, Command.UNDO, Command.SELECT_GAME};

    /**
     * Null until show assigns it, which is why onItemClick checks it before dismissing.
     */
    private Dialog mDialog;

    private NoMovesLeftMenu(GamePlay game) {
        mGame = game;
    }

    public static void show(GamePlay game, int text) {
        GameActivity activity = game.getActivity();

        NoMovesLeftMenu menu = new NoMovesLeftMenu(game);
        View layout = LayoutInflater.from(activity).inflate(R.layout.no_moves_left, null);
        ListView listView = layout.findViewById(R.id.noMovesLeftList);
        if (listView != null) {
            listView.setAdapter(menu);
            listView.setOnItemClickListener(menu);
        }

        TextView textView = layout.findViewById(R.id.noMovesLeftText);
        if (textView != null)
            textView.setText(text);

        menu.mDialog = Dialog.showView(activity, null, layout, null);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because the undo row can be disabled, so the list asks isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (mCommands[position] == Command.UNDO)
            return mGame.moves.isUndoAvailable();
        else
            return true;
    }

    /**
     * Observers are ignored, since the command list never changes.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        return mCommands.length;
    }

    @Override
    public Object getItem(int position) {
        return mCommands[position];
    }

    @Override
    public long getItemId(int position) {
        // The row id is the command's own id, and it stays stable because the array is fixed.
        return mCommands[position].id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        GameActivity activity = mGame.getActivity();
        UiTheme theme = activity.getUiTheme();

        // A recycled row view is reused, and a new one is inflated only when none is passed in.
        if (view  == null)
            view = LayoutInflater.from(activity).inflate(R.layout.list_game_item_view, null);

        boolean isEnabled = isEnabled(position);
        int textColor = isEnabled ? theme.getTextColor() : theme.getDisabledTextColor();

        TextView textView = view.findViewById(R.id.SelectGameItem_Text);
        if (textView != null) {
            textView.setText(mCommands[position].textId);
            textView.setTextColor(textColor);
        }

        ImageView iconView = view.findViewById(R.id.SelectGameItem_Icon);
        if (iconView != null) {
            // Enabled rows use the theme's icon color, while disabled rows tint the icon with the
            // disabled text color so it matches the text.
            if (isEnabled)
                iconView.setImageDrawable(mCommands[position].getIcon(activity, theme.getIconColor()));
            else
                iconView.setImageDrawable(mCommands[position].getIcon(activity, textColor));
        }
        return view;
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
        // The adapter is never empty because it always holds four commands.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The menu is closed before any confirmation dialog appears or a command runs.
        if (mDialog != null)
            mDialog.dismiss();

        GameActivity activity = mGame.getActivity();
        switch (mCommands[position]) {
            case START:
                // With confirmation on, only the positive button starts the new game, and any
                // other button does nothing.
                if (activity.get(Flag.DEADEND_START_CONFIRMATION)) {
                    Dialog.showQuestion(activity, R.string.start_question, button -> {
                        if (button == Dialog.POSITIVE_BUTTON)
                            mGame.startAfterDeadEnd();
                    });
                } else {
                    mGame.startAfterDeadEnd();
                }
                break;
            case RESTART:
                if (activity.get(Flag.DEADEND_START_CONFIRMATION)) {
                    Dialog.showQuestion(activity, R.string.restart_question, button -> {
                        if (button == Dialog.POSITIVE_BUTTON)
                            mGame.restart();
                    });
                } else {
                    mGame.restart();
                }
                break;
            // UNDO and SELECT_GAME go straight to doCommand with a null second argument.
            default:
                mGame.doCommand(mCommands[position], null);
        }
    }
}
