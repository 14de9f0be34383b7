/*
 * Collects Android string-resource IDs for the text that describes a solitaire game's rules:
 * foundations, tableau building, empty spaces, pile placement, stock, waste, jokers and redeals. A
 * rule with one wording is a plain int constant. A rule whose wording depends on a number or a
 * mode is an array, and code picks the text by index. Each value is only an ID, and the wording
 * itself comes from the app's string resources.
 */
package com.telsafen.android.custom;

import com.telsafen.android.solitairelib.R;

/**
 * The interface is package-private and its fields are implicitly public static final, so only
 * types in com.telsafen.android.custom can reach them, either by implementing it or by naming
 * RulesTextId.
 */
interface RulesTextId {
	final static int FOUNDATION4 = R.string.rules003;
	final static int FOUNDATION8 = R.string.rules088;

	final static int KING_FOUNDATION2 = R.string.king_foundation2;
	final static int ACE_FOUNDATION2 = R.string.ace_foundation2;
	
	final static int KING_FOUNDATION4 = R.string.rules066;
	final static int ACE_FOUNDATION4 = R.string.rules064;
	
	final static int FOUNDATION1 = R.string.rules505;
	final static int FOUNDATION_BUILD_UP = R.string.rules005;
	final static int FOUNDATION_BUILD_DOWN = R.string.rules068;
	final static int FOUNDATION_BUILD_SERIES = R.string.rules506;

	final static int TOP_ONE_PLAY_FOUNDATIONS = R.string.rules022;
	final static int TOP_ONE_PLAY_FOUNDATION = R.string.playing_foundation;
	final static int TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU = R.string.rules010;
	final static int TOP_ONE_PLAY_TABLEAU = R.string.rules007;
	final static int TOP_ONE_PLAY_TABLEAU_OR_RESERVE = R.string.rules378;
	final static int TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU_OR_RESERVE = R.string.rules037;

	final static int TOP_ONE_OR_SERIES_PLAY_TABLEAU = R.string.rules023;
	final static int SERIES_IN_SEQUENCE = R.string.rules024;
	final static int SERIES_REGARDLESS_SEQUENCE = R.string.rules349;
	final static int SERIES_SEQUENCE_DOWN_BY_SUIT = R.string.rules399;

	final static int ALL_PLAY_FOUNDATION_OR_TABLEAU = R.string.rules375;

	final static int ADD_SERIES_ONLY_TO_EMPTY = R.string.add_series_only_to_empty;
	final static int ADD_SERIES_ONLY_TO_NON_EMPTY = R.string.add_series_only_to_non_empty;

	/**
	 * Each of the three building arrays has four entries, and the named resources line up across
	 * them: any-suit text at index 0 and colour text at index 3. The same index therefore selects
	 * the matching variant for down-or-up, down and up building.
	 */
	final static int BUILD_UP_DOWN[] = {R.string.build_down_up_any_suit, R.string.rules070, R.string.rules080, R.string.build_down_up_color};
	final static int BUILD_DOWN[] = {R.string.build_down_any_suit, R.string.rules021, R.string.rules042, R.string.build_down_color};
	final static int BUILD_UP[] = {R.string.build_up_any_suit, R.string.rules034, R.string.build_up_red_black, R.string.build_up_color};

	final static int NO_BUILDING = R.string.rules557;

	final static int NO_WRAPAROUND = R.string.rules574;
	final static int WRAPAROUND = R.string.editor_cards_wrap;

	final static int SECRET_CLOSE_3 = R.string.close_piles_3;
	final static int SECRET_CLOSE_7 = R.string.rules480;

	final static int SECRET_LOCK_3 = R.string.lock_piles_3;
	final static int SECRET_LOCK_7 = R.string.rules475;

	final static int SECRET_LOCK_IF_NOT_KING = R.string.locked_if_top_not_king;
	final static int SECRET_CLOSE_IF_NOT_KING = R.string.closed_if_top_not_king;

	final static int SECRET_LOCK_IF_NOT_ACE = R.string.locked_if_top_not_ace;
	final static int SECRET_CLOSE_IF_NOT_ACE = R.string.closed_if_top_not_ace;

	final static int SPACES_FILLED_ANY = R.string.rules025;
	final static int SPACES_NOT_FILLED = R.string.rules011;
	final static int SPACES_FILLED_ACE = R.string.rules006;
	final static int SPACES_FILLED_KING = R.string.rules029;
	final static int SPACES_FILLED_FROM_RESERVE = R.string.rules159;

	/**
	 * The array reuses the four scalar constants in the order any, not filled, ace, king, so an
	 * index into it equals the position in that list; SPACES_FILLED_FROM_RESERVE is not part of
	 * it.
	 */
	final static int SPACES_FILLED[] = {SPACES_FILLED_ANY, SPACES_NOT_FILLED, SPACES_FILLED_ACE, SPACES_FILLED_KING};

	final static int TOP = R.string.rules089;
	final static int TOP_LEFT = R.string.rules067;
	final static int TOP_RIGHT = R.string.rules065;

	final static int BOTTOM = R.string.rules075;
	final static int BOTTOM_LEFT = R.string.rules264;
	final static int BOTTOM_RIGHT = R.string.rules028;
	final static int BOTTOM_CENTER = R.string.rules107;

	final static int LEFT = R.string.rules032;
	final static int RIGHT = R.string.rules018;

	final static  int SECOND_LINE = R.string.rules282;
	final static  int SECOND_LINE_RIGHT = R.string.rules078;
	final static  int SECOND_LINE_LEFT = R.string.rules079;

	final static int PREVIOUS_TO_STOCK = R.string.rules084;
	final static int UNDER_STOCK = R.string.rules092;

	/**
	 * Nineteen entries, and those whose resource names carry a number sit at that number minus two
	 * (tableau2 at index 0, tableau11 at 9, tableau20 at 18); an index above 18 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	final static int TABLEAU[] = {R.string.tableau2, R.string.rules170, R.string.rules163,
			R.string.rules174, R.string.rules134, R.string.rules090,
			R.string.rules069, R.string.rules323, R.string.rules127,
			R.string.tableau11, R.string.rules020, R.string.rules008,
			R.string.tableau14, R.string.rules238, R.string.rules101,
			R.string.tableau17, R.string.rules234, R.string.tableau19,
			R.string.tableau20};
	
	/**
	 * Eight entries, indexed from 0 to 7.
	 */
	final static int FREE_CELL[] = {R.string.rules012, R.string.rules217, R.string.rules297,
			R.string.rules249, R.string.rules301, R.string.rules270,
			R.string.rules286, R.string.rules276};
	
	/**
	 * Four entries, with reserve2 at index 1 and reserve3 at index 2, so the named entries sit at
	 * their number minus one.
	 */
	final static int RESERVE[] = {R.string.rules160, R.string.reserve2, R.string.reserve3, R.string.rules038};

	final static int ONLY_ONE_CARD_IN_PILE = R.string.rules014;
	final static int ONLY_ONE_CARD_IN_PILES = R.string.rules059;

	final static int STOCK = R.string.rules071;

	/**
	 * In this array and the two that follow, the named entries sit at their number minus one:
	 * deals_2_to_waste is at index 1 and deals_5_to_waste at 4. Each array has five entries.
	 */
	final static int DEALS_TO_WASTE[] = {R.string.rules081, R.string.deals_2_to_waste, R.string.rules168,
			R.string.deals_4_to_waste, R.string.deals_5_to_waste};

	final static int DEALS_TO_EACH_WASTE[] = {R.string.rules096, R.string.rules072, R.string.rules135,
			R.string.deals_4_to_each_waste, R.string.deals_5_to_each_waste};
	
	final static int DEALS_TO_TABLEAU[] = {R.string.rules347, R.string.rules266,
			R.string.deals_3_to_tableau, R.string.deals_4_to_tableau, R.string.deals_5_to_tableau};

	/**
	 * Twelve entries, where each named entry's index equals its number: stock_redeal_5 is at index
	 * 5 and stock_redeal_10 at index 10.
	 */
	final static int STOCK_REDEALS[] = {R.string.rules283, R.string.rules533, R.string.rules154,
			R.string.rules120, R.string.rules314, R.string.stock_redeal_5,
			R.string.rules236, R.string.stock_redeal_7, R.string.stock_redeal_8,
			R.string.rules210, R.string.stock_redeal_10, R.string.rules166};

	/**
	 * Six entries, with waste2 at index 1.
	 */
	final static int WASTE[] = {R.string.rules103, R.string.waste2, R.string.rules441,
			R.string.rules443, R.string.rules603, R.string.rules074};

	final static int JOKER_PILE = R.string.rules045;
	final static int BUILD_BY_JOKER = R.string.rules239;
	final static int TOPMOST_JOKER = R.string.rules319;
	final static int SPACE_JOKER = R.string.rules047;

	final static int REDEAL_TITLE = R.string.redeal_title;
	final static int REDEAL_TEXT = R.string.redeal_text;
	/**
	 * Nine entries running from redeals_2 at index 0 to redeals_10 at index 8, so the text for n
	 * redeals is REDEALS_2_10[n - 2], and n must be between 2 and 10.
	 */
	final static int REDEALS_2_10[] = {R.string.redeals_2, R.string.redeals_3, R.string.redeals_4,
			R.string.redeals_5, R.string.redeals_6, R.string.redeals_7,
			R.string.redeals_8, R.string.redeals_9, R.string.redeals_10};
}
