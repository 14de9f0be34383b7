/*
 * Base for pages shown inside GameActivity. A page either wraps an inflated layout or takes a
 * given view as is. The constructors that take a title wrap the layout in a titled frame with back
 * and menu buttons, themed colours and a separator or shadow. Subclasses override the hooks
 * (getMenu, onBackKey, onKeyDown, onVisible, onInvisible, isFullscreen). doCommand handles the
 * shared menu commands by passing them to the activity. applyTheme repeats the colouring that init
 * does for titled pages.
 */
package com.telsafen.android.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Utils;

public abstract class BaseActivityPage implements View.OnClickListener, Command.Listener {
	public final GameActivity activity;
	
	/**
	 * Root of the page: the inflated layout, the titled frame around it, or the view passed in.
	 */
	private final View pageView;

	private String title;
	private final int icon_id;
	/**
	 * The icon is cached along with the colour it was tinted for, so getIcon reloads it only when
	 * the colour changes.
	 */
	private Drawable icon = null;
	private int icon_color = 0;
	
	private ImageView menu_button = null;

	public BaseActivityPage(GameActivity activity, int page_layout) {
		this.activity = activity;
		title = null;
		icon_id = 0;
		pageView = init(page_layout);
	}

	/**
	 * The given view is used directly, without a title frame; with no title, applyTheme leaves it
	 * alone.
	 */
	public BaseActivityPage(GameActivity activity, View view) {
		this.activity = activity;
		title = null;
		icon_id = 0;
		pageView = view;
	}

	public BaseActivityPage(GameActivity activity, int page_layout, String title) {
		this.activity = activity;
		this.title = title;
		icon_id = 0;
		pageView = init(page_layout);
	}

	public BaseActivityPage(GameActivity activity, int page_layout, int title) {
		this.activity = activity;
		this.title = activity.getString(title);
		icon_id = 0;
		pageView = init(page_layout);
	}

	public BaseActivityPage(GameActivity activity, int page_layout, int title, int icon) {
		this.activity = activity;
		this.title = activity.getString(title);
		icon_id = icon;
		pageView = init(page_layout);
	}

	/**
	 * init reads title, so every constructor sets title before calling it.
	 */
	private View init(int page_layout) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View page = inflater.inflate(page_layout, null);

		if (title != null) {
			View content = page;
			// The content is inflated first and then inserted into the frame's PageTitle_Layout.
			page = inflater.inflate(R.layout.titled_page, null);
			LinearLayout content_layout = page.findViewById(R.id.PageTitle_Layout);
            if (content_layout != null)
            	content_layout.addView(content);

            UiTheme theme = activity.getUiTheme();
            final int textColor = theme.getTextColor();
            TextView text = page.findViewById(R.id.PageTitle_Text);
            if (text != null) {
            	text.setText(title);
            	text.setTextColor(textColor);
            }

            menu_button = page.findViewById(R.id.PageTitle_Menu);
            if (menu_button != null) {
            	Drawable menu_icon = Utils.loadIcon(activity, R.drawable.tab_icon_more, textColor);
            	menu_button.setImageDrawable(menu_icon);
            	menu_button.setOnClickListener(this);
            	// getMenu runs here during construction, before a subclass's own fields are set,
            	// so an override must not depend on them.
            	menu_button.setVisibility(getMenu() == null ? View.GONE : View.VISIBLE);
            }

			ImageView back_button = page.findViewById(R.id.PageTitle_Back);
			if (back_button != null) {
				int backIconId = Utils.isRTL(activity) ? R.drawable.tab_icon_back_rtl : R.drawable.tab_icon_back;
				back_button.setImageDrawable(Utils.loadIcon(activity, backIconId, textColor));
				back_button.setOnClickListener(v->activity.onBackPressed());
			}

            page.setBackgroundColor(theme.getBackgroundColor());
            // init only switches the separator and shadow for a dark theme; applyTheme also
            // handles the light case.
            if (theme.isDarkTheme()) {
            	View view = page.findViewById(R.id.PageTitle_Separator);
            	if (view != null)
            		view.setVisibility(View.VISIBLE);
            	view = page.findViewById(R.id.PageTitle_Shadow);
            	if (view != null)
            		view.setVisibility(View.INVISIBLE);
            }
		}
		
		return page;
	}

	/**
	 * Binds a menu button by id, for example in an untitled layout. Its clicks open the menu
	 * through onClick, and its visibility is left as it is.
	 */
	protected void setMenuButtonId(int id) {
		menu_button = pageView.findViewById(id);
        if (menu_button != null)
        	menu_button.setOnClickListener(this);
	}

	public View findViewById(int id) {
		return pageView.findViewById(id);
	}

	public View getPageView() {
		return pageView;
	}

	public final void invalidate() {
		pageView.invalidate();
	}

	public final void post(Runnable action) {
		pageView.post(action);
	}

	public final void postDelayed(Runnable action, long delayMillis) {
		pageView.postDelayed(action, delayMillis);
	}

	public String getTitle() {
		return title;
	}
	
	/**
	 * Only INVISIBLE and GONE trigger onInvisible; onVisible is not called from here.
	 */
	public final void setVisibility(int visibility) {
		pageView.setVisibility(visibility);
		if ((visibility == View.INVISIBLE) || (visibility == View.GONE))
			onInvisible();
	}

	public void onInvisible() {
	}

	public void onVisible() {
	}

    public void onPermissionResult(int requestCode, String permission, boolean result) {
	}

	/**
	 * Only titled pages are re-themed. The menu icon is reloaded only while the button is visible,
	 * and the back icon is reloaded in its right-to-left form when needed.
	 */
	public void applyTheme() {
		if (title != null) {
			UiTheme theme = activity.getUiTheme();
			int textColor = theme.getTextColor();
			pageView.setBackgroundColor(theme.getBackgroundColor());

			TextView text = pageView.findViewById(R.id.PageTitle_Text);
			if (text != null) 
				text.setTextColor(textColor);

			if (menu_button != null && menu_button.getVisibility() == View.VISIBLE) {
				Drawable menu_icon = Utils.loadIcon(activity, R.drawable.tab_icon_more, textColor);
				menu_button.setImageDrawable(menu_icon);
			}

			ImageView back_button = pageView.findViewById(R.id.PageTitle_Back);
			if (back_button != null) {
				int backIconId = Utils.isRTL(activity) ? R.drawable.tab_icon_back_rtl : R.drawable.tab_icon_back;
				back_button.setImageDrawable(Utils.loadIcon(activity, backIconId, textColor));
			}

			if (theme.isDarkTheme()) {
				View view = pageView.findViewById(R.id.PageTitle_Separator);
				if (view != null)
					view.setVisibility(View.VISIBLE);
				view = pageView.findViewById(R.id.PageTitle_Shadow);
				if (view != null)
					view.setVisibility(View.INVISIBLE);
			}
			else {
				View view = pageView.findViewById(R.id.PageTitle_Separator);
				if (view != null)
					view.setVisibility(View.GONE);
				view = pageView.findViewById(R.id.PageTitle_Shadow);
				if (view != null)
					view.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Black for a dark theme, white otherwise.
	 */
	public int getSystemBarColor() {
		return activity.getUiTheme().isDarkTheme() ? Color.BLACK : Color.WHITE;
	}
	
	/**
	 * A null title updates the field only, so the view keeps its old text while getTitle returns
	 * null and applyTheme skips the page.
	 */
	public void setTitle(String title) {
		this.title = title;
		if (title != null) {
			TextView text = pageView.findViewById(R.id.PageTitle_Text);
			if (text != null) 
				text.setText(title);
		}
	}

	public void setTitle(int title_id) {
		setTitle(activity.getString(title_id));
	}

	public boolean onBackKey() {
		return false;
	}

	public void onStop() {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Every view that has this page as its click listener opens the menu.
	 */
	@Override public void onClick(View view) {
		showMenu();
	}
	
	public void showMenu() {
		Command[] menu = getMenu();
		if (menu != null)
			OptionsMenu.show(activity, menu);
	}
	
	public boolean isFullscreen() {
		return false;
	}
	
	public Command[] getMenu() {
		return null;
	}
	
	/**
	 * Unlisted commands are ignored; subclasses can override this to handle more.
	 */
	@Override public void doCommand(Command command, Object param) {
		switch (command) {
		case START_RANDOM:
			activity.startRandomGame();
			break;
		case ABOUT:
			activity.showAboutPage();
			break;
		case OPTIONS:
			activity.showOptionsPage();
			break;
		case TRANSLATION:
			activity.showTranslationMessage(); 
			break;
		case REMOVE_ADS:
			activity.buyPremium();
			break;
		default:
			break;
		}
	}

	/**
	 * The icon is shown only if the vector drawable loads; the text label is shown on its own,
	 * whatever happens to the icon.
	 */
	protected void setTitleButton(int icon_id, int text_id, View.OnClickListener action) {
        ImageView button = pageView.findViewById(R.id.PageTitle_Button);
		if (button != null) {
			VectorDrawableCompat icon = VectorDrawableCompat.create(activity.getResources(), icon_id, null);
			if (icon != null) {
				button.setImageDrawable(icon);
				button.setOnClickListener(action);
				button.setVisibility(View.VISIBLE);
			}
		}
		TextView text = pageView.findViewById(R.id.PageTitle_ButtonText);
		if (text != null) {
			text.setText(text_id);
			text.setTextColor(activity.getUiTheme().getTextColor());
			text.setOnClickListener(action);
			text.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns null when no icon id was given. Example: getIcon(WHITE) called twice loads the icon
	 * once, and a later getIcon(BLACK) reloads it.
	 */
	public Drawable getIcon(int color) {
		if (icon_id != 0) {
			if ((icon == null) || (color != icon_color)) {
				icon = Utils.loadIcon(activity, icon_id, color);
				icon_color = color;
			}
			return icon;
		}
		else
			return null;
	}
}
