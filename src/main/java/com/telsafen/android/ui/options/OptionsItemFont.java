/*
 * Shows a font choice in the options list and lets the user change it through a list dialog. When
 * rankFont is set, the choice is read from and written to the activity's rankFonts current id;
 * otherwise it is a font name stored in settings under the item's key. Tapping the item opens a
 * dialog backed by FontListAdapter, which draws each entry in its own typeface. A picked position
 * is stored first, then the adapter is notified of the key change, and then the list view is
 * refreshed to show the new value.
 */
package com.telsafen.android.ui.options;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.UiTheme;

class OptionsItemFont extends OptionsItem implements Dialog.OnItemClickListener {

    /**
     * Selects both where the choice is kept and whether the dialog rows show a rank sample line
     * above the font name.
     */
    private final boolean rankFont;

    OptionsItemFont(OptionsListAdapter adapter, String key, int nameId, boolean rankFont) {
        super(adapter, key, nameId);
        this.rankFont = rankFont;
    }

    @Override
    public int getLayoutId() {
        return R.layout.options_item;
    }
    @Override
    public void updateView(View view) {

        UiTheme uiTheme = adapter.getActivity().getUiTheme();
        int textColor = uiTheme.getTextColor();

        TextView nameView = view.findViewById(R.id.OptionsItem_Name);
        if (nameView != null) {
            nameView.setText(name);
            nameView.setTextColor(textColor);
        }

        TextView secondNameView = view.findViewById(R.id.OptionsItem_SecondName);
        if (secondNameView != null) {
            // For a settings-backed font with no stored value, the first font name is shown, which
            // matches position 0 removing the key.
            secondNameView.setText(rankFont ? adapter.getActivity().rankFonts.getCurrentName()
                    : adapter.getSettings().getString(key, adapter.getActivity().rankFonts.getFontNames()[0]));
            secondNameView.setVisibility(View.VISIBLE);
            secondNameView.setTextColor(textColor);
        }
    }

    @Override
    public void onItemClick() {
        Dialog.showList(adapter.getActivity(), name, new FontListAdapter(adapter.getActivity(), rankFont), this);
    }

    @Override
    public void onDialogItemClicked(int position) {
        if (rankFont)
            adapter.getActivity().rankFonts.setCurrentId(position);
        else {
            Settings settings = adapter.getSettings();
            // Position 0 deletes the key rather than storing the first name, so the setting falls
            // back to its default.
            if (position == 0)
                settings.remove(key);
            else {
                String[] fonts = adapter.getActivity().rankFonts.getFontNames();
                // A position at or past the end of the font list leaves the stored setting
                // unchanged, but the key-change notification below still fires.
                if (position < fonts.length)
                    settings.setString(key, fonts[position]);
            }
        }

        // Storage is updated before this call and the refresh, so the refreshed row reads the new
        // value.
        adapter.onOptionKeyChanged(key, position);
        adapter.updateListView();
    }

    private static class FontListAdapter implements ListAdapter {

        private final String[] fontNames;
        private final GameActivity activity;
        private final String sampleText;

        /**
         * When sample is true, each row shows the rank sequence drawn in that font, with the font
         * name underneath. Without USE_AJQK the letter ranks come from string resources, so they
         * follow the app's language.
         */
        FontListAdapter(GameActivity activity, boolean sample) {
            this.activity = activity;
            fontNames = activity.rankFonts.getFontNames();
            if (sample) {
                if (activity.get(Flag.USE_AJQK))
                    sampleText = "A 2 3 4 5 6 7 8 9 10 J Q K";
                else
                    sampleText = activity.getString(R.string.A) + " 2 3 4 5 6 7 8 9 10 "
                            + activity.getString(R.string.J) + " "
                            + activity.getString(R.string.Q) + " "
                            + activity.getString(R.string.K);
            } else
                sampleText = null;
        }

        /**
         * Observers are not kept, since the font list is fixed once the adapter is built.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public int getCount() {
            // A position indexes both fontNames and rankFonts.getFontById, so the two lists must
            // stay in the same order.
            return fontNames.length;
        }

        @Override
        public Object getItem(int position) {
            return activity.rankFonts.getFontById(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Ids are just positions over a list that never changes, so they stay stable.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null)
                view = LayoutInflater.from(activity).inflate(R.layout.options_item_flag, null);

            if (view != null) {
                View imageView = view.findViewById(R.id.OptionsItem_Flag);
                // The row layout is shared with flag items, so its image is hidden here.
                imageView.setVisibility(View.GONE);

                TextView name = view.findViewById(R.id.OptionsItem_Name);
                TextView secondName = view.findViewById(R.id.OptionsItem_SecondName);

                // Typeface and text are set on every bind because a recycled view may still hold
                // another row's font.
                name.setTypeface(activity.rankFonts.getFontById(position));
                name.setTextColor(activity.getUiTheme().getTextColor());

                if (sampleText != null) {
                    name.setText(sampleText);
                    secondName.setText(fontNames[position]);
                    secondName.setTextColor(activity.getUiTheme().getTextColor());
                    secondName.setVisibility(View.VISIBLE);
                } else
                    name.setText(fontNames[position]);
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

        /**
         * Reports a non-empty list regardless of how many fonts exist.
         */
        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }
}
