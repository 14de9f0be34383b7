/*
 * Covers a custom game from saving to starting: it is created, named and saved through the
 * activity, the grid must grow at once, and a fresh activity must list it again from storage.
 * Clicking its grid item opens the game menu, whose START command is followed until the game is
 * dealt.
 */
package com.telsafen.android.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;
import com.telsafen.android.select.GameListElement;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitairesingle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Job 11: an own game saved through the app appears on the "My games" grid, also after a restart, and starts from its menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectMyGamesTest {
	@Test
	public void savedGameAppearsOnMyGamesAndStarts() throws Exception {
		MainActivity activity = AppHost.startQuiet();
		GridView grid = activity.findViewById(R.id.SelectPage_MyGamesGrid);
		// A fresh app folder holds no own games yet.
		assertEquals(1, grid.getAdapter().getCount()); // only "New game"

		CustomGame game = activity.newCustomGame();
		game.setName("Easy Cell");
		assertTrue(game.save(activity.customGames));
		// Running the main looper lets the update posted after the save rebuild the grid.
		AppHost.idle(0);
		assertEquals(2, grid.getAdapter().getCount());

		// after a restart the app finds it again
		activity.finish();
		// The new activity has to read the saved game back from storage.
		MainActivity restarted = AppHost.start(null).get();
		grid = restarted.findViewById(R.id.SelectPage_MyGamesGrid);

		// The tab click makes the grid visible before its items are checked.
		restarted.findViewById(R.id.SelectPage_MyGamesTab).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(2, grid.getAdapter().getCount());
		GameListElement element = (GameListElement) grid.getAdapter().getItem(0);
		assertEquals("Easy Cell", element.getName());
		assertTrue(AppHost.screenshot(restarted, "select_my_games").length() > 0);

		// The item click opens the game menu. The check only requires those four commands to be
		// present, and START must then bring the game to the dealt state.
		grid.performItemClick(grid.getChildAt(0), 0, element.getID());
		AppHost.idle(0);
		assertTrue(AppHost.gameMenuCommands().containsAll(List.of(Command.START, Command.RULES, Command.EDIT_GAME, Command.DELETE_GAME)));
		AppHost.chooseInGameMenu(Command.START);
		AppHost.waitForGame(restarted, element.getID());
	}
}
