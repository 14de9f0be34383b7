/*
 * Base for option pages that show a list of settings rows. The constructor inflates the list
 * layout, creates an OptionsListAdapter with this page as its key-change listener, and has the
 * subclass fill it through createOptionsList before attaching it. The add helpers wrap a setting
 * in the matching item type, append it to the adapter and return it for further setup.
 */
package com.telsafen.android.ui.options;

import android.widget.ListView;

import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.GameActivity;

abstract class OptionsListPage extends BaseActivityPage implements OptionsListAdapter.KeyChangeListener {
    protected final OptionsListAdapter adapter;

    @Override
    public Command[] getMenu() {
        return OptionsMainPage.getOptionsPageMenu(this.activity);
    }

    OptionsListPage(GameActivity activity, int title, int icon) {
        super(activity, R.layout.list_page, title, icon);

        final ListView listView = (ListView) findViewById(R.id.ListPage_List);
        this.adapter = new OptionsListAdapter(activity, listView, this);
        // Called from this constructor, so it runs before subclass field initializers;
        // createOptionsList must not depend on the subclass's own fields.
        createOptionsList();
        // The adapter is attached only after all items are added, and also handles row clicks.
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(this.adapter);
    }

    /**
     * Ignores changes by default; subclasses override it to react to a changed key.
     */
    @Override
    public void onOptionKeyChanged(String key, Object value) {
        //none
    }

    protected abstract void createOptionsList();

    protected void addItem(OptionsItem item) {
        this.adapter.addItem(item);
    }

    OptionsItemFlag addItem(Flag flag) {
        OptionsItemFlag item = new OptionsItemFlag(this.adapter, flag);
        this.adapter.addItem(item);
        return item;
    }

    OptionsItemFlag addItem(Flag flag, String name) {
        OptionsItemFlag item = new OptionsItemFlag(this.adapter, flag, name);
        this.adapter.addItem(item);
        return item;
    }

    OptionsItemPopupList addPopupItem(EnumKey param) {
        OptionsItemPopupList item = new OptionsItemPopupList(this.adapter, param);
        this.adapter.addItem(item);
        return item;
    }

    OptionsItemPopupList addPopupItem(Flag flag, int[] itemNamesIds) {
        OptionsItemPopupList item = new OptionsItemPopupList(this.adapter, flag, itemNamesIds);
        this.adapter.addItem(item);
        return item;
    }

    OptionsItemColor addColorItem(ColorKey key) {
        OptionsItemColor item = new OptionsItemColor(this.adapter, key);
        this.adapter.addItem(item);
        return item;
    }

    /**
     * Passing false recomputes which items are visible without redrawing, so a caller can batch
     * several changes before one refresh.
     */
    void updateVisibleList(boolean needUpdate) {
        this.adapter.updateVisibleList();
        if (needUpdate)
            this.adapter.updateListView();
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // Rows read the theme's text color in updateView, so redrawing makes them use the new
        // theme.
        this.adapter.updateListView();
    }
}
