/*
 * Builds the rules text of new custom games that differ only in free cell, reserve and redeal
 * counts, and checks the phrases that text contains.
 */
package com.telsafen.android.custom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules text a custom FreeCell game builds from its fields (CustomGame.getRulesText, RulesTextBuilder). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectRulesTextTest {
	/**
	 * Each call starts from a new game, so earlier calls leave no fields behind.
	 */
	private static String rules(MainActivity activity, int freecells, int reserves, int redeals) {
		CustomGame game = activity.newCustomGame();
		game.setField("FreecellCount", freecells);
		game.setField("ReserveCount", reserves);
		game.setField("Redeal", redeals);
		return game.getRulesText().toString();
	}

	@Test
	public void rulesTextFollowsTheFields() {
		MainActivity activity = AppHost.start(null).get();

		// One free cell takes the singular form, and zero reserves or redeals leave their sections
		// out entirely.
		String text = rules(activity, 1, 0, 0);
		assertTrue(text, text.contains("Free cell (1 pile)"));
		assertTrue(text, text.contains("Only one card can be placed in a pile"));
		assertFalse(text, text.contains("Reserve"));
		assertFalse(text, text.contains("Redeal"));

		// A single redeal shows a bare "Redeal" line with no count.
		text = rules(activity, 8, 1, 1);
		assertTrue(text, text.contains("Free cells (8 piles)"));
		assertTrue(text, text.contains("Reserve (1 pile)"));
		assertTrue(text, text.contains("Redeal\n"));
		assertFalse(text, text.contains("redeals"));

		// Counts above one use the plural form with the number, as in "5 redeals".
		text = rules(activity, 3, 2, 5);
		assertTrue(text, text.contains("Free cells (3 piles)"));
		assertTrue(text, text.contains("5 redeals"));
	}
}
