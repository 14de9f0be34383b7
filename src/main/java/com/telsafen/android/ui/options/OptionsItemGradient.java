/*
 * Options-list row for the background gradient type. It also acts as the ListAdapter and click
 * listener for the grid in its own picker dialog. updateView previews the stored type drawn with
 * the two background colors. onItemClick inflates the grid, binds this object to it and keeps the
 * returned Dialog. Each grid cell previews the type equal to its position, so positions 0 through
 * GRADIENT_TYPE.max map directly to stored values. Picking a cell stores that type and closes the
 * dialog. The dialog field is cleared on pick and on close, so it refers only to an open picker.
 */
package com.telsafen.android.ui.options;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.settings.IntKey;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;

class OptionsItemGradient extends OptionsItem implements ListAdapter, AdapterView.OnItemClickListener, Dialog.OnCloseListener {

    /**
     * Non-null only while the picker dialog opened by onItemClick is showing.
     */
    private Dialog dialog;

    OptionsItemGradient(OptionsListAdapter adapter, int name) {
        super(adapter, IntKey.GRADIENT_TYPE.key, name);
    }

    @Override
    public int getLayoutId() {
        return R.layout.options_item_gradient;
    }

    @Override
    public void updateView(View view) {
        TextView nameView = view.findViewById(R.id.OptionsItem_Name);
        if (nameView != null) {
            nameView.setText(name);
            nameView.setTextColor(adapter.getActivity().getUiTheme().getTextColor());
        }

        GradientPreview preview = view.findViewById(R.id.OptionsItem_Gradient);
        if (preview != null) {
            Settings settings = adapter.getSettings();
            preview.setGradient(settings.get(IntKey.GRADIENT_TYPE),
                    settings.get(ColorKey.BACKGROUND_COLOR1),
                    settings.get(ColorKey.BACKGROUND_COLOR2));
        }
    }

    @Override
    public void onItemClick() {
        GameActivity activity = adapter.getActivity();
        View view = LayoutInflater.from(activity).inflate(R.layout.gradient_grid, null);
        GridView grid = view.findViewById(R.id.GradientGrid);
        grid.setAdapter(this);
        grid.setOnItemClickListener(this);

        // The reference is kept so a grid pick can dismiss the dialog itself.
        dialog = Dialog.showView(activity, name, view, this);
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
    public int getCount() {
        // Types run from 0 to max inclusive, hence the +1; a max of 3 gives four cells.
        return IntKey.GRADIENT_TYPE.max + 1;
    }

    @Override
    public Object getItem(int position) {
        // No item objects are needed, because the cell position itself is the gradient type.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, which is why hasStableIds can return true.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled cell is reused as is, but its preview is always reset below so it shows the
        // type for its new position.
        if (view == null)
            view = LayoutInflater.from(adapter.getActivity()).inflate(R.layout.gradient_sample, null);

        GradientPreview preview = view.findViewById(R.id.GradientSample);
        if (preview != null) {
            Settings settings = adapter.getSettings();
            preview.setGradient(position,
                    settings.get(ColorKey.BACKGROUND_COLOR1),
                    settings.get(ColorKey.BACKGROUND_COLOR2));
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
        return false;
    }

    /**
     * No observers are kept, so the grid is never told of data changes and cells refresh only when
     * the grid redraws them.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Settings settings = adapter.getSettings();
        // The list is redrawn and the change reported only when Settings.set returns true. When it
        // returns false, the dialog still closes below.
        if (settings.set(IntKey.GRADIENT_TYPE, position)) {
            adapter.updateListView();
            adapter.onOptionKeyChanged(IntKey.GRADIENT_TYPE.key, position);
        }
        // Dismissing and clearing the reference keeps later picks from acting on a closed dialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onDialogClosed() {
        // Clears the reference when the dialog is closed without a pick, such as by a back press
        // or an outside tap.
        dialog = null;
    }
}
