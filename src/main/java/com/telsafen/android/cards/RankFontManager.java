/*
 * Builds one numbered list of fonts for card ranks, with the built-in system typefaces first and
 * then each .ttf file in /system/fonts that loads, sorted by name. An id below the system-font
 * count picks a system typeface, and a higher id minus that count indexes the TTF array. The
 * constructor restores the saved choice and setCurrentId stores a new one. A system font is saved
 * as its index, while a TTF font is saved as an out-of-range index plus its absolute path, because
 * its position depends on the folder contents.
 */
package com.telsafen.android.cards;

import android.content.Context;
import android.graphics.Typeface;

import com.telsafen.android.settings.IntKey;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.GameActivity;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

public class RankFontManager {
  /**
   * Settings key for the absolute path of the chosen TTF file; it is present only while a TTF font
   * is selected.
   */
  private static final String RANK_FONT_PATH_KEY = "VALUE_FONT_PATH";

  public enum SystemFont {
    DEFAULT(Typeface.DEFAULT, R.string.default_font, "Default"),
    DEFAULT_BOLD(Typeface.DEFAULT_BOLD, R.string.bold_font, "Bold"),
    MONOSPACE(Typeface.MONOSPACE, 0, "Monospace"),
    SANS_SERIF(Typeface.SANS_SERIF, 0, "Sans serif"),
    SERIF(Typeface.SERIF, 0, "Serif");

    final Typeface typeface;
    private final int nameId;
    private final String name;

    SystemFont(Typeface type, int id, String text) {
      typeface = type;
      nameId = id;
      name = text;
    }

    /**
     * Uses the string resource when an id is given (non-zero), otherwise the fixed label.
     */
    String getName(Context context) {
      return (nameId != 0) ? context.getString(nameId) : name;
    }
  }

  private static class TtfFont implements Comparable<TtfFont> {
    final Typeface font;
    final String path;
    final String name;

    TtfFont(File file) {
      font = Typeface.createFromFile(file);
      path = file.getAbsolutePath();
      String fileName = file.getName();
      // Drops the last four characters, which the constructor has checked are ".ttf", so
      // "Roboto.ttf" gives "Roboto".
      name = fileName.substring(0, fileName.length() - 4);
    }

    @Override
    public int compareTo(TtfFont other) {
      // Sorting by this name fixes the order of TTF ids, so a TTF id stays the same only while the
      // folder contents stay the same.
      return name.compareTo(other.name);
    }
  }

  private final TtfFont[] ttfFonts;
  private Typeface current;
  /**
   * Position in the combined list: 0 to 4 for the five system fonts, 5 and up for TTF fonts.
   */
  private int currentId;

  private final GameActivity activity;

  public RankFontManager(GameActivity context) {
    activity = context;

    int currentIndex = context.get(IntKey.CARD_RANK_FONT);
    SystemFont[] fonts = SystemFont.values();
    String path = null;
    // An index in range selects a system font directly; any other value means a TTF font was
    // saved, so the default is used until its path is matched below.
    if ((currentIndex >= 0) && (currentIndex < fonts.length)) {
      current = fonts[currentIndex].typeface;
      currentId = currentIndex;
    } else {
      current = fonts[0].typeface;
      currentId = 0;
      path = context.settings.getString(RANK_FONT_PATH_KEY);
    }

    Vector<TtfFont> list = new Vector<>();
    File fontsDir = new File("/system/fonts");
    File[] ttfFiles = fontsDir.listFiles();
    if (ttfFiles != null) {
      for (File file : ttfFiles) {
        String name = file.getName();
        // Only plain files ending in .ttf, in any letter case, are tried; a file whose typeface
        // cannot be created is logged and left out of the list.
        if (!file.isDirectory() && (name.substring(name.length() - 4).equalsIgnoreCase(".ttf"))) {
          try {
            list.add(new TtfFont(file));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }

    ttfFonts = new TtfFont[list.size()];
    if (ttfFonts.length > 0) {
      Collections.sort(list);
      list.toArray(ttfFonts);

      // If no loaded file has the saved path, the default system font set above stays current.
      // With five system fonts, a match on the third TTF gives id 5 + 2 = 7.
      if (path != null) {
        int fontIndex = fonts.length;
        for (TtfFont ttfFont : ttfFonts) {
          if (path.equals(ttfFont.path)) {
            current = ttfFont.font;
            currentId = fontIndex;
            break;
          }
          fontIndex++;
        }
      }
    }
  }

  public String[] getFontNames() {
    SystemFont[] systemFonts = SystemFont.values();
    // The fill order (system fonts, then TTF fonts) matches the ids used by getFontById and
    // setCurrentId.
    String[] names = new String[systemFonts.length + ttfFonts.length];

    int index = 0;
    for (SystemFont font : systemFonts)
      names[index++] = font.getName(activity);

    for (final TtfFont customFont : ttfFonts)
      names[index++] = customFont.name;

    return names;
  }

  public Typeface getFontById(final int id) {
    final SystemFont[] fonts = SystemFont.values();
    if ((id >= 0) && (id < fonts.length)) {
      return fonts[id].typeface;
    }

    final int index = id - fonts.length;
    if ((index >= 0) && (index < ttfFonts.length)) {
      return ttfFonts[index].font;
    }

    // Any id outside both ranges falls back to the default typeface.
    return Typeface.DEFAULT;
  }

  private String getNameById(final int id) {
    final SystemFont[] fonts = SystemFont.values();
    if ((id >= 0) && (id < fonts.length)) {
      return fonts[id].getName(activity);
    }

    final int index = id - fonts.length;
    if ((index >= 0) && (index < ttfFonts.length)) {
      return ttfFonts[index].name;
    }

    // Any id outside both ranges gives an empty name.
    return "";
  }

  public String getCurrentName() {
    return getNameById(currentId);
  }

  /**
   * Negative ids and ids at or past getCount() change nothing and save nothing.
   */
  public void setCurrentId(final int id) {
    if (id < 0)
      return;

    final Settings settings = activity.settings;
    final SystemFont[] fonts = SystemFont.values();
    if (id < fonts.length) {
      current = fonts[id].typeface;
      currentId = id;
      settings.set(IntKey.CARD_RANK_FONT, id);
      // Removing the path stops the constructor from searching for a TTF file on the next start.
      settings.remove(RANK_FONT_PATH_KEY);
      return;
    }
    final int index = id - fonts.length;
    if (index < ttfFonts.length) {
      final TtfFont ttfFont = ttfFonts[id - fonts.length];
      current = ttfFont.font;
      currentId = id;
      // Saving fonts.length, one past the last system font, makes the constructor take its else
      // branch and look up the saved path.
      settings.set(IntKey.CARD_RANK_FONT, fonts.length);
      settings.setString(RANK_FONT_PATH_KEY, ttfFont.path);
    }
  }

  public int getCount() {
    final SystemFont[] fonts = SystemFont.values();
    return fonts.length + ttfFonts.length;
  }

  public Typeface getCurrent() {
    return current;
  }
}
