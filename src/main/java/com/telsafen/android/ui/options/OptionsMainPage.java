/*
 * Top-level settings page that lists subpages and acts as its own list adapter and click handler.
 * The constructor builds the pages in a fixed order. CardsPage, the activity-supplied page and
 * AdsPage are added only when their conditions hold. CardsPage and ThemePage share one
 * CardDataImages instance. A row position maps directly to an index in pages, and clicking a row
 * shows that page. getOptionsPageMenu is static so other options pages can build the same menu.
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

import com.telsafen.android.cards.CardData;
import com.telsafen.android.cards.CardDataImages;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.GameActivity;

import java.util.Vector;

public class OptionsMainPage extends BaseActivityPage implements ListAdapter, AdapterView.OnItemClickListener {
    private final Vector<BaseActivityPage> pages = new Vector<>();
    private final ListView listView;

    @Override
    public Command[] getMenu() {
        return getOptionsPageMenu(this.activity);
    }

    public OptionsMainPage(GameActivity activity) {
        super(activity, R.layout.list_page, R.string.settings_menu_item);

        // Built once at display size; its images are shared by CardsPage and ThemePage.
        final CardDataImages cardImages = new CardData(this.activity, Utils.getDisplayWidth(this.activity),
                Utils.getDisplayHeight(this.activity), 8, 5, true).images;

        this.pages.add(new GameStylePage(activity));
        this.pages.add(new BackgroundPage(activity));
        if (CardsPage.isEnableCardsPage(activity))
            this.pages.add(new CardsPage(activity, cardImages));
        this.pages.add(new CardBackPage(activity));
        this.pages.add(new VictoryStylePage(activity));
        // May be null, in which case no extra page is listed.
        BaseActivityPage additionalOptions = this.activity.createSelectOptionsPage();
        if (additionalOptions != null)
            this.pages.add(additionalOptions);

        this.pages.add(new SoundPage(activity));
        this.pages.add(new GesturesPage(activity));
        this.pages.add(new ThemePage(activity, cardImages));
        this.pages.add(new ConfirmationListPage(activity));
        this.pages.add(new BackupPage(activity));
        this.pages.add(new LanguagePage(activity));
        // The ads page is listed only for non-premium users.
        if (!this.activity.isPremium())
            this.pages.add(new AdsPage(activity));

        // The adapter is attached after pages is complete, so the list sees the final count.
        this.listView = (ListView) findViewById(R.id.ListPage_List);
        this.listView.setAdapter(this);
        this.listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions match indices in pages because every row is enabled and the order is fixed.
        this.activity.showPage(this.pages.get(position), true);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        //none
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        //none
    }

    @Override
    public int getCount() {
        return this.pages.size();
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
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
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
    public Object getItem(int position) {
        return pages.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.activity);
            // The single layout matches the view type count of 1.
            convertView = inflater.inflate(R.layout.list_game_item_view, null);
        }

        if (convertView != null) {
            BaseActivityPage page = this.pages.get(position);

            int textColor = this.activity.getUiTheme().getTextColor();

            TextView text = convertView.findViewById(R.id.SelectGameItem_Text);
            text.setText(page.getTitle());
            text.setTextColor(this.activity.getUiTheme().getTextColor());

            ImageView icon = convertView.findViewById(R.id.SelectGameItem_Icon);

            // The icon gets the theme text color. With no icon, INVISIBLE rather than GONE keeps
            // the icon's space, so titles stay aligned.
            Drawable image = page.getIcon(textColor);
            if (image == null) {
                icon.setVisibility(View.INVISIBLE);
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(image);
            }
        }

        return convertView;
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // Redraws the rows so the new theme text color reaches the existing views.
        this.listView.invalidateViews();
    }

    @Override
    public boolean onBackKey() {
        // Updates the play page layout when leaving settings through the back key.
        this.activity.updatePlayPageLayout();
        return false;
    }

    /**
     * Builds the menu in the order Translation, About, Remove ads. For example, if is250Plus is
     * false and billing is unavailable, the result holds only ABOUT.
     */
    static Command[] getOptionsPageMenu(GameActivity activity) {
        Vector<Command> menu = new Vector<>();
        if (Utils.is250Plus(activity))
            menu.add(Command.TRANSLATION);
        menu.add(Command.ABOUT);
        if (activity.isBillingAvailable())
            menu.add(Command.REMOVE_ADS);

        Command[] result = new Command[menu.size()];
        menu.toArray(result);
        return result;
    }
}
