/*
 * Builds the cards options page: a settings list (card style, an optional AJQK flag, a
 * custom-colors toggle with its color rows, and a rank font), a seek bar for rank size, and a live
 * card preview. Each change that affects how cards look rebuilds CardDataImages from the current
 * settings and passes them to the preview. Toggling custom colors also recomputes which list rows
 * are shown, because the separators and color rows are visible only while that flag is on. Leaving
 * with the back key asks the activity to update its cards before the base page handles the key.
 */
package com.telsafen.android.ui.options;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.cards.CardDataImages;
import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.IntKey;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.CardsPreview;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.GameActivity;

public class CardsPage extends BaseActivityPage implements OptionsListAdapter.KeyChangeListener, SeekBar.OnSeekBarChangeListener {
    private final OptionsListAdapter adapter;
    private final CardsPreview cardsPreview;
    private CardDataImages images;

    public static boolean isEnableCardsPage(GameActivity activity) {
        // The page is offered only when the shorter display side, as Utils.getMinDisplaySide
        // reports it, is more than 240.
        return Utils.getMinDisplaySide(activity) > 240;
    }

    public CardsPage(GameActivity activity, CardDataImages images) {
        super(activity, R.layout.options_cards, R.string.cards, R.drawable.icon_card);

        // With no images passed in, they are built from the current settings, so the preview
        // always has something to draw.
        this.images = images == null ? new CardDataImages(new CardData(activity, false)) : images;

        final View view = getPageView();

        final ListView listView = view.findViewById(R.id.OptionsCards_List);
        adapter = new OptionsListAdapter(activity, listView, this);
        adapter.addItem(new OptionsItemCardsStyle(adapter, R.string.cards_style));
        // The USE_AJQK row is added only when at least one localized rank label differs, ignoring
        // case, from its English letter. For example, a locale whose K string is not "K" gets the
        // row, while an English build never does.
        if ((!activity.getString(R.string.Joker).equalsIgnoreCase("JOKER")) ||
                (!activity.getString(R.string.A).equalsIgnoreCase("A")) ||
                (!activity.getString(R.string.J).equalsIgnoreCase("J")) ||
                (!activity.getString(R.string.Q).equalsIgnoreCase("Q")) ||
                (!activity.getString(R.string.K).equalsIgnoreCase("K")))
            adapter.addItem(new OptionsItemFlag(adapter, Flag.USE_AJQK));
        // This separator and the six color rows below hide themselves while CUSTOM_CARD_COLORS is
        // off; see isVisible in the nested classes.
        adapter.addItem(new OptionsItemCardSeparator(adapter));
        adapter.addItem(new OptionsItemFlag(adapter, Flag.CUSTOM_CARD_COLORS));
        adapter.addItem(new OptionsItemCardColor(adapter, ColorKey.CARD_BACKGROUND));
        adapter.addItem(new OptionsItemCardColor(adapter, ColorKey.CARD_HIGHLIGHT));
        adapter.addItem(new OptionsItemCardColor(adapter, ColorKey.SUIT0));
        adapter.addItem(new OptionsItemCardColor(adapter, ColorKey.SUIT1));
        adapter.addItem(new OptionsItemCardColor(adapter, ColorKey.SUIT2));
        adapter.addItem(new OptionsItemCardColor(adapter, ColorKey.SUIT3));
        adapter.addItem(new OptionsItemCardSeparator(adapter));
        adapter.addItem(new OptionsItemFont(adapter, IntKey.CARD_RANK_FONT.key, R.string.rank_font, true));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        SeekBar seekBar = view.findViewById(R.id.OptionsCards_RankSize);
        // The rank-size bar may be missing from the layout, so it is null-checked.
        if (seekBar != null) {
            // Progress is stored offset by MIN_CARD_RANK_SIZE, and onProgressChanged adds the
            // offset back. A stored size equal to MIN_CARD_RANK_SIZE shows as progress 0.
            seekBar.setProgress(activity.settings.getCardRankSize() - CardData.MIN_CARD_RANK_SIZE);
            seekBar.setOnSeekBarChangeListener(this);
        }

        cardsPreview = view.findViewById(R.id.OptionsCards_Preview);
        cardsPreview.setCards(this.activity, this.images);
    }

    @Override
    public void applyTheme() {
        super.applyTheme();

        View view = getPageView();
        if (view != null) {
            ListView listView = view.findViewById(R.id.OptionsCards_List);
            // Redraws the rows so they pick up the new theme colors.
            listView.invalidateViews();
            TextView textView = view.findViewById(R.id.OptionsCards_RankLabel);
            if (textView != null)
                textView.setTextColor(activity.getUiTheme().getTextColor());
        }
    }

    @Override
    public Command[] getMenu() {
        return OptionsMainPage.getOptionsPageMenu(activity);
    }

    @Override
    public void onOptionKeyChanged(String key, Object value) {
        // Keys that change how cards are drawn rebuild the images. Any other key still reaches
        // setCards below, with the images unchanged.
        if ((IntKey.CARDS_NUMBER.key.equals(key)) ||
                (ColorKey.CARD_BACKGROUND.key.equals(key)) ||
                (ColorKey.CARD_HIGHLIGHT.key.equals(key)) ||
                (ColorKey.SUIT0.key.equals(key)) ||
                (ColorKey.SUIT1.key.equals(key)) ||
                (ColorKey.SUIT2.key.equals(key)) ||
                (ColorKey.SUIT3.key.equals(key)))
            images = new CardDataImages(new CardData(activity, false));
        else if (key.equals(Flag.CUSTOM_CARD_COLORS.key)) {
            images = new CardDataImages(new CardData(activity, false));
            // Flipping the flag changes the visibility of the separators and color rows, so the
            // visible list must be recomputed before the list view is redrawn.
            adapter.updateVisibleList();
            adapter.updateListView();
        }
        // Runs for every key, so the preview is refreshed even when the images did not change.
        cardsPreview.setCards(activity, images);
    }

    @Override
    public boolean onBackKey() {
        // Pushes the edits made on this page to the game's cards before the page closes.
        activity.updateCards();
        return super.onBackKey();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        progress += CardData.MIN_CARD_RANK_SIZE;
        // The setting is written and the images rebuilt only when the size really differs, so
        // repeated callbacks at the same position do nothing. The fromUser argument is ignored, so
        // programmatic changes are handled the same way as drags.
        if (progress != activity.settings.getCardRankSize()) {
            activity.settings.set(IntKey.CARD_RANK_SIZE, progress);
            images = new CardDataImages(new CardData(activity, false));
            cardsPreview.setCards(activity, images);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private static class OptionsItemCardSeparator extends OptionsSeparator {
        OptionsItemCardSeparator(OptionsListAdapter adapter) {
            super(adapter);
        }

        @Override
        public boolean isVisible() {
            // Separators on this page are shown only while custom card colors are enabled.
            return adapter.activity.get(Flag.CUSTOM_CARD_COLORS);
        }
    }

    private static class OptionsItemCardColor extends OptionsItemColor {
        OptionsItemCardColor(OptionsListAdapter adapter, ColorKey key) {
            super(adapter, key);
        }

        @Override
        public boolean isVisible() {
            // Color rows follow the same flag as the separators.
            return adapter.activity.get(Flag.CUSTOM_CARD_COLORS);
        }
    }
}
