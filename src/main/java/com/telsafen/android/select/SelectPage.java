/*
 * Builds a two-tab game picker page, with an all-games grid and a my-games grid, each fed by its
 * own adapter that also handles item clicks and long clicks. Tab headers switch the visible grid
 * through setCurrentTab, which records the selected index in currentTab. Both applyTheme and
 * setCurrentTab read that index to paint the selected header white on the tabs_button drawable and
 * the others in the theme text color. Grid column counts follow the screen width, and list
 * refreshes and page visibility redraw both grids.
 */
package com.telsafen.android.select;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.solitairesingle.R;
import com.telsafen.android.ui.SingleGameActivity;
import com.telsafen.android.ui.UiTheme;

public class SelectPage extends BaseSelectPage {
   /**
    * Order matters: a tab's position in this array is the index passed to setCurrentTab and stored
    * in currentTab, and the click handlers below wire index 0 and index 1 by hand.
    */
   private static final Tab tabs[] = {
      new Tab(R.id.SelectPage_AllGamesTab,
              R.id.SelectPage_AllGamesTab_Icon,
              R.id.SelectPage_AllGamesTab_Text,
              R.id.SelectPage_AllGamesGrid,
              R.drawable.tab_icon_tree),

      new Tab(R.id.SelectPage_MyGamesTab,
              R.id.SelectPage_MyGamesTab_Icon,
              R.id.SelectPage_MyGamesTab_Text,
              R.id.SelectPage_MyGamesGrid,
              R.drawable.icon_rename)};

   private final GridView allGamesGrid, myGamesGrid;
   private final GamesAdapter allAdapter;
   private final MyGamesAdapter myAdapter;

   /**
    * -1 means no tab has been chosen yet, so the first setCurrentTab call has no old tab to reset.
    */
   private int currentTab = -1;

   public SelectPage(SingleGameActivity activity) {
      super(activity, R.layout.select_page);

      allAdapter = new GamesAdapter(activity);
      myAdapter = new MyGamesAdapter(activity);

      setMenuButtonId(R.id.SelectPage_MoreButton);

      View page = getPageView();

      // Each grid is set up only if the layout contains it, and its adapter serves as both the
      // data source and the click and long-click listener.
      allGamesGrid = page.findViewById(R.id.SelectPage_AllGamesGrid);
      if (allGamesGrid != null) {
         allGamesGrid.setBackgroundColor(activity.getUiTheme().getBackgroundColor());
         allGamesGrid.setAdapter(allAdapter);
         allGamesGrid.setOnItemClickListener(allAdapter);
         allGamesGrid.setOnItemLongClickListener(allAdapter);
      }

      myGamesGrid = page.findViewById(R.id.SelectPage_MyGamesGrid);
      if (myGamesGrid != null) {
         myGamesGrid.setBackgroundColor(activity.getUiTheme().getBackgroundColor());
         myGamesGrid.setAdapter(myAdapter);
         myGamesGrid.setOnItemClickListener(myAdapter);
         myGamesGrid.setOnItemLongClickListener(myAdapter);
      }

      // Header clicks go through setCurrentTab, which ignores a click on the tab already shown.
      View tab = findViewById(tabs[0].tabId());
      if(tab != null) {
         tab.setOnClickListener((View v) -> {
            SelectPage.this.setCurrentTab(0);
         });
      }

      tab = findViewById(tabs[1].tabId());
      if(tab != null) {
         tab.setOnClickListener((View v) -> {
            SelectPage.this.setCurrentTab(1);
         });
      }

      // The column count is set before the first tab is shown, using the configuration current at
      // construction.
      updateGridColumnCount(activity.getResources().getConfiguration());

      setCurrentTab(0);
   }

   /**
    * On becoming visible, both grids take the theme background again and redraw every cell, so a
    * theme change made while the page was hidden shows up.
    */
   @Override
   public void onVisible() {
      super.onVisible();

      if (allGamesGrid != null) {
         allGamesGrid.setBackgroundColor(activity.getUiTheme().getBackgroundColor());
         allGamesGrid.invalidateViews();
      }

      if (myGamesGrid != null) {
         myGamesGrid.setBackgroundColor(activity.getUiTheme().getBackgroundColor());
         myGamesGrid.invalidateViews();
      }
   }

	/**
	 * REMOVE_ADS is offered only while the activity reports billing as available; otherwise the
	 * menu has two entries.
	 */
	@Override
	public Command[] getMenu() {
      if(activity.isBillingAvailable())
         return new Command[]{Command.OPTIONS, Command.ABOUT, Command.REMOVE_ADS};
      else
         return new Command[]{Command.OPTIONS, Command.ABOUT};
	}

   /**
    * Repaints the page in the current theme and styles headers the same way setCurrentTab does, so
    * the selected tab stays highlighted after a theme change.
    */
   @SuppressWarnings("deprecation")
   @Override
   public void applyTheme() {
      UiTheme theme = activity.getUiTheme();
      int textColor = theme.getTextColor();
      View page = getPageView();

      page.setBackgroundColor(theme.getBackgroundColor());

      int idx = 0;
      for(Tab tab: tabs) {
         View view = findViewById(tab.tabId());
         int currentTextColor;

         // The selected header gets white text and icon on the tabs_button drawable, and the
         // others get no background and the theme text color.
         if (idx == currentTab) {
            currentTextColor = Color.WHITE;
            if(view != null) view.setBackgroundResource(R.drawable.tabs_button);
         } else {
            currentTextColor = textColor;
            if(view != null) view.setBackground(null);
         }

         TextView textView = page.findViewById(tab.textId());
         if(textView != null) textView.setTextColor(currentTextColor);

         ImageView imageView = page.findViewById(tab.iconId());
         if(imageView != null) {
            Drawable icon = Utils.loadIcon(activity, tab.iconRes(), currentTextColor);
            imageView.setImageDrawable(icon);
         }

         idx++;
      }

      // The more button is not a tab, so its icon always takes the theme text color.
      ImageView moreButton = page.findViewById(R.id.SelectPage_MoreButton);
      if(moreButton != null) {
         Drawable icon = Utils.loadIcon(activity, R.drawable.tab_icon_more, textColor);
         moreButton.setImageDrawable(icon);
      }
   }

   /**
    * Each adapter reloads its list before its grid is invalidated, so the redrawn cells read the
    * new data.
    */
   @Override
   public void updateGamesLists(boolean startDialog) {
      allAdapter.updateGamesLists();
      if(allGamesGrid != null)
         allGamesGrid.invalidateViews();

      myAdapter.updateGamesLists();
      if(myGamesGrid != null)
         myGamesGrid.invalidateViews();
   }

   public void updateGridColumnCount(Configuration config) {
      // One column per 160 dp of width and never fewer than two: 800 dp gives 5 columns, 400 dp
      // gives 2, and 300 dp gives 1, which is raised to 2.
      int count = Math.max(2, config.screenWidthDp / 160);
      allGamesGrid.setNumColumns(count);
      myGamesGrid.setNumColumns(count);
   }

   /**
    * Switches the visible grid and the header styling; an index equal to the current tab or
    * outside the array does nothing.
    */
   private void setCurrentTab(int tab) {
      if(tab != currentTab && tab >= 0 && tab < tabs.length) {
         int textColor = activity.getUiTheme().getTextColor();

         View page = getPageView();
         // The old tab is reset only when one was set, which skips the reset on the first call
         // from the constructor.
         if(currentTab >= 0 && currentTab < tabs.length) {
            Tab oldTab = tabs[currentTab];
            View view = findViewById(oldTab.tabId());
            if(view != null) view.setBackground(null);

            TextView textView = page.findViewById(oldTab.textId());
            if(textView != null) textView.setTextColor(textColor);

            ImageView imageView = page.findViewById(oldTab.iconId());
            if(imageView != null) {
               Drawable icon = Utils.loadIcon(activity, oldTab.iconRes(), textColor);
               imageView.setImageDrawable(icon);
            }

            View tabPage = findViewById(oldTab.pageId());
            // INVISIBLE rather than GONE keeps the hidden grid's space in the layout.
            if(tabPage != null) tabPage.setVisibility(View.INVISIBLE);
         }

         currentTab = tab;

         Tab newTab = tabs[currentTab];
         View view = findViewById(newTab.tabId());
         if(view != null) view.setBackgroundResource(R.drawable.tabs_button);

         TextView textView = page.findViewById(newTab.textId());
         if(textView != null) textView.setTextColor(Color.WHITE);

         ImageView imageView = page.findViewById(newTab.iconId());
         if(imageView != null) imageView.setImageDrawable(Utils.loadIcon(activity, newTab.iconRes(), Color.WHITE));

         View tabPage = findViewById(newTab.pageId());
         if(tabPage != null) tabPage.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Resource ids for one tab: the clickable header, its icon and label views, the grid it shows,
    * and the drawable tinted into the icon.
    */
   private final record Tab(int tabId, int iconId, int textId, int pageId, int iconRes) {}
}
