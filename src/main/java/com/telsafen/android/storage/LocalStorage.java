/*
 * Persists per-game statistics and an optional saved game state in one SQLite table, one row per
 * game id, and migrates rows from the three older table layouts when the database version rises.
 * Each public operation opens its own DatabaseHelper in try-with-resources, so the database is
 * closed again after every call and no connection is kept between calls. store writes a row,
 * updating it if the game id already exists and inserting it otherwise. getStatistics, loadState
 * and getAllStatistics read rows back and turn them into Statistics or GameState objects. Every
 * failure is only logged, and the reading methods then return an empty or null result instead of
 * throwing.
 */
package com.telsafen.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telsafen.android.ui.GameActivity;

import java.util.Vector;

public final class LocalStorage extends Storage {

    private static final String DATABASE_NAME = "games.db";

    /**
     * Table names of older layouts, kept so that onUpgrade can copy their rows into the current
     * table and then drop them.
     */
    private static final String TABLE_NAME_V1 = "games";
    static final String CURRENT_SERIES = "series";
    private static final String _ID = "id";

    private static final String GAME_ID = "game_id";

    /**
     * Column names; the package-visible ones are also used by Statistics to read a cursor row and
     * to fill ContentValues, so both classes must agree on them.
     */
    static final String WINS = "wins";
    static final String LOSSES = "losses";
    static final String BEST_TIME = "best_time";
    static final String AVERAGE_TIME = "average_time";
    /**
     * Flag column; a zero means the STORED text carries no game state and is read back as null.
     */
    public static final String IS_STORED = "is_stored";

    private static final String TABLE_NAME_V2 = "games_v2";
    static final String BEST_SERIES = "best_series";

    private static final String TABLE_NAME_V3 = "games_v3";
    static final String STORED_VERSION = "stored_version";
    static final String AVERAGE_COUNT = "average_count";

    /**
     * Column holding the saved game state as text; it is only meaningful when IS_STORED is
     * non-zero.
     */
    private static final String STORED = "stored";
    private static final String TABLE_NAME_V4 = "games_v4";
    /**
     * Every column of the current table except the id, so that the INSERT ... SELECT from games_v3
     * lets SQLite assign new ids.
     */
    private static final String V3_COLUMNS = GAME_ID + ", " + WINS + ", " + LOSSES + ", " + BEST_TIME + ", " + CURRENT_SERIES + ", " + BEST_SERIES + ", " +
            AVERAGE_TIME + ", " + AVERAGE_COUNT + ", " + IS_STORED + ", " + STORED_VERSION + ", " + STORED;

    /**
     * Serves both as the SQLiteOpenHelper version and as the default stored_version of new rows,
     * so raising it makes existing databases run onUpgrade.
     */
    static final int CURRENT_DATA_VERSION = 4;

    private static final String CURRENT_TABLE_NAME = TABLE_NAME_V4;
    private static final int DATABASE_VERSION = CURRENT_DATA_VERSION;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // IF NOT EXISTS matters because onUpgrade also calls onCreate, on a database that may
            // already hold this table.
            final String sql = "CREATE TABLE IF NOT EXISTS " + CURRENT_TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY, " +
                    GAME_ID + " INTEGER, " +
                    WINS + " INTEGER, " +
                    LOSSES + " INTEGER, " +
                    BEST_TIME + " INTEGER, " +
                    CURRENT_SERIES + " INTEGER, " +
                    BEST_SERIES + " INTEGER, " +
                    AVERAGE_TIME + " INTEGER, " +
                    AVERAGE_COUNT + " INTEGER, " +
                    IS_STORED + " INTEGER, " +
                    STORED_VERSION + " INTEGER, " +
                    STORED + " TEXT);";

            database.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // The current table must exist before any conversion inserts into it.
            onCreate(database);

            // Only versions 0 to 3 copy rows; any other old version copies nothing but still drops
            // the old tables below.
            switch(oldVersion) {
                // Versions 0 and 1 share the first table layout.
                case 0: case 1: convertV1toVCurrent(database); break;
                case 2: convertV2toVCurrent(database); break;
                case 3: database.execSQL("INSERT INTO " + CURRENT_TABLE_NAME + " (" + V3_COLUMNS + ") SELECT " + V3_COLUMNS + " FROM " + TABLE_NAME_V3);
            }

            // These drops run after any version's copy; IF EXISTS skips tables that were never
            // created.
            database.execSQL("DROP TABLE IF EXISTS "+ TABLE_NAME_V1);
            database.execSQL("DROP TABLE IF EXISTS "+ TABLE_NAME_V2);
            database.execSQL("DROP TABLE IF EXISTS "+ TABLE_NAME_V3);
        }

        /**
         * Copies each row of the first layout into the current table and derives the columns that
         * layout lacks.
         */
        private void convertV1toVCurrent(SQLiteDatabase database) {
            try {
                Cursor cursor = database.query(TABLE_NAME_V1, null, null, null, null, null, null);
                if(cursor != null) {
                    try {
                        if(cursor.moveToFirst()) {
                            // The order of names fixes the slots in d: d[1] is wins, d[2] losses
                            // and d[4] is_stored.
                            String[] names = new String[] {GAME_ID, WINS, LOSSES, BEST_TIME, IS_STORED};
                            int[] d = new int[names.length];
                            int[] index = new int[names.length];
                            for(int i=0; i<names.length; i++)
                                index[i] = cursor.getColumnIndexOrThrow(names[i]);
                            int storedIndex = cursor.getColumnIndexOrThrow(STORED);

                            ContentValues values = new ContentValues();
                            boolean next;
                            do {
                                values.clear();
                                for(int i=0; i<d.length; i++) {
                                    d[i] = cursor.getInt(index[i]);
                                    values.put(names[i], d[i]);
                                }

                                values.put(AVERAGE_TIME, 0);
                                values.put(AVERAGE_COUNT, 0);
                                int series;
                                // This layout has no series columns, so a series is taken as the
                                // win count only when there was never a loss; for example wins 5
                                // and losses 0 give current and best series 5, while any loss
                                // gives 0.
                                if(d[2] == 0)
                                    series = d[1];
                                else
                                    series = 0;

                                values.put(CURRENT_SERIES, series);
                                values.put(BEST_SERIES, series);

                                // Converted rows are marked with stored version 1, which loadState
                                // passes on to GameState with the state text.
                                values.put(STORED_VERSION, 1);

                                String stored;
                                // The state text is only read when is_stored is non-zero;
                                // otherwise an empty string is stored.
                                if(d[4] == 0)
                                    stored = "";
                                else
                                    stored = cursor.getString(storedIndex);

                                values.put(STORED, stored);


                                database.insert(CURRENT_TABLE_NAME, null, values);
                                next =  cursor.moveToNext();
                            } while (next);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Same as the first conversion, but this layout already has both series columns, so they
         * are copied as they are.
         */
        private void convertV2toVCurrent(SQLiteDatabase database) {
            try {
                Cursor cursor = database.query(TABLE_NAME_V2, null, null, null, null, null, null);
                if(cursor != null) {
                    try {
                        if(cursor.moveToFirst()) {
                            String[] names = new String[] {GAME_ID, WINS, LOSSES, BEST_TIME, CURRENT_SERIES, BEST_SERIES, IS_STORED};
                            int[] d = new int[names.length];
                            int[] index = new int[names.length];
                            for(int i=0; i<names.length; i++)
                                index[i] = cursor.getColumnIndexOrThrow(names[i]);

                            ContentValues values = new ContentValues();
                            boolean next;
                            do {
                                values.clear();
                                for(int i=0; i<d.length; i++) {
                                    d[i] = cursor.getInt(index[i]);
                                    values.put(names[i], d[i]);
                                }

                                values.put(AVERAGE_TIME, 0);
                                values.put(AVERAGE_COUNT, 0);
                                values.put(STORED_VERSION, 1);

                                String stored;
                                // d[6] is the is_stored slot in the names order above.
                                if(d[6] == 0)
                                    stored = "";
                                else
                                    stored = cursor.getString(cursor.getColumnIndexOrThrow(STORED));

                                values.put(STORED, stored);

                                database.insert(CURRENT_TABLE_NAME, null, values);
                                next =  cursor.moveToNext();
                            } while (next);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public LocalStorage(GameActivity activity) {
        super(activity);
    }

    @Override
    void store(int gameID, Statistics statistics, String state) {
        try(DatabaseHelper dataHelper = new DatabaseHelper(mActivity)) {
            SQLiteDatabase database = dataHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(GAME_ID, gameID);
            statistics.getContentValues(values);

            // When the statistics supply no stored_version, the row is tagged with
            // CURRENT_DATA_VERSION, currently 4.
            if(!values.containsKey(STORED_VERSION))
                values.put(STORED_VERSION, CURRENT_DATA_VERSION);

            // A null state clears the saved game: the flag is false and the text is empty, which
            // the readers turn back into null.
            if(state == null) {
                values.put(IS_STORED, false);
                values.put(STORED, "");
            } else {
                values.put(IS_STORED, true);
                values.put(STORED, state);
            }

            // The selection is built from an int, so it holds only digits and an optional minus
            // sign.
            String selection = GAME_ID + "=" + gameID;
            Cursor cursor = database.query(CURRENT_TABLE_NAME, null, selection, null, null, null, null);
            if(cursor != null) {
                try {
                    // A row for this game already exists; the finally block still closes the
                    // cursor after the return, and the helper is closed by try-with-resources.
                    if(cursor.moveToFirst()) {
                        database.update(CURRENT_TABLE_NAME, values, selection, null);
                        return;
                    }
                } finally {
                    cursor.close();
                }
            }

            // Reached when no row matched or the cursor was null.
            database.insert(CURRENT_TABLE_NAME, null, values);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Statistics getStatistics(int id) {
        try(DatabaseHelper dataHelper = new DatabaseHelper(mActivity)) {
            SQLiteDatabase database = dataHelper.getReadableDatabase();
            String selection = GAME_ID + "=" + id;
            Cursor cursor = database.query(CURRENT_TABLE_NAME, null, selection, null, null, null, null);
            if(cursor != null) {
                try {
                    if(cursor.moveToFirst()) {
                        try {
                            return new Statistics(cursor);
                        } catch (IllegalArgumentException ex2) {
                            ex2.printStackTrace();
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            return new Statistics();
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Statistics();
        }
    }

    @Override
    public GameState loadState(int gameID) {
        try(DatabaseHelper dataHelper = new DatabaseHelper(mActivity)) {
            SQLiteDatabase database = dataHelper.getReadableDatabase();
            String selection = GAME_ID + "=" + gameID;
            Cursor cursor = database.query(CURRENT_TABLE_NAME, new String[] {IS_STORED, STORED, STORED_VERSION}, selection, null, null, null, null);
            if(cursor != null) {
                try {
                    // The flag test short-circuits, so a row without a saved game reads no text.
                    if(cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(IS_STORED)) != 0) {
                        String data = cursor.getString(cursor.getColumnIndexOrThrow(STORED));
                        int version = cursor.getInt(cursor.getColumnIndexOrThrow(STORED_VERSION));
                        return new GameState(data, version);
                    }
                } catch (IllegalArgumentException ex2) {
                    ex2.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void deleteGameData(int gameID) {
        try(DatabaseHelper dataHelper = new DatabaseHelper(mActivity)) {
            SQLiteDatabase database = dataHelper.getWritableDatabase();
            String selection = GAME_ID + "=" + gameID;
            database.delete(CURRENT_TABLE_NAME, selection, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    StatisticsAndState[] getAllStatistics() {
        Vector<StatisticsAndState> result = new Vector<>();
        try(DatabaseHelper dataHelper = new DatabaseHelper(mActivity)) {
            SQLiteDatabase database = dataHelper.getReadableDatabase();
            Cursor cursor = database.query(CURRENT_TABLE_NAME, null, null, null, null, null, null);
            if(cursor != null) {
                try {
                    if(cursor.moveToFirst()) {
                        // Column indices are resolved once after moveToFirst and reused for every
                        // row.
                        int gameIDIndex = cursor.getColumnIndexOrThrow(GAME_ID);
                        int storedIndex = cursor.getColumnIndexOrThrow(STORED);
                        int isStoredIndex = cursor.getColumnIndexOrThrow(IS_STORED);
                        int storedVersionIndex = cursor.getColumnIndexOrThrow(STORED_VERSION);
                        do {
                            String state = cursor.getInt(isStoredIndex) == 0 ? null : cursor.getString(storedIndex);
                            // The cursor is handed over while it is on the current row, so
                            // StatisticsAndState must read what it needs before moveToNext.
                            result.add(new StatisticsAndState(cursor.getInt(gameIDIndex), cursor, state, cursor.getInt(storedVersionIndex)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Rows read before an exception are kept, so a failure part way through returns a shorter
        // array.
        StatisticsAndState[] array = new StatisticsAndState[result.size()];
        result.toArray(array);
        return array;
    }
}
