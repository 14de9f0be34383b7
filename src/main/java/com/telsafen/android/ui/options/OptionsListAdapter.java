/*
 * Serves options rows to a ListView and routes row clicks to them. It keeps every added item plus
 * a filtered list of visible ones, and every position-based method indexes the visible list. Each
 * distinct layout id gets a view type index in the order first registered, so recycled views are
 * only reused by rows with the same layout. Items reach the activity, the settings and the change
 * listener through this adapter. After item visibility changes, updateVisibleList rebuilds the
 * filtered list.
 */
package com.telsafen.android.ui.options;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telsafen.android.settings.Settings;
import com.telsafen.android.ui.GameActivity;

import java.util.Vector;

public class OptionsListAdapter implements ListAdapter, AdapterView.OnItemClickListener {
  private final Vector<OptionsItem> items = new Vector<>();
  /**
   * Subset of items that were visible at addItem or at the last updateVisibleList, in add order.
   */
  private final Vector<OptionsItem> visibleItems = new Vector<>();
  private final ListView listView;
  private KeyChangeListener listener;
  /**
   * Distinct layout ids; an id's index here is its view type.
   */
  private int[] itemLayoutId = new int[0];
  final GameActivity activity;
  
  public interface KeyChangeListener {
    void onOptionKeyChanged(String key, Object value);
  }

  public OptionsListAdapter(GameActivity activity, ListView listView) {
    this.activity = activity;
    this.listView = listView;
  }

  public OptionsListAdapter(GameActivity activity, ListView listView, KeyChangeListener listener) {
    this.activity = activity;
    this.listView = listView;
    this.listener = listener;
  }
  
  /**
   * Observers are not kept, so changes appear only through invalidateViews in updateListView.
   */
  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    // none
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    // none
  }

  @Override
  public int getCount() {
    return visibleItems.size();
  }

  @Override
  public boolean isEmpty() {
    return getCount() == 0;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public boolean areAllItemsEnabled() {
    for (OptionsItem item : visibleItems) {
      if (!item.isEnable())
        return false;
    }
    return true;
  }

  @Override
  public boolean isEnabled(int position) {
    return visibleItems.get(position).isEnable();
  }

  @Override
  public Object getItem(int position) {
    return visibleItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getViewTypeCount() {
    return itemLayoutId.length;
  }

  @Override
  public int getItemViewType(int position) {
    final int id = visibleItems.elementAt(position).getLayoutId();
    for (int i = 0; i < itemLayoutId.length; i++) {
      if (id == itemLayoutId[i])
        return i;
    }

    // Falls back to type 0 for a layout that addItem never registered.
    return 0;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final OptionsItem item = visibleItems.elementAt(position);

    if (convertView == null) {
      final LayoutInflater inflater = LayoutInflater.from(this.activity);
      // A recycled convertView always comes from the same view type, so its layout already matches
      // the item.
      convertView = inflater.inflate(item.getLayoutId(), null);
    }
    item.updateView(convertView);
    return convertView;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    OptionsItem item = visibleItems.elementAt(position);
    item.onItemClick();
  }  
  
  /**
   * Visibility is checked only once here; later changes need updateVisibleList.
   */
  public OptionsItem addItem(OptionsItem item) {
    this.items.add(item);
    if (item.isVisible())
      this.visibleItems.add(item);
    int id = item.getLayoutId();
    boolean isExists = false;
    for (int anItemLayoutId : this.itemLayoutId) {
      if (id == anItemLayoutId) {
        isExists = true;
        break;
      }
    }

    if (!isExists) {
      // Grows by one slot per new layout id, keeping earlier indices so existing view types stay
      // stable.
      int[] array = new int[this.itemLayoutId.length + 1];
      if (this.itemLayoutId.length > 0) {
        System.arraycopy(this.itemLayoutId, 0, array, 0, this.itemLayoutId.length);
      }
      array[this.itemLayoutId.length] = id;
      this.itemLayoutId = array;
    }

    return item;
  }
  
  void updateVisibleList() {
    this.visibleItems.clear();
    
    for (OptionsItem item : this.items) {
      if (item.isVisible())
        this.visibleItems.add(item);
    }
  }
  
  public void updateListView() {
    this.listView.invalidateViews();
  }
  
  public Settings getSettings() {
    return this.activity.settings;
  }
  
  public String getString(int id) {
    return this.activity.getString(id); 
  }
  
  /**
   * Does nothing when no listener was set.
   */
  public void onOptionKeyChanged(String key, Object newValue) {
    if (this.listener != null) 
      this.listener.onOptionKeyChanged(key, newValue);
  }
  
  public GameActivity getActivity() {
    return this.activity;
  }

  public void setListener(KeyChangeListener listener) {
    this.listener = listener;
  }
}
