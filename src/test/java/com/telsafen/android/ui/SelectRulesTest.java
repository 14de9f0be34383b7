/*
 * Starts the app quietly, opens a FreeCell game and reaches the rules page through the game's own
 * More menu. It then checks the page's title, its purpose line and part of its rules text. The
 * rules page is read from GameActivity's private rulesPage field through AppHost.field. The menu
 * row is picked by its command, so its position does not matter.
 */
package com.telsafen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitairesingle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 36: the rules page of the built-in game (game's More menu); an own game's is in CustomGamePlayTest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectRulesTest {
	/**
	 * Reads a TextView's text by id; the cast throws ClassCastException if the id names another
	 * kind of view.
	 */
	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void rulesPageOfTheBuiltinGame() throws Exception {
		MainActivity activity = AppHost.startQuiet();
		AppHost.startFreeCell(activity);
		// Lets the work queued by starting the game run before the play object is read from the
		// play page.
		AppHost.idle(1000);

		// the game's More menu, then its Rules item
		GamePlay play = (GamePlay) activity.playPage.getGame();
		// MORE_MENU with a null argument opens the game's menu, and tapMenuItem then taps the row
		// that carries Command.RULES.
		play.doCommand(Command.MORE_MENU, null);
		AppHost.tapMenuItem(activity, Command.RULES);

		RulesPage page = (RulesPage) AppHost.field(activity, GameActivity.class, "rulesPage");
		// The rules page is titled with the game's name.
		assertEquals("FreeCell", page.getTitle());
		// The purpose line must match exactly, while the rules text only has to contain the free
		// cell line.
		assertEquals("Move all cards to the foundations.", text(activity, R.id.RulesPage_PurposeText));
		assertTrue(text(activity, R.id.RulesPage_Text).contains("Free cells (4 piles)"));

		assertTrue(AppHost.screenshot(activity, "select_rules").length() > 0);
	}
}
