/*
 * Places the game screen's children by hand: toolbar, title, background and game area. In portrait
 * the toolbar is a strip along the bottom. In landscape it becomes a column on the left or right,
 * chosen by LANDSCAPE_TOOLBAR, and the title may shrink into a compact box above that column. The
 * rectangle left over is given to the background, unless the toolbar is transparent, and to the
 * game area. Nothing is laid out unless the context is a GameActivity, whose settings drive these
 * choices.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.GameView;

public class GameViewGroup extends ViewGroup {
	public GameViewGroup(Context context) {
		super(context);
	}

	public GameViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GameViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		 Context context = getContext();
		 if (!(context instanceof GameActivity))
			 return;

		Settings settings = ((GameActivity)context).settings;
		int width = right - left;
		int height = bottom - top;
		// Only a strictly taller view counts as portrait, so a square view uses the landscape
		// path.
		boolean isPortrait = width < height;

		BackgroundView bgView = findViewById(R.id.BackgroundView);
		// With a transparent toolbar the background fills the whole group, behind the toolbar.
		// Otherwise it is sized to the game area further down.
		if (Toolbar.isTransparent())
			bgView.layout(0, 0, width, height);
		
		Toolbar toolBar = findViewById(R.id.GameToolbar);
		Title title = findViewById(R.id.GameTitle);

		boolean showTitle = true;
		boolean compactTitle = false;
		int titleLeft = 0;
		int titleWidth = width;
		int gameAreaLeft = 0;
		int gameAreaTop = 0;
		int gameAreaRight = width;
		int gameAreaBottom = height;

		if (toolBar != null) {
			if (isPortrait) {
				toolBar.setHorizontalMode(width);
				gameAreaBottom = height - toolBar.getHorizontalHeight();
				toolBar.layout(0, gameAreaBottom, width, height);
			} else {
				int titleHeight = 0;
				compactTitle = settings.get(Flag.HIDE_TITLE_IN_LANDSCAPE);
				// If the timer is hidden, the compact title is dropped entirely and the toolbar
				// takes the full height.
				if (compactTitle) {
					// the compact title sits above the toolbar only while the timer is shown
					if ((title != null) && !settings.get(Flag.HIDE_TIMER))
						titleHeight = title.getMinHeight();
					else
						showTitle = false;
				}

				toolBar.setVerticalMode(height - titleHeight);
				int toolbarWidth = toolBar.getVerticalWidth();
				// A value of 0 puts the toolbar on the left. A compact title then sits above the
				// toolbar, and a full title spans the width that remains.
				if (settings.get(EnumKey.LANDSCAPE_TOOLBAR) == 0) {
					toolBar.layout(0, titleHeight, toolbarWidth, height);
					gameAreaLeft = toolbarWidth;
					titleLeft = compactTitle ? 0 : toolbarWidth;
				} else {
					gameAreaRight = width - toolbarWidth;
					titleLeft = compactTitle ? gameAreaRight : 0;
					toolBar.layout(gameAreaRight, titleHeight, width, height);
				}
				// For example, with a width of 1000 and a toolbar 120 wide, a full title is 880
				// wide and a compact one is 120.
				titleWidth = compactTitle ? toolbarWidth : width - toolbarWidth;
			}		
		}
		
		if (title != null) {
			if (showTitle) {
				title.setVisibility(VISIBLE);
				title.setCompact(compactTitle);
				int titleHeight = title.getMinHeight();
				title.layout(titleLeft, 0, titleLeft + titleWidth, titleHeight);
				// A compact title sits above the toolbar column, so it does not push the game area
				// down.
				if (!compactTitle)
					gameAreaTop = titleHeight;
			} else
				title.setVisibility(GONE);
		}

		boolean transparentToolbar = Toolbar.isTransparent();
		if (!transparentToolbar)
			bgView.layout(gameAreaLeft, gameAreaTop, gameAreaRight, gameAreaBottom);
		
		GameView gameArea = findViewById(R.id.GameArea);
		if (gameArea != null) {
			int heigth = gameAreaBottom - gameAreaTop;
			// For example, with a 600×1200 game area and the flag set, the game view starts 400
			// lower and takes the bottom two-thirds. Demo games always use the whole area.
			if ((heigth > gameAreaRight - gameAreaLeft) &&
				!gameArea.isDemo() && settings.get(Flag.PORTRAIT_HEIGHT_2_3))
				gameArea.layout(gameAreaLeft, gameAreaTop + heigth / 3, gameAreaRight, gameAreaBottom);
			else
				gameArea.layout(gameAreaLeft, gameAreaTop, gameAreaRight, gameAreaBottom);
		}
	}
}
