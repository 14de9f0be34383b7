/*
 * Integer codes stored in custom game fields, with arrays of string resource ids that an
 * EditorField uses as value titles, indexed by the same codes. Each code group's order matches its
 * title array, so a stored value doubles as the array index. A shorter array narrows the range an
 * editor accepts, since EditorField caps its maximum at the array length minus one.
 */
package com.telsafen.android.custom;

import com.telsafen.android.solitairelib.R;

interface FieldValues {
	int CARDS_CLOSED = 1;
	int CARDS_OPENED = 0;
	/**
	 * The DECK_* codes 0 to 7 line up with the titles in DESK_TYPE_VALUES: DECK_FOUR_SPADES, 6,
	 * picks its seventh entry.
	 */
	int DECK_EIGHT_SPADES = 7;
	int DECK_FOUR_SPADES = 6;
	int DECK_FOUR_SPADES_DIAMONDS = 5;
	int DECK_ONE = 0;
	int DECK_ONE_AND_JOKERS = 1;
	int DECK_TWO = 2;
	int DECK_TWO_AND_JOKERS = 3;
	int DECK_TWO_SPADES_DIAMONDS = 4;
	int DISCARD_13 = 0;
	int DISCARD_EQUAL_VALUE = 1;
	int FIGURE_CARPET = 4;
	int FIGURE_DIAMOND = 2;
	int FIGURE_INVERTED_PYRAMID = 1;
	int FIGURE_PYRAMID = 0;
	int FIGURE_RECTANGLE = 3;
	int FOUNDATION_BUILD_DOWN = 1;
	int FOUNDATION_BUILD_UP = 0;
	/**
	 * The *_MIN and *_MAX values are numeric limits, not codes with titles.
	 */
	int FREECELL_MAX_COUNT = 8;
	int PACK_DEAL_MAX = 5;
	int PACK_DEAL_MIN = 1;
	int PACK_DEAL_TO_FOUNDATION = 3;
	int PACK_DEAL_TO_TABLEAU = 2;
	/**
	 * PACK_DEAL_* codes 0 to 3 index the three WASTE_*_TYPE_VALUES arrays, which share one order.
	 */
	int PACK_DEAL_TO_WASTE = 1;
	int PACK_UNUSED = 0;
	int REDEAL_COUNT_MAX = 5;
	int REDEAL_COUNT_MIN = 0;
	int RESERVE_MAX_COUNT = 4;
	int RESERVE_REMOVE_ANY = 0;
	int RESERVE_REMOVE_LAST_ONLY = 1;
	int SCORPION_BUILD_ANY_SUIT = 0;
	int SCORPION_BUILD_BY_SUIT = 1;
	int SECRET_CLOSED = 0;
	int SECRET_LOCKED = 1;
	int SOME_CARDS_CLOSED = 2;
	int START_SIZE_DECREASE = 2;
	int START_SIZE_EQUAL = 0;
	int START_SIZE_INCREASE = 1;
	int START_SIZE_MAX = 20;
	int START_SIZE_PERSONAL = 3;
	int TABLEAU_ADD_EMPTY_ACE = 2;
	int TABLEAU_ADD_EMPTY_ANY = 0;
	int TABLEAU_ADD_EMPTY_DISABLED = 1;
	int TABLEAU_ADD_EMPTY_KING = 3;
	int TABLEAU_BUILD_ANY_SUIT = 0;
	int TABLEAU_BUILD_BY_COLOR = 3;
	int TABLEAU_BUILD_BY_SUIT = 1;
	int TABLEAU_BUILD_RANK_NORMAL = 0;
	int TABLEAU_BUILD_RED_BLACK = 2;
	int TABLEAU_BUILD_UP_OR_DOWN = 1;
	int TABLEAU_MAX_COUNT = 20;
	int TABLEAU_TYPE_IS_FIGURE = 1;
	int TABLEAU_TYPE_IS_SET = 0;

	static final int[] DESK_TYPE_VALUES = new int[] { R.string.editor_deck_1,
			R.string.editor_deck_1_jokers, R.string.editor_deck_2,
			R.string.editor_deck_2_jokers,
			R.string.editor_deck_2_spades_diamonds,
			R.string.editor_deck_4_spades_diamonds,
			R.string.editor_deck_4_spades, R.string.editor_deck_8_spades };

	/**
	 * With only two titles a field using this array accepts 0 or 1, ruling out dealing to tableau
	 * or foundation.
	 */
	static final int[] WASTE_ONLY_TYPE_VALUES = new int[] {
			R.string.editor_pack_not_deal, R.string.editor_waste_piles, };

	static final int[] WASTE_TYPE_VALUES = new int[] {
			R.string.editor_pack_not_deal, R.string.editor_waste_piles,
			R.string.editor_tableau_piles, };

	/**
	 * The one array that reaches PACK_DEAL_TO_FOUNDATION, 3.
	 */
	static final int[] WASTE_FOUNDATION_TYPE_VALUES = new int[] {
			R.string.editor_pack_not_deal, R.string.editor_waste_piles,
			R.string.editor_tableau_piles, R.string.editor_foundation_piles, };

	static final int[] PACK_REDEAL_VALUES = RulesTextId.STOCK_REDEALS;

	/**
	 * Index 0 is the unlimited choice, and index n names the number n for 1 to 10, so a stored 3
	 * shows "three".
	 */
	static final int[] SHUFFLE_VALUES = new int[] { R.string.editor_unlimited,
			R.string.one, R.string.two, R.string.three, R.string.four,
			R.string.five, R.string.six, R.string.seven, R.string.eight,
			R.string.nine, R.string.ten };

	static final int[] FOUNDATION_BUILD_VALUES = new int[] {
			R.string.editor_pile_build_up, R.string.editor_pile_build_down, };

	static final int[] TABLEAU_BUILD_SUIT_VALUES = new int[] {
			R.string.editor_pile_build_any_suit,
			R.string.editor_pile_build_by_suit,
			R.string.editor_pile_build_red_black,
			R.string.editor_pile_build_by_color };

	static final int[] TABLEAU_BUILD_RANK_DOWN_VALUES = new int[] {
			R.string.rules171, R.string.rules152, };

	static final int[] TABLEAU_BUILD_RANK_UP_VALUES = new int[] {
			R.string.rules531, R.string.rules152, };

	static final int[] TABLEAU_SERIES_ADD_TYPE_VALUES = new int[] {
			R.string.editor_move_series_to_any,
			R.string.editor_move_series_to_empty,
			R.string.editor_move_series_to_non_empty };

	/**
	 * Index 0 shows four and index 1 shows five, so the stored value is not the count itself.
	 */
	static final int[] TABLEAU_COUNT_4_5 = new int[] { R.string.four,
			R.string.five };

	static final int[] TABLEAU_COUNT_8_9 = new int[] { R.string.eight,
			R.string.nine };

	/**
	 * Order follows TABLEAU_ADD_EMPTY_*: index 1, TABLEAU_ADD_EMPTY_DISABLED, shows "none".
	 */
	static final int[] TABLEAU_ADD_EMPTY_VALUES = new int[] {
			R.string.any_card, R.string.none, R.string.ace, R.string.king };

	static final int[] START_SIZE_TYPE_VALUES = new int[] {
			R.string.editor_start_size_equal,
			R.string.editor_start_size_increase,
			R.string.editor_start_size_decrease,
			R.string.editor_start_size_personal, };

	/**
	 * Same four START_SIZE_* codes as START_SIZE_TYPE_VALUES; only the title for code 0 differs.
	 */
	static final int[] START_SIZE_TYPE_NO_PACK_VALUES = new int[] {
			R.string.editor_start_size_fill_evenly,
			R.string.editor_start_size_increase,
			R.string.editor_start_size_decrease,
			R.string.editor_start_size_personal, };

	/**
	 * Three titles cover CARDS_OPENED, CARDS_CLOSED and SOME_CARDS_CLOSED, 0 to 2.
	 */
	static final int[] CARDS_OPENED_VALUES = new int[] {
			R.string.editor_tableau_opened, R.string.editor_tableau_closed,
			R.string.editor_tableau_some_closed, };

	/**
	 * Only the first two of those codes appear here, so the partly closed choice is left out.
	 */
	static final int[] FIGURE_OPENED_VALUES = new int[] {
			R.string.editor_tableau_opened, R.string.editor_tableau_closed, };

	static final int[] SCORPION_BUILD_VALUES = new int[] {
			R.string.editor_scorpion_build_any,
			R.string.editor_scorpion_build_suit, };

	static final int[] RESERVE_REMOVE_VALUES = new int[] {
			R.string.any_card, R.string.editor_only_last_card, };

	static final int[] SECRET_TYPE_VALUES = new int[] { R.string.editor_closed,
			R.string.editor_open_but_locked, };

	static final int[] TABLEAU_TYPE_VALUES = new int[] {
			R.string.editor_set_of_piles, R.string.editor_figure, };

	/**
	 * Holds four titles, so with this array an editor stops at FIGURE_RECTANGLE, 3.
	 */
	static final int[] FIGURE_TYPE_VALUES = new int[] {
			R.string.editor_figure_pyramid,
			R.string.editor_figure_inverted_pyramid,
			R.string.editor_figure_diamond, R.string.editor_figure_rectangle, };

	static final int[] DISCARD_PAIR_VALUES = new int[] {
			R.string.editor_discard_pair_12,
			R.string.editor_discard_same_rank };

	static final int[] GOLF_BUILD_MAIN_VALUES = new int[] { R.string.rules152,
			R.string.rules171, R.string.rules531,
			R.string.editor_discard_same_rank, };

	/**
	 * Parallel to GOLF_BUILD_MAIN_VALUES, one number for each title at the same index.
	 */
	static final int[] GOLF_BUILD_MAIN_ORDERS = new int[] { 4, 3, 2, 1, };

	static final int[] GOLF_BUILD_ALTERNATIVE_VALUES = new int[] { R.string.no,
			R.string.editor_pile_build_by_suit,
			R.string.editor_pile_build_red_black,
			R.string.editor_pile_build_by_color };

	/**
	 * Parallel to GOLF_BUILD_ALTERNATIVE_VALUES; here each number equals its own index.
	 */
	static final int[] GOLF_BUILD_ALTERNATIVE_ORDERS = new int[] { 0, 1, 2, 3, };
}
