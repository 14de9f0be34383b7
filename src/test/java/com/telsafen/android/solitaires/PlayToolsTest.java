/*
 * Drives the built-in FreeCell game through its toolbar, menus, popups, dialogs and gestures under
 * Robolectric, checking each tool by comparing game snapshots. Every test calls startFreeCell
 * first. It starts the activity, turns off card animation and autoplay, and deals the cards read
 * from the built-in demo's bit stack, so each test begins from the same position and one tap makes
 * one move. The activity field and game() tie the helpers to whatever game the play page shows at
 * that moment, which changes after a restart, a redeal or a custom game.
 */
package com.telsafen.android.solitaires;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.ui.StatisticsView;
import com.telsafen.android.ui.popup.PopupContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Play tools (issue 8, second half): the built-in FreeCell deal driven through the app's views and commands. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayToolsTest {
	/**
	 * Set by startFreeCell; the helpers read it, and game() goes through it to the play page on
	 * each call.
	 */
	private MainActivity activity;

	/** Job 21: Moves menu → quick undo/redo panel; its undo button, slider and redo button scrub through the moves. */
	@Test
	public void quickUndoRedoPanel() throws Exception {
		// s0, s1 and s2 are the snapshots before any move and after each of the two taps; the
		// panel's buttons and slider are checked against them.
		startFreeCell();
		byte[] s0 = game().createSnapshot();
		tapCard(0);
		byte[] s1 = game().createSnapshot();
		tapCard(1);
		byte[] s2 = game().createSnapshot();
		assertFalse(Arrays.equals(s1, s2));

		AppHost.tapToolbar(activity.getPlayPage(), Command.MOVE_NO_COLLECT_MENU);
		AppHost.tapMenuItem(activity, Command.QUICK_UNDO_REDO);
		View page = activity.findViewById(com.telsafen.android.solitairelib.R.id.QuickMovesPage);
		View panel = activity.findViewById(com.telsafen.android.solitairelib.R.id.QuickUndoRedoPanel);
		assertEquals(View.VISIBLE, page.getVisibility());
		AppHost.screenshot(activity, "play_quick_undo_redo");
		// The buttons and slider are hit 10 pixels above the panel's bottom edge; x 5 is the left
		// button and the width less 5 is the right one.
		int y = panel.getHeight() - 10;
		AppHost.tap(panel, 5, y);                                  // undo button
		assertArrayEquals(s1, game().createSnapshot());
		// Dragging the slider from the middle to x 0 goes back past both moves, to s0.
		AppHost.touch(panel, MotionEvent.ACTION_DOWN, panel.getWidth() / 2f, y);    // slider to the left end
		AppHost.touch(panel, MotionEvent.ACTION_MOVE, 0, y);
		AppHost.touch(panel, MotionEvent.ACTION_UP, 0, y);
		assertArrayEquals(s0, game().createSnapshot());
		AppHost.tap(panel, panel.getWidth() - 5, y);               // redo button
		assertArrayEquals(s1, game().createSnapshot());
		// A click on the page itself, outside the panel, hides the page.
		page.performClick();                               // tap outside the panel
		assertEquals(View.INVISIBLE, page.getVisibility());
	}

	/** Job 22: set a bookmark (toast), move on, go back to it through the bookmark popup. */
	@Test
	public void bookmarks() throws Exception {
		startFreeCell();
		tapCard(0);
		// The position after one move is the one that gets bookmarked.
		byte[] marked = game().createSnapshot();
		AppHost.tapToolbar(activity.getPlayPage(), Command.MOVE_NO_COLLECT_MENU);
		AppHost.tapMenuItem(activity, Command.SET_BOOKMARK);
		assertEquals(activity.getString(com.telsafen.android.solitairelib.R.string.bookmark_was_set), ShadowToast.getTextOfLatestToast());
		tapCard(1);
		assertFalse(Arrays.equals(marked, game().createSnapshot()));
		AppHost.tapToolbar(activity.getPlayPage(), Command.MOVE_NO_COLLECT_MENU);
		AppHost.tapMenuItem(activity, Command.BACK_BOOKMARK);
		PopupContent popup = activity.popupLayer.getContent();
		assertTrue(popup instanceof com.telsafen.android.ui.popup.BookmarkSelectPopup);
		AppHost.screenshot(activity, "play_bookmarks");
		// The popup layer's content area is read through AppHost.field, and its centre is tapped.
		Rect rect = (Rect) AppHost.field(activity.popupLayer, "mContentRect");
		AppHost.tap(activity.popupLayer, rect.centerX(), rect.centerY());   // the preview
		PlayDealTest.settle(activity, game());
		assertArrayEquals(marked, game().createSnapshot());
	}

	/** Job 23: browse the available moves: hint toolbar, next, make the shown move, back. */
	@Test
	public void hints() throws Exception {
		startFreeCell();
		byte[] s0 = game().createSnapshot();
		AppHost.tapToolbar(activity.getPlayPage(), Command.MOVE_NO_COLLECT_MENU);
		AppHost.tapMenuItem(activity, Command.AVAILABLE);
		// In hint mode the toolbar holds exactly these four buttons, in this order.
		assertEquals(Arrays.asList(Command.AVAILABLE_BACK, Command.AVAILABLE_MOVE, Command.AVAILABLE_PREV, Command.AVAILABLE_NEXT),
				Arrays.asList(AppHost.toolbarButtons(activity.getPlayPage())));
		AppHost.tapToolbar(activity.getPlayPage(), Command.AVAILABLE_NEXT);
		AppHost.screenshot(activity, "play_hints");
		AppHost.tapToolbar(activity.getPlayPage(), Command.AVAILABLE_MOVE);
		PlayDealTest.settle(activity, game());
		assertFalse(Arrays.equals(s0, game().createSnapshot()));
		// Making the shown move ends hint mode, and the normal toolbar with Undo comes back.
		assertFalse(game().isAvailableMovesMode());
		assertTrue(Arrays.asList(AppHost.toolbarButtons(activity.getPlayPage())).contains(Command.UNDO));
	}

	/** Job 24: New game (question, a loss counted, another deal) and Restart (question, the same deal again). */
	@Test
	public void newDealAndRestart() throws Exception {
		startFreeCell();
		// Restart, confirmed with the dialog's positive button, must give back exactly this start
		// position.
		byte[] first = game().createSnapshot();
		tapCard(0);
		AppHost.tapToolbar(activity.getPlayPage(), Command.GAME_MENU);
		AppHost.tapMenuItem(activity, Command.RESTART);
		AppHost.pressButton(android.app.AlertDialog.BUTTON_POSITIVE);
		PlayDealTest.settle(activity, game());
		assertArrayEquals(first, game().createSnapshot());

		tapCard(0);
		AppHost.tapToolbar(activity.getPlayPage(), Command.GAME_MENU);
		AppHost.tapMenuItem(activity, Command.START);
		AppHost.pressButton(android.app.AlertDialog.BUTTON_POSITIVE);
		PlayDealTest.settle(activity, game());
		// Starting a new deal after a move records the current deal as lost for game 0x502, and
		// the new position differs from the first one.
		assertTrue(activity.getStorage().hasLost(0x502));
		assertFalse(Arrays.equals(first, game().createSnapshot()));
	}

	/** Job 25: the built-in FreeCell offers no redeal or shuffle; an own variant with one redeal redeals once, then says no more. */
	@Test
	public void redealOnlyWhereRulesAllow() throws Exception {
		startFreeCell();
		AppHost.tapToolbar(activity.getPlayPage(), Command.GAME_MENU);
		// Both checks read the Game menu's commands while it is open; onBackKey then closes the
		// popup.
		assertFalse(AppHost.menuCommands(activity).contains(Command.REDEAL));
		assertFalse(AppHost.menuCommands(activity).contains(Command.SHUFFLE));
		activity.popupLayer.onBackKey();
		AppHost.tapToolbar(activity.getPlayPage(), Command.MORE_MENU);
		AppHost.tapMenuItem(activity, Command.SELECT_GAME);
		AppHost.idle(600);

		// A FreeCell-type custom game with 4 free cells, 8 tableau piles and a Redeal field of 1;
		// setField is reached by reflection, then saveAsNew stores the game in the activity's
		// custom games.
		com.telsafen.android.custom.CustomGame custom = com.telsafen.android.custom.CustomGameType.FREECELL_TYPE.factory.create(activity);
		Method set = com.telsafen.android.custom.CustomGame.class.getDeclaredMethod("setField", String.class, int.class);
		set.setAccessible(true);
		set.invoke(custom, "FreecellCount", 4);
		set.invoke(custom, "TableauCount", 8);
		set.invoke(custom, "Redeal", 1);
		assertTrue(custom.saveAsNew(activity.customGames));
		activity.startGame(activity.customGames.getCustomGameByFileName(custom.getFileName()), false, false);
		// The wait ends once the play page shows a game whose id is 0x40000000 or more, unlike the
		// built-in 0x502, and that game has started.
		AppHost.waitFor(() -> activity.getPlayPage().getGameId() >= 0x40000000 && game().isStarted());
		PlayDealTest.settle(activity, game());
		AppHost.tapToolbar(activity.getPlayPage(), Command.GAME_MENU);
		AppHost.tapMenuItem(activity, Command.REDEAL);
		AppHost.pressButton(android.app.AlertDialog.BUTTON_POSITIVE);
		PlayDealTest.settle(activity, game());
		// redealCurrent counts the redeals made, so it is one after the first.
		assertEquals(1, game().redealCurrent);
		AppHost.idle(1000);
		// The title's timer text is read through AppHost.field; the assertion message shows that
		// text when it does not end with "[ 0 ]".
		assertTrue((String) AppHost.field(activity.getPlayPage().title, com.telsafen.android.ui.Title.class, "timer"),
				((String) AppHost.field(activity.getPlayPage().title, com.telsafen.android.ui.Title.class, "timer")).endsWith("[ 0 ]"));
		AppHost.screenshot(activity, "play_custom_redeal");
		AppHost.tapToolbar(activity.getPlayPage(), Command.GAME_MENU);
		AppHost.tapMenuItem(activity, Command.REDEAL);
		// With its one redeal used, a second Redeal shows an alert with the no_more_redeal text
		// instead of the confirmation question.
		assertEquals(activity.getString(com.telsafen.android.solitairelib.R.string.no_more_redeal),
				shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	/** Job 26: a move into a position without moves shows the dead-end menu; its Undo takes the move back. */
	@Test
	public void deadEnd() throws Exception {
		startFreeCell();
		// The prepared position replaces the deal; needCorrect and correctAndRedrawIfNeed lay it
		// out before the snapshot is taken.
		game().restoreUsingSnapshot(deadEndSnapshot());
		game().needCorrect();
		game().correctAndRedrawIfNeed();
		byte[] before = game().createSnapshot();
		tapCard(0);                                   // the last free cell takes the card: nothing moves any more
		assertFalse(Arrays.equals(before, game().createSnapshot()));
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView list = dialog.findViewById(com.telsafen.android.solitairelib.R.id.noMovesLeftList);
		// The dead-end list has four entries; the third one, index 2, must be Undo, and clicking
		// it closes the dialog and restores the position from before the tap.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(Command.UNDO, list.getAdapter().getItem(2));
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		AppHost.idle(0);
		PlayDealTest.settle(activity, game());
		assertFalse(dialog.isShowing());
		assertArrayEquals(before, game().createSnapshot());
	}

	/** Three free cells and all tableau tops of one colour, no ace open: one move is left (to the last free cell). */
	private byte[] deadEndSnapshot() {
		// Cards are coded as suit << 4 | rank, the layout demoSnapshot also writes; one gets suits
		// 0 and 1 from rank 2 up (24 cards), and rest gets the other 28, starting with the aces of
		// suits 0 and 1.
		GamePlay game = game();
		List<Integer> one = new ArrayList<>(), rest = new ArrayList<>();
		for (int suit = 0; suit < 4; suit++)
			for (int rank = 1; rank <= 13; rank++)
				(suit < 2 && rank > 1 ? one : rest).add(suit << 4 | rank);
		java.util.Map<Pile, List<Integer>> content = new java.util.HashMap<>();
		for (Pile p : game.piles)
			content.put(p, new ArrayList<>());
		Pile[] cells = game.groups[2].piles, tableau = game.groups[1].piles;
		// Cells 0 to 2 get ranks 2, 3 and 4 of suit 0; cell 3 stays empty.
		for (int i = 0; i < 3; i++)
			content.get(cells[i]).add(one.remove(0));
		// Rest fills piles 0 to 6 to four cards each (28 cards) and leaves pile 7 empty, so the
		// next loop finds nothing left; the aces of suits 0 and 1 lie at the bottom of pile 0.
		for (int i = 0; i < 8; i++) {
			List<Integer> pile = content.get(tableau[i]);
			while (pile.size() < 4 && !rest.isEmpty())
				pile.add(rest.remove(0));
		}
		for (int i = 0; !rest.isEmpty(); i++)
			content.get(tableau[i % 8]).add(rest.remove(0));
		// While more than 16 cards remain, each goes to pile size % 8, so ranks 5 to 9 of suit 0
		// go to piles 5, 4, 3, 2 and 1.
		while (one.size() > 16)
			content.get(tableau[one.size() % 8]).add(one.remove(0));
		// The last 16 go two per pile, each pair the same suit in rising rank: pile 0 gets suit
		// 0's ten and jack, pile 1 its queen and king, and piles 2 to 7 take suit 1's ranks 2 to
		// 13.
		for (int i = 0; i < 8; i++) {
			content.get(tableau[i]).add(one.remove(0));
			content.get(tableau[i]).add(one.remove(0));
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Each list ends with 127: the stock first, then every pile in game.piles order, then the
		// trash; each card byte is its code with 0x40 set.
		out.write(127);                                   // empty stock
		for (Pile p : game.piles) {
			for (int c : content.get(p))
				out.write(c | 0x40);
			out.write(127);
		}
		out.write(127);                                   // empty trash
		return out.toByteArray();
	}

	/** Job 27: winning shows the victory panel; its centre menu (no random game in this edition); "Start" deals anew. */
	@Test
	public void victory() throws Exception {
		startFreeCell();
		winDemoDeal();
		StatisticsView stats = statisticsView();
		assertEquals(View.VISIBLE, stats.getVisibility());
		assertTrue(stats.isVictory());
		assertEquals(2, activity.getStorage().getNextGameNumber(0x502));    // one game counted, as a win
		AppHost.screenshot(activity, "play_victory");

		// victoryMenu taps the panel's centre and returns the commands of the dialog it opens;
		// that dialog is dismissed before the panel is tapped again.
		List<Command> items = victoryMenu(stats);
		assertFalse(items.contains(Command.START_RANDOM));
		assertTrue(items.contains(Command.SELECT_GAME));
		assertTrue(items.contains(Command.CUSTOMIZE_POPUP));
		ShadowDialog.getLatestDialog().dismiss();

		tapPanel(stats, 0.95f);                          // right button: Start
		PlayDealTest.settle(activity, game());
		// Start hides the panel and deals anew, so the game no longer counts as won.
		assertNotEquals(View.VISIBLE, stats.getVisibility());
		assertFalse(game().isVictory());
	}

	/** Job 28: after two lost deals a victory offers them in the lost-deal chooser; Play restarts the chosen one. */
	@Test
	public void replayLostDeal() throws Exception {
		startFreeCell();
		byte[] lost = null;
		for (int n = 0; n < 2; n++) {                 // the demo's deal, then a deal of its own, each given up
			// The start pack is copied before the deal is given up, so after the loop lost holds
			// the second deal's cards, the ones Play picks.
			lost = game().pack.getStartPack().clone();
			tapCard(0);
			AppHost.tapToolbar(activity.getPlayPage(), Command.GAME_MENU);
			AppHost.tapMenuItem(activity, Command.START);
			AppHost.pressButton(android.app.AlertDialog.BUTTON_POSITIVE);
			PlayDealTest.settle(activity, game());
		}
		AppHost.idle(500);

		winDemoDeal();
		List<Command> items = victoryMenu(statisticsView());
		// The command's position in the victory menu is the index clicked in the list dialog; if
		// the command is missing, the assertion message shows the list.
		int i = items.indexOf(Command.RESTART_LOST);
		assertTrue(items.toString(), i >= 0);
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
		AppHost.idle(0);
		android.app.Dialog chooser = ShadowDialog.getLatestDialog();
		assertTrue(chooser.isShowing());
		// The Next button is shown because two lost deals are on offer.
		assertEquals(View.VISIBLE, chooser.findViewById(com.telsafen.android.solitairelib.R.id.SelectLost_Next).getVisibility());
		chooser.findViewById(com.telsafen.android.solitairelib.R.id.SelectLost_Play).performClick();   // the latest lost deal
		AppHost.idle(0);
		PlayDealTest.settle(activity, game());
		assertFalse(chooser.isShowing());
		assertArrayEquals(lost, game().pack.getStartPack());
		assertFalse(game().isVictory());
	}

	private StatisticsView statisticsView() {
		return activity.findViewById(com.telsafen.android.solitairelib.R.id.GameViewStatistics);
	}

	/** Taps the victory panel's button row at the given share of its width. */
	private void tapPanel(StatisticsView stats, float share) throws Exception {
		// The tap lands in the vertical middle of the button row, at share of the panel's width
		// from its left edge: 0.5 for the centre, 0.95 for the right button.
		android.graphics.RectF panel = (android.graphics.RectF) AppHost.field(stats, StatisticsView.class, "panelRect");
		float buttons = (float) AppHost.field(stats, StatisticsView.class, "buttonsHeight");
		AppHost.tap(stats, panel.left + panel.width() * share, panel.bottom - buttons / 2);
	}

	private List<Command> victoryMenu(StatisticsView stats) throws Exception {
		tapPanel(stats, 0.5f);
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<Command> items = new ArrayList<>();
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
			items.add((Command) dialog.getListView().getAdapter().getItem(i));
		return items;
	}

	/** Deals the deal of the built-in demo (Restart from the Game menu), plays the demo's moves, the last by a drag. */
	private void winDemoDeal() throws Exception {
		// One bit stack supplies the 52 start cards and then the moves, so demoDeal must read it
		// before the moves are read.
		BitStack demo = demoStack();
		assertTrue(game().pack.setStartPack(demoDeal(demo)));
		AppHost.tapToolbar(activity.getPlayPage(), Command.GAME_MENU);
		AppHost.tapMenuItem(activity, Command.RESTART);
		AppHost.pressButton(android.app.AlertDialog.BUTTON_POSITIVE);
		PlayDealTest.settle(activity, game());
		GamePlay game = game();
		List<Pile[]> moves = new ArrayList<>();
		// Each move is a pair of piles, source then target, read until the stack's flag is set.
		while (!demo.getFlag())
			moves.add(new Pile[]{demoPile(game, demo), demoPile(game, demo)});
		// All moves but the last are made directly with moveLastTo; the last one goes through the
		// view as a drag, after which the game must report a victory.
		for (Pile[] m : moves.subList(0, moves.size() - 1))
			m[0].moveLastTo(m[1]);
		game.needCorrect();
		game.correctAndRedrawIfNeed();
		Pile from = moves.get(moves.size() - 1)[0], to = moves.get(moves.size() - 1)[1];
		View view = game.getGameView();
		Rect a = from.cardBounds, b = to.cardBounds;
		// The drag grips the source pile 10 pixels above its bottom edge; since centerY minus half
		// the height is the top, the drop lands at the same offset below the target's top.
		AppHost.touch(view, MotionEvent.ACTION_DOWN, a.centerX(), a.bottom - 10);
		AppHost.touch(view, MotionEvent.ACTION_MOVE, (a.centerX() + b.centerX()) / 2f, (a.bottom + b.centerY()) / 2f);
		AppHost.touch(view, MotionEvent.ACTION_MOVE, b.centerX(), b.centerY() + (a.bottom - 10 - a.top) - (b.height() / 2f));
		AppHost.touch(view, MotionEvent.ACTION_UP, b.centerX(), b.centerY() + (a.bottom - 10 - a.top) - (b.height() / 2f));
		AppHost.idle(0);
		PlayDealTest.settle(activity, game());
		assertTrue(game.isVictory());
	}

	private static Pile demoPile(Game g, BitStack s) {
		// Reads a group index of indexSize bits, then a pile number of the group's numberSize
		// bits; for a group with numberSize 0, pile 0 is taken and no bits are read.
		PileGroup group = g.groups[s.getInt(g.indexSize)];
		return group.piles[group.numberSize > 0 ? s.getInt(group.numberSize) : 0];
	}

	/** Job 30: Game menu → Customize; a variant switched on, back, "apply now?" yes: the deal restarts, the title names it. */
	@Test
	public void customiseRules() throws Exception {
		startFreeCell();
		AppHost.tapToolbar(activity.getPlayPage(), Command.GAME_MENU);
		AppHost.tapMenuItem(activity, Command.CUSTOMIZATION);
		AppHost.idle(600);
		ListView list = activity.findViewById(com.telsafen.android.solitairelib.R.id.CustomizationPage_List);
		assertEquals(View.VISIBLE, ((View) list.getParent()).getVisibility());
		// The Two-redeal item is found by its adapter id, which equals
		// Customization.TWO_REDEAL.MASK; if no item matches, position stays -1.
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemId(i) == Customization.TWO_REDEAL.MASK)
				position = i;
		assertTrue(position >= 0);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, Customization.TWO_REDEAL.MASK);
		AppHost.idle(100);
		AppHost.screenshot(activity, "play_customisation");
		// Back from the customisation page asks whether to apply the change now; the positive
		// answer restarts the deal with the variant.
		activity.onBackPressed();
		AppHost.pressButton(android.app.AlertDialog.BUTTON_POSITIVE);
		AppHost.idle(600);
		PlayDealTest.settle(activity, game());
		// Both the stored built-in game and the running game carry the mask, and the game's name
		// includes the variant's title.
		assertEquals(Customization.TWO_REDEAL.MASK, activity.getBuiltinGames().getGameById(0x502).getCustomization());
		assertEquals(Customization.TWO_REDEAL.MASK, game().getCustomization());
		assertTrue(game().getGameName(), game().getGameName().contains(activity.getString(Customization.TWO_REDEAL.TITLE_ID)));
		assertSame(activity.getPlayPage().getPageView(), visiblePage());
	}

	private View visiblePage() {
		// Scans the page container's children and keeps the last visible one; returns null when
		// none is visible.
		android.view.ViewGroup pages = activity.findViewById(com.telsafen.android.solitairelib.R.id.Main_PageContainer);
		View top = null;
		for (int i = 0; i < pages.getChildCount(); i++)
			if (pages.getChildAt(i).getVisibility() == View.VISIBLE)
				top = pages.getChildAt(i);
		return top;
	}

	/** Job 31: a two-finger swipe to the left on the board runs its default command, Undo. */
	@Test
	public void swipeGesture() throws Exception {
		startFreeCell();
		byte[] before = game().createSnapshot();
		tapCard(0);
		assertFalse(Arrays.equals(before, game().createSnapshot()));
		View view = game().getGameView();
		float y = view.getHeight() * 0.8f;
		// The first finger goes down at x 500 alone, and the second joins at 600 as pointer index
		// 1. Both slide 300 pixels left, then the second finger lifts and the first follows.
		twoFingers(view, MotionEvent.ACTION_DOWN, 500, y, -1, 0);
		twoFingers(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500, y, 600, y);
		twoFingers(view, MotionEvent.ACTION_MOVE, 200, y, 300, y);
		twoFingers(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, y, 300, y);
		twoFingers(view, MotionEvent.ACTION_UP, 200, y, -1, 0);
		AppHost.idle(0);
		PlayDealTest.settle(activity, game());
		assertArrayEquals(before, game().createSnapshot());
		// For every command, getById must return that same constant from its id.
		for (Command command : Command.values()) // the gestures are stored by command id
			assertSame(command, Command.getById(command.id));
	}

	private static void twoFingers(View view, int action, float x0, float y0, float x1, float y1) {
		// A negative x1 means one finger; otherwise there are two pointers, with ids 0 and 1.
		int n = x1 < 0 ? 1 : 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = i == 0 ? y0 : y1;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now; after the pointer arrays come meta state and
		// button state 0, x and y precision 1, then device id, edge flags, source and flags, all
		// 0.
		MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Job 32: with "screen height in menu" on, More → screen height gives the board two thirds of the height and back. */
	@Test
	public void switchScreenHeight() throws Exception {
		activity = null;
		// The option runs after the activity starts but before FreeCell does, so the Portrait
		// height item is already in the More menu.
		startFreeCell(() -> activity.settings.set(Flag.PORTRAIT_HEIGHT_IN_MENU, true));
		View board = game().getGameView();
		int full = board.getHeight();
		AppHost.tapToolbar(activity.getPlayPage(), Command.MORE_MENU);
		AppHost.tapMenuItem(activity, Command.PORTRAIT_HEIGHT);
		AppHost.idle(100);
		assertTrue(activity.get(Flag.PORTRAIT_HEIGHT_2_3));
		// Two thirds uses integer arithmetic, so a height of 900 gives 600; a difference of up to
		// 4 pixels is accepted.
		assertTrue(board.getHeight() + " of " + full, Math.abs(board.getHeight() - full * 2 / 3) < 5);
		AppHost.screenshot(activity, "play_two_thirds");
		AppHost.tapToolbar(activity.getPlayPage(), Command.MORE_MENU);
		AppHost.tapMenuItem(activity, Command.PORTRAIT_HEIGHT);
		AppHost.idle(100);
		assertEquals(full, board.getHeight());
	}

	/** Job 33: More → random game; the only built-in game, FreeCell, is started again. */
	@Test
	public void randomGame() throws Exception {
		startFreeCell();
		AppHost.tapToolbar(activity.getPlayPage(), Command.MORE_MENU);
		AppHost.tapMenuItem(activity, Command.START_RANDOM);
		AppHost.idle(600);
		PlayDealTest.settle(activity, game());
		assertEquals(0x502, activity.getPlayPage().getGameId());
		assertSame(activity.getPlayPage().getPageView(), visiblePage());
		assertEquals(0x502, activity.settings.getCurrentGameId());
	}

	/** Job 34: More → select game returns to the select page and forgets the current game. */
	@Test
	public void backToGameSelection() throws Exception {
		startFreeCell();
		AppHost.tapToolbar(activity.getPlayPage(), Command.MORE_MENU);
		AppHost.tapMenuItem(activity, Command.SELECT_GAME);
		AppHost.idle(600);
		assertSame(activity.findViewById(com.telsafen.android.solitairesingle.R.id.SelectPage_AllGamesGrid).getRootView(),
				visiblePage().getRootView());
		assertTrue(visiblePage().findViewById(com.telsafen.android.solitairesingle.R.id.SelectPage_AllGamesGrid) != null);
		// Going back to game selection clears the current game id to -1.
		assertEquals(-1, activity.settings.getCurrentGameId());
	}

	/** Job 35: More → demo plays the built-in demo on the demo page; pause and back return to the deal. */
	@Test
	public void demo() throws Exception {
		startFreeCell();
		AppHost.tapToolbar(activity.getPlayPage(), Command.MORE_MENU);
		AppHost.tapMenuItem(activity, Command.DEMO);
		// The demo page is read from GameActivity through AppHost.field.
		DemoPage page = (DemoPage) AppHost.field(activity, com.telsafen.android.ui.GameActivity.class, "demoPage");
		AppHost.waitFor(() -> page.getGame() != null && visiblePage() == page.getPageView());
		Demo demo = (Demo) page.getGame();
		// Waits until the demo has put at least four cards on the foundations, so play is under
		// way before the speed changes.
		AppHost.waitFor(() -> foundationCards(demo) >= 4);
		AppHost.screenshot(activity, "play_demo");
		int speed = activity.get(com.telsafen.android.settings.IntKey.DEMO_SPEED);
		AppHost.tapToolbar(page, Command.DEMO_FAST);
		// Demo fast lowers the DEMO_SPEED setting by one.
		assertEquals(speed - 1, activity.get(com.telsafen.android.settings.IntKey.DEMO_SPEED));
		// Counts moves over ten seconds at the new speed; after a quick pause and resume, a second
		// count must be within one of this one.
		int moves = demoMoves(demo, 10000);
		AppHost.tapToolbar(page, Command.DEMO_PAUSE);
		byte[] paused = demoSnapshot(demo);
		// Ten seconds of pause leave every pile's size and top card unchanged.
		AppHost.idle(10000);
		assertArrayEquals(paused, demoSnapshot(demo));
		// a quick pause and resume leaves one chain of steps: the demo goes on at its pace
		AppHost.tapToolbar(page, Command.DEMO_RESUME);
		AppHost.tapToolbar(page, Command.DEMO_PAUSE);
		AppHost.tapToolbar(page, Command.DEMO_RESUME);
		assertEquals(moves, demoMoves(demo, 10000), 1);
		AppHost.tapToolbar(page, Command.DEMO_BACK);
		AppHost.idle(600);
		assertSame(activity.getPlayPage().getPageView(), visiblePage());
	}

	/** The number of moves the demo makes within ms milliseconds. */
	private static int demoMoves(Game game, int ms) {
		// Polls every 100 ms, 100 times for 10000 ms, counting each poll whose pile summary
		// differs from the previous one, so two moves within one poll count once.
		int moves = 0;
		byte[] last = demoSnapshot(game);
		for (int t = 0; t < ms; t += 100) {
			AppHost.idle(100);
			byte[] now = demoSnapshot(game);
			if (!Arrays.equals(last, now))
				moves++;
			last = now;
		}
		return moves;
	}

	private static byte[] demoSnapshot(Game game) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// For each pile, writes its size and then, if it has one, its top card as suit << 4 |
		// rank.
		for (Pile p : game.piles) {
			out.write(p.size());
			Card c = p.lastCard();
			if (c != null)
				out.write(c.suit << 4 | c.rank);
		}
		return out.toByteArray();
	}

	private static int foundationCards(Game game) {
		int n = 0;
		for (Pile p : game.foundations)
			n += p.size();
		return n;
	}

	// ---- helpers ----

	/** Taps the last card of tableau pile n: the game moves it where it fits best. */
	private void tapCard(int n) {
		Pile pile = game().groups[1].piles[n];
		// Taps 10 pixels above the bottom of the pile's card bounds.
		Rect r = pile.cardBounds;
		AppHost.tap(game().getGameView(), r.centerX(), r.bottom - 10);
		PlayDealTest.settle(activity, game());
	}

	private void startFreeCell() throws Exception {
		startFreeCell(() -> {});
	}

	private void startFreeCell(Runnable options) throws Exception {
		activity = AppHost.startQuiet();
		// Options run before FreeCell starts, so the settings they change already apply to the
		// first deal.
		options.run();
		// card moves without animation: the game's own option, so each move ends at once
		activity.settings.set(Flag.ANIMATION, false);
		AppHost.startFreeCell(activity);
		AppHost.waitFor(() -> game().isStarted());
		PlayDealTest.settle(activity, game());
		// the same cards every time: the deal of the built-in demo, without autoplay (one tap, one move)
		activity.settings.set(com.telsafen.android.settings.EnumKey.AUTOPLAY, 0);
		// The demo's start cards replace the deal, and restart deals them.
		assertTrue(game().pack.setStartPack(demoDeal(demoStack())));
		game().restart();
		PlayDealTest.settle(activity, game());
	}

	private BitStack demoStack() throws Exception {
		BitStack demo = activity.getBuiltinGames().getGameById(0x502).getDemoStack(activity);
		// ResetPos rewinds the stack, so demoDeal reads the start cards from the beginning.
		demo.ResetPos();
		return demo;
	}

	private static byte[] demoDeal(BitStack demo) {
		byte[] start = new byte[52];
		for (int i = 0; i < start.length; i++)
			start[i] = (byte) (demo.getInt(2) << 4 | demo.getInt(4));
		return start;
	}

	private GamePlay game() {
		// Read anew on each call, since a restart, a redeal or a custom game can put another game
		// on the play page.
		return (GamePlay) activity.getPlayPage().getGame();
	}
}
