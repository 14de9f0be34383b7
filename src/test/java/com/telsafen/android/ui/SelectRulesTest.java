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
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitairesingle.R;
import com.telsafen.android.ui.popup.MenuPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

/** Job 36: the rules page of the built-in game (game's More menu) and of an own game (its menu on "My games"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectRulesTest {
	private static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void rulesPagesOfBuiltinAndOwnGame() throws Exception {
		MainActivity activity = AppHost.start(null).get();
		activity.settings.set(Flag.DEAL_ANIMATION, false);
		activity.settings.set(Flag.CARDS_SETTINGS_SHOWN, true);
		activity.startGame(activity.games.getGameById(1282), false, false);
		AppHost.waitFor(() -> activity.playPage != null && activity.playPage.getGameId() == 1282);
		AppHost.idle(1000);

		// the game's More menu, then its Rules item
		GamePlay play = (GamePlay) activity.playPage.getGame();
		play.doCommand(Command.MORE_MENU, null);
		MenuPopup menu = (MenuPopup) activity.popupLayer.getContent();
		List<?> items = (List<?>) field(menu, MenuPopup.class, "mMenuItems");
		int height = (Integer) field(menu, MenuPopup.class, "mItemHeight");
		int index = 0;
		while (field(items.get(index), items.get(index).getClass(), "mCommand") != Command.RULES)
			index++;
		menu.touchDown(1, index * height + height / 2);
		menu.touchUp(1, index * height + height / 2);
		AppHost.idle(0);

		RulesPage page = (RulesPage) field(activity, GameActivity.class, "rulesPage");
		assertEquals("FreeCell", page.getTitle());
		assertEquals("Move all cards to the foundations.", text(activity, R.id.RulesPage_PurposeText));
		assertTrue(text(activity, R.id.RulesPage_Text).contains("Free cells (4 piles)"));

		// an own game: its rules text is built from its fields
		CustomGame game = activity.newCustomGame();
		game.setName("Easy Cell");
		assertTrue(game.save(activity.customGames));
		activity.backToSelectPage();
		AppHost.idle(0);
		activity.findViewById(R.id.SelectPage_MyGamesTab).performClick();
		GridView grid = activity.findViewById(R.id.SelectPage_MyGamesGrid);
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
