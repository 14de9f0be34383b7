package com.telsafen.android.solitaires;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;
import com.telsafen.android.solitairesingle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Playing a FreeCell deal through the views: select page, board, toolbar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayDealTest {
	// group indexes of the built-in FreeCell (0x502)
	static final int FOUNDATIONS = 0, TABLEAU = 1, CELLS = 2;

	@Test
	public void playDealFromSelectPage() throws Exception {
		MainActivity activity = AppHost.start(null).get();

		startFromGrid(activity, Command.START);
		GamePlay game = (GamePlay) activity.getPlayPage().getGame();
		assertTrue(game.isDeal());
		dealt(activity);
		int cards = 0;
		for (Pile p : game.piles) cards += p.size();
		// Whatever the deal, all 52 cards are somewhere in game.piles: none left in the pack or
		// elsewhere.
		assertEquals(52, cards);
		AppHost.screenshot(activity, "play_dealt");
		// deals are random: a position without automatic moves after the two moves below
		Pile[] t = game.groups[TABLEAU].piles;
		// rest leaves no pile empty, so the two moves below have no empty target.
		arrange(game, new Pile[]{t[2], t[3], t[4], t[5], t[6], t[7]}, t[0], "KS QH", t[1], "KC 9D");
		// Taken after arrange, which reset the moves, so two undos must give exactly these bytes.
		byte[] dealt = game.createSnapshot();

		// drag the top card of tableau 0 onto free cell 0
		Pile from = t[0], cell = game.groups[CELLS].piles[0];
		Card card = from.lastCard();
		drag(activity, game, card, cell);
		assertSame(card, cell.lastCard());

		// tap the top card of tableau 1: it goes to some other pile
		Card second = t[1].lastCard();
		tapCard(activity, game, second);
		// Only that it left; where it went is up to the game.
		assertNotSame(second, t[1].lastCard());
		AppHost.screenshot(activity, "play_moved");

		// undo twice from the toolbar: the position before the moves is back
		AppHost.tapToolbar(activity.getPlayPage(), Command.UNDO);
		settle(activity, game);
		AppHost.tapToolbar(activity.getPlayPage(), Command.UNDO);
		settle(activity, game);
		assertArrayEquals(dealt, game.createSnapshot());
		// Redo replays only the first undone move, the drag to the free cell.
		AppHost.tapToolbar(activity.getPlayPage(), Command.REDO);
		settle(activity, game);
		assertSame(card, cell.lastCard());
		byte[] played = game.createSnapshot();

		// leave to the select page (back twice) and come back: the deal goes on
		activity.onBackPressed();
		// With "double back to exit" on, the first back only warns (see
		// backTwiceLeavesTheDealAndBackAgainExits).
		activity.onBackPressed();
		AppHost.idle(1000);
		assertNotSame(activity.getPlayPage(), AppHost.currentPage(activity));
		activity.settings.set(com.telsafen.android.settings.EnumKey.GAME_ITEM_CLICK, 1); // a tap starts, no menu
		GridView grid = activity.findViewById(R.id.SelectPage_AllGamesGrid);
		// Item 0 of the grid is taken to be FreeCell, the game played here.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		AppHost.idle(1000);
		assertSame(activity.getPlayPage(), AppHost.currentPage(activity));
		// The same GamePlay object comes back, not a new deal of the same game.
		assertSame(game, activity.getPlayPage().getGame());
		assertArrayEquals(played, game.createSnapshot());
		AppHost.screenshot(activity, "play_resumed");
	}

	@Test
	public void resumeLastDealOnStartAfterLeaving() throws Exception {
		ActivityController<MainActivity> first = AppHost.start(null);
		MainActivity activity = first.get();
		GamePlay game = playing(activity);
		Pile[] t = game.groups[TABLEAU].piles;
		arrange(game, new Pile[]{t[0], t[1], t[2], t[4], t[5], t[6], t[7]}, t[3], "KS QH"); // no automatic moves after
		byte[] before = game.createSnapshot();
		drag(activity, game, t[3].lastCard(), game.groups[CELLS].piles[0]);
		byte[] played = game.createSnapshot();

		// Saving happens on pause/stop. The state must be stored before destroy, or the new start
		// below has nothing to show.
		first.pause().stop(); // home: the deal is saved
		assertNotNull(activity.getStorage().loadState(0x502));
		first.destroy();

		// A fresh activity with no saved instance state: only the stored deal can bring the
		// position back.
		MainActivity second = AppHost.start(null).get(); // a new start shows the saved deal
		AppHost.idle(1000);
		assertSame(second.getPlayPage(), AppHost.currentPage(second));
		GamePlay resumed = (GamePlay) second.getPlayPage().getGame();
		assertArrayEquals(played, resumed.createSnapshot());
		AppHost.screenshot(second, "play_resumed_on_start");
		// One undo from the restored position gives the one before the drag, so the move history
		// was stored with the deal.
		AppHost.tapToolbar(second.getPlayPage(), Command.UNDO); // the moves were kept too
		settle(second, resumed);
		assertArrayEquals(before, resumed.createSnapshot());
	}

	@Test
	public void backTwiceLeavesTheDealAndBackAgainExits() throws Exception {
		MainActivity activity = AppHost.start(null).get();
		activity.settings.set(com.telsafen.android.settings.Flag.CARDS_SETTINGS_SHOWN, true); // no cards page comes over a page later
		GamePlay game = playing(activity);

		String pressAgain = activity.getString(com.telsafen.android.solitairelib.R.string.press_again_to_exit);
		activity.onBackPressed();
		assertEquals(pressAgain, ShadowToast.getTextOfLatestToast());
		assertSame(activity.getPlayPage(), AppHost.currentPage(activity));
		// Cleared so the next assertion sees only a toast raised after the move.
		ShadowToast.reset();
		tapCard(activity, game, game.groups[TABLEAU].piles[0].lastCard()); // a move in between: the next back warns again
		activity.onBackPressed();
		assertEquals(pressAgain, ShadowToast.getTextOfLatestToast());
		assertSame(activity.getPlayPage(), AppHost.currentPage(activity));
		activity.onBackPressed();
		AppHost.idle(1000);
		assertNotSame(activity.getPlayPage(), AppHost.currentPage(activity));
		// Leaving the deal clears the current game (a negative id).
		assertTrue(activity.settings.getCurrentGameId() < 0);

		startFromGrid(activity, Command.RESUME_GAME); // without "double back to exit" one back leaves
		AppHost.idle(1000);
		// Switched off only after the game is back, so this one back must leave at once.
		activity.settings.set(com.telsafen.android.settings.Flag.DOUBLE_BACK_TO_EXIT, false);
		activity.onBackPressed();
		AppHost.idle(1000);
		assertNotSame(activity.getPlayPage(), AppHost.currentPage(activity));
		// Leaving the deal does not close the app; only a back on the select page does.
		assertFalse(activity.isFinishing());
		activity.onBackPressed(); // back on the select page closes the app
		assertTrue(activity.isFinishing());
	}

	@Test
	public void toolbarAndMenuPopups() throws Exception {
		MainActivity activity = AppHost.start(null).get();
		playing(activity);

		AppHost.tapToolbar(activity.getPlayPage(), Command.GAME_MENU);
		assertEquals(View.VISIBLE, activity.popupLayer.getVisibility());
		assertTrue(AppHost.menuCommands(activity).contains(Command.RESTART));
		activity.popupLayer.clearAnimation(); // the host draws no frames of its own: the show animation would stay at alpha 0
		AppHost.screenshot(activity, "play_game_menu");
		activity.onBackPressed(); // back closes the popup, not the deal
		AppHost.idle(1000);
		assertNull(activity.popupLayer.getContent());
		assertSame(activity.getPlayPage(), AppHost.currentPage(activity));

		// The menu key opens a different menu from the toolbar's Game menu.
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MENU));
		assertTrue(AppHost.menuCommands(activity).containsAll(Arrays.asList(Command.SELECT_GAME, Command.START_RANDOM, Command.RULES, Command.DEMO)));
	}

	@Test
	public void dragASeriesAndChooseHowMany() throws Exception {
		MainActivity activity = AppHost.start(null).get();
		GamePlay game = playing(activity);
		Pile[] t = game.groups[TABLEAU].piles;
		// t[7] is named with an empty string and is not in rest, so it stays empty; the four free
		// cells are empty too.
		arrange(game, new Pile[]{t[2], t[3], t[4], t[5], t[6]}, t[0], "TS 9H 8C", t[1], "JD", t[7], "");

		// Grabbing the bottom card of the series (index 0) drags all three cards.
		drag(activity, game, t[0].getCard(0), t[1]); // three cards at once through the free cells
		assertEquals("JD TS 9H 8C", cards(t[1]));
		assertEquals(0, t[0].size());
		// The cells hold nothing after the move, so no card was left in them on the way.
		assertEquals(0, game.groups[CELLS].piles[0].size());

		// getCard(2) of "JD TS 9H 8C" is 9H, so two cards are dragged. An empty target asks how
		// many to move.
		drag(activity, game, t[1].getCard(2), t[7]); // onto an empty pile: how many?
		assertTrue(activity.popupLayer.getContent() instanceof com.telsafen.android.ui.popup.MoveSelectPopup);
		activity.popupLayer.clearAnimation();
		AppHost.screenshot(activity, "play_move_select");
		// Variant 1 moves both cards, as the assertions below show.
		tapMoveVariant(activity, 1);
		settle(activity, game);
		assertEquals("9H 8C", cards(t[7]));
		assertEquals("JD TS", cards(t[1]));
	}

	@Test
	public void dragFromBetweenTwoPilesTakesTheNearer() throws Exception {
		MainActivity activity = AppHost.start(null).get();
		GamePlay game = playing(activity);
		Pile[] t = game.groups[TABLEAU].piles;
		arrange(game, new Pile[]{t[2], t[3], t[4], t[5], t[6], t[7]}, t[0], "KS QH", t[1], "KC 9D");
		Pile cell = game.groups[CELLS].piles[0];
		int x = t[1].cardBounds.left + 10, y = t[1].cardBounds.bottom + 3; // just below pile 1, farther from pile 0
		drag(activity, game, x, y, cell);
		assertEquals("9D", cards(cell));
	}

	@Test
	public void showAWholePile() throws Exception {
		MainActivity activity = AppHost.start(null).get();
		GamePlay game = playing(activity);
		Pile pile = game.groups[TABLEAU].piles[0];
		// rest is the one pile, so it takes all 51 other cards and every other pile is empty.
		arrange(game, new Pile[]{pile}, game.groups[TABLEAU].piles[1], "KC"); // 51 cards: the pile is pressed together
		assertTrue(pile.isExpandable);
		Card card = pile.getCard(0);
		// The centre of the visible part of the bottom card, the part not covered by the cards
		// above it.
		int x = card.getVisibleCenterX(game.getCardData()), y = card.getVisibleCenterY(game.getCardData());
		byte[] before = game.createSnapshot();

		AppHost.touch(game.gameView, MotionEvent.ACTION_DOWN, x, y); // long press in tapping mode
		// 800 ms between down and up is held to count as a long press, not a tap.
		AppHost.idle(800);
		AppHost.touch(game.gameView, MotionEvent.ACTION_UP, x, y);
		assertTrue(activity.popupLayer.getContent() instanceof com.telsafen.android.ui.popup.ShowPilePopup);
		AppHost.screenshot(activity, "play_show_pile");
		activity.onBackPressed();
		AppHost.idle(1000);
		assertNull(activity.popupLayer.getContent());
		// Showing the pile leaves the position as it was.
		assertArrayEquals(before, game.createSnapshot());

		activity.settings.set(com.telsafen.android.settings.Flag.MOVE_BY_TAPPING, false); // a tap shows it then
		AppHost.tap(game.gameView, x, y);
		assertTrue(activity.popupLayer.getContent() instanceof com.telsafen.android.ui.popup.ShowPilePopup);
		assertArrayEquals(before, game.createSnapshot());
	}

	@Test
	public void autoplayAfterAMoveAndUndoTakesItBack() throws Exception {
		MainActivity activity = AppHost.start(null).get();
		GamePlay game = playing(activity);
		Pile[] t = game.groups[TABLEAU].piles;
		// 5H lies on top of AS and 2S. Moving it away frees both for the foundations.
		arrange(game, new Pile[]{t[2], t[3], t[4], t[5], t[6], t[7]}, t[0], "2S AS 5H", t[1], "KC");
		byte[] before = game.createSnapshot();

		drag(activity, game, t[0].lastCard(), game.groups[CELLS].piles[0]);
		assertEquals(0, t[0].size()); // the ace and the two went up by themselves
		// The four foundations are joined so the check does not depend on which one took the
		// spades.
		assertEquals("AS 2S", cards(game.groups[FOUNDATIONS].piles[0]) + cards(game.groups[FOUNDATIONS].piles[1]) + cards(game.groups[FOUNDATIONS].piles[2]) + cards(game.groups[FOUNDATIONS].piles[3]));

		AppHost.tapToolbar(activity.getPlayPage(), Command.UNDO); // the automatic moves are a move of their own
		settle(activity, game);
		// The first undo takes back only the automatic moves; the drag stays.
		assertEquals("2S AS", cards(t[0]));
		assertEquals("5H", cards(game.groups[CELLS].piles[0]));
		AppHost.tapToolbar(activity.getPlayPage(), Command.UNDO);
		settle(activity, game);
		assertArrayEquals(before, game.createSnapshot());

		// the last blocked cards: a move starts the finishing collect (through an empty pile)
		Pile[] f = game.groups[FOUNDATIONS].piles;
		// rest is empty, so the named piles must hold all 52 cards (10 + 13 * 3 + 2 + 1 = 52). A
		// card left over would divide by zero in arrange.
		arrange(game, new Pile[0], f[0], "AS 2S 3S 4S 5S 6S 7S 8S 9S TS",
				f[1], "AC 2C 3C 4C 5C 6C 7C 8C 9C TC JC QC KC", f[2], "AD 2D 3D 4D 5D 6D 7D 8D 9D TD JD QD KD",
				f[3], "AH 2H 3H 4H 5H 6H 7H 8H 9H TH JH QH KH", t[0], "JS KS", t[1], "QS");
		drag(activity, game, t[1].lastCard(), t[2]);
		assertTrue(game.isVictory());
	}

	@Test
	public void collectAllToFoundations() throws Exception {
		MainActivity activity = AppHost.start(null).get();
		GamePlay game = playing(activity);
		Pile[] t = game.groups[TABLEAU].piles;
		// All 52 cards are named, with each ace on top of its pile, so COLLECT can take every suit
		// up in order.
		arrange(game, new Pile[0],
				t[0], "KS QS JS TS 9S 8S 7S 6S 5S 4S 3S 2S AS",
				t[1], "KC QC JC TC 9C 8C 7C 6C 5C 4C 3C 2C AC",
				t[2], "KD QD JD TD 9D 8D 7D 6D 5D 4D 3D 2D AD",
				t[3], "KH QH JH TH 9H 8H 7H 6H 5H 4H 3H 2H AH");

		AppHost.tapToolbar(activity.getPlayPage(), Command.COLLECT);
		settle(activity, game);
		for (Pile f : game.groups[FOUNDATIONS].piles) assertEquals(13, f.size());
		assertTrue(game.isVictory());
		AppHost.idle(3000);
		AppHost.screenshot(activity, "play_collected");

		// the victory panel's Exit (its left button) closes the app (job 7)
		com.telsafen.android.ui.StatisticsView panel = game.getStatisticsView();
		// panelRect is private, so it is read by reflection.
		android.graphics.RectF rect = (android.graphics.RectF) AppHost.field(panel, "panelRect");
		// 20 px inside the panel's bottom-left corner, on the left button.
		AppHost.touch(panel, MotionEvent.ACTION_DOWN, (int) rect.left + 20, (int) rect.bottom - 20);
		AppHost.touch(panel, MotionEvent.ACTION_UP, (int) rect.left + 20, (int) rect.bottom - 20);
		assertTrue(activity.isFinishing());
	}

	// ---- helpers: the user's input through the views ----

	/** Starts the FreeCell deal from the select page, ends its deal animation and closes the cards page shown once. */
	static GamePlay playing(MainActivity activity) throws Exception {
		startFromGrid(activity, Command.START);
		return dealt(activity);
	}

	/** Ends the deal animation of the shown game by a tap and closes the cards page shown once after the first deal. */
	static GamePlay dealt(MainActivity activity) throws Exception {
		GamePlay game = (GamePlay) activity.getPlayPage().getGame();
		AppHost.tap(game.gameView, game.screen.centerX(), game.screen.centerY()); // a tap ends the deal animation
		settle(activity, game);
		// The cards page comes over the play page only once, after the first deal; back closes it.
		if (AppHost.currentPage(activity) != activity.getPlayPage()) {
			activity.onBackPressed();
			AppHost.idle(1000);
		}
		assertSame(activity.getPlayPage(), AppHost.currentPage(activity));
		return game;
	}

	/**
	 * A card code is a rank letter and a suit letter. RANKS index + 1 is the rank (1 to 13) and
	 * the SUITS index is the suit (0 to 3): "TS" is rank 10, suit 0.
	 */
	static final String RANKS = "A23456789TJQK", SUITS = "SCDH";

	static String cards(CardList list) {
		StringBuilder b = new StringBuilder();
		// The reverse of the codes arrange reads, joined by single spaces.
		for (Card c : list) b.append(b.length() > 0 ? " " : "").append(RANKS.charAt(c.rank - 1)).append(SUITS.charAt(c.suit));
		return b.toString();
	}

	/** Sets a position before the first move with CardList moves: the named piles get the cards given (bottom first),
	 * the other cards go to the rest piles (low ranks at the bottom), everything else is empty. */
	static void arrange(Game game, Pile[] rest, Object... pileCards) {
		CardList pool = new CardList();
		// Every card, from the piles and from the pack, is gathered first, so each card is placed
		// exactly once below.
		for (Pile p : game.piles) pool.append(p.removeLast(p.size()));
		pool.append(game.pack.removeLast(game.pack.size()));
		// pileCards alternates Pile and String. An odd last element is ignored.
		CardList[] tops = new CardList[pileCards.length / 2];
		for (int i = 0; i < tops.length; i++) {
			tops[i] = new CardList();
			// "".split(" ") gives one empty code, which is skipped, so "" leaves the pile empty.
			for (String code : ((String) pileCards[2 * i + 1]).split(" "))
				if (!code.isEmpty())
					tops[i].append(pool.removeCardBy(RANKS.indexOf(code.charAt(0)) + 1, SUITS.indexOf(code.charAt(1))));
		}
		int n = 0;
		// Rank-major order with round-robin piles puts low ranks at the bottom. With three rest
		// piles the aces go to piles 0, 1, 2, 0 and the twos start at pile 1.
		for (int rank = 1; rank <= 13; rank++)
			for (int suit = 0; suit < 4; suit++) {
				Card c = pool.removeCardBy(rank, suit);
				// rest.length 0 throws ArithmeticException here if any card is left, so an empty
				// rest needs all 52 cards named.
				if (c != null) rest[n++ % rest.length].append(c);
			}
		// Named cards go on last, so a pile that is both named and in rest has its named cards on
		// top.
		for (int i = 0; i < tops.length; i++) ((Pile) pileCards[2 * i]).append(tops[i]);
		for (Pile p : game.piles)
			for (Card c : p) { c.isOpened = true; c.isMarked = c.isLocked = false; }
		((GamePlay) game).moves.reset();
		// Lays the piles out again so cardBounds and the card positions used by taps and drags
		// match the new cards.
		game.needCorrect();
		game.correctAndRedrawIfNeed();
	}

	/** Taps the n-th variant of the shown move select popup (one line). */
	static void tapMoveVariant(MainActivity activity, int n) throws Exception {
		Object popup = activity.popupLayer.getContent();
		// mCellWidth and mLineHeight are private popup fields, read by reflection. Variant n is
		// the n-th cell of the first line.
		int width = (Integer) AppHost.field(popup, "mCellWidth");
		int height = ((int[]) AppHost.field(popup, "mLineHeight"))[0];
		AppHost.tapPopup(activity, n * width + width / 2, height / 2);
	}

	/** Taps the game on the "All games" grid and the given item of its menu (GAME_ITEM_CLICK default: menu). */
	static void startFromGrid(MainActivity activity, Command command) {
		GridView grid = activity.findViewById(R.id.SelectPage_AllGamesGrid);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		// Gives the game's menu time to open before an item is chosen.
		AppHost.idle(100);
		AppHost.chooseInGameMenu(command);
		AppHost.waitFor(() -> activity.getPlayPage() != null && activity.getPlayPage().getGame() != null
				&& activity.getPlayPage().getGameView().getVisibility() == View.VISIBLE);
	}

	/** Draws frames (as the display does) until the game has no deal and no animation. */
	static void settle(MainActivity activity, Game game) {
		View root = activity.getWindow().getDecorView();
		// At least 1 px each way: Bitmap.createBitmap throws on a zero width or height, which the
		// root has before layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Fails after 30 s rather than hang on an animation that never ends.
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		// Three quiet frames in a row are required, so a single quiet frame between two animation
		// steps does not end the wait.
		while (quiet < 3) {
			assertTrue("animation does not end", System.currentTimeMillis() < end);
			root.draw(canvas);
			AppHost.idle(16);
			quiet = (game.isDeal() || game.isAnimationNow()) ? 0 : quiet + 1;
		}
	}

	static void tapCard(MainActivity activity, Game game, Card card) {
		AppHost.tap(game.gameView, card.getVisibleCenterX(game.getCardData()), card.getVisibleCenterY(game.getCardData()));
		settle(activity, game);
	}

	static void drag(MainActivity activity, Game game, Card card, Pile to) {
		drag(activity, game, card.getVisibleCenterX(game.getCardData()), card.getVisibleCenterY(game.getCardData()), to);
	}

	static void drag(MainActivity activity, Game game, int x, int y, Pile to) {
		// The drop point is half a card height below the centre of the target's cardBounds.
		int tx = to.cardBounds.centerX(), ty = to.cardBounds.centerY() + game.getCardData().height / 2;
		AppHost.touch(game.gameView, MotionEvent.ACTION_DOWN, x, y);
		// Five even steps: from x = 100 to tx = 200 the moves go through 120, 140, 160, 180, 200.
		for (int i = 1; i <= 5; i++)
			AppHost.touch(game.gameView, MotionEvent.ACTION_MOVE, x + (tx - x) * i / 5, y + (ty - y) * i / 5);
		AppHost.touch(game.gameView, MotionEvent.ACTION_UP, tx, ty);
		settle(activity, game);
	}
}
