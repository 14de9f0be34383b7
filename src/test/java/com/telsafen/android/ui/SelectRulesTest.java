package com.telsafen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.custom.CustomGame;
import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;
import com.telsafen.android.select.GameListElement;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitairesingle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 36: the rules page of the built-in game (game's More menu) and of an own game (its menu on "My games"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectRulesTest {
	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void rulesPagesOfBuiltinAndOwnGame() throws Exception {
		MainActivity activity = AppHost.startQuiet();
		AppHost.startFreeCell(activity);
		AppHost.idle(1000);

		// the game's More menu, then its Rules item
		GamePlay play = (GamePlay) activity.playPage.getGame();
		play.doCommand(Command.MORE_MENU, null);
		AppHost.touchMenuItem(activity, Command.RULES);
		AppHost.idle(0);

		RulesPage page = (RulesPage) AppHost.field(activity, GameActivity.class, "rulesPage");
		assertEquals("FreeCell", page.getTitle());
		assertEquals("Move all cards to the foundations.", text(activity, R.id.RulesPage_PurposeText));
		assertTrue(text(activity, R.id.RulesPage_Text).contains("Free cells (4 piles)"));

		// an own game: its rules text is built from its fields
		CustomGame game = activity.newCustomGame();
		game.setName("Easy Cell");
		assertTrue(game.save(activity.customGames));
		activity.backToSelectPage();
		GridView grid = AppHost.myGames(activity);
		AppHost.waitFor(() -> grid.getAdapter().getItem(0) != null);
		GameListElement element = (GameListElement) grid.getAdapter().getItem(0);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, element.getID());
		AppHost.idle(0);
		ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.SelectMenu_List);
		int rules = 0;
		while (list.getAdapter().getItem(rules) != Command.RULES)
			rules++;
		list.performItemClick(list.getChildAt(rules), rules, Command.RULES.id);
		AppHost.idle(0);

		assertEquals("Easy Cell", page.getTitle());
		assertEquals(game.getRulesText().toString(), text(activity, R.id.RulesPage_Text));
		assertTrue(text(activity, R.id.RulesPage_Text).contains("Free cell (1 pile)"));
		assertTrue(AppHost.screenshot(activity, "select_rules_own_game").length() > 0);
	}
}
