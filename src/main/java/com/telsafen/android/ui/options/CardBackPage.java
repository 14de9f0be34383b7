/*
 * Card back options page that switches between two modes based on the card back type: type 0 shows
 * a grid of built-in backs, and any other value shows a preview of the custom back plus its image,
 * border and frame settings. The settings list goes through OptionsListAdapter, which reports
 * changes to onOptionKeyChanged; the grid uses the inner CardBackAdapter, whose clicks store the
 * chosen index and redraw the grid. Custom setting changes redraw the cards and the preview at
 * once, while leaving the page with back calls updateCards so that a grid choice is applied too.
 */
package com.telsafen.android.ui.options;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telsafen.android.cards.BuiltinCardBack;
import com.telsafen.android.cards.CardBack;
import com.telsafen.android.cards.CardData;
import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.IntKey;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.GameActivity;

import java.util.Vector;

class CardBackPage extends BaseActivityPage implements OptionsListAdapter.KeyChangeListener {

  private final OptionsListAdapter adapter;
  private final OptionsItem frameColorItem;
  private final ListView listView;
  /**
   * Items shown only for custom backs; the frame color item among them is also hidden while the
   * frame flag is off.
   */
  private final Vector<OptionsItem> customItems = new Vector<>();
  private final GridView cardBackGrid;
  private final ImageView preview;

  private class CardBackAdapter implements ListAdapter, AdapterView.OnItemClickListener {
    /**
     * One bitmap per built-in back, indexed like the grid position and the CARD_BACK setting.
     */
    private final Bitmap[] samples = new Bitmap[BuiltinCardBack.values().length];
    private final CardData cardData;


    CardBackAdapter() {
      CardData data = null;
      // An exception leaves the unfilled samples null, and leaves cardData null if the exception
      // came from CardData itself.
      try {
        data = new CardData(activity, false);
        for(int i = 0; i < samples.length; i++)
          samples[i] = new CardBack(i).createBitmap(activity, data);
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      cardData = data;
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
     * No observers are kept; the grid is refreshed with invalidateViews after a click instead.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getCount() {
      return samples.length;
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if(convertView == null)
        convertView = LayoutInflater.from(activity).inflate(R.layout.cardback_item_view, null);

      if(samples[position] != null)
        ((ImageView) convertView.findViewById(R.id.CardBackSample)).setImageBitmap(samples[position]);

      // Recycled views must have their background reset, otherwise the selection frame could
      // remain on a back that is no longer chosen.
      if(position == cardData.getBackNumber())
        convertView.setBackgroundResource(R.drawable.select_frame);
      else
        convertView.setBackgroundColor(Color.TRANSPARENT);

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
      return samples.length == 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The setting and the shared CardData both take the new index, so getView draws the frame on
      // the clicked back.
      if(cardData != null) {
        activity.settings.set(IntKey.CARD_BACK, position);
        cardData.setBackNumber(position);
      }
      cardBackGrid.invalidateViews();
    }
  }


  CardBackPage(GameActivity activity) {
    super(activity, R.layout.options_card_back, R.string.card_back, R.drawable.icon_card_back);

    int backType = activity.get(EnumKey.CARDBACK_TYPE);
    // Any nonzero type counts as custom; for example, type 2 with the frame flag off shows four
    // custom items and hides the frame color.
    boolean showCustomTypes = backType != 0;

    View view = getPageView();

    listView = view.findViewById(R.id.CardBack_List);
    adapter = new OptionsListAdapter(activity, listView, this);
    adapter.addItem(new OptionsItemPopupList(adapter, EnumKey.CARDBACK_TYPE));

    customItems.add(new OptionsItemImage(adapter, CardBack.IMAGE_FILE_KEY, "cardback", R.string.background_image, false));
    customItems.add(new OptionsItemPopupList(adapter, EnumKey.CARDBACK_IMAGE_TYPE));
    customItems.add(new OptionsItemColor(adapter, ColorKey.CARDBACK_BORDER));

    customItems.add(new OptionsItemFlag(adapter, Flag.CARDBACK_FRAME));
    frameColorItem = new OptionsItemColor(adapter, ColorKey.CARDBACK_FRAME);
    customItems.add(frameColorItem);
    for(OptionsItem item : customItems) {
      adapter.addItem(item);
      item.setVisible(showCustomTypes);
    }

    if(showCustomTypes && !activity.get(Flag.CARDBACK_FRAME))
      frameColorItem.setVisible(false);

    listView.setAdapter(adapter);
    listView.setOnItemClickListener(adapter);

    preview = view.findViewById(R.id.CardBack_Preview);
    cardBackGrid = view.findViewById(R.id.CardBack_Grid);
    CardBackAdapter backAdapter = new CardBackAdapter();
    cardBackGrid.setAdapter(backAdapter);
    cardBackGrid.setOnItemClickListener(backAdapter);

    updateCustomBackPreview();

    // Reapplies the mode to the grid, the preview and the list, after the initial visibility set
    // above.
    setCardBackType(backType);
  }

  @Override
  public void applyTheme() {
    super.applyTheme();
    listView.invalidateViews();
  }

  private void updateCustomBackPreview() {
    try {
      CardBack back = new CardBack(activity);
      preview.setImageBitmap(back.createBitmap(activity, new CardData(activity, false)));
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  private void setCardBackType(int type) {
    if(type == 0) {
      cardBackGrid.setVisibility(View.VISIBLE);
      preview.setVisibility(View.INVISIBLE);

      for(OptionsItem item : customItems)
        item.setVisible(false);
    }
    else {
      cardBackGrid.setVisibility(View.INVISIBLE);
      preview.setVisibility(View.VISIBLE);

      for(OptionsItem item : customItems)
        item.setVisible(true);

      if(!activity.get(Flag.CARDBACK_FRAME))
        frameColorItem.setVisible(false);
    }
    adapter.updateVisibleList();
    listView.invalidateViews();
    // Requests a new layout after the list and the views change visibility.
    getPageView().requestLayout();
  }

  @Override
  public void onOptionKeyChanged(String key, Object value) {
    if(key.equals(EnumKey.CARDBACK_TYPE.key))
      setCardBackType((Integer) value);
    else {
      if(key.equals(Flag.CARDBACK_FRAME.key))
        setCardBackType(1);
      // Every other change alters the custom back, so the cards and the preview are redrawn.
      activity.updateCards();
      updateCustomBackPreview();
    }
  }

  @Override
  public Command[] getMenu() {
    return OptionsMainPage.getOptionsPageMenu(activity);
  }

  @Override
  public boolean onBackKey() {
    // Grid clicks only store the setting, so the cards are refreshed here when the page is left.
    activity.updateCards();
    return super.onBackKey();
  }
}
