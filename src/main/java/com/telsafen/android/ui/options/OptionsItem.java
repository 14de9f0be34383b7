/*
 * Base for one row in the options list. It holds the owning adapter, a key, a display name and
 * visible and enable flags, and leaves layout choice, view binding and click handling to
 * subclasses.
 */
package com.telsafen.android.ui.options;

import android.view.View;

public abstract class OptionsItem {

    protected final OptionsListAdapter adapter;
    protected final String key;
    protected final String name;
    private boolean visible = true;
    private boolean enable = true;

    public OptionsItem(OptionsListAdapter adapter, String key, String name) {
        this.adapter = adapter;
        this.key = key;
        this.name = name;
    }

    public OptionsItem(OptionsListAdapter adapter, String key, int nameResource) {
        this.adapter = adapter;
        this.key = key;
        String str = adapter.getString(nameResource);
        // A missing string resource gives an empty name rather than null.
        this.name = (str == null) ? "" : str;
    }

    boolean isEnable() {
        return enable;
    }

    void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    public abstract int getLayoutId();

    public abstract void updateView(View view);

    public abstract void onItemClick();

}
