/*
 * Represents one custom game in the game list, taken either from the built-in catalog or from a
 * user file in app-private storage. The CATALOG_GAME bit in ID decides where getGame loads the
 * game from. It also decides whether author and comment come from constructor fields or from the
 * loaded game. The game is loaded on the first getGame call and cached, and most getters return
 * null or false when loading fails. The file constructor reads only the Name attribute from the
 * raw text, so the list can show the game without a full parse.
 */
package com.telsafen.android.custom;

import android.content.Context;
import android.text.Spanned;

import com.telsafen.android.select.GameListElement;
import com.telsafen.android.solitaires.Demo;
import com.telsafen.android.solitaires.DemoPage;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.GamePlay_Type0;
import com.telsafen.android.solitaires.GamePlay_Type1;
import com.telsafen.android.solitaires.GamePlay_Type2;
import com.telsafen.android.solitaires.PlayPage;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.GameActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CustomGameFile extends GameListElement {

  /**
   * Flag bits OR-ed into ID, kept above the low bits so a small delta survives; delta 3 gives
   * 0x60000003 for a catalog entry.
   */
  public static final int CATALOG_GAME = 0x20000000;
  public static final int BASE_ID = 0x40000000;

  private CustomGame game;
  private String name;
  private final String filename;
  private String author;
  private String comment;
  private CustomGameType type;

  public final int ID;

  public CustomGameFile(int deltaId, String name, String filename, int typeId, String author,
      String comment) {
    // Catalog entries always carry both flags.
    ID = deltaId | BASE_ID | CATALOG_GAME;
    this.name = name;
    this.filename = filename;
    this.author = author;
    this.comment = comment;
    this.type = CustomGameType.getById(typeId);
  }

  public CustomGameFile(Context context, String file, int id)
      throws IOException {
    filename = file;
    ID = id;
    // Without a Name attribute the file name minus its extension is used, so "mygame.xml" gives
    // "mygame"; a name with no dot, or only a leading dot, is used whole.
    String text = Utils.utf8ToString(getContent(context));
    name = getNameAttr(text);
    if (name == null) {
      int index = file.lastIndexOf('.');
      if (index > 0) {
        name = file.substring(0, index);
      } else {
        name = file;
      }
    }
  }

  /**
   * Used for an already loaded game; name, author, comment and type stay null, so the getters go
   * through the game.
   */
  public CustomGameFile(CustomGame customGame, int id) {
    filename = customGame.getFileName();
    ID = id;
    this.game = customGame;
  }

  @SuppressWarnings("ConstantConditions")
  byte[] getContent(Context context) throws IOException {
    try (FileInputStream stream = context.openFileInput(filename)) {
      // Reads the whole file in one call sized by available(); a short read is raised as
      // IOException rather than returning partly filled bytes.
      byte[] data = new byte[stream.available()];
      if (stream.read(data) != data.length) {
        throw new IOException("stream.read(data) != data.length");
      }

      return data;
    }
  }

  private static String getNameAttr(String xml) {
    final String prefix = "Name=\"";
    int index = xml.indexOf(prefix);
    // A match at position 0 is not taken, and an empty value (closing quote right after the
    // opening one) gives null.
    if (index > 0) {
      int begin = index + prefix.length();
      int end = xml.indexOf('\"', begin);
      if (end > begin) {
        return xml.substring(begin, end);
      }
    }
    return null;
  }

  @Override
  public String getName() {
    // Once a game is loaded, its own name takes precedence over the stored one.
    return (game == null) ? name : game.getName();
  }

  @Override
  public int getID() {
    return ID;
  }

  public CustomGame getGame(BaseGameActivity context) throws CustomGameException {
    if (game == null) {
      if ((ID & CATALOG_GAME) != 0) {
        game = CustomGameLoader.loadFromCatalog(context, filename);
      } else {
        game = CustomGameLoader.load(context, filename);
      }
    }
    return game;
  }

  public CustomGameType getType() {
    // type is set only by the catalog constructor; otherwise it comes from the loaded game, or is
    // null before loading.
    return (type != null) ? type : ((game != null) ? game.getRulesType() : null);
  }

  @Override
  public boolean isPyramidType() {
    return getType() == CustomGameType.PYRAMID_TYPE;
  }

  @Override
  public boolean isCarpetType() {
    return false;
  }

  @Override
  public GamePlay createGamePlay(PlayPage page) {
    try {
      CustomGame game = getGame(page.activity);
      // Game types 0, 1 and 2 choose the play class; any other type, or a load failure (after
      // showing its message), returns null.
      switch (game.getGameType()) {
        case 0:
          return new GamePlay_Type0(page, this);
        case 1:
          return new GamePlay_Type1(page, this);
        case 2:
          return new GamePlay_Type2(page, this);
      }
    } catch (CustomGameException e) {
      e.printStackTrace();
      e.showErrorMessage(page.activity);
    }
    return null;
  }

  @Override
  public Demo createDemo(DemoPage page) {
    try {
      return new Demo(page, this);
    } catch (CustomGameException e) {
      e.printStackTrace();
      e.showErrorMessage(page.activity);
      return null;
    }
  }

  @Override
  public String getAuthor(BaseGameActivity context) {
    // Catalog entries answer from the fields given at construction without loading the game.
    if ((ID & CATALOG_GAME) != 0) {
      return author;
    } else {
      try {
        return getGame(context).getAuthor();
      } catch (CustomGameException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  @Override
  public String getComment(BaseGameActivity context) {
    if ((ID & CATALOG_GAME) != 0) {
      return comment;
    } else {
      try {
        return getGame(context).getComment();
      } catch (CustomGameException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  @Override
  public String getPurpose(BaseGameActivity context) {
    try {
      return getGame(context).getGamePurpose();
    } catch (CustomGameException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public Spanned getRulesText(BaseGameActivity context) {
    try {
      return getGame(context).getRulesText();
    } catch (CustomGameException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public boolean hasDemo(BaseGameActivity context) {
    try {
      // A load failure counts as having no demo and is not logged.
      return getGame(context).hasDemo();
    } catch (CustomGameException e) {
      return false;
    }
  }

  @Override
  public boolean isCustomizable() {
    return false;
  }

  public boolean isMyGame() {
    // User games are the ones without the CATALOG_GAME bit.
    return (ID & CATALOG_GAME) == 0;
  }

  public void createBackupFile(BaseGameActivity context, ZipOutputStream zos) {
    try (FileInputStream stream = context.openFileInput(filename)) {
      byte[] data = new byte[stream.available()];
      // The entry is named after the file; on a short read nothing is written, and an IO error is
      // logged so the backup goes on without this file.
      if (stream.read(data) == data.length) {
        ZipEntry entry = new ZipEntry(filename);
        zos.putNextEntry(entry);
        zos.write(data);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  boolean deleteFile(GameActivity context) {
    return context.deleteFile(filename);
  }

  @Override
  public int getCustomization() {
    return 0;
  }

  @Override
  public void setCustomization(int mode) { /*Do nothing*/ }

  String getFileName() {
    return filename;
  }

  public void setName(String text) {
    name = text;
  }
}
