/*
 * Binds a page's game area, toolbar and title, each found by id under the page view, to the
 * current Game and passes lifecycle, theme and layout events on to them. setGame must run before
 * anything that needs the game: it lets the game set up the toolbar, gives the game to the game
 * view and makes the game the toolbar's command listener. updateCards only raises a flag, and
 * onVisible acts on it, so card data is refreshed the next time the page is shown. The page also
 * works out the system bar colour from the toolbar colour, and it reports fullscreen for small
 * screens in landscape.
 */
package com.telsafen.android.solitaires;

import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.GameViewGroup;
import com.telsafen.android.ui.StatisticsView;
import com.telsafen.android.ui.SwipeGestureHandler;
import com.telsafen.android.ui.Title;
import com.telsafen.android.ui.Toolbar;
import com.telsafen.android.ui.options.CardsPage;

public abstract class GamePage extends BaseActivityPage {
	final GameView gameView;
	final Toolbar toolbar;
	protected final Title title;

	private final int pageId;
	
	protected Game game;

	private boolean isUpdateCards = false;
	private boolean isCardsSettingsShown = false;
	private boolean isHideTimer;

	GamePage(GameActivity activity, int pageId) {
		super(activity, activity.findViewById(pageId));
		
		this.pageId = pageId;

		View thisView = getPageView();
		
		gameView = thisView.findViewById(R.id.GameArea);
		toolbar = thisView.findViewById(R.id.GameToolbar);
		title = thisView.findViewById(R.id.GameTitle);

	}

	@Override
	public View getPageView() {
		// Looks the view up by id on every call instead of caching it.
		return activity.findViewById(pageId);
	}

	final void updateToolbar() {
	    toolbar.postInvalidate();
	}
	
	final void setToolbarButtons(Command[][] buttons, SwipeGestureHandler gestureHandler) {
        toolbar.setToolbarButtons(buttons);
        toolbar.setSwipeGestureHandler(gestureHandler);
    }

    final void setToolbarButtons(Command[][] buttons) {
        toolbar.setToolbarButtons(buttons);
    }

    final void invalidateGameView() {
		gameView.invalidate();
	}
	
	public final int getGameId() {
		// Returns -1 while no game has been set.
		return (game == null) ? -1 : game.getGameID();
	}
	
	public void setGame(Game game) {
		// The game is used without a null check, so it must not be null. The game sets up the
		// toolbar before the game view receives it, and the layout request makes the view group
		// measure again for the new game.
		this.game = game;
		this.game.initToolbar(toolbar);
		gameView.setGame(this.game, true);
		toolbar.setCommandListener(this.game);

		GameViewGroup gameViewGroup = activity.findViewById(R.id.GameViewGroup);
		gameViewGroup.requestLayout();
	}
	
	void setTimer(int seconds, String text) {
		if (title != null) {
			// A hidden timer is passed on as -1 seconds. The null check allows layouts that have
			// no title view.
			title.setTimer(isHideTimer ? -1 : seconds, text);
		}
	}

    public void updateCards() {
        // Only sets a flag. The refresh itself happens in onVisible.
        isUpdateCards = true;
	}

	@Override
	public void onVisible() {
        // Reads the flag each time the page is shown, so a change made while the page was hidden
        // applies to later setTimer calls.
        isHideTimer = activity.get(Flag.HIDE_TIMER);

        getPageView().findViewById(R.id.GameViewGroup).requestLayout();

		title.onThemeChanged();
		toolbar.onThemeChanged();

		if (isUpdateCards && game != null) {
			game.updateCardData();
        }

		// The flag is cleared even when there is no game, so in that case the pending refresh is
		// dropped.
		isUpdateCards = false;

        if (game != null) {
            game.correctAndRedrawIfNeed();
        }

        getPageView().findViewById(R.id.BackgroundView).invalidate();

		StatisticsView statisticsView = getPageView().findViewById(R.id.GameViewStatistics);
        if (statisticsView != null && statisticsView.getVisibility() == View.VISIBLE) {

            statisticsView.requestLayout();
        }
	}

	public void resetBackKeyTime() {
	}
	
	@Override
	public boolean isFullscreen() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

		// Portrait and square screens are never fullscreen.
		if (metrics.widthPixels <= metrics.heightPixels)
			return false;

		// Physical size is pixels divided by dpi. For example, 1920x1080 at 440 dpi gives about
		// 4.36 by 2.45 inches, a diagonal of about 5.0, which is under 7, so the result is true.
		float x = metrics.widthPixels / metrics.xdpi;
		float y = metrics.heightPixels / metrics.ydpi;

		double screenInches = Math.sqrt(x * x + y * y);
		return (screenInches < 7.0);
	}

	@Override
	public int getSystemBarColor() {
        int color = Theme.TOOLBAR_COLOR.getColor();

		int alpha = Color.alpha(color);
		// A translucent toolbar is first blended over the background's first colour, or over black
		// when the background has no gradient. For example, red 200 at alpha 128 over black gives
		// 200*128/255 = 100.
		if (alpha < 255) {

			int toolbarSaveColor;
			if (activity.background.isGradient()) {
                toolbarSaveColor = activity.background.getColor1();
            } else {
                toolbarSaveColor = Color.BLACK;
            }

            int r = (Color.red(color) * alpha + Color.red(toolbarSaveColor) * (255 - alpha)) / 255;
            int g = (Color.green(color) * alpha + Color.green(toolbarSaveColor) * (255 - alpha)) / 255;
            int b = (Color.blue(color) * alpha + Color.blue(toolbarSaveColor) * (255 - alpha)) / 255;

			color = Color.argb(255, r, g, b);
		}

		// Darkens each channel to four fifths, with an opaque result: the 100 from the example
		// above becomes 80.
		return Color.argb(255, Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
	}
	
	@Override
	public void onInvisible() {
		super.onInvisible();
	}
	
	public void updateLayout() {
		if (game != null) {
			game.needCorrect();
		}
	}

	public void getToolbarButtonCenter(int button, Point out) {
		toolbar.getButtonCenter(button, out);

		// Shifts the button centre from toolbar coordinates to the toolbar parent's coordinates.
		out.x += toolbar.getLeft();
		out.y += toolbar.getTop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK)
			resetBackKeyTime();

		return super.onKeyDown(keyCode, event);
	}

    void showCardsSettings() {
		// The in-memory flag avoids reading the settings again once the check has run.
		if (isCardsSettingsShown) {
			return;
        }

		Settings settings = activity.settings;
		isCardsSettingsShown = settings.get(Flag.CARDS_SETTINGS_SHOWN);

		if (isCardsSettingsShown) {
			return;
        }

		isCardsSettingsShown = true;
		// The saved flag is set before the conditions are tested, so the cards page is offered at
		// most once, even if it is not shown this time.
		settings.set(Flag.CARDS_SETTINGS_SHOWN, true);

		// The page opens only while the card rank size is still at its default.
		if (CardsPage.isEnableCardsPage(activity)
				&& (settings.getCardRankSize() == settings.getDefaultCardRankSize())) {
			
			activity.showPage(new CardsPage(activity, null), true);
		}
	}
	
	public final Game getGame(){
	    return game;
    }

	public final GameView getGameView(){
	    return gameView;
    }

	public Toolbar getToolbar() {
		return toolbar;
	}
}
