package com.telsafen.android.solitaires;

import static org.junit.Assert.*;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;
import com.telsafen.android.select.BuiltinGameInfo;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.ui.Toolbar;
import com.telsafen.android.ui.popup.PopupContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Play tools (issue 8, second half): the built-in FreeCell deal driven through the app's views and commands. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayToolsTest {
	private MainActivity activity;

	/** Job 21: Moves menu → quick undo/redo panel; its undo button, slider and redo button scrub through the moves. */
	@Test
	public void quickUndoRedoPanel() throws Exception {
		startFreeCell();
		byte[] s0 = game().createSnapshot();
		tapCard(0);
		byte[] s1 = game().createSnapshot();
		tapCard(1);
		byte[] s2 = game().createSnapshot();
		assertFalse(Arrays.equals(s1, s2));

		tapToolbar(Command.MOVE_NO_COLLECT_MENU);
		tapMenu(Command.QUICK_UNDO_REDO);
		View page = activity.findViewById(com.telsafen.android.solitairelib.R.id.QuickMovesPage);
		View panel = activity.findViewById(com.telsafen.android.solitairelib.R.id.QuickUndoRedoPanel);
		assertEquals(View.VISIBLE, page.getVisibility());
		AppHost.screenshot(activity, "play_quick_undo_redo");
		int y = panel.getHeight() - 10;
		tap(panel, 5, y);                                  // undo button
		assertArrayEquals(s1, game().createSnapshot());
		touch(panel, MotionEvent.ACTION_DOWN, panel.getWidth() / 2f, y);    // slider to the left end
		touch(panel, MotionEvent.ACTION_MOVE, 0, y);
		touch(panel, MotionEvent.ACTION_UP, 0, y);
		assertArrayEquals(s0, game().createSnapshot());
		tap(panel, panel.getWidth() - 5, y);               // redo button
		assertArrayEquals(s1, game().createSnapshot());
		page.performClick();                               // tap outside the panel
		assertEquals(View.INVISIBLE, page.getVisibility());
	}

	/** Job 22: set a bookmark (toast), move on, go back to it through the bookmark popup. */
	@Test
	public void bookmarks() throws Exception {
		startFreeCell();
		tapCard(0);
		byte[] marked = game().createSnapshot();
		tapToolbar(Command.MOVE_NO_COLLECT_MENU);
		tapMenu(Command.SET_BOOKMARK);
		assertEquals(activity.getString(com.telsafen.android.solitairelib.R.string.bookmark_was_set), ShadowToast.getTextOfLatestToast());
		tapCard(1);
		assertFalse(Arrays.equals(marked, game().createSnapshot()));
		tapToolbar(Command.MOVE_NO_COLLECT_MENU);
		tapMenu(Command.BACK_BOOKMARK);
		PopupContent popup = activity.popupLayer.getContent();
		assertTrue(popup instanceof com.telsafen.android.ui.popup.BookmarkSelectPopup);
		AppHost.screenshot(activity, "play_bookmarks");
		Rect rect = (Rect) get(activity.popupLayer, activity.popupLayer.getClass(), "mContentRect");
		tap(activity.popupLayer, rect.centerX(), rect.centerY());   // the preview
		settle();
		assertArrayEquals(marked, game().createSnapshot());
	}

	/** Job 23: browse the available moves: hint toolbar, next, make the shown move, back. */
	@Test
	public void hints() throws Exception {
		startFreeCell();
		byte[] s0 = game().createSnapshot();
		tapToolbar(Command.MOVE_NO_COLLECT_MENU);
		tapMenu(Command.AVAILABLE);
		assertEquals(Arrays.asList(Command.AVAILABLE_BACK, Command.AVAILABLE_MOVE, Command.AVAILABLE_PREV, Command.AVAILABLE_NEXT),
				Arrays.asList(buttons()));
		tapToolbar(Command.AVAILABLE_NEXT);
		AppHost.screenshot(activity, "play_hints");
		tapToolbar(Command.AVAILABLE_MOVE);
		settle();
		assertFalse(Arrays.equals(s0, game().createSnapshot()));
		if (game().isAvailableMovesMode())
			tapToolbar(Command.AVAILABLE_BACK);
		assertTrue(Arrays.asList(buttons()).contains(Command.UNDO));
	}

	/** Job 24: New game (question, a loss counted, another deal) and Restart (question, the same deal again). */
	@Test
	public void newDealAndRestart() throws Exception {
		startFreeCell();
		byte[] first = game().createSnapshot();
		tapCard(0);
		tapToolbar(Command.GAME_MENU);
		tapMenu(Command.RESTART);
		answer(true);
		settle();
		assertArrayEquals(first, game().createSnapshot());

		tapCard(0);
		tapToolbar(Command.GAME_MENU);
		tapMenu(Command.START);
		answer(true);
		settle();
		assertTrue(activity.getStorage().hasLost(0x502));
		assertFalse(Arrays.equals(first, game().createSnapshot()));
	}

	private void answer(boolean yes) {
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull("a question", dialog);
		assertTrue(dialog.isShowing());
		dialog.getButton(yes ? android.app.AlertDialog.BUTTON_POSITIVE : android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle(0);
	}

	// ---- helpers ----

	/** Taps the last card of tableau pile n: the game moves it where it fits best. */
	private void tapCard(int n) {
		Pile pile = game().groups[1].piles[n];
		Rect r = pile.cardBounds;
		tap(game().getGameView(), r.centerX(), r.bottom - 10);
		settle();
	}

	private void startFreeCell() {
		activity = AppHost.start(null).get();
		activity.settings.set(Flag.CARDS_SETTINGS_SHOWN, true);
		// card moves without animation: the game's own option, so each move ends at once
		activity.settings.set(Flag.ANIMATION, false);
		activity.settings.set(Flag.DEAL_ANIMATION, false);
		BuiltinGameInfo info = activity.getBuiltinGames().getGameById(0x502);
		activity.startGame(info, false, false);
		AppHost.waitFor(() -> activity.getPlayPage() != null && activity.getPlayPage().getGame() != null
				&& activity.getPlayPage().getGame().isStarted());
		settle();
	}

	private GamePlay game() {
		return (GamePlay) activity.getPlayPage().getGame();
	}

	/** Runs the looper until the deal and the card animations are over. */
	private void settle() {
		AppHost.waitFor(() -> !game().isDeal() && !game().isAnimationNow());
		AppHost.idle(500);
	}

	private static Object get(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private Command[] buttons() throws Exception {
		Method m = Toolbar.class.getDeclaredMethod("getButtons");
		m.setAccessible(true);
		return (Command[]) m.invoke(activity.getPlayPage().getToolbar());
	}

	private static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		AppHost.idle(0);
	}

	private void tapToolbar(Command command) throws Exception {
		Command[] buttons = buttons();
		int i = java.util.Arrays.asList(buttons).indexOf(command);
		assertTrue(command + " on the toolbar", i >= 0);
		Toolbar toolbar = activity.getPlayPage().getToolbar();
		Point p = new Point();
		toolbar.getButtonCenter(i, p);
		tap(toolbar, p.x, p.y);
	}

	private List<Command> menuItems() throws Exception {
		PopupContent content = activity.popupLayer.getContent();
		assertNotNull("a popup is shown", content);
		Class<?> menu = Class.forName("com.telsafen.android.ui.popup.MenuPopup");
		List<Command> commands = new ArrayList<>();
		for (Object item : (List<?>) get(content, menu, "mMenuItems")) {
			Method m = item.getClass().getDeclaredMethod("getCommand");
			m.setAccessible(true);
			commands.add((Command) m.invoke(item));
		}
		return commands;
	}

	private void tapMenu(Command command) throws Exception {
		int i = menuItems().indexOf(command);
		assertTrue(command + " in the menu " + menuItems(), i >= 0);
		PopupContent content = activity.popupLayer.getContent();
		Class<?> menu = Class.forName("com.telsafen.android.ui.popup.MenuPopup");
		int itemHeight = (int) get(content, menu, "mItemHeight");
		Rect rect = (Rect) get(activity.popupLayer, activity.popupLayer.getClass(), "mContentRect");
		int title = (int) get(activity.popupLayer, activity.popupLayer.getClass(), "mTitleHeight");
		tap(activity.popupLayer, rect.centerX(), rect.top + title + itemHeight * i + itemHeight / 2f);
	}
}
