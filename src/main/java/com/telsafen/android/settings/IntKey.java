/*
 * Defines the integer settings, each pairing a stored key string with a default value, an allowed
 * min..max range and a string resource id for its label. Some ranges follow the size of the
 * built-in card enumerations, so adding an entry there widens them.
 */
package com.telsafen.android.settings;

import com.telsafen.android.cards.BuiltinCardBack;
import com.telsafen.android.cards.BuiltinCards;
import com.telsafen.android.cards.CardData;
import com.telsafen.android.cards.RankFontManager;
import com.telsafen.android.solitairelib.R;

public enum IntKey {
    SOUND_LEVEL("SOUND_LEVEL", 5, 0, 10, R.string.sound_level),
    GRADIENT_TYPE("BACKGROUND_GRADIENT", 0, 0, 4, R.string.gradient_item),
    /**
     * The upper bound is the last index of BuiltinCards, so with 3 entries the range is 0..2.
     */
    CARDS_NUMBER("CARDS_NUMBER", 0, 0, BuiltinCards.values().length - 1, R.string.cards),
    CARD_BACK("CardBack", 0, 0, BuiltinCardBack.values().length - 1, R.string.card_back),
    CARD_RANK_SIZE("CARD_RANK_SIZE", 0, CardData.MIN_CARD_RANK_SIZE, 55, R.string.rank_font_size),
    CARD_RANK_FONT("VALUE_FONT", 0, 0, RankFontManager.SystemFont.values().length, R.string.rank_font),
    DEMO_SPEED("DemoSpeed", 4, 1, 10, R.string.demo),
    /**
     * These game-tracking entries use -1 as both default and lower bound and pass 0 as the label
     * id.
     */
    CURRENT_GAME_ID("CURRENT_GAME_ID", -1, -1, Integer.MAX_VALUE, 0),
    LAST_GAME_ID("LAST_GAME_ID", -1, -1, Integer.MAX_VALUE, 0),
    LAST_GAME_START_COUNTER("LAST_GAME_START_COUNTER", 0, 0, Integer.MAX_VALUE, 0);

    public final String key;
    public final int defaultValue, min, max, nameId;

    IntKey(String key, int defaultValue, int min, int max, int nameId) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.nameId = nameId;
        this.min = min;
        this.max = max;
    }
}
