/*
 * Lists optional rule changes; each has its own single-bit mask plus string resource ids for a
 * title and a description.
 */
package com.telsafen.android.solitaires;

import com.telsafen.android.solitairelib.R;

public enum Customization {
	FOUNDATION_ENABLE_REMOVE (
		0x10000,
		R.string.customize_foundation_remove_title,
		R.string.customize_foundation_remove
	),
	TABLEAU_ANY_CARD_TO_EMPTY(
		0x20000,
		R.string.customize_any_to_empty_tableau_title,
		R.string.customize_any_to_empty_tableau
	),
	/**
	 * A TEXT_ID of 0 is not a valid Android resource id, so this option, like SHUFFLE, has only a
	 * title.
	 */
	PACK_UNLIMITED_ROUND(
		0x40000,
		R.string.customize_pack_unlimited_round_title,
		0
	),
	PACK_OPEN_BY_ONE (
			0x80000,
			R.string.customize_open_by_one_title,
			R.string.customize_open_by_one
	),
	SHUFFLE (
			0x100000,
			R.string.customize_shuffle_title,
			0
	),
	TWO_REDEAL (
			0x200000,
			R.string.customize_2_redeal_title,
			R.string.customize_2_redeal
	),
	WRAP_CARDS (
			0x400000,
			R.string.customize_wrap_cards_title,
			R.string.customize_wrap_cards
	);

	/**
	 * The masks are bits 16 to 22, so several options can be ORed into one int without
	 * overlapping.
	 */
	public final int MASK, TITLE_ID, TEXT_ID;

	private Customization(int mask, int titleId, int textId) {
		MASK = mask;
		TITLE_ID = titleId;
		TEXT_ID = textId;
	}

}
