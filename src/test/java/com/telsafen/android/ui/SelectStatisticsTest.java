package com.telsafen.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitairesingle.R;
import com.telsafen.android.storage.Storage;
import com.telsafen.android.ui.options.VictoryStylePage;
import com.telsafen.android.ui.popup.MenuPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

/** Job 29: statistics after wins and a loss (series, best and average time), shown through the game menu, cleared, and the panel's centre menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectStatisticsTest {
	private static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static String[] values(StatisticsView view) throws Exception {
		String[][] table = (String[][]) field(view, StatisticsView.class, "table");
		String[] result = new String[table.length];
		for (int i = 0; i < table.length; i++)
			result[i] = table[i][1];
		return result;
	}

	private static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		AppHost.idle(0);
	}

	@Test
	public void statisticsShowWinsLossesSeriesAndTimesAndClear() throws Exception {
		MainActivity activity = AppHost.start(null).get();
		activity.settings.set(Flag.DEAL_ANIMATION, false);
		activity.settings.set(Flag.CARDS_SETTINGS_SHOWN, true);
		activity.startGame(activity.games.getGameById(1282), false, false);
		AppHost.waitFor(() -> activity.playPage != null && activity.playPage.getGameId() == 1282);
		AppHost.idle(1000);

		GamePlay play = (GamePlay) activity.playPage.getGame();
		Storage storage = activity.getStorage();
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
		MenuPopup menu = (MenuPopup) activity.popupLayer.getContent();
		List<?> items = (List<?>) field(menu, MenuPopup.class, "mMenuItems");
		int height = (Integer) field(menu, MenuPopup.class, "mItemHeight");
		int index = 0;
		while (field(items.get(index), items.get(index).getClass(), "mCommand") != Command.STATISTICS)
			index++;
		menu.touchDown(1, index * height + height / 2);
		menu.touchUp(1, index * height + height / 2);
		AppHost.idle(1000);

		StatisticsView view = activity.findViewById(R.id.GameViewStatistics);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertArrayEquals(new String[]{"3 (75.00%)", "1 (25.00%)", "4", "1", "2", "1:00", "1:20"}, values(view));
		assertTrue(AppHost.screenshot(activity, "select_statistics").length() > 0);

		// "Clear", confirmed
		RectF panel = (RectF) field(view, StatisticsView.class, "panelRect");
		float buttons = (Float) field(view, StatisticsView.class, "buttonsHeight");
		tap(view, panel.left + 10, panel.bottom - buttons / 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		assertArrayEquals(new String[]{"0", "0", "0", "0", "0", "-", "-"}, values(view));
		assertEquals("0", storage.getStatistics(1282).getTotal());

		// the centre button's menu: rate the app, style of this panel
		tap(view, panel.centerX(), panel.bottom - buttons / 2);
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter moreItems = more.getListView().getAdapter();
		assertEquals(List.of(Command.RATE_APP, Command.CUSTOMIZE_POPUP), List.of(moreItems.getItem(0), moreItems.getItem(1)));
		more.getListView().performItemClick(null, 1, Command.CUSTOMIZE_POPUP.id);
		AppHost.idle(0);
		assertTrue(field(activity, GameActivity.class, "currentPage") instanceof VictoryStylePage);
	}
}
