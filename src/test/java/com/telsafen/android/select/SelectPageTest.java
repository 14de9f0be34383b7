package com.telsafen.android.select;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;

import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.DemoPage;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitairesingle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

/** Jobs 8, 9, 10: the "All games" grid and a game's menu (no favourites commands: this edition's favourites are fixed). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectPageTest {
	/** Draws the window frame by frame while the clock runs, so page animations start and end as on a device. */
	static void frames(MainActivity activity) {
		View root = activity.getWindow().getDecorView();
		// The bitmap matches the decor view, so the whole window is drawn each frame.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		try {
			// mAttachInfo is a hidden View field; the frame time is set on it because the clock
			// runs but no display sets it here.
			Object attachInfo = AppHost.field(root, View.class, "mAttachInfo");
			Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
			time.setAccessible(true);
			// 20 frames 50 ms apart cover about one second of animation.
			for (int i = 0; i < 20; i++) {
				time.setLong(attachInfo, SystemClock.uptimeMillis()); // the frame time a display sets
				root.draw(new Canvas(bitmap));
				AppHost.idle(50);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static void back(MainActivity activity) {
		activity.onBackPressed();
		frames(activity);
	}

	/** Back twice, as a game page asks by default ("press again"). */
	private static void backFromGame(MainActivity activity) {
		activity.onBackPressed();
		back(activity);
	}

	private static void choose(MainActivity activity, Command command) {
		AppHost.chooseInGameMenu(command);
		frames(activity);
	}

	private static AlertDialog longClickFreeCell(MainActivity activity) {
		assertTrue(AppHost.currentPage(activity) instanceof SelectPage);
		GridView grid = activity.findViewById(R.id.SelectPage_AllGamesGrid);
		// The listener is called directly with FREECELL as the id; true means the long click was
		// consumed.
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, AppHost.FREECELL));
		// Runs the posted tasks so that the menu dialog is showing before it is read.
		AppHost.idle(0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void gameMenuResumesStartsNewShowsDemoRulesAndPreview() throws Exception {
		MainActivity activity = AppHost.startQuiet();

		// fresh game: Start, Demo, Rules; the deal preview is on by default; no favourites commands (fixed favourites)
		AlertDialog menu = longClickFreeCell(activity);
		assertEquals(List.of(Command.START, Command.DEMO, Command.RULES), AppHost.gameMenuCommands());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.SelectMenu_Preview).getVisibility());
		choose(activity, Command.START);
		AppHost.waitForGame(activity, AppHost.FREECELL);
		Game game = activity.playPage.getGame();
		// Cloned so that a later deal cannot change the copy compared against below.
		byte[] firstDeal = game.pack.getStartPack().clone();

		// a stored game: Resume keeps the deal, Start new deals another one
		backFromGame(activity);
		longClickFreeCell(activity);
		assertEquals(List.of(Command.RESUME_GAME, Command.START_NEW, Command.DEMO, Command.RULES), AppHost.gameMenuCommands());
		choose(activity, Command.RESUME_GAME);
		assertSame(activity.playPage, AppHost.currentPage(activity));
		assertArrayEquals(firstDeal, game.pack.getStartPack());

		((GamePlay) game).setGameStarted(true); // as after a first move: a new deal counts this one lost
		backFromGame(activity);
		longClickFreeCell(activity);
		choose(activity, Command.START_NEW);
		// A started game counts as lost on a new deal, so a confirmation is answered first.
		AppHost.pressButton(AlertDialog.BUTTON_POSITIVE);
		AppHost.idle(1000);
		AppHost.waitForGame(activity, AppHost.FREECELL);
		assertSame(activity.playPage, AppHost.currentPage(activity));
		assertFalse(java.util.Arrays.equals(firstDeal, game.pack.getStartPack()));

		backFromGame(activity);
		longClickFreeCell(activity);
		choose(activity, Command.DEMO);
		AppHost.waitFor(() -> AppHost.currentPage(activity) instanceof DemoPage);

		back(activity);
		longClickFreeCell(activity);
		choose(activity, Command.RULES);
		assertEquals("FreeCell", AppHost.currentPage(activity).getTitle());

		// preview switched off in the options: the menu offers it, and choosing it shows the menu again with the preview
		back(activity);
		// Set directly, as the options page would set it, before the menu is opened again.
		activity.settings.set(Flag.SHOW_GAME_PREVIEW, false);
		menu = longClickFreeCell(activity);
		assertEquals(View.GONE, menu.findViewById(R.id.SelectMenu_Preview).getVisibility());
		choose(activity, Command.SHOW_GAME_PREVIEW);
		menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		// Once the preview is on, its command is no longer offered.
		assertFalse(AppHost.gameMenuCommands().contains(Command.SHOW_GAME_PREVIEW));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.SelectMenu_Preview).getVisibility());
	}
}
