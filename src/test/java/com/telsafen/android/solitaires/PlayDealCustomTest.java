/*
 * Opens custom games of several rule types the way a file from another app arrives, then checks
 * the first moves in each. openCustomGame builds the game through the CustomGame writer, which it
 * reaches by reflection. It saves the data as a file in the cache directory, closes that first
 * activity and starts a new one with an ACTION_VIEW intent for the file. Each test then picks
 * piles from the dealt game's groups, places known cards with putOnTop, and drives taps through
 * AppHost and PlayDealTest's helpers.
 */
package com.telsafen.android.solitaires;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.telsafen.android.custom.CustomGame;
import com.telsafen.android.custom.CustomGameType;
import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/** Deals of other rule types, reached as the user does: a custom game file opened from another app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayDealCustomTest {
	@Test
	public void dealFromTheStock() throws Exception {
		// A Klondike-type game with a waste pile and seven tableau piles of three cards each; the
		// fields go to setField as name, value pairs.
		MainActivity activity = openCustomGame(CustomGameType.KLONDIKE_TYPE, "Waste", 1, "TableauCount", 7, "TableauStartSize", 3);
		GamePlay game = (GamePlay) activity.getPlayPage().getGame();
		assertTrue(game instanceof GamePlay_Type0);
		// Group 2 is taken as the waste; the isPackPile assertion confirms this before the pack is
		// tapped.
		Pile waste = game.groups[2].piles[0];
		assertTrue(waste.group.isPackPile);
		putOnTop(game, game.pack, "KS"); // deals are random: a card that does not go on by itself
		int stock = game.pack.size();
		assertTrue(stock > 0);

		// One tap on the pack's centre must move exactly one card, the king put on top, to the
		// waste face up; settle waits for the move to end before the sizes are counted.
		AppHost.tap(game.gameView, game.pack.bounds.centerX(), game.pack.bounds.centerY());
		PlayDealTest.settle(activity, game);
		assertEquals(stock - 1, game.pack.size());
		assertEquals(1, waste.size());
		assertEquals("KS", PlayDealTest.cards(waste));
		assertTrue(waste.lastCard().isOpened);
		AppHost.screenshot(activity, "custom_klondike_stock");
	}

	@Test
	public void removePairsInPyramid() throws Exception {
		MainActivity activity = openCustomGame(CustomGameType.PYRAMID_TYPE, "Waste", 1);
		GamePlay game = (GamePlay) activity.getPlayPage().getGame();
		assertTrue(game instanceof GamePlay_Type1);
		Pile[] bottom = game.groups[5].piles; // the free row of the pyramid
		putOnTop(game, bottom[0], "8S");
		putOnTop(game, bottom[1], "5H");
		putOnTop(game, bottom[2], "KD");

		PlayDealTest.tapCard(activity, game, bottom[0].lastCard()); // 8 + 5: marked, then both go
		assertEquals(0, game.trash.size());
		PlayDealTest.tapCard(activity, game, bottom[1].lastCard());
		PlayDealTest.tapCard(activity, game, bottom[2].lastCard()); // a king goes alone
		// The trash lists its cards bottom first, so this order shows the pair leaving before the
		// king.
		assertEquals("8S 5H KD", PlayDealTest.cards(game.trash));
		assertEquals(0, bottom[0].size() + bottom[1].size() + bottom[2].size());
		AppHost.screenshot(activity, "custom_pyramid");
	}

	@Test
	public void pyramidTallerThanWideLiesAsItsRows() throws Exception {
		// Two pyramids of width 6 are opened one after the other, first 6 rows high and then 8;
		// their pile positions, as text, must match exactly.
		String square = pileBounds(openCustomGame(CustomGameType.PYRAMID_TYPE, "FigureWidth", 6, "FigureHeight", 6));
		// a height over the width: the pyramid keeps its 6 rows, in the same place
		assertEquals(square, pileBounds(openCustomGame(CustomGameType.PYRAMID_TYPE, "FigureWidth", 6, "FigureHeight", 8)));
	}

	@Test
	public void tapToFoundationInGolf() throws Exception {
		MainActivity activity = openCustomGame(CustomGameType.GOLF_TYPE, "Waste", 1, "TableauCount", 7, "TableauStartSize", 3);
		GamePlay game = (GamePlay) activity.getPlayPage().getGame();
		assertTrue(game instanceof GamePlay_Type2);
		// Group 0 is taken as the foundation and group 1 as the tableau; with a five on the
		// foundation and a six on the pile, one tap must move the six across.
		Pile foundation = game.groups[0].piles[0], pile = game.groups[1].piles[0];
		putOnTop(game, foundation, "5H");
		putOnTop(game, pile, "6S");

		PlayDealTest.tapCard(activity, game, pile.lastCard());
		// Only the last two characters are compared, because the foundation can hold other cards
		// under the placed five and six.
		assertEquals("6S", PlayDealTest.cards(foundation).substring(PlayDealTest.cards(foundation).length() - 2));
		// The pile was dealt with three cards, so it keeps two after giving up its top.
		assertEquals(2, pile.size());
		AppHost.screenshot(activity, "custom_golf");
	}

	@Test
	public void retinueDealtToItsStartIsOpen() throws Exception {
		MainActivity activity = openCustomGame(CustomGameType.RETINUE_OF_KING, "RetinueType", 0);
		GamePlay game = (GamePlay) activity.getPlayPage().getGame();
		// Deal animation is switched off before start(), so the new deal is not animated when its
		// cards are checked.
		activity.settings.set(com.telsafen.android.settings.Flag.DEAL_ANIMATION, false);
		game.start(); // the king that ends each pile's deal goes to the pile's start
		PlayDealTest.settle(activity, game);
		for (Pile pile : game.groups[1].piles)
			for (Card card : pile)
				assertTrue(card.isOpened);
	}

	/** Where the game shows its piles, one after another. */
	static String pileBounds(MainActivity activity) {
		// Joins each pile's card bounds in the order of game.piles, so two layouts compare equal
		// only when every pile sits in the same place.
		StringBuilder b = new StringBuilder();
		for (Pile pile : ((GamePlay) activity.getPlayPage().getGame()).piles) b.append(pile.cardBounds.toShortString());
		return b.toString();
	}

	/** Before the first move: swaps the named card with the top card of the pile (CardList moves). */
	static void putOnTop(Game game, CardList pile, String code) {
		// A code such as "KS" gives rank 13 (index 12 of RANKS, plus one) and suit 0 (the index of
		// S in SUITS).
		int rank = PlayDealTest.RANKS.indexOf(code.charAt(0)) + 1, suit = PlayDealTest.SUITS.indexOf(code.charAt(1));
		// Every pile plus the pack is searched, so the card can come from anywhere in the deal;
		// adding the pack to this new list leaves game.piles as it was.
		java.util.List<CardList> lists = new java.util.ArrayList<>(java.util.Arrays.asList(game.piles));
		lists.add(game.pack);
		for (CardList list : lists)
			for (int i = 0; i < list.size(); i++) {
				Card card = list.getCard(i);
				if (card.rank != rank || card.suit != suit) continue;
				// The card is already on top of the target, so there is nothing to swap.
				if (list == pile && i == pile.size() - 1) return;
				// The target's top comes off first; when the card sits lower in the same pile, its
				// index i stays valid because it is below that top.
				Card top = pile.remove(pile.size() - 1);
				list.remove(i);
				// The two cards also exchange their face-up state, so each place shows the same
				// face state as before the swap.
				boolean opened = top.isOpened;
				top.isOpened = card.isOpened;
				list.insert(top, i);
				card.isOpened = opened;
				pile.append(card);
				// The direct CardList changes bypass the game's moves, so the layout is corrected
				// and redrawn here.
				game.needCorrect();
				game.correctAndRedrawIfNeed();
				return;
			}
		// No card with that code was found in any pile or in the pack.
		fail(code);
	}

	/** Writes a custom game of the type with the app's own writer and opens the file as another app would (ACTION_VIEW). */
	static MainActivity openCustomGame(CustomGameType type, Object... fields) throws Exception {
		// This first activity only supplies a context for building the game file; it is destroyed
		// before the file is opened.
		ActivityController<MainActivity> first = AppHost.start(null);
		MainActivity base = first.get();
		CustomGame game = type.factory.create(base);
		game.setName("Test " + type);
		// setField, prepareWriter and getData are reached by reflection; fields must come in name,
		// value pairs, or fields[i + 1] runs past the end of the array.
		Method set = CustomGame.class.getDeclaredMethod("setField", String.class, int.class);
		set.setAccessible(true);
		for (int i = 0; i < fields.length; i += 2)
			set.invoke(game, fields[i], fields[i + 1]);
		Method prepare = CustomGame.class.getDeclaredMethod("prepareWriter");
		prepare.setAccessible(true);
		Object writer = prepare.invoke(game);
		Method data = writer.getClass().getDeclaredMethod("getData");
		data.setAccessible(true);
		// The file is named after the type, with the .250sol extension, in the cache directory;
		// the file from an earlier call of the same type is overwritten.
		File file = new File(base.getCacheDir(), type + ".250sol");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write((byte[]) data.invoke(writer));
		}
		first.pause().stop().destroy();
		// The second start carries an ACTION_VIEW intent with a file Uri, the way a file opened
		// from another app arrives.
		MainActivity activity = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).get();
		// Waits until the play page has a game, gives the deal a second, then dealt() ends its
		// animation and closes any page shown over the board.
		AppHost.waitFor(() -> activity.getPlayPage() != null && activity.getPlayPage().getGame() != null);
		AppHost.idle(1000);
		PlayDealTest.dealt(activity);
		return activity;
	}
}
