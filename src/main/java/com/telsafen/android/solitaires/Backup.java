/*
 * Writes and reads a backup of game statistics and selected preferences in a folder on external
 * storage. createNow writes statistics.backup, then settings.backup, records the backup time, and
 * backs up the user's own custom games and LostGame data. It runs either directly or on a
 * background thread via start and backupBySchedule. restore checks the statistics header and hands
 * the rest of that stream to Storage.backupRestore. It then parses settings.backup with this
 * object as the SAX handler, and startElement writes the attributes back into preferences. Every
 * path goes through getFolder, which on Android M and later needs write-storage permission.
 */
package com.telsafen.android.solitaires;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.GameActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Backup extends DefaultHandler implements Runnable {

	/**
	 * Preference key holding the absolute path of a user-chosen folder; setFolder writes it and
	 * getFolder tries it first.
	 */
	private final static String FOLDER_KEY = "BACKUP_FOLDER";

	/**
	 * The current format version, written as the last header byte; restore accepts any version
	 * from 1 up to this value.
	 */
	private static byte VERSION = 2;
	
	/**
	 * Six bytes: the five ASCII bytes of "stats" and then the version. restore compares the first
	 * five and reads the sixth as the version.
	 */
	private static byte[] BACKUP_HEADER = {'s', 't', 'a', 't', 's', VERSION}; 
	
	/**
	 * Name of the single element in settings.backup, which carries one attribute per saved key.
	 */
	private final static String SETTINGS_TAG = "Settings";
	
	/**
	 * Read with getInt and written as decimal attributes. The key names are written unescaped, so
	 * each must be a valid XML attribute name.
	 */
	private final static String INT_KEYS[] = {
			"AUTOPLAY1_2",
			"ANIMATION_SPEED",
			"GAME_ITEM_CLICK",
			"SOUND_LEVEL",
			"BACKGROUND_GRADIENT",
			"BACKGROUND_COLOR1",
			"BACKGROUND_COLOR2",
			"CARDS_NUMBER",
			"CardBack",
			"CARD_BACK_TYPE",
			"NORMAL_VALUE_FONT"
	};

	/**
	 * Values are escaped through XML_CHARS/XML_REPLACE before writing, and the SAX parser turns
	 * the entities back into characters on restore.
	 */
	private final static String STRING_KEYS[] = {
			"SELECT_VICTORY_SOUND",
			"THEME_FILE",
			"LANGUAGE",
			"CUSTOMIZATION",
			"GESTURES",
			"BACKGROUND_PATH",
			"Favorites"
	};

	/**
	 * Written as "1" or "0"; on restore, any other attribute value leaves the preference
	 * unchanged.
	 */
	private final static String BOOLEAN_KEYS[] = {
			"MirrorLayout",
			"EQUAL_SUIT_AUTOPLAY",
			"Animation",
			"DealAnimation",
			"NOT_TERMINATE_ANIMATION_BY_TAP",
			"MOVE_BY_TAPPING",
			"MOVE_TO_NEAREST_PILE",
			"Orientation",
			"LANDSCAPE_TOOLBAR",
			"HIDE_PACK_SIZE",
			"HIDE_PACK_REDEAL",
			"DOUBLE_BACK_TO_EXIT",
			"HIDE_TIMER",
			"MOVEMENT_SOUND",
			"VICTORY_SOUND",
			"DARK_THEME",
			"DONT_ASK_START",
			"DONT_ASK_RESTART",
			"DONT_ASK_REDEAL",
			"HIDE_DONT_ASK_CHECKBOX",
			"PORTRAIT_HEIGHT_2_3",
			"PORTRAIT_HEIGHT_IN_MENU",
			"BACKGROUND_TYPE",
			"BACKGROUND_TILED",
			"USE_AJQK",
			"BUILTIN_VALUE_IMAGES"
	};

	// "&" goes first so that the entities produced by the other replacements are not escaped again
	private final static String[] XML_CHARS = {
		"&",
		"<",
		">",
		"'",
		"\""
	};

	/**
	 * Parallel to XML_CHARS: entry i replaces XML_CHARS[i]. For example, a<b&c becomes a<b&amp;c
	 * and then a&lt;b&amp;c. replaceAll takes a regex, but none of these characters or
	 * replacements is special in regex syntax, so they act literally.
	 */
	private final static String[] XML_REPLACE = {
			"&amp;",
			"&lt;",
			"&gt;",
			"&apos;",
			"&quot;"
	};

	/**
	 * True only below API 23, the same level below which isAvailable skips the runtime permission
	 * check.
	 */
	public static boolean isDefaultBackupEnabled() {
	    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

	private final BaseGameActivity mContext;
	/**
	 * The activity's Settings, whose SharedPreferences are what the settings backup reads and
	 * restores.
	 */
	private final Settings mSettings;
	
	public Backup(BaseGameActivity context) {
		mContext = context;
		mSettings = context.mSettings;
	}
	
	public BaseGameActivity getContext() {
		return mContext;
	}

	/**
	 * Write-storage access is granted at install time before Android M, so no runtime check is
	 * needed there.
	 */
	public boolean isAvailable() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		return mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Does nothing before M; on M and later the result comes back to the activity with this
	 * requestCode.
	 */
	public void requestPermission(int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			mContext.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
	}
	
	/**
	 * Runnable entry used by start; the result of createNow is discarded.
	 */
	public void run() {
		createNow();
	}
	
	/**
	 * Returns at once, and the backup runs on a new thread named "Backup", so the caller does not
	 * learn whether it succeeded.
	 */
	public void start() {
		Thread thread = new Thread(this, "Backup");
		thread.start();		
	}
	
	/**
	 * Tries the saved path first. It is used if it is an existing directory or can be made with a
	 * single mkdir, and an existing plain file falls through. Otherwise it uses the activity's
	 * folder name under external storage, and returns null if that folder is missing and cannot be
	 * created.
	 */
	public File getFolder() {
		if (!isAvailable())
			return null;
		
		String path = mSettings.getString(FOLDER_KEY);
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				if (file.isDirectory())
					return file;
			} else if (file.mkdir())
				return file;
			}

		File sdCard = Environment.getExternalStorageDirectory();
		if (sdCard == null)
			return null;

		File backupFolder = new File(sdCard, mContext.getBackupFolderName());
		if (!backupFolder.exists() && !backupFolder.mkdir())
				return  null;			
		
		return backupFolder;
	}

	/**
	 * Prefers a "Games" subfolder, but falls back to the backup folder itself when that name is
	 * taken by a plain file or cannot be created.
	 */
	public File getGamesFolder() {
		File folder = getFolder();
		if (folder == null)
			return null;

		File games = new File(folder, "Games");
		if (!games.exists()) {
			if (games.mkdir())
				return games;
			else
				return folder;
		} else if (games.isDirectory())
			return games;
		else
			return folder;
	}

	/**
	 * The path is not checked here; getFolder re-checks it on every call.
	 */
	public void setFolder(File folder) {
		mSettings.putString(FOLDER_KEY, folder.getAbsolutePath());
	}
	
	/**
	 * Only builds the File object and does not create the file; the result is null when storage is
	 * unusable or has no folder.
	 */
	private File getFile(String name) {
		if (!isAvailable())
			return null;

		File folder = getFolder();
		return folder == null ? null : new File(folder, name);
	}

	private File getGameFile(String name) {
		if (!isAvailable())
			return null;

		File folder = getGamesFolder();
		return folder == null ? null : new File(folder, name);
	}

	/**
	 * Uses the GameActivity's own Backup when there is one, and otherwise a throwaway instance for
	 * the given context.
	 */
	public static File getFile(BaseGameActivity context, String name) {
		return context instanceof GameActivity ?
				((GameActivity)context).getBackup().getFile(name) :
				new Backup(context).getFile(name);
	}

	public static File getGameFile(BaseGameActivity context, String name) {
		return context instanceof GameActivity ?
				((GameActivity)context).getBackup().getGameFile(name) :
				new Backup(context).getGameFile(name);
	}

	public File getStatisticsFile() {
		return getFile("statistics.backup");
	}

	private File getSettingsFile() {
		return getFile("settings.backup");
	}
	
	/**
	 * Checks only the statistics file, which restore requires; settings.backup may still be
	 * missing.
	 */
	public boolean isExists() {
		File file = getStatisticsFile();
		return file != null && file.exists();
	}

	/**
	 * Fires once a full day has passed: if the last backup time is T, a backup starts when now is
	 * at least T + 86,400,000 ms.
	 */
	public void backupBySchedule() {
		if (mSettings.isBackupEnabled()) {
			long time = mSettings.getLastBackupTime() + (24 * 60 * 60 * 1000);
			if (System.currentTimeMillis() >= time)
				start();
		}
	}
	
	/**
	 * Statistics are written first, and if the old file cannot be deleted or a new one created,
	 * nothing else is written. The backup time is saved before custom games and LostGame are
	 * backed up, so an IOException in those later steps returns false after the time has been
	 * saved.
	 */
	public boolean createNow() {
		try {
			File file = getStatisticsFile();
			if (file == null)
				return false;

			if (file.exists() && !file.delete())
				return false;

			if (!file.createNewFile())
				return false;
			
			FileOutputStream out = new FileOutputStream(file);
			try {
				// The header must come before Storage's data, because restore reads the two back
				// in this order.
				out.write(BACKUP_HEADER);
				Storage.backupSave(mContext, out);
			} finally {
				out.close();
			}

			// Failures inside the settings backup are only logged or printed and never make
			// createNow return false.
			createSettingsBackup();

			mSettings.setLastBackupTime(System.currentTimeMillis());

			for (CustomGameFile game : mContext.getCustomGames().getGames()) {
				if (game.isMyGame())
					game.createBackupFile(mContext);
			}

			LostGame.createBackup(this);

			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Builds the whole XML in memory before touching the old file. Example output: <Settings, then
	 * a line with SOUND_LEVEL="3", a line with Animation="1", and a closing /> line. Keys absent
	 * from preferences are omitted, so restore leaves them as they are.
	 */
	private void createSettingsBackup() {
		final File file = getSettingsFile();
		if (file == null)
			return;

		SharedPreferences preferences = mSettings.mPreferences;

		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<");
		out.append(SETTINGS_TAG);
		out.append('\n');

		for (String key : INT_KEYS) {
			if (preferences.contains(key)) {
				try {
					int value = preferences.getInt(key, 0);
					out.append('\t');
					out.append(key);
					out.append("=\"");
					out.append(value);
					out.append("\"\n");
				} catch (ClassCastException ex) {
					Log.d("Backup.createSettings", "ClassCastException: getInt(\"" + key + "\")");
				}
			}
		}

		for (String key : BOOLEAN_KEYS) {
			if (preferences.contains(key)) {
				try {
					boolean value = preferences.getBoolean(key, false);
					out.append('\t');
					out.append(key);
					out.append(value ? "=\"1\"\n" : "=\"0\"\n");
				} catch (ClassCastException ex) {
					Log.d("Backup.createSettings", "ClassCastException: getBoolean(\"" + key + "\")");
				}
			}
		}

		for (String key : STRING_KEYS) {
			if (preferences.contains(key)) {
				try {
					String value = preferences.getString(key, null);
					if (value != null) {
						for (int idx = 0; idx < XML_CHARS.length; idx++)
							if (value.contains(XML_CHARS[idx]))
								value = value.replaceAll(XML_CHARS[idx], XML_REPLACE[idx]);

						out.append('\t');
						out.append(key);
						out.append("=\"");
						out.append(value);
						out.append("\"\n");
					}
				} catch (ClassCastException ex) {
					Log.d("Backup.createSettings", "ClassCastException: getString(\"" + key + "\")");
				}
			}
		}

		// Closes the self-closing element opened by the header string.
		out.append("\t/>");

		// If the old file cannot be deleted, nothing is written and the old settings backup stays.
		if (file.exists() && !file.delete())
			return;

		try {
			if (file.createNewFile()) {
				FileOutputStream stream = new FileOutputStream(file);
				try {
					// UTF-8 matches the encoding declared in the XML header.
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Example: a file starting with "stats" followed by byte 1 passes the checks, and the rest of
	 * the stream goes to backupRestore with version 1. A short read, a mismatched tag, or version
	 * 0 or 3 returns false before anything is restored. Settings and LostGame are restored only
	 * after the statistics succeed.
	 */
	public boolean restore() {
		try {
			File file = getStatisticsFile();
			if (file == null || !file.exists())
				return false;
			
			FileInputStream in = new FileInputStream(file);
			try {
				byte[] header = new byte[BACKUP_HEADER.length];
				if (in.read(header) != header.length)
					return false;
				
				for (int i = 0; i < header.length - 1; i++) {
					if (header[i] != BACKUP_HEADER[i])
						return false;
				}
				
				byte version = header[header.length - 1];
				if (version < 1 || version > VERSION)
					return false;

				Storage.backupRestore(mContext, in, version);
			} finally {
				in.close();
			}

			restoreSettings();

			LostGame.restoreBackup(this);
			
			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		return false;
	}

	/**
	 * A missing or malformed settings file only prints a stack trace, so restore still returns
	 * true.
	 */
	private void restoreSettings() {
		File file = getSettingsFile();
		if (file == null)
			return;

		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = factory.newSAXParser();
			parser.parse(file, this);
		} catch (ParserConfigurationException|SAXException|IOException ex) {
			ex.printStackTrace();
		}
	}

	// The settings file lives on shared storage, so external entities are never loaded
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// Returns an empty reader instead of null, because null would let the parser resolve the
		// systemId itself.
		return new InputSource(new StringReader(""));
	}

	/**
	 * Acts only on the Settings element, and only on keys in the three arrays; other attributes
	 * are ignored. An unparsable int is skipped. All edits go into one editor and are committed
	 * together by apply, which writes to disk asynchronously.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		if (qName.equals(SETTINGS_TAG)) {
			SharedPreferences.Editor editor = mSettings.getEditor();

			for (String key : INT_KEYS) {
				String value = attributes.getValue(key);
				if (value != null) {
					try {
						editor.putInt(key, Integer.parseInt(value));
					} catch (NumberFormatException ex) {
						ex.printStackTrace();
					}
				}
			}

			for (String key : BOOLEAN_KEYS) {
				String value = attributes.getValue(key);
				if (value != null) {
					if (value.equals("0"))
						editor.putBoolean(key, false);
					else if (value.equals("1"))
						editor.putBoolean(key, true);
				}
			}

			for (String key : STRING_KEYS) {
				String value = attributes.getValue(key);
				if (value != null)
					editor.putString(key, value);
			}

			editor.apply();
		}
	}
}
