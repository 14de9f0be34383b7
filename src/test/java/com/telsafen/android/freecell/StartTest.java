/*
 * Starts MainActivity through AppHost, checks that the all-games grid is visible and holds exactly
 * one entry, then saves a screenshot of the select page and checks that the file written is not
 * empty.
 */
package com.telsafen.android.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.telsafen.android.solitairesingle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: the splash, then the select page with the built-in FreeCell game; saves target/select_page.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
	@Test
	public void startShowsTheSelectPage() throws Exception {
		MainActivity activity = AppHost.start(null).get();

		GridView grid = activity.findViewById(R.id.SelectPage_AllGamesGrid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// One entry: the built-in FreeCell game is the only game in this grid.
		assertEquals(1, grid.getAdapter().getCount());
		assertTrue(AppHost.screenshot(activity, "select_page").length() > 0);
	}
}
