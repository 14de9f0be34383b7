/*
 * Tracks the active theme for a GameActivity and lists the available choices, which are the
 * built-in themes plus theme files in the app's files directory. The choice is read from and
 * written back to activity.settings. When no theme is set, or the chosen one fails to load, a
 * default BuiltinTheme stands in.
 */
package com.telsafen.android.theme;

import com.telsafen.android.ui.GameActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

public class ThemeManager {

    private final GameActivity activity;
    private ThemeData currentTheme;

    public ThemeManager(GameActivity activity) {
        this.activity = activity;
    }

    /**
     * Leaves currentTheme null when settings hold no theme, so getCurrentTheme later supplies the
     * default.
     */
    public void loadThemeFile() {
        currentTheme = activity.settings.getThemeFile(activity);
        if (currentTheme != null)
            currentTheme.load();
    }

    public void getThemes(Vector<ThemeData> themes) {
        themes.clear();
        // Built-in themes always come first, followed by theme files in sorted order.
        for (int i = 0; i < BuiltinTheme.THEME_COUNT; i++)
            themes.add(new BuiltinTheme(activity, i));

        themes.addAll(getAllFiles());
    }

    private Vector<ThemeFile> getAllFiles() {
        Vector<ThemeFile> list = new Vector<>();
        ThemeFilenameFilter filter = new ThemeFilenameFilter();

        File dir = activity.getFilesDir();
        if (dir != null) {
            File[] files = dir.listFiles(filter);
            if (files != null) {
                for (File file : files) {
                    list.add(new ThemeFile(activity, file.getName()));
                }
            }
        }

        // Sorting relies on ThemeFile's natural ordering.
        Collections.sort(list);
        return list;
    }

    public ThemeData getCurrentTheme() {
        // This fallback is created without calling load, unlike the fallback in setCurrentTheme.
        if (currentTheme == null)
            currentTheme = new BuiltinTheme(activity, BuiltinTheme.DEFAULT_THEME);

        return currentTheme;
    }

    public void setCurrentTheme(ThemeData themeData) {
        if ((themeData != null) && themeData.load())
            this.currentTheme = themeData;
        else {
            this.currentTheme = new BuiltinTheme(activity, BuiltinTheme.DEFAULT_THEME);
            this.currentTheme.load();
        }
        activity.settings.setThemeFile(this.currentTheme);
    }

    public void store() {
        if (currentTheme != null)
            currentTheme.store();
    }

    private static final class ThemeFilenameFilter implements FilenameFilter {
        private final Locale locale = Locale.getDefault();

        @Override
        public boolean accept(File file, String name) {
            // Names must be longer than six characters and end with the theme extension regardless
            // of case.
            return (name.length() > 6) && name.toLowerCase(locale).endsWith(ThemeFile.THEME_EXT);

        }
    }
}
