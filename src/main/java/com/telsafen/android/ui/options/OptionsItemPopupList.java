/*
 * A row in the options list that shows a setting's current value as a second line and lets the
 * user pick a new value from a single-choice dialog. The setting is either an EnumKey, whose
 * stored int is the chosen index, or a Flag, where index 0 means false and any other index means
 * true. Which constructor is used decides which of flag and enumKey is set; the other stays null.
 * Clicking the row opens the dialog at the current index, and a new choice is written to Settings,
 * reported to the adapter, and followed by a list refresh.
 */
package com.telsafen.android.ui.options;

import android.view.View;
import android.widget.TextView;

import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.Dialog;

class OptionsItemPopupList extends OptionsItem implements Dialog.OnItemClickListener {
  private final String[] items;
  private final EnumKey enumKey;
  private final Flag flag;
  
  OptionsItemPopupList(OptionsListAdapter listAdapter, EnumKey param) {
    super(listAdapter, param.key, param.nameId);

    // Labels are resolved once, in valueNameIds order, so label i matches stored enum value i.
    items = new String[param.valueNameIds.length];
    for (int i = 0; i < param.valueNameIds.length; i++)
      items[i] = listAdapter.getString(param.valueNameIds[i]);
        
    flag = null;
    enumKey = param;
  }
  
  /**
   * For a Flag, itemNamesIds[0] labels false and itemNamesIds[1] labels true.
   */
  OptionsItemPopupList(OptionsListAdapter listAdapter, Flag flag, int[] itemNamesIds) {
    super(listAdapter, flag.key, flag.nameId);

    items = new String[itemNamesIds.length];
    for (int i = 0; i < itemNamesIds.length; i++)
      items[i] = listAdapter.getString(itemNamesIds[i]);
        
    this.flag = flag;
    enumKey = null;
  }
  
  @Override
  public int getLayoutId() {
    return R.layout.options_item;
  }

  @Override
  public void updateView(View view) {
    final int textColor = this.adapter.getActivity().getUiTheme().getTextColor();
    final TextView name = view.findViewById(R.id.OptionsItem_Name);
    if (name != null) {
      name.setText(this.name);
      name.setTextColor(textColor);
    }
    
    TextView text = view.findViewById(R.id.OptionsItem_SecondName);
    if (text != null) {
      int index = getCurrentValue();
      // A stored value with no matching label hides the second line instead of indexing out of
      // range.
      if ((index >= 0) && (index < items.length)) {
        text.setText(items[index]);
        text.setVisibility(View.VISIBLE);
      } else
        text.setVisibility(View.GONE);
      text.setTextColor(textColor);
    }
  }
  
  @Override
  public void onItemClick() {
    final int curValue = getCurrentValue();
    Dialog.showSingleChoiceItems(this.adapter.getActivity(), this.name, this.items, curValue, this);
  }
  
  @Override
  public void onDialogItemClicked(int value) {
    // Re-picking the current entry changes nothing: with the flag true, choosing index 1 gives
    // getCurrentValue() == 1, so no write and no notification.
    if (value != getCurrentValue()) {
      if ((value >= 0) && (value < this.items.length)) {
        final Settings settings = this.adapter.getSettings();
        if (this.flag != null) {
          // Any nonzero index stores true, so a list with more than two labels still maps to a
          // boolean.
          settings.set(this.flag, value != 0);
          this.adapter.onOptionKeyChanged(this.flag.key, value != 0);
        } else if (this.enumKey != null) {
          settings.set(this.enumKey, value);
          this.adapter.onOptionKeyChanged(this.enumKey.key, value);
        }
        this.adapter.updateListView();
      }
    }
  }

  /**
   * Maps the setting to a label index: flag true gives 1, false gives 0, and an enum returns its
   * stored int.
   */
  private int getCurrentValue() {
    final Settings settings = this.adapter.getSettings();
    if (this.flag != null) {
      return settings.get(this.flag) ? 1 : 0;
    }
    if (this.enumKey != null) {
      return settings.get(this.enumKey);
    }
    return 0;    
  }
}
