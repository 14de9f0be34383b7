/*
 * Keeps each game's statistics and, optionally, its serialized game state as one row per game id
 * in an SQLite table. store writes the row, the load methods read statistics and decode saved
 * state through BitStack, hasStoredState and deleteGameData query or remove the row, and
 * backupSave and backupRestore stream all rows as big-endian integers. Each method opens its own
 * DatabaseHelper and closes it in finally, and exceptions are printed and swallowed, so callers
 * only see false or no effect. DatabaseHelper builds the current table and copies rows from older
 * tables on upgrade.
 */
package com.telsafen.android.solitaires;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telsafen.android.select.GameListElement;
import com.telsafen.android.ui.GameActivity;

import java.io.InputStream;
import java.io.OutputStream;

public final class Storage {
	private static final String DATABASE_NAME = "games.db";
	private static final int DATABASE_VERSION = 4;

	private static final String TABLE_NAME_V1 = "games";
	private static final String TABLE_NAME_V2 = "games_v2";
	private static final String TABLE_NAME_V3 = "games_v3";
	private static final String TABLE_NAME_V4 = "games_v4";
	/**
	 * All reads and writes use this table; the older names are used only by onUpgrade.
	 */
	private static final String CURRENT_TABLE_NAME = TABLE_NAME_V4;

	private static final String GAME_ID = "game_id";
	static final String WINS = "wins";
	static final String LOSSES = "losses";
	static final String BEST_TIME = "best_time";
	static final String CURRENT_SERIES = "series";
	static final String BEST_SERIES = "best_series";
	static final String AVERAGE_TIME = "average_time";
	static final String AVERAGE_COUNT = "average_count";
	private static final String IS_STORED = "is_stored";
	private static final String STORED = "stored";
	private static final String STORED_VERSION = "stored_version";

	/**
	 * Row primary key, separate from GAME_ID.
	 */
	private static final String _ID = "id";

	/**
	 * With storeGame true the state is serialized into the row; with false old game files are
	 * deleted and the row is marked as holding no state. Statistics are written either way.
	 */
	public static void store(GamePlay game, boolean storeGame) {
		int gameId = game.getGameId();
		GameActivity context = game.getActivity();

		String stored = null;
		try {
			if (storeGame)
				stored = storeGameState(game);
			else
				deleteOldGameFiles(game);
		} catch (Exception e) {
			e.printStackTrace();
		}

		DatabaseHelper gh = new DatabaseHelper(context);
		try {
			SQLiteDatabase db = gh.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(GAME_ID, gameId);
			game.mStatistics.getContentValues(values);
			values.put(STORED_VERSION, 4);
			// stored is null when serialization failed or was not asked for, so the row then
			// records no state.
			if (stored == null) {
				values.put(STORED, "");
				values.put(IS_STORED, false);
			} else {
				values.put(STORED, stored);
				values.put(IS_STORED, true);
			}

			String whereClause = GAME_ID + "=" + gameId;
			Cursor c = db.query(CURRENT_TABLE_NAME, null, whereClause, null,
					null, null, null);
			// The schema has no unique constraint on GAME_ID; querying first and then updating or
			// inserting keeps one row per game.
			if (c == null) {
				db.insert(CURRENT_TABLE_NAME, null, values);
			} else {
				if (c.moveToFirst()) {
					c.close();
					db.update(CURRENT_TABLE_NAME, values, whereClause, null);
				} else {
					c.close();
					db.insert(CURRENT_TABLE_NAME, null, values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			gh.close();
		}
	}

	/**
	 * Removes the files "game<id>.data" and "game<id>.v1" from the app's files, e.g. game7.data
	 * and game7.v1 for id 7. A failure on one file does not stop the other.
	 */
	private static void deleteOldGameFiles(GamePlay game) {
		try {
			final String[] FILE_POSTFIX = { ".data", ".v1" };
			StringBuilder fileName = new StringBuilder();
			Context context = game.getActivity();
			int gameId = game.getGameId();

			for (String postfix : FILE_POSTFIX) {
				fileName.setLength(0);
				fileName.append("game");
				fileName.append(gameId);
				fileName.append(postfix);
				try {
					context.deleteFile(fileName.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the BitStack text, or null if storing the state fails.
	 */
	private static String storeGameState(GamePlay game) {
		deleteOldGameFiles(game);

		try {
			BitStack data = new BitStack();
			game.storeState(data);
			return data.toString();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads the statistics whenever a row exists, even with no saved state. Returns true only when
	 * a non-empty state was found; it is decoded after the database is closed. storedVersion stays
	 * 1 unless the row holds state.
	 */
	public static boolean load(GamePlay game) {
		String stored = null;
		int storedVersion = 1;

		DatabaseHelper gh = new DatabaseHelper(game.getActivity());
		try {
			SQLiteDatabase db = gh.getReadableDatabase();
			String whereClause = GAME_ID + "=" + game.getGameId();
			Cursor c = db.query(CURRENT_TABLE_NAME, null, whereClause, null,
					null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					try {
						game.mStatistics.load(c);
						if (c.getInt(c.getColumnIndexOrThrow(IS_STORED)) != 0) {
							stored = c.getString(c.getColumnIndexOrThrow(STORED));
							storedVersion = c.getInt(c.getColumnIndexOrThrow(STORED_VERSION));
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			gh.close();
		}

		if ((stored != null) && (stored.length() > 0)) {
			game.loadState(new BitStack(stored), storedVersion);
			return true;
		}
		return false;
	}

	/**
	 * Same lookup as for GamePlay, but statistics are left untouched and the result of loadState
	 * is returned.
	 */
	public static boolean load(GamePreview game) {
		String stored = null;
		int storedVersion = 1;

		DatabaseHelper gh = new DatabaseHelper(game.getActivity());
		try {
			SQLiteDatabase db = gh.getReadableDatabase();
			String whereClause = GAME_ID + "=" + game.getGameId();
			Cursor c = db.query(CURRENT_TABLE_NAME, null, whereClause, null,
					null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					try {
						if (c.getInt(c.getColumnIndexOrThrow(IS_STORED)) != 0) {
							stored = c.getString(c.getColumnIndexOrThrow(STORED));
							storedVersion = c.getInt(c.getColumnIndexOrThrow(STORED_VERSION));
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				c.close();
			}

			if ((stored != null) && (stored.length() > 0))
				return game.loadState(new BitStack(stored), storedVersion);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			gh.close();
		}
		return false;
	}

	/**
	 * True when the row is flagged as stored and its STORED text is not null.
	 */
	public static boolean hasStoredState(GameListElement game, Context context) {
		DatabaseHelper gh = new DatabaseHelper(context);
		try {
			SQLiteDatabase db = gh.getReadableDatabase();
			String whereClause = GAME_ID + "=" + game.getId();
			Cursor c = db.query(CURRENT_TABLE_NAME, null, whereClause, null,
					null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					try {
						if (c.getInt(c.getColumnIndexOrThrow(IS_STORED)) != 0) {
							String stored = c.getString(c.getColumnIndexOrThrow(STORED));
							if (stored != null) {
								c.close();
								return true;
							}
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			gh.close();
		}
		return false;
	}
	
	public static void deleteGameData(Context contex, int gameId) {
		DatabaseHelper gh = new DatabaseHelper(contex);
		try {
			SQLiteDatabase db = gh.getWritableDatabase();
			String whereClause = GAME_ID + "=" + gameId;
			db.delete(CURRENT_TABLE_NAME, whereClause, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			gh.close();
		}
	}	

	/**
	 * Each row is written as seven 4-byte big-endian integers in the order of columns, then a
	 * 4-byte length and the STORED bytes; the length is 0 and no bytes follow when IS_STORED is 0.
	 * For example, 258 is written as 00 00 01 02. Average time and count are not written.
	 */
	static void backupSave(Context context, OutputStream out) {
		DatabaseHelper gh = new DatabaseHelper(context);
		try {
			SQLiteDatabase db = gh.getReadableDatabase();
			Cursor c = db.query(CURRENT_TABLE_NAME, null, null, null, null,
					null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					final String[] columns = { GAME_ID, WINS, LOSSES,
							BEST_TIME, CURRENT_SERIES, BEST_SERIES, STORED_VERSION };
					int[] columnIndexes = new int[columns.length];
					byte[] buf = new byte[4];
					for (int i = 0; i < columns.length; i++) {
						String column = columns[i];
						columnIndexes[i] = c.getColumnIndexOrThrow(column);
					}

					int isStoredIndex = c.getColumnIndexOrThrow(IS_STORED);
					int storedIndex = c.getColumnIndexOrThrow(STORED);

					do {
						for (int i : columnIndexes) {
							int value = c.getInt(i);
							buf[0] = (byte) ((value >> 24) & 0xFF);
							buf[1] = (byte) ((value >> 16) & 0xFF);
							buf[2] = (byte) ((value >> 8) & 0xFF);
							buf[3] = (byte) (value & 0xFF);
							out.write(buf);
						}
						if (c.getInt(isStoredIndex) == 0) {
							buf[0] = buf[1] = buf[2] = buf[3] = 0;
							out.write(buf);
						} else {
							// Encoded with the platform default charset; backupRestore decodes
							// with the same default.
							byte[] data = c.getString(storedIndex).getBytes();
							buf[0] = (byte) ((data.length >> 24) & 0xFF);
							buf[1] = (byte) ((data.length >> 16) & 0xFF);
							buf[2] = (byte) ((data.length >> 8) & 0xFF);
							buf[3] = (byte) (data.length & 0xFF);
							out.write(buf);
							out.write(data);
						}
					} while (c.moveToNext());

				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			gh.close();
		}
	}

	/**
	 * Clears the table, then reads records until the stream reports nothing available. Backups
	 * with version 1 carry no STORED_VERSION field, so it defaults to 1. The average columns are
	 * not written to the restored rows.
	 */
	static void backupRestore(Context context, InputStream in, byte version) {
		DatabaseHelper gh = new DatabaseHelper(context);
		try {
			SQLiteDatabase db = gh.getWritableDatabase();
			db.delete(CURRENT_TABLE_NAME, null, null);
			final String[] columns = { GAME_ID, WINS, LOSSES, BEST_TIME,
					CURRENT_SERIES, BEST_SERIES };				

			ContentValues values = new ContentValues();

			byte[] buf = new byte[4];				
			while (in.available() > 0) {
				values.clear();
				for (String column : columns) {
					int value = 0;
					// Each field is rebuilt big-endian, the reverse of backupSave.
					in.read(buf);

					for (int j = 0; j < 4; j++)
						value = (value << 8) | ((int) buf[j] & 0xFF);
					values.put(column, value);
				}

                int storedVersion = 1;
                int len = 0;                             

				if (version > 1) {
					in.read(buf);
					storedVersion = 0;
					for (int j = 0; j < 4; j++)
						storedVersion = (storedVersion << 8)
								| ((int) buf[j] & 0xFF);
				}
                values.put(STORED_VERSION, storedVersion);

                in.read(buf);
                for (int j = 0; j < 4; j++)
                    len = (len << 8) | ((int) buf[j] & 0xFF);
                
                String stored = "";
				boolean isStored = false;
                // A length of 0 means no state. If the buffer cannot be allocated the row is still
                // inserted with its statistics and no state.
                if (len != 0) {
                	try {
                		byte[] data = new byte[len];
                		in.read(data);
                		stored = new String(data);
                		isStored = true;
                	} catch (OutOfMemoryError e) {
                	}
                }					
                values.put(IS_STORED, isStored ? 1 : 0);
				values.put(STORED, stored);
				db.insert(CURRENT_TABLE_NAME, null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			gh.close();
		}
	}

	/**
	 * Opens games.db at schema version 4; Android calls onCreate for a new file and onUpgrade when
	 * the file has an older version.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_V4 + " ("
					+ _ID + " INTEGER PRIMARY KEY, " + GAME_ID + " INTEGER, "
					+ WINS + " INTEGER, " + LOSSES + " INTEGER, " + BEST_TIME
					+ " INTEGER, " + CURRENT_SERIES + " INTEGER, "
					+ BEST_SERIES + " INTEGER, " + AVERAGE_TIME + " INTEGER, "
					+ AVERAGE_COUNT + " INTEGER, " + IS_STORED + " INTEGER, " 
					+ STORED_VERSION + " INTEGER, "
					+ STORED + " TEXT" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Creates the v4 table first so the copies below have a destination.
			onCreate(db);
		
			switch (oldVersion) {
			// Version 0 and 1 tables have no streak columns. values[1] is WINS and values[2] is
			// LOSSES: with no losses both streaks are set to the win count (4 wins, 0 losses gives
			// 4), otherwise 0. Averages start at 0, and STORED is copied only when IS_STORED
			// (values[4]) is set.
			case 1:
			case 0: {
				try {
					Cursor c = db.query(TABLE_NAME_V1, null,
							null, null, null, null, null);
					if (c != null) {
						if (c.moveToFirst()) {
							final String[] columns = { GAME_ID, WINS,
									LOSSES, BEST_TIME, IS_STORED };							
							int[] columnIndexes = new int[columns.length];
							int[] values = new int[columns.length];
							for (int i = 0; i < columns.length; i++) {
								String column = columns[i];
								columnIndexes[i] = c
										.getColumnIndexOrThrow(column);
							}
							
							int storedIndex = c.getColumnIndexOrThrow(STORED);

							ContentValues v = new ContentValues();
							do {
								v.clear();
								for (int i = 0; i < columns.length; i++) {
									String column = columns[i];
									values[i] = c.getInt(columnIndexes[i]);
									v.put(column, values[i]);
								}
								v.put(AVERAGE_TIME, 0);
								v.put(AVERAGE_COUNT, 0);
								
								if (values[2] == 0) {
									v.put(CURRENT_SERIES, values[1]);
									v.put(BEST_SERIES, values[1]);
								} else {
									v.put(CURRENT_SERIES, 0);
									v.put(BEST_SERIES, 0);
								}
								
								v.put(STORED_VERSION, 1);									
								if (values[4] == 0) {
									v.put(STORED, "");
								} else {
									v.put(STORED, c.getString(storedIndex));
								}
								
								db.insert(CURRENT_TABLE_NAME, null, v);
							} while (c.moveToNext());
						}
						c.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
			// The v2 table already has streak columns, so they are copied as they are.
			case 2: {
				try {
					Cursor c = db.query(TABLE_NAME_V2, null,
							null, null, null, null, null);
					// This break leaves the switch; the old tables are still dropped below.
					if (c == null)
						break;
					
					if (c.moveToFirst()) {
						final String[] columns = { GAME_ID, WINS,
								LOSSES, BEST_TIME, CURRENT_SERIES,
								BEST_SERIES, IS_STORED };

						ContentValues v = new ContentValues();
						// After the loop this holds the last column, IS_STORED
						int value = 0;
						do {
							v.clear();
							for (String column : columns) {
								value = c.getInt(c
										.getColumnIndexOrThrow(column));
								v.put(column, value);
							}
							v.put(AVERAGE_TIME, 0);
							v.put(AVERAGE_COUNT, 0);

							v.put(STORED_VERSION, 1);									
							if (value == 0) {
								v.put(STORED, "");
							} else {
								v.put(STORED, c.getString(c
										.getColumnIndexOrThrow(STORED)));							
							}
							
							db.insert(CURRENT_TABLE_NAME, null, v);
						} while (c.moveToNext());
					}
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
			// The v3 row layout is copied column by column, including its id.
			case 3: {
				try {
					Cursor c = db.query(TABLE_NAME_V3, null,
							null, null, null, null, null);
					if (c == null)
						break;

					if (c.moveToFirst()) {
						ContentValues v = new ContentValues();
						do {
							v.clear();
							DatabaseUtils.cursorRowToContentValues(c, v);
							db.insert(CURRENT_TABLE_NAME, null, v);
						} while (c.moveToNext());
					}
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
			}
			
			// Runs after the copy for any old version, so only the v4 table remains.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_V1);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_V2);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_V3);
		}
	}
}
