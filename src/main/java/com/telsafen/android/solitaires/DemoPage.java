/*
 * Shows a Demo on a page, titles it with the demo label and game name, starts it when the page
 * becomes visible and terminates it when the page is hidden.
 */
package com.telsafen.android.solitaires;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.GameActivity;

public class DemoPage extends GamePage {
	private Demo demo;

	public DemoPage(GameActivity activity) {
		super(activity, R.id.DemoPage);
	}

	public void setGame(Demo game) {
		demo = game;
		super.setGame(demo);

		String text = activity.getString(R.string.demo) + ": " + demo.getGameInfo().getName();
		title.setTitle(text);
		toolbar.requestLayout();
	}

	@Override
	public void onVisible() {
		// The demo is null until setGame runs, so visibility changes before then skip it.
		if (demo != null)
			demo.start();
		super.onVisible();
	}

	@Override
	public void onInvisible() {
		if (demo != null)
			demo.terminate();
		super.onInvisible();
	}
}
