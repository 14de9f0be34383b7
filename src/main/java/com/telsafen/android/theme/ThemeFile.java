/*
 * Saves and loads a theme as an XML file in the app's private storage. store serializes the
 * current values of all Theme constants, and load resets them to defaults before parsing through
 * the inherited ThemeLoader.load(stream). The display name is the filename without its extension.
 * Sorting goes by that name.
 */
package com.telsafen.android.theme;

import android.content.Context;

import com.telsafen.android.ui.BaseGameActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ThemeFile extends ThemeLoader implements ThemeData, Comparable<ThemeFile> {

    public static final String THEME_EXT = ".theme";

    private final String filename;
    private final BaseGameActivity activity;
    private final String name;

    static final String ROOT_TAG = "Theme";

    public ThemeFile(BaseGameActivity activity, String filename) {
        super();
        this.activity = activity;
        this.filename = filename;
        int pos = filename.lastIndexOf('.');
        // Strips from the last dot on: "Dark.theme" gives "Dark". A leading dot at position 0
        // keeps the whole name, so ".theme" stays ".theme".
        this.name = (pos > 0) ? filename.substring(0, pos) : filename;
    }

    /**
     * These overloads do not override Object.equals; both compare only the filename.
     */
    public boolean equals(ThemeFile themeFile) {
        return filename.equals(themeFile.filename);
    }

    public boolean equals(File file) {
        return file.getName().equals(filename);
    }

    @Override
    public int compareTo(ThemeFile themeFile) {
        return name.compareTo(themeFile.name);
    }

    @Override
    public boolean store() {
        // Writes a root tag, with OldTheme="1" only when that flag is on, then one self-closing
        // element per ThemeGroup in enum order, holding that group's constants as attributes.
        // Colors are unpadded hex, so 0xff00ff00 gives "#ff00ff00" and 0 gives "#0". Sizes use
        // float text, e.g. "1.0".
        StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<");
        builder.append(ROOT_TAG);

        if (Theme.OLD_THEME.getBoolean()) {
            builder.append(' ');
            builder.append(Theme.OLD_THEME.attr.TAG);
            builder.append("=\"1\"");
        }

        builder.append('>');

        for (ThemeGroup group : ThemeGroup.values()) {
            builder.append("\n\t<");
            builder.append(group.TAG);

            for (Theme attribute : Theme.values()) {
                if (attribute.key == group) {
                    builder.append("\n\t\t");
                    builder.append(attribute.attr.TAG);
                    builder.append("=\"");
                    switch (attribute.attr.TYPE) {
                        case BOOLEAN:
                            builder.append(attribute.getBoolean() ? '1' : '0');
                            break;
                        case SIZE:
                        case TEXT_SIZE:
                            builder.append(attribute.getSize());
                            break;
                        case COLOR:
                            builder.append('#');
                            builder.append(Integer.toHexString(attribute.getColor()));
                            break;
                    }
                    builder.append("\"");
                }
            }
            builder.append(" />");
        }
        builder.append("\n</");
        builder.append(ROOT_TAG);
        builder.append(">");

        // The old file is deleted before writing. If writing fails, the partial file is also
        // deleted, so the previous content is lost and false is returned.
        activity.deleteFile(filename);
        try (FileOutputStream stream = activity.openFileOutput(filename, Context.MODE_PRIVATE)){
            stream.write(builder.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            activity.deleteFile(filename);
            return false;
        }
    }

    @Override
    public boolean load() {
        // Defaults come first, so attributes missing from the file fall back to defaults rather
        // than keeping the last theme's values.
        for (Theme attribute : Theme.values())
            attribute.restoreDefault();

        try (FileInputStream stream = activity.openFileInput(filename)) {
            // The parse result decides the return value; failing to open or read the file returns
            // false.
            return load(stream);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void delete() {
        activity.deleteFile(filename);
    }

    public ThemeFile rename(String newName) {
        // The new file gets whatever values Theme currently holds, so load this file first if its
        // own content should carry over. The old file is deleted only after a successful store.
        ThemeFile file = new ThemeFile(activity, newName + THEME_EXT);
        if (file.store()) {
            delete();
            return file;
        } else {
            return null;
        }
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
