/*
 * Lists the user-adjustable colors, each with a string key, a label string resource and a default
 * ARGB color. Most defaults are fixed values wrapped in Getter. The victory screen colors are
 * computed on demand from whether the activity's UiTheme is dark, so callers must read a default
 * through defaultColor.get(activity).
 */
package com.telsafen.android.settings;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.UiTheme;

public enum ColorKey {
    BACKGROUND_COLOR1("BACKGROUND_COLOR1", 0xFF007F00, R.string.first_color),
    BACKGROUND_COLOR2("BACKGROUND_COLOR2", 0xFF000000, R.string.second_color),
    SUIT0("SUIT0_COLOR", 0xFF000000, R.string.spades_color),
    SUIT1("SUIT1_COLOR", 0xFF000000, R.string.clubs_color),
    SUIT2("SUIT2_COLOR", 0xFFE70000, R.string.diamonds_color),
    SUIT3("SUIT3_COLOR", 0xFFE70000, R.string.hearts_color),
    CARD_BACKGROUND("CARD_BACKGROUND_COLOR", 0xFFFFFFFF, R.string.theme_color),
    CARD_HIGHLIGHT("CARD_HIGHLIGHT_COLOR", 0xFFFFF47F, R.string.theme_highlight_color),
    CARDBACK_BORDER("CARDBACK_BORDER", 0xFF000000, R.string.border_color),
    CARDBACK_FRAME("CARDBACK_FRAME_COLOR", 0xFFFFFFFF, R.string.frame_color),
    /**
     * Computed default: 0xFF404040 for a dark theme and 0xFFF0F0F0 otherwise, decided each time
     * get is called.
     */
    VICTORY_BACKGROUND("VICTORY_BACKGROUND", R.string.theme_color, activity -> {
        UiTheme theme = activity.getUiTheme();
        return theme.isDarkTheme() ? 0xFF404040 : 0xFFF0F0F0;
    }),
    VICTORY_TEXT("VICTORY_TEXT_COLOR", R.string.theme_text_color, activity -> {
        UiTheme theme = activity.getUiTheme();
        return theme.isDarkTheme() ? 0xFFE0E0E0 : 0xFF000000;
    }),
    VICTORY_BUTTON("VICTORY_BUTTON_COLOR", R.string.theme_button_text_color, activity -> {
        UiTheme theme = activity.getUiTheme();
        return theme.isDarkTheme() ? 0xFF00FF00 : 0xFF008800;
    });

    public final String key;
    public final int nameId;
    public final DefaultGetter defaultColor;

    /**
     * The argument order differs between constructors: here color comes before nameId, while the
     * other constructor takes nameId before the getter.
     */
    ColorKey(String key, int defaultColor, int nameId) {
        this.key = key;
        this.defaultColor = new Getter(defaultColor);
        this.nameId = nameId;
    }

    ColorKey(String key, int nameId, DefaultGetter defaultGetter) {
        this.key = key;
        this.defaultColor = defaultGetter;
        this.nameId = nameId;
    }

    @FunctionalInterface
    public interface DefaultGetter {
        int get(BaseGameActivity activity);
    }

    /**
     * Fixed-color getter that ignores the activity.
     */
    private final record Getter(int color) implements DefaultGetter {
        @Override
        public int get(BaseGameActivity activity) {
            return color;
        }
    }
}
