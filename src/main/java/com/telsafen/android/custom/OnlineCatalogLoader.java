/*
 * Refreshes the online catalog of custom games on a background thread. start spawns a thread whose
 * run fetches a blacklist and the catalog XML, each from a first URL with a fallback, and caches
 * both. For each Game entry, parseGame downloads the entry's file into the catalog cache. Entries
 * that pass parseGame's checks collect in games and reach the shared CustomGameFileList in one add
 * call at the end of the pass. Errors are logged, and a pass that gathers nothing leaves the list
 * untouched.
 */
package com.telsafen.android.custom;

import android.content.Context;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.XmlFile;
import com.telsafen.android.ui.XmlFile.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

public class OnlineCatalogLoader implements Runnable {
  public static final String CATALOG_FILENAME   = "catalog.xml";
  public static final String BLACKLIST_FILENAME = "blacklist.xml";

  private static final String CATALOG_URL1  = "https://catalog.example/games/";
  private static final String CATALOG_URL2  = "https://catalog.example/games/";


  private final Context context;
  private final CustomGameFileList list;
  /**
   * Filled only by parseGame on the loader thread, then handed to list at the end of run.
   */
  private final Vector<CustomGameFile> games = new Vector<>();

  private OnlineCatalogLoader(Context context, CustomGameFileList list) {
    this.context = context;
    this.list = list;
  }

  public static void start(Context context, CustomGameFileList list) {
    // Each call builds a fresh loader and thread, so several refreshes can run at once.
    new Thread(new OnlineCatalogLoader(context, list), "reloadOnlineCatalog").start();
  }

  @Override
  public void run() {
    games.clear();
    // The blacklist is loaded first so that parseGame can drop blocked ids.
    int black_list[] = loadBlackList();

    try {
      byte[] data;
      try {
        // Only an IOException from the first URL triggers the second. An exception from the second
        // ends the pass through the outer catch.
        data = Utils.readURL(new URL(CATALOG_URL1 + CATALOG_FILENAME));
      } catch (IOException e) {
        e.printStackTrace();
        data = Utils.readURL(new URL(CATALOG_URL2 + CATALOG_FILENAME));
      }

      if ((data == null) || (data.length == 0))
        return;

      File catalog =  new File(CustomGameLoader.getCatalogCache(context), CATALOG_FILENAME);
      // The cached copy is rewritten only when it is missing or differs in length. A change that
      // keeps the same length leaves the old file in place.
      if (!catalog.exists() || (catalog.length() != data.length)) {
        try (OutputStream out = new FileOutputStream(catalog, false)) {
          out.write(data);
          out.flush();
        }
      }

      Node root = XmlFile.load(data);
      if ((root == null) || !root.Tag.equals("Catalog"))
        return;

      for (Node node : root.getNodes()) {
        if (node.Tag.equals("Game"))
          parseGame(node, black_list);
      }
    } catch (XmlFile.InvalidFormat|IOException e) {
      // A failure partway through still leaves the games collected before it, and those are added
      // below.
      e.printStackTrace();
    }

    if (games.size() > 0)
      list.add(games);
  }

  private int[] loadBlackList() {
    try {
      byte[] data;
      try {
        data = Utils.readURL(new URL(CATALOG_URL1 + BLACKLIST_FILENAME));
      } catch (IOException e) {
        e.printStackTrace();
        data = Utils.readURL(new URL(CATALOG_URL2 + BLACKLIST_FILENAME));
      }

      // Every failure path returns an empty array, so the refresh goes on with nothing
      // blacklisted.
      if ((data == null) || (data.length <= 0))
        return new int[0];

      File blacklist =  new File(CustomGameLoader.getCatalogCache(context), BLACKLIST_FILENAME);
      if (!blacklist.exists() || (blacklist.length() != data.length)) {
        try (OutputStream out = new FileOutputStream(blacklist, false)) {
          out.write(data);
          out.flush();
        }
      }

      return CustomGameLoader.parseBlacklist(XmlFile.load(data));
    } catch (XmlFile.InvalidFormat|IOException e) {
      e.printStackTrace();
    }

    return new int[0];
  }

  private void parseGame(Node node, int[] black_list) {
    String name = node.getAttribute("name");
    String filename = node.getAttribute("filename");
    if ((name == null) || (filename == null))
      return;

    try {
      File cache = CustomGameLoader.getCatalogCache(context);
      File file = new File(cache, filename);
      // Names that resolve outside the cache directory, such as "../x", are ignored. The separator
      // suffix also rejects the cache directory itself.
      if (!file.getCanonicalPath().startsWith(cache.getCanonicalPath() + File.separator))
        return;
      // A file already in the cache ends processing, so that entry adds nothing on this pass. A
      // filename repeated later in the same catalog is skipped the same way.
      if (file.exists())
        return;

      byte[] data;
      try {
        data = Utils.readURL(new URL(CATALOG_URL1 + filename));
      } catch (IOException e) {
        e.printStackTrace();
        data = Utils.readURL(new URL(CATALOG_URL2 + filename));
      }

      if ((data == null) || (data.length == 0))
        return;

      try (OutputStream out = new FileOutputStream(file, false)) {
        out.write(data);
        out.flush();
      }
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }

    // Skips a filename that the list already holds as a game that is not the user's own.
    for (CustomGameFile custom_game : list.getGames()) {
      if (!custom_game.isMyGame() && custom_game.getFileName().equals(filename))
        return;
    }

    String id_str = node.getAttribute("id");
    if (id_str == null)
      return;

    // A missing or non-numeric id or type, or a blacklisted id, leaves the downloaded file in the
    // cache but adds no entry.
    int id;
    try {
      id = Integer.parseInt(id_str);

      for (int game_id : black_list) {
        if (id == game_id)
          return;
      }

      String type_str = node.getAttribute("type");
      if (type_str == null)
        return;

      int type = Integer.parseInt(type_str);

      games.add(new CustomGameFile(id, name, filename, type, node.getAttribute("author"), node.getAttribute("comment")));
    }catch (NumberFormatException e) {
        e.printStackTrace();
    }
  }
}
