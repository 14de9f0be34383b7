/*
 * Page listing every swipe gesture with its icon and currently assigned command, acting as its own
 * list adapter and click listener. Rows follow the SwipeGesture.values() order, and each row's
 * text is read from the activity's gesture map whenever getView runs, so updateList only has to
 * invalidate views after CommandSelectMenu changes the map. Tapping a row opens that menu for the
 * row's gesture.
 */
package com.telsafen.android.ui.options;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.SwipeGesture;

class GesturesPage extends BaseActivityPage implements ListAdapter, AdapterView.OnItemClickListener {
    private final SwipeGesture[] mGestures = SwipeGesture.values();
    /**
     * Icons are loaded once in the constructor and indexed the same way as mGestures.
     */
    private final Drawable[] mIcons = new Drawable[SwipeGesture.values().length];
    private final ListView mListView;

    GesturesPage(GameActivity activity) {
        super(activity, R.layout.list_page, R.string.gestures_options_group, R.drawable.icon_2fingers_up);

        // The text color is used as the icon tint and captured only here, so icons keep the colors
        // of the theme active when the page was built.
        int iconColor = activity.getUiTheme().getTextColor();
        for (int i = 0; i < mGestures.length; i++)
            mIcons[i] = Utils.loadIcon(activity, mGestures[i].iconId, iconColor);
        final View view = getPageView();

        mListView = view.findViewById(R.id.ListPage_List);
        mListView.setAdapter(this);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Called by CommandSelectMenu after a choice; the adapter keeps no observers, so invalidating
     * the views is how rows pick up the new mapping.
     */
    void updateList() {
        mListView.invalidateViews();
    }

    @Override
    public Command[] getMenu() {
        return OptionsMainPage.getOptionsPageMenu(activity);
    }

    @Override
    public int getCount() {
        return mGestures.length;
    }

    @Override
    public Object getItem(int index) {
        // Null when the gesture has no command assigned.
        return activity.gestures.get(mGestures[index]);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_game_item_view, null);

        ImageView iconView = convertView.findViewById(R.id.SelectGameItem_Icon);
        if (iconView != null)
            iconView.setImageDrawable(mIcons[index]);

        TextView textView = convertView.findViewById(R.id.SelectGameItem_Text);
        if (textView != null) {
            Command command = activity.gestures.get(mGestures[index]);
            // An unassigned gesture shows a dash, matching the menu's "none" row.
            if (command == null)
                textView.setText("—");
            else
                textView.setText(command.textId);
            textView.setTextColor(activity.getUiTheme().getTextColor());
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from each gesture's own id field, not its position, which is why hasStableIds
        // reports true.
        return mGestures[position].id;
    }

    /**
     * Observers are ignored; refreshes go through updateList instead.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CommandSelectMenu.show(this, mGestures[position]);
    }
}
