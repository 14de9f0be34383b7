/*
 * Options-list row for picking the built-in card set, stored under the CARDS_NUMBER int key.
 * updateView shows the row name and, on the second line, the name of the set at the index the
 * activity reports. A tap opens a single-choice dialog listing every BuiltinCards value in enum
 * order with the current index preselected. The dialog's callback applies the chosen index to the
 * activity, reports it to the adapter and redraws the list, so the position in
 * BuiltinCards.values() is the value stored and passed around throughout.
 */
package com.telsafen.android.ui.options;

import android.view.View;
import android.widget.TextView;

import com.telsafen.android.cards.BuiltinCards;
import com.telsafen.android.settings.IntKey;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.UiTheme;

class OptionsItemCardsStyle extends OptionsItem implements Dialog.OnItemClickListener {

    OptionsItemCardsStyle(OptionsListAdapter adapter, int nameId) {
        super(adapter, IntKey.CARDS_NUMBER.key, nameId);
    }

    @Override
    public int getLayoutId() {
        return R.layout.options_item;
    }

    @Override
    public void updateView(View view) {

        GameActivity activity = adapter.getActivity();
        UiTheme uiTheme = activity.getUiTheme();
        int textColor = uiTheme.getTextColor();

        TextView nameView = view.findViewById(R.id.OptionsItem_Name);
        if (nameView != null) {
            nameView.setText(name);
            nameView.setTextColor(textColor);
        }

        TextView secondNameView = view.findViewById(R.id.OptionsItem_SecondName);
        if (secondNameView != null) {
            // The second line is filled only when the activity's index lies inside
            // BuiltinCards.values(). Otherwise the view keeps whatever text and visibility it
            // already had; with three sets, an index of 3 or -1 leaves it untouched.
            int cardsResId = adapter.getActivity().getCardResourcesId();
            BuiltinCards[] cardsList = BuiltinCards.values();
            if ((cardsResId >= 0 ) && (cardsResId < cardsList.length)) {
                secondNameView.setText(cardsList[cardsResId].nameId);
                secondNameView.setVisibility(View.VISIBLE);
                secondNameView.setTextColor(textColor);
            }
        }
    }

    @Override
    public void onItemClick() {
        GameActivity activity = adapter.getActivity();
        BuiltinCards[] cardsList = BuiltinCards.values();
        int count = cardsList.length;
        String[] items = new String[count];
        int selected = activity.getCardResourcesId();
        // items[i] comes from enum entry i, so the index the dialog returns maps straight back to
        // the same BuiltinCards position.
        for (int i = 0; i < count; i++)
            items[i] = activity.getString(cardsList[i].nameId);

        Dialog.showSingleChoiceItems(adapter.getActivity(), name, items, selected, this);
    }

    @Override
    public void onDialogItemClicked(int index) {
        GameActivity activity = adapter.getActivity();
        BuiltinCards[] cardsList = BuiltinCards.values();
        // An out-of-range index changes nothing. The activity is updated before the list is
        // redrawn, so updateView reads the new index.
        if ((index >= 0) && (index < cardsList.length)) {
            activity.setBuiltinCardResources(index);
            adapter.onOptionKeyChanged(key, index);
            adapter.updateListView();
        }
    }
}
