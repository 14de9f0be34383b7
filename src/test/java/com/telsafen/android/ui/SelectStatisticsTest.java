/*
 * Checks the statistics kept by Storage in two ways. The first test records three wins and a loss
 * directly through Storage, opens the statistics panel from the game menu and reads its values
 * from the view's private table. It then clears them through the panel's left button and a
 * confirmation, and follows the panel's centre menu to the victory style page. The second test
 * writes a version-3 database file before the app starts, so the app's own opening of games.db has
 * to carry the old row across. The totals are then read back through Storage.
 */
package com.telsafen.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.RectF;
import android.view.View;
import android.widget.ListAdapter;

import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitairesingle.R;
import com.telsafen.android.storage.Storage;
import com.telsafen.android.ui.options.VictoryStylePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

/** Job 29: statistics after wins and a loss (series, best and average time), shown through the game menu, cleared, and the panel's centre menu; statistics kept through the database upgrade. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectStatisticsTest {
	/**
	 * Takes the second column of each table row, giving the shown values in row order; the first
	 * column is left out.
	 */
	private static String[] values(StatisticsView view) {
		String[][] table = (String[][]) AppHost.field(view, StatisticsView.class, "table");
		String[] result = new String[table.length];
		for (int i = 0; i < table.length; i++)
			result[i] = table[i][1];
		return result;
	}

	@Test
	public void statisticsShowWinsLossesSeriesAndTimesAndClear() throws Exception {
		MainActivity activity = AppHost.startQuiet();
		AppHost.startFreeCell(activity);
		AppHost.idle(1000);

		GamePlay play = (GamePlay) activity.playPage.getGame();
		Storage storage = activity.getStorage();
		// The game is marked started before each result, and the sequence win in 100, win in 60,
		// loss, win in 80 feeds every number checked below.
		play.setGameStarted(true);
		storage.win(play, 100);
		play.setGameStarted(true);
		storage.win(play, 60);
		play.setGameStarted(true);
		storage.lose(play);
		play.setGameStarted(true);
		storage.win(play, 80);

		// the toolbar's Game menu, then its Statistics item
		play.doCommand(Command.GAME_MENU, null);
		AppHost.tapMenuItem(activity, Command.STATISTICS);
		AppHost.idle(1000);

		StatisticsView view = activity.findViewById(R.id.GameViewStatistics);
		assertEquals(View.VISIBLE, view.getVisibility());
		// Worked from that sequence: 3 wins of 4 games is 75.00%, the loss is 25.00%, and 4 games
		// in all. The run since the loss is 1 and the longest run is 2. The best time is 60 s,
		// shown as 1:00, and the average is (100+60+80)/3 = 80 s, shown as 1:20.
		assertArrayEquals(new String[]{"3 (75.00%)", "1 (25.00%)", "4", "1", "2", "1:00", "1:20"}, values(view));
		assertTrue(AppHost.screenshot(activity, "select_statistics").length() > 0);

		// "Clear", confirmed
		RectF panel = (RectF) AppHost.field(view, StatisticsView.class, "panelRect");
		// The tap lands halfway up the buttons' height above the panel's bottom: at panel.left +
		// 10 for the left button (Clear), and at centerX for the centre one.
		float buttons = (Float) AppHost.field(view, StatisticsView.class, "buttonsHeight");
		AppHost.tap(view, panel.left + 10, panel.bottom - buttons / 2);
		// Clearing asks first, and the positive button confirms it.
		AppHost.pressButton(AlertDialog.BUTTON_POSITIVE);
		// Counts drop to 0, and both times show "-" when no game is recorded.
		assertArrayEquals(new String[]{"0", "0", "0", "0", "0", "-", "-"}, values(view));
		// Storage itself is cleared too, not only the view's table.
		assertEquals("0", storage.getStatistics(1282).getTotal());

		// the centre button's menu: rate the app, style of this panel
		AppHost.tap(view, panel.centerX(), panel.bottom - buttons / 2);
		// The centre button opens a list dialog whose items are Command values themselves, so they
		// are compared to commands directly and in order.
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter moreItems = more.getListView().getAdapter();
		assertEquals(List.of(Command.RATE_APP, Command.CUSTOMIZE_POPUP), List.of(moreItems.getItem(0), moreItems.getItem(1)));
		// The click passes the command's id as the row id, at position 1.
		more.getListView().performItemClick(null, 1, Command.CUSTOMIZE_POPUP.id);
		AppHost.idle(0);
		assertTrue(AppHost.currentPage(activity) instanceof VictoryStylePage);
	}

	/** Statistics kept in a version-3 database (table games_v3) survive the app's upgrade of it to version 4. */
	@Test
	public void statisticsKeptWhenDatabaseUpgradesFromVersion3() {
		// The path is taken from the application before any activity starts, so the file exists
		// when the app first opens its database.
		File path = RuntimeEnvironment.getApplication().getDatabasePath("games.db");
		// The databases directory may not exist yet in a fresh Robolectric environment.
		path.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		db.execSQL("CREATE TABLE games_v3 (id INTEGER PRIMARY KEY, game_id INTEGER, wins INTEGER, losses INTEGER, best_time INTEGER, series INTEGER, "
				+ "best_series INTEGER, average_time INTEGER, average_count INTEGER, is_stored INTEGER, stored_version INTEGER, stored TEXT)");
		// Worked: wins 3 and losses 1 give a total of 4, and average_time 240 over average_count 3
		// gives 80 s.
		db.execSQL("INSERT INTO games_v3 (game_id, wins, losses, best_time, series, best_series, average_time, average_count, is_stored, stored_version, stored) "
				+ "VALUES (1282, 3, 1, 60, 1, 2, 240, 3, 0, 3, '')");
		// Version 3 is written into the file so the app meets an older database when it opens it.
		db.setVersion(3);
		// Closed so the app can open the same file itself.
		db.close();

		Storage storage = AppHost.startQuiet().getStorage();
		// 4 is 3 wins plus 1 loss, and 1:20 is 240/3 = 80 s, both taken from the old row.
		assertEquals("4", storage.getStatistics(AppHost.FREECELL).getTotal());
		assertEquals("1:20", storage.getStatistics(AppHost.FREECELL).getAverageTime());
	}
}
