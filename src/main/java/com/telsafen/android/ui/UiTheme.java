/*
 * Works out whether the UI should use dark or light colours and caches the answer in isDarkTheme.
 * The answer comes from the stored UI_THEME setting or, for the default choice, from the system
 * night mode. The constructor and setTheme both call update, and callers can call it again with a
 * new Configuration. Every colour and drawable getter reads only the cached flag, so the getters
 * follow a setting change only after update has run.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;

public final class UiTheme {
    /**
     * These values are stored under EnumKey.UI_THEME. Any stored value other than LIGHT or DARK,
     * DEFAULT included, takes the default branch of update.
     */
    public final static int DEFAULT = 0;
    public final static int LIGHT = 1;
    public final static int DARK = 2;

    /**
     * Holds the result of the last update call. All getters except getTheme read this flag, not
     * the setting.
     */
    private boolean isDarkTheme;
    private final Settings settings;

    public UiTheme(Settings settings) {
        this.settings = settings;
        // Passing null makes update read the activity's current configuration on Android 10 and
        // later.
        update(null);
    }

    public void update(Configuration newConfig) {
        switch (settings.get(EnumKey.UI_THEME)) {
            default:
                // Follow the system night mode where the platform reports it
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                    // A null configuration, as passed by the constructor and setTheme, is replaced
                    // by the activity's current resource configuration.
                    if (newConfig == null) {
                        newConfig = settings.activity.getResources().getConfiguration();
                    }
                    isDarkTheme = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_YES) != 0;
                } else {
                    // Before Android 10 the default setting always resolves to light.
                    isDarkTheme = false;
                }
                break;
            case LIGHT:
                isDarkTheme = false;
                break;
            case DARK:
                isDarkTheme = true;
                break;
        }
    }

    public Drawable getCheckboxImage(Context context, boolean isChecked) {
        int id;
        if (isDarkTheme) {
            id = isChecked ? R.drawable.checkbox_on_dark : R.drawable.checkbox_off_dark;
        } else {
            id = isChecked ? R.drawable.checkbox_on_light : R.drawable.checkbox_off_light;
        }
        // Loads the vector resource through the compat library with no theme. The drawable is
        // created anew on each call.
        return VectorDrawableCompat.create(context.getResources(), id, null);
    }

    public Drawable getRadioButtonImage(Context context, boolean isChecked) {
        int id;
        if (isDarkTheme) {
            id = isChecked ? R.drawable.radio_button_on_dark : R.drawable.radio_button_off_dark;
        } else {
            id = isChecked ? R.drawable.radio_button_on_light : R.drawable.radio_button_off_light;
        }
        return VectorDrawableCompat.create(context.getResources(), id, null);
    }

    /**
     * Returns the stored choice, not the resolved flag, so DEFAULT is reported even when dark
     * colours are in use.
     */
    public int getTheme() {
        return settings.get(EnumKey.UI_THEME);
    }

    public void setTheme(int theme) {
        settings.set(EnumKey.UI_THEME, theme);
        // Resolves the flag again at once, so later getter calls see the new choice.
        update(null);
    }

    /**
     * Each colour getter picks one of two fixed ARGB values by the cached flag.
     */
    public int getBackgroundColor() {
        return isDarkTheme ? Color.BLACK : Color.WHITE;
    }

    public int getTextColor() {
        return isDarkTheme ? 0xFFE0E0E0 : Color.BLACK;
    }

    public int getDisabledTextColor() {
        return isDarkTheme ? 0xFFC0C0C0 : 0xFF808080;
    }

    public int getListHeaderBackgroundColor() {
        return isDarkTheme ? 0xFF404040 : 0xFFC0C0C0;
    }

    public int getListHeaderTextColor() {
        return isDarkTheme ? 0xFFE0E0E0 : Color.BLACK;
    }

    public int getIconColor() {
        return isDarkTheme ? 0xFF00C000 : 0xFF008000;
    }

    public boolean isDarkTheme() {
        return isDarkTheme;
    }
}
