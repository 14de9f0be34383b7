/*
 * Keeps the in-memory list of custom games in step with an SQLite table that maps each stored game
 * file name to a numeric game id. The table also has one counter row that holds the next free id.
 * init reads that counter and walks the app's private files, reusing stored ids or assigning new
 * ones through add. For a GameActivity it then imports unlisted game files from backup folders and
 * sorts the list. The list is guarded by the public sync object, and the table rows can be written
 * to and read back from a "id,type,filename;" text form.
 */
package com.telsafen.android.custom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telsafen.android.storage.Backup;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.XmlFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Scanner;
import java.util.Vector;

public class CustomGameFileList {

    /**
     * Opening a database made with version 1 runs onUpgrade, which fills the custom_ids_v2 table
     * from the older custom_ids table.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "custom_ids.db";
    private static final String TABLE_NAME_V1 = "custom_ids";
    private static final String TABLE_NAME_V2 = "custom_ids_v2";
    private static final String CURRENT_TABLE_NAME = TABLE_NAME_V2;

    private static final String _ID = "id";
    private static final String GAME_ID = "game_id";
    private static final String PATH_V1 = "path";
    private static final String TYPE = "type";
    private static final String FILENAME = "filename";

    /**
     * Stored as the filename of the counter row; createBackup writes it like any other row, and
     * restoreBackup puts it back by its game id.
     */
    private static final String NEXT_ID_PATH = "/";

    /**
     * TYPE 0 marks the counter row, whose GAME_ID is the next id to hand out; TYPE 1 marks a row
     * for a game file in app storage.
     */
    private static final int TYPE_NEXT_ID = 0;
    private static final int TYPE_MY_GAME = 1;

    public static final String CUSTOM_IDS_KEY = "CUSTOM_IDS";

    /**
     * Keeps the context so that onUpgrade can copy version 1 game files into the app's private
     * storage.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private final Context context;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The table starts with the counter row set to CustomGameFile.BASE_ID, so init and add
            // have a row to read and update.
            db.execSQL("CREATE TABLE " + CURRENT_TABLE_NAME
                    + " (" + _ID + " INTEGER PRIMARY KEY, " + GAME_ID + " INTEGER, " + FILENAME + " TEXT, " + TYPE + " INTEGER);");

            // row holding the next free custom game id
            final ContentValues values = new ContentValues();
            values.put(GAME_ID, CustomGameFile.BASE_ID);
            values.put(TYPE, TYPE_NEXT_ID);
            values.put(FILENAME, NEXT_ID_PATH);
            db.insert(CURRENT_TABLE_NAME, null, values);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The version 2 table and its fresh counter row are built first, then version 1 rows
            // are copied into it; the version 1 table is not dropped.
            onCreate(db);
            if (newVersion == 2) {
                final Cursor cursor = db.query(TABLE_NAME_V1, null, null, null,
                        null, null, null);

                if (cursor != null) {
                    try {
                        // Each version 1 row holds either the counter (path "/") or an absolute
                        // path to a game file.
                        if (cursor.moveToFirst()) {

                            final int gameIdIndex = cursor.getColumnIndexOrThrow(GAME_ID);
                            final int pathIndex = cursor.getColumnIndexOrThrow(PATH_V1);
                            final ContentValues values = new ContentValues();
                            do {
                                final int id = cursor.getInt(gameIdIndex);
                                final String path = cursor.getString(pathIndex);
                                if (path != null) {
                                    if (path.equals(NEXT_ID_PATH)) {
                                        values.put(GAME_ID, id);
                                        values.put(TYPE, TYPE_NEXT_ID);
                                        values.put(FILENAME, NEXT_ID_PATH);
                                        // The old counter overwrites the fresh one through an
                                        // update on TYPE=0, so ids keep counting from the old
                                        // value instead of BASE_ID.
                                        db.update(TABLE_NAME_V2, values, TYPE + "=" + TYPE_NEXT_ID, null);
                                    }
                                    else {
                                        final File file = new File(path);
                                        // A game is registered under its bare name only if the
                                        // file still exists and was copied into private storage;
                                        // otherwise its row is dropped. values is reused across
                                        // rows, but each branch sets all three columns.
                                        if (file.exists() && !file.isDirectory() && copyFile(file)) {
                                            values.put(TYPE, TYPE_MY_GAME);
                                            values.put(GAME_ID, id);
                                            values.put(FILENAME, file.getName());
                                            db.insert(TABLE_NAME_V2, null, values);
                                        }
                                    }
                                }
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                        // A failure, such as a missing column, stops the migration at that row;
                        // rows already inserted stay.
                        e.printStackTrace();
                    } finally {
                        cursor.close();
                    }
                }
            }
        }

        /**
         * Reads the whole file into memory and writes it under the same name to private storage,
         * replacing any file already there. Returns false on any exception or on a short read.
         */
        private boolean copyFile(File file) {
            try (FileInputStream in = new FileInputStream(file)) {
                try (FileOutputStream out = context.openFileOutput(file.getName(), Context.MODE_PRIVATE)) {

                    // available() serves as the size; for a 0-byte file read returns 0, which
                    // equals size, so an empty copy is written and true is returned.
                    final int size = in.available();
                    final byte[] content = new byte[size];
                    if (in.read(content) != size) {
                        return false;
                    }
                    out.write(content);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Shared list of games; adds, sorts and lookups run under sync on top of Vector's own per-call
     * locking.
     */
    private final Vector<CustomGameFile> games = new Vector<>();
    /**
     * Public so that outside code iterating the list can take the same lock.
     */
    public final Object sync = new Object();

    /**
     * Mirrors the counter row: the id the next added game receives.
     */
    private int newId;
    private BaseGameActivity activity;

    public boolean init(BaseGameActivity activity) {
        this.activity = activity;
        // Used when the counter row cannot be read.
        newId = CustomGameFile.BASE_ID;

        // try-with-resources closes the helper before the catalog calls below run.
        try (DatabaseHelper helper = new DatabaseHelper(activity)) {

            SQLiteDatabase db = helper.getWritableDatabase();
            final Cursor cursor = db.query(CURRENT_TABLE_NAME, new String[]{GAME_ID},
                    TYPE + "=" + TYPE_NEXT_ID, null, null, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        newId = cursor.getInt(cursor.getColumnIndexOrThrow(GAME_ID));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }

            // Only private-storage names ending with GAME_EXTENSION are considered; this test is
            // case-sensitive, unlike SolitaireFilter.
            final String[] files = activity.fileList();
            if (files != null) {
                for (String name : files) {
                    if (name.endsWith(CustomGame.GAME_EXTENSION)) {
                        // A name that has a row keeps its stored id; getGameId returns 0 for a
                        // missing name, which is then parsed and given a new id through add, which
                        // also writes its row.
                        int id = getGameId(db, name);
                        if (id > 0) {
                            try {
                                // If the entry cannot be built, the file stays in storage but is
                                // left out of the list.
                                games.add(new CustomGameFile(activity, name, id));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            try {
                                CustomGame game = CustomGameLoader.load(activity, name);
                                add(game, db);
                            } catch (CustomGameException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Games folder is scanned before the backup folder, so if both hold the same name, the
            // one found first is kept.
            if (activity instanceof GameActivity) {
                final GameActivity gameActivity = (GameActivity) activity;
                final Backup backup = gameActivity.getBackup();
                scanFolder(backup.getGamesFolder(), db, gameActivity.customGames);
                scanFolder(backup.getFolder(), db, gameActivity.customGames);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        activity.loadOnlineCatalogCache();
        synchronized (sync) {
            // Sorts by CustomGameFile's natural order once all local entries are in.
            Collections.sort(games);
        }
        activity.reloadOnlineCatalog();
        return true;
    }

    private void scanFolder(File folder, SQLiteDatabase db, CustomGameManager manager) {
        if (folder == null)
            return;

        // listFiles returns null for a missing or unreadable folder, and that case is skipped.
        final File[] files = folder.listFiles(new SolitaireFilter());
        if (files != null) {
            for (File file : files) {
                final String name = file.getName();
                // sync is held only for the name check; the load and save below run unlocked, and
                // add takes sync again for the insert.
                synchronized (sync) {
                    boolean contains = false;
                    for (CustomGameFile game : games) {
                        if (game.getFileName().equals(name)) {
                            contains = true;
                            break;
                        }
                    }

                    if (contains)
                        continue;
                }

                try {
                    CustomGame game = CustomGameLoader.load(activity, file);
                    // Saving through the manager comes before registering; a CustomGameException
                    // from either load or save skips the file.
                    game.save(manager);
                    add(game, db);
                } catch (CustomGameException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the GAME_ID stored for a file name, or 0 when there is no row or the query fails.
     */
    private int getGameId(SQLiteDatabase db, String name) {
        // Quotes are doubled so that a name such as it's.x becomes the SQL literal 'it''s.x'.
        if (name.contains("'"))
            name = name.replace("'", "''");

        final Cursor found = db.query(CURRENT_TABLE_NAME, null,
                FILENAME + "='" + name + "'", null, null, null, null);

        try (Cursor cursor = found) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow(GAME_ID));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Opens its own database through the activity set in init, so init must run first; the list is
     * then re-sorted.
     */
    public void add(CustomGame game) {
        try (DatabaseHelper helper = new DatabaseHelper(this.activity)) {
            add(game, helper.getWritableDatabase());
            synchronized (this.sync) {
                Collections.sort(games);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the game the current newId, stores newId+1 in the counter row, inserts the game's row,
     * then advances newId. For example, with newId 1005 the game gets 1005, the counter becomes
     * 1006, and the row (1005, 1, name) is inserted.
     */
    private void add(CustomGame game, SQLiteDatabase db) {

        final CustomGameFile customGame = new CustomGameFile(game, this.newId);

        synchronized (this.sync) {
            this.games.add(customGame);
        }

        try {
            ContentValues values = new ContentValues();
            values.put(GAME_ID, this.newId + 1);
            values.put(TYPE, TYPE_NEXT_ID);
            values.put(FILENAME, NEXT_ID_PATH);
            db.update(CURRENT_TABLE_NAME, values, TYPE + "=" + TYPE_NEXT_ID, null);

            // The puts replace the counter values still held in the reused ContentValues.
            values.put(GAME_ID, this.newId);
            values.put(TYPE, TYPE_MY_GAME);
            values.put(FILENAME, customGame.getFileName());
            db.insert(CURRENT_TABLE_NAME, null, values);
        } catch (Exception e) {
            // A database error is only logged; the game stays in the list and newId still
            // advances.
            e.printStackTrace();
        }
        this.newId++;
    }

    /**
     * Merges a batch under one lock and sorts it, then posts updateGamesLists to a GameActivity.
     * No rows are written, and ids are taken as given.
     */
    public void add(Vector<CustomGameFile> games) {
        synchronized (this.sync) {
            this.games.addAll(games);
            Collections.sort(this.games);
        }
        if (activity instanceof GameActivity)
            ((GameActivity) activity).post(((GameActivity) activity)::updateGamesLists);
    }

    /**
     * Linear scan that returns the first game with the id, or null.
     */
    public CustomGameFile getCustomGameById(int id) {
        synchronized (sync) {
            for (CustomGameFile game : games) {
                if (game.ID == id)
                    return game;
            }
        }
        return null;
    }

    public CustomGameFile getCustomGameByFileName(String fileName) {
        synchronized (sync) {
            for (CustomGameFile game : games) {
                if (game.getFileName().equals(fileName))
                    return game;
            }
        }
        return null;
    }

    /**
     * Reads the whole file; returns null for an empty file, a short read or an IOException, and
     * otherwise matches by content.
     */
    public CustomGameFile getCustomGameByContent(File file) {

        try (FileInputStream in = new FileInputStream(file)) {

            int size = in.available();
            if (size <= 0)
                return null;

            byte[] content = new byte[size];
            if (in.read(content) != size)
                return null;

            return getCustomGameByContent(content);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Each game's content is loaded while sync is held; a game whose content fails to load is
     * skipped rather than ending the search.
     */
    public CustomGameFile getCustomGameByContent(byte[] content) {
        synchronized (sync) {
            for (CustomGameFile game : games) {
                try {
                    if (Arrays.equals(content, game.getContent(activity)))
                        return game;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    CustomGameFile getByFileName(String fileName) {
        synchronized (sync) {
            for (CustomGameFile game : games) {
                if (game.getFileName().equals(fileName))
                    return game;
            }
        }
        return null;
    }

    /**
     * Removes the game from the list and deletes its row by file name, with quotes doubled as in
     * getGameId. The counter row is untouched, so the freed id is not handed out again.
     */
    void fileWasDeleted(CustomGameFile game) {
        synchronized (sync) {
            games.remove(game);
        }

        String name = game.getFileName();
        if (name.contains("'"))
            name = name.replace("'", "''");
        try (DatabaseHelper helper = new DatabaseHelper(this.activity)) {
            helper.getWritableDatabase().delete(TABLE_NAME_V2, FILENAME + "='" + name + "'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds an entry from a catalog XML "Game" node only if the name, filename, id and type
     * attributes are present, the file exists in the catalog cache, and the id is not in busyIds.
     * Other tags are ignored. The entry is neither sorted into place nor stored in the table.
     */
    public void add(XmlFile.Node node, int[] busyIds) {
        if (node.Tag.equals("Game")) {
            String name = node.getAttribute("name");
            String fileName = node.getAttribute("filename");
            if ((name == null) || (fileName == null))
                return;

            File file = new File(CustomGameLoader.getCatalogCache(activity), fileName);
            if (!file.exists())
                return;

            final String idText = node.getAttribute("id");
            if (idText == null)
                return;

            try {
                final int id = Integer.parseInt(idText);

                for (int busyId : busyIds) {
                    if (busyId == id)
                        return;
                }

                final String typeText = node.getAttribute("type");
                if (typeText == null)
                    return;

                final int type = Integer.parseInt(typeText);
                synchronized (this.sync) {
                    games.add(new CustomGameFile(id, name, fileName, type,
                            node.getAttribute("author"), node.getAttribute("comment")));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes each row with a non-null filename as "id,type,filename;"; the counter row with next
     * id 1006 becomes "1006,0,/;". Returns whatever was built before a failure, or an empty
     * string.
     */
    public static String createBackup(Context context) {
        final StringBuilder result = new StringBuilder();
        try (DatabaseHelper helper = new DatabaseHelper(context)) {
            final Cursor cursor = helper.getReadableDatabase().query(
                    CURRENT_TABLE_NAME, new String[]{GAME_ID, TYPE, FILENAME}, null, null, null, null, null);

            if (cursor != null) {
                final int idIndex = cursor.getColumnIndexOrThrow(GAME_ID);
                final int typeIndex = cursor.getColumnIndexOrThrow(TYPE);
                final int fileIndex = cursor.getColumnIndexOrThrow(FILENAME);

                try {
                    if (cursor.moveToFirst()) {
                        do {
                            final String fileName = cursor.getString(fileIndex);
                            if (fileName != null) {
                                final int id = cursor.getInt(idIndex);
                                final int type = cursor.getInt(typeIndex);
                                result.append(id).append(',').append(type).append(',').append(fileName).append(';');
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Parses the createBackup format. Each item updates the first row with the same GAME_ID, or is
     * inserted if there is none. For example, "1005,1,a.x" rewrites the row whose game_id is 1005.
     */
    public static void restoreBackup(Context context, String backup) {
        if (backup.isEmpty())
            return;

        final ContentValues values = new ContentValues();
        final Scanner scanner = new Scanner(backup);
        scanner.useDelimiter(";");
        try (final DatabaseHelper helper = new DatabaseHelper(context)) {
            final SQLiteDatabase db = helper.getWritableDatabase();
            while (scanner.hasNext()) {
                String item = scanner.next();
                try {
                    int prev = item.indexOf(",");
                    // prev > 0 rejects items with no comma or an empty id.
                    if (prev > 0) {
                        final String gameIdStr = item.substring(0, prev);
                        final int gameId = Integer.parseInt(gameIdStr);

                        // After the id is cut off, the text up to the next comma is the type and
                        // everything after it is the file name, so commas inside the name survive.
                        item = item.substring(prev + 1);
                        prev = item.indexOf(",");
                        if (prev > 0) {
                            values.clear();
                            values.put(GAME_ID, gameId);
                            values.put(TYPE, Integer.parseInt(item.substring(0, prev)));
                            values.put(FILENAME, item.substring(prev + 1));

                            boolean isUpdate = false;
                            try (final Cursor cursor = db.query(CURRENT_TABLE_NAME, new String[]{_ID},
                                    GAME_ID + "=" + gameIdStr, null, null, null, null)) {

                                if (cursor != null && cursor.moveToFirst()) {
                                    final int rowId = cursor.getInt(cursor.getColumnIndexOrThrow(_ID));
                                    db.update(CURRENT_TABLE_NAME, values, _ID + "=" + rowId, null);
                                    isUpdate = true;
                                }
                            }
                            if (!isUpdate) {
                                db.insert(CURRENT_TABLE_NAME, null, values);
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    // An item with a non-numeric id or type is skipped, and the rest are still
                    // restored.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live vector itself, so callers iterating it should hold sync while other threads
     * may add.
     */
    public Vector<CustomGameFile> getGames() {
        return games;
    }

    /**
     * Accepts only non-directories whose name, lowercased with the default locale, ends with
     * GAME_EXTENSION.
     */
    private static class SolitaireFilter implements FileFilter {

        private final Locale locale = Locale.getDefault();

        @Override
        public boolean accept(File file) {

            if (file.isDirectory())
                return false;

            final String fileName = file.getName().toLowerCase(locale);
            return fileName.endsWith(CustomGame.GAME_EXTENSION);
        }
    }
}
