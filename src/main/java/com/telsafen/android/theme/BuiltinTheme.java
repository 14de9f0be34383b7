/*
 * Supplies the fixed themes selected by index rather than by a file on storage. Index 0 resets
 * every Theme value to its default, and index 1 reads an app asset through the inherited
 * load(InputStream). Getting a name or loading with any other index gives null or false. These
 * themes report themselves as not editable, refuse to store, and ignore delete.
 */
package com.telsafen.android.theme;

import android.content.Context;

import com.telsafen.android.solitairelib.R;

import java.io.IOException;
import java.io.InputStream;

public class BuiltinTheme extends ThemeLoader implements ThemeData {
    public static final char MARKER = '*';

    public static final int DEFAULT_THEME = 0;
    private static final int OLD_THEME = 1;
    /**
     * One past the highest valid index, so indices 0 to THEME_COUNT - 1 are valid.
     */
    public static final int THEME_COUNT = OLD_THEME + 1;

    private final Context context;
    private final int themeIndex;

    public BuiltinTheme(Context context, int index) {
        this.context = context;
        themeIndex = index;
    }

    @Override
    public String getName() {
        return switch (themeIndex) {
            case DEFAULT_THEME -> context.getString(R.string.theme_default);
            case OLD_THEME -> context.getString(R.string.theme_old);
            default -> null;
        };
    }

    @Override
    public String getFilename() {
        // The marker prefix plus the index; for example, index 1 gives "*1".
        return MARKER + String.valueOf(themeIndex);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean store() {
        return false;
    }

    @Override
    public boolean load() {
        if (themeIndex == DEFAULT_THEME) {
            for (Theme item : Theme.values())
                item.restoreDefault();
        } else if (themeIndex == OLD_THEME) {
            try (InputStream in = context.getAssets().open("old.theme")) {
                return load(in);
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        } else
            return false;

        // Only the default branch reaches this line; the other branches have already returned.
        return true;
    }

    @Override
    public void delete() {
    }
}
