/*
 * Checks the FreeCell move rules by asking the piles of the built-in game 0x502 directly, without
 * going through views. The @Before method deals the game on a fresh PlayPage and keeps its
 * tableau, cell and foundation piles in fields. Each test lays out cards with
 * PlayDealTest.arrange, then calls isEnableAdd or isEnableComplexAdd.
 */
package com.telsafen.android.solitaires;

import static org.junit.Assert.*;

import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The FreeCell rules the play rests on, asked of the built-in game's own piles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayDealRulesTest {
	/**
	 * The game dealt freshly before each test.
	 */
	GamePlay game;
	/**
	 * Piles of the dealt game by group, using PlayDealTest's group indexes: t is the tableau, then
	 * the free cells and the foundations.
	 */
	Pile[] t, cells, foundations;

	@Before
	public void deal() throws Exception {
		MainActivity activity = AppHost.start(null).get();
		// The game comes from the built-in list and is dealt at once, so no select page or deal
		// animation is involved.
		game = activity.getBuiltinGames().getGameById(0x502).createGamePlay(new PlayPage(activity));
		game.dealStart(1, false, null);
		t = game.groups[PlayDealTest.TABLEAU].piles;
		cells = game.groups[PlayDealTest.CELLS].piles;
		foundations = game.groups[PlayDealTest.FOUNDATIONS].piles;
	}

	/**
	 * Asks whether the single top card of from may go onto to: index size - 1, count 1.
	 */
	boolean canAdd(Pile to, Pile from) {
		return to.isEnableAdd(from, from.size() - 1, 1);
	}

	@Test
	public void builtinDataDealsFreeCell() {
		assertEquals("FreeCell", game.getGameName());
		assertEquals(4, cells.length);
		assertEquals(4, foundations.length);
		// Eight tableau piles of 7, 7, 7, 7, 6, 6, 6 and 6 cards hold all 52 cards, which is why
		// the pack must be empty.
		int[] sizes = {7, 7, 7, 7, 6, 6, 6, 6};
		assertEquals(sizes.length, t.length);
		for (int i = 0; i < t.length; i++) {
			assertEquals(sizes[i], t[i].size());
			for (Card card : t[i])
				assertTrue(card.isOpened);
		}
		assertEquals(0, game.pack.size());
	}

	@Test
	public void tableauBuildsDownInAlternateColours() {
		PlayDealTest.arrange(game, new Pile[]{t[5], t[6], t[7]}, t[0], "TS", t[1], "9H", t[2], "9D", t[3], "9C", t[4], "8H");
		assertTrue(canAdd(t[0], t[1]));
		assertTrue(canAdd(t[0], t[2]));
		assertFalse(canAdd(t[0], t[3])); // same colour
		assertFalse(canAdd(t[0], t[4])); // not one rank lower
		assertFalse(canAdd(t[1], t[0])); // not down
	}

	@Test
	public void freeCellsHoldOneCardAndEmptyPilesTakeAny() {
		PlayDealTest.arrange(game, new Pile[]{t[3], t[4], t[5], t[6]}, t[0], "KS", t[1], "6D 5C", cells[1], "2H");
		assertTrue(canAdd(cells[0], t[0]));
		assertFalse(canAdd(cells[1], t[0])); // taken
		assertFalse(cells[0].isEnableAdd(t[1], 0, 2)); // one card only
		assertTrue(canAdd(t[7], t[0]));
		assertTrue(canAdd(t[7], t[1]));
		assertTrue(canAdd(t[7], cells[1]));
	}

	@Test
	public void supermoveSizeFollowsFreeCellsAndEmptyPiles() {
		Pile[] rest = {t[2], t[3], t[4], t[5], t[6]};
		String series = "QS JH TC 9D 8S 7H"; // six cards, the queen fits on the king
		// (free cells + 1) * 2 ^ empty piles, an empty target pile not counted
		PlayDealTest.arrange(game, rest, t[0], series, t[1], "KD");
		assertTrue(t[1].isEnableComplexAdd(t[0], 6)); // (4 + 1) * 2
		assertTrue(t[7].isEnableComplexAdd(t[0], 5)); // (4 + 1) * 1
		assertFalse(t[7].isEnableComplexAdd(t[0], 6));

		PlayDealTest.arrange(game, rest, t[0], series, t[1], "KD", cells[0], "2C", cells[1], "2S");
		assertTrue(t[1].isEnableComplexAdd(t[0], 6)); // (2 + 1) * 2

		PlayDealTest.arrange(game, rest, t[0], series, t[1], "KD", cells[0], "2C", cells[1], "2S", cells[2], "3C");
		assertFalse(t[1].isEnableComplexAdd(t[0], 6)); // (1 + 1) * 2

		// t[7] is now in rest, so no pile is empty and only the free cells count.
		PlayDealTest.arrange(game, new Pile[]{t[2], t[3], t[4], t[5], t[6], t[7]}, t[0], series, t[1], "KD");
		assertFalse(t[1].isEnableComplexAdd(t[0], 6)); // (4 + 1) * 1
	}

	@Test
	public void foundationsBuildUpInSuitFromTheAce() {
		PlayDealTest.arrange(game, new Pile[]{t[4], t[5], t[6], t[7]}, t[0], "2S", t[1], "AS", t[2], "2C", t[3], "3S");
		assertFalse(canAdd(foundations[0], t[0]));
		assertTrue(canAdd(foundations[0], t[1]));
		// Once the ace is on the foundation, the two of the same suit may follow.
		t[1].moveLastTo(foundations[0]);
		assertTrue(canAdd(foundations[0], t[0]));
		assertFalse(canAdd(foundations[0], t[2])); // other suit
		assertFalse(canAdd(foundations[0], t[3])); // skips a rank
	}
}
