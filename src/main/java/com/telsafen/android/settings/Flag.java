/*
 * Lists the on/off settings, each with a string key, a label string resource, an optional info
 * string resource and a default value. Defaults are read through DefaultGetter.get(context). Most
 * constants wrap a fixed boolean in Getter, while HIDE_TITLE_IN_LANDSCAPE computes its default
 * from the device each time it is read. Three constructors cover a plain flag, a flag with an info
 * text and a flag with a computed default, and the first and third set infoId to 0.
 */
package com.telsafen.android.settings;

import android.content.Context;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;

public enum Flag {
    MIRROR_LAYOUT("MirrorLayout", false, R.string.mirror_layout),
    ANIMATION("Animation", true, R.string.enable_animation),
    DEAL_ANIMATION("DealAnimation", true, R.string.deal_animation),
    NOT_TERMINATE_ANIMATION_BY_TAP("NOT_TERMINATE_ANIMATION_BY_TAP", false, R.string.not_stop_animation_by_tap),
    /**
     * This is the only constant with an info string, which it sets through the four-argument
     * constructor.
     */
    EQUAL_SUIT_AUTOPLAY("EQUAL_SUIT_AUTOPLAY", true, R.string.equal_suit_autoplay, R.string.equal_suit_autoplay_info),
    FIXED_FOUNDATION_SUIT("FIXED_FOUNDATION_SUIT", false, R.string.foundations_fixed_suits),
    HIDE_PACK_SIZE("HIDE_PACK_SIZE", false, R.string.hide_pack_size),
    HIDE_PACK_REDEAL("HIDE_PACK_REDEAL", false, R.string.hide_pack_redeal),
    HIDE_TIMER("HIDE_TIMER", false, R.string.hide_timer),
    /**
     * The key HIDE_TITLE differs from the constant name. The default is true when
     * Utils.getDisplayDiagonal(context) is below 7.0, so 6.5 gives true and 10.0 gives false.
     */
    HIDE_TITLE_IN_LANDSCAPE("HIDE_TITLE", R.string.hide_title_in_landscape, context -> {
        return Utils.getDisplayDiagonal(context) < 7.0F;
    }),
    MOVE_BY_TAPPING("MOVE_BY_TAPPING", true, R.string.move_by_tapping),
    MOVE_TO_NEAREST_PILE("MOVE_TO_NEAREST_PILE", false, R.string.move_to_nearest_pile),
    SORT_AVAILABLE_MOVES("SORT_AVAILABLE_MOVES", true, R.string.available_weight),
    PORTRAIT_HEIGHT_2_3("PORTRAIT_HEIGHT_2_3", false, R.string.use_two_thirds_height),
    PORTRAIT_HEIGHT_IN_MENU("PORTRAIT_HEIGHT_IN_MENU", false, R.string.screen_height_in_menu),
    KEEP_SCREEN_ON("KEEP_SCREEN_ON", false, R.string.keep_screen_on),
    BACKGROUND_TYPE("BACKGROUND_TYPE", true, R.string.background),
    TILED_IMAGE("BACKGROUND_TILED", false, R.string.background_tiled),
    DOUBLE_BACK_TO_EXIT("DOUBLE_BACK_TO_EXIT", true, R.string.double_back_to_exit),
    COMBINE_GAME_AND_MOVES("COMBINE_GAME_AND_MOVES", false, R.string.combine_game_and_moves),
    SHOW_GAME_PREVIEW("SHOW_GAME_PREVIEW", true, R.string.show_game_preview),
    ALWAYS_START_ITEM("ALWAYS_START_ITEM", false, R.string.start_game),
    HIDE_RANDOM_SOLITAIRE("HIDE_RANDOM_SOLITAIRE", false, R.string.hide_random_solitaire),
    VICTORY_SOUND("VICTORY_SOUND", false, R.string.victory_sound),
    USE_AJQK("USE_AJQK", false, R.string.use_ajqk),
    CUSTOM_CARD_COLORS("CUSTOM_CARD_COLORS", false, R.string.custom_card_colors),
    /**
     * A nameId of 0, which Android never uses as a resource id, means no label resource is given;
     * PERMISSION_REQUEST, CONSENT_FORM, PREMIUM and RATE_APP_SHOWN do the same.
     */
    CARDS_SETTINGS_SHOWN("CARDS_SETTINGS", false, 0),
    CARDBACK_FRAME("CARDBACK_FRAME", false, R.string.image_frame),
    BACKUP_STATISTICS("BACKUP_STATISTICS", false, R.string.backup_statistics),
    PERMISSION_REQUEST("PERMISSION_REQUEST", false, 0),
    VICTORY_FULLSCREEN("VICTORY_FULLSCREEN", false, R.string.fullscreen),
    /**
     * The three DONT_ASK flags share one label string but have separate keys, so each confirmation
     * is switched on its own.
     */
    DONT_ASK_START("DONT_ASK_START", false, R.string.do_not_ask_confirmation),
    DONT_ASK_RESTART("DONT_ASK_RESTART", false, R.string.do_not_ask_confirmation),
    DONT_ASK_REDEAL("DONT_ASK_REDEAL", false, R.string.do_not_ask_confirmation),
    HIDE_DONT_ASK_CHECKBOX("HIDE_DONT_ASK_CHECKBOX", false, R.string.hide_do_not_ask_again),
    DEADEND_START_CONFIRMATION("DEADEND_START_CONFIRMATION", true, R.string.deadend_start_confirmation),
    NON_PERSONALIZED_ADS("NON_PERSONALIZED_ADS", false, R.string.non_personalized_ads),
    ENABLE_ADS_SOUND("ENABLE_ADS_SOUND", false, R.string.enable_sound),
    LOAD_ADS_IN_BACKGROUND("LOAD_ADS_IN_BACKGROUND", true, R.string.ads_in_background),
    CONSENT_FORM("CONSENT_FORM", false, 0),
    PREMIUM("PREMIUM", false, 0),
    RATE_APP_SHOWN("RATE_APP_SHOWN", false, 0);

    public final String key;
    public final DefaultGetter defaultValue;
    /**
     * infoId is 0 unless the four-argument constructor supplied one.
     */
    public final int nameId, infoId;

    Flag(String key, boolean defaultValue, int nameId) {
        this.key = key;
        this.defaultValue = new Getter(defaultValue);
        this.nameId = nameId;
        this.infoId = 0;
    }

    Flag(String key, boolean defaultValue, int nameId, int infoId) {
        this.key = key;
        this.defaultValue = new Getter(defaultValue);
        this.nameId = nameId;
        this.infoId = infoId;
    }

    /**
     * The argument order differs here: nameId comes before the default getter.
     */
    Flag(String key, int nameId, DefaultGetter defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.nameId = nameId;
        this.infoId = 0;
    }

    @FunctionalInterface
    public interface DefaultGetter {
        boolean get(Context context);
    }

    /**
     * Fixed-value getter that ignores the context.
     */
    private final record Getter(boolean value) implements DefaultGetter {
        @Override
        public boolean get(Context context) {
            return value;
        }
    }
}
