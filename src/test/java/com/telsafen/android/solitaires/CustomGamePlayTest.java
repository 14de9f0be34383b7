/*
 * Plays own games end to end: one test builds a game in the editor from My games, saves it to a
 * .250sol file and plays it, and the other writes a game file directly, lets autoplay win it, then
 * checks that a demo is stored and replayed. The preferences from noAnimations are written before
 * AppHost.start so the activity reads them when it is created, and waitFor polling covers the deal
 * and autoplay that run asynchronously.
 */
package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListView;

import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.custom.CustomGameLoader;
import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;
import com.telsafen.android.select.GameListElement;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairesingle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;


/** Own games played: a new game made in the editor, and the demo an own game records when it is won. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomGamePlayTest {

	/** A user who has seen the card settings and turned "Animation" and "Deal animation" off (animations advance only as the view draws). */
	private static void noAnimations() {
		// commit() writes synchronously, so the values are stored before the activity starts; Flag
		// keys keep the names the app reads.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(Flag.ANIMATION.key, false).putBoolean(Flag.DEAL_ANIMATION.key, false)
				.putBoolean(Flag.CARDS_SETTINGS_SHOWN.key, true).commit();
	}

	@Test
	public void newGameFromMyGamesIsEditedSavedAndPlayed() throws Exception {
		// Called before start, since the activity reads these settings when it is created.
		noAnimations();
		MainActivity activity = AppHost.start(null).get();
		GridView grid = AppHost.myGames(activity);
		// With no game files, row 0 is the New game entry that opens the editor.
		assertEquals(1, grid.getAdapter().getCount()); // only "New game"
		grid.performItemClick(null, 0, 0);
		AppHost.idle(0);
		ListView list = AppHost.frontPage(activity).findViewById(R.id.ListPage_List);

		// Row 0 of the editor list is the name; its dialog's content view is the EditText filled
		// in below.
		list.performItemClick(null, 0, 0); // the game name
		AppHost.idle(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) Shadows.shadowOf(dialog).getView()).setText("Eight Cells");
		AppHost.pressButton(AlertDialog.BUTTON_POSITIVE);
		AppHost.clickRow(activity, list, com.telsafen.android.solitairelib.R.string.editor_tableau_count);
		// The choices start at 2 piles, so 8 piles is index 8 - 2 = 6.
		AppHost.choose(8 - 2); // 2..20 piles
		AppHost.clickRow(activity, list, com.telsafen.android.solitairelib.R.string.editor_freecell_count);
		// The choices start at 1 cell, so 8 cells is index 8 - 1 = 7.
		AppHost.choose(8 - 1); // 1..8 cells
		AppHost.screenshot(activity, "custom_editor");

		// The title button saves the game and opens it for play; ids at or above
		// CustomGameFile.BASE_ID tell it apart from built-in FreeCell.
		AppHost.frontPage(activity).findViewById(R.id.PageTitle_Button).performClick(); // save and test
		AppHost.waitFor(() -> activity.getPlayPage() != null && activity.getPlayPage().getGameId() >= CustomGameFile.BASE_ID);
		Game game = activity.getPlayPage().game;
		// Waits for the deal to end, so every card sits in its pile before counting.
		AppHost.waitFor(() -> game.isStarted() && !game.isDeal());
		AppHost.screenshot(activity, "custom_played");
		String text = AppHost.fileText(activity.getFileStreamPath("Eight Cells.250sol"));
		// The file takes the game's name plus .250sol and must hold both editor choices.
		assertTrue(text, text.contains("Name=\"Eight Cells\"") && text.contains("FreecellCount=\"8\"") && text.contains("TableauCount=\"8\""));
		int cards = 0;
		StringBuilder layout = new StringBuilder();
		for (PileGroup group : game.groups) {
			layout.append(group.piles.length).append(' ');
			for (Pile pile : group.piles)
				cards += pile.size();
		}
		// Groups come in order foundations, tableau, free cells: 4, then the chosen 8 and 8, each
		// count followed by a space.
		assertEquals("4 8 8 ", layout.toString()); // foundations, tableau, free cells
		assertEquals(52, cards);

		activity.onBackPressed(); // back to the editor, then the select page
		AppHost.idle(1000);
		activity.onBackPressed();
		AppHost.idle(1000);
		// Back on the select page, the grid holds the saved game first, then New game.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Eight Cells", ((GameListElement) grid.getAdapter().getItem(0)).getName());
		AppHost.myGameMenu(activity, Command.RULES);
		TextView rules = AppHost.frontPage(activity).findViewById(R.id.RulesPage_Text);
		assertTrue(rules.getText().toString().contains(activity.getString(com.telsafen.android.solitairelib.R.string.rules276)));
		AppHost.screenshot(activity, "custom_rules");
	}

	@Test
	public void wonOwnGameRecordsItsDemo() throws Exception {
		// all cards in four reserves that give any of their cards: the autoplay after the deal wins it
		AppHost.writeFile(RuntimeEnvironment.getApplication().getFilesDir(), "All in reserve.250sol", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<Solitaire Version=\"6\" Name=\"All in reserve\" Author=\"Tester\" Type=\"2\">"
				+ "<Rules Desk=\"0\" FreecellCount=\"1\" ReserveCount=\"4\" ReserveType=\"0\" ReserveSize=\"13\" TableauCount=\"2\" />"
				+ "</Solitaire>");
		noAnimations();
		MainActivity activity = AppHost.start(null).get();
		AppHost.myGameMenu(activity, Command.START);
		AppHost.waitFor(() -> activity.getPlayPage() != null && activity.getPlayPage().getGameId() >= CustomGameFile.BASE_ID);
		Game game = activity.getPlayPage().game;
		AppHost.waitFor(game::isVictory);
		// The won game's demo is written into its own file, and the loader reads it back.
		assertTrue(AppHost.fileText(activity.getFileStreamPath("All in reserve.250sol")).contains("<Demo>"));
		assertTrue(CustomGameLoader.load(activity, "All in reserve.250sol").hasDemo());

		// Goes back until there is no previous page, which leaves the select page with My games.
		while (activity.getPreviousPage() != null) {
			activity.onBackPressed();
			AppHost.idle(1000);
		}
		AppHost.myGameMenu(activity, Command.DEMO);
		GameView view = activity.findViewById(R.id.DemoPage).findViewById(R.id.GameArea);
		// Each poll idles two seconds, as a demo step waits with its arrow, then reads the view's
		// private game field until it is a Demo that has won.
		AppHost.waitFor(() -> {
			AppHost.idle(2000); // a demo step shows its arrow for a few seconds
			Object shown = AppHost.field(view, GameView.class, "game");
			return (shown instanceof Demo) && ((Demo) shown).isVictory();
		});
		AppHost.screenshot(activity, "custom_demo_done");
	}
}
