/*
 * Reads and writes the app's settings in Android's default SharedPreferences, mostly through typed
 * keys (ColorKey, EnumKey, IntKey, Flag) that carry their own storage key and default. The typed
 * getters catch read failures and return the key's default, so a value stored under the wrong type
 * never reaches callers. The constructor runs a one-time migration of values left by older
 * settings formats, then records the current version. Other methods store gestures, the theme
 * choice, backup time and game ids, with each write using its own editor and asynchronous apply().
 */
package com.telsafen.android.settings;

import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.preference.PreferenceManager;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Background;
import com.telsafen.android.theme.BuiltinTheme;
import com.telsafen.android.theme.ThemeData;
import com.telsafen.android.theme.ThemeFile;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.SwipeGesture;

import java.util.Scanner;

public class Settings {

	private final static String SETTINGS_VERSION_KEY = "SETTINGS_VERSION";
	private final static int SETTINGS_VERSION_1_x_x = 0;
	private final static int SETTINGS_VERSION_2_0_0 = 1;
	private final static int SETTINGS_VERSION_2_0_2 = 2;
	private final static int SETTINGS_VERSION_2_1_0 = 3;
	private final static int SETTINGS_VERSION_3_0_0 = 4;

	/**
	 * The constructor compares the stored version against this value, and migration runs only when
	 * they differ.
	 */
	private final static int SETTINGS_VERSION = SETTINGS_VERSION_3_0_0;

	private final static String LAST_BACKUP_DATE = "LAST_BACKUP_DATE";

	public final BaseGameActivity activity;
	public final SharedPreferences preferences;

	public Settings(BaseGameActivity activity) {
		this.activity = activity;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);

		// A missing or unreadable version stays 0, which is the 1.x.x case, so fresh installs also
		// run the full migration. It is harmless there because convertStringKeyToInt only touches
		// keys that already exist.
		int settingsVersion = 0;
		try {
			settingsVersion = preferences.getInt(SETTINGS_VERSION_KEY, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			if (settingsVersion == SETTINGS_VERSION)
				return;

			// Migrate values stored by older settings versions
			SharedPreferences.Editor editor = preferences.edit();
			// The 1.x.x case ends with break, so it converts ORIENTATION itself. Versions 2.0.0
			// and 2.0.2 convert only ORIENTATION, and 2.1.0 matches no case and is only stamped
			// with the new version.
			switch (settingsVersion) {
			case SETTINGS_VERSION_1_x_x: {
				convertStringKeyToInt(editor, EnumKey.AUTOPLAY.key, EnumKey.AUTOPLAY.defaultValue);
				convertStringKeyToInt(editor, EnumKey.LANDSCAPE_TOOLBAR.key,
						EnumKey.LANDSCAPE_TOOLBAR.defaultValue);
				convertStringKeyToInt(editor, EnumKey.GAME_ITEM_CLICK.key, GAME_ITEM_CLICK_MENU);

				// An old MOVEMENT_SOUND set to false becomes SOUND_LEVEL 0, while true leaves
				// SOUND_LEVEL alone. The old key is removed even when it held another type.
				if (preferences.contains("MOVEMENT_SOUND")) {
					try {
						if (!preferences.getBoolean("MOVEMENT_SOUND", false))
							editor.putInt(IntKey.SOUND_LEVEL.key, 0);
					} catch (ClassCastException ex) {
						ex.printStackTrace();
					}
					editor.remove("MOVEMENT_SOUND");
				}

				convertStringKeyToInt(editor, EnumKey.ORIENTATION.key, EnumKey.ORIENTATION.defaultValue);
				break;
			}
			case SETTINGS_VERSION_2_0_0:
			case SETTINGS_VERSION_2_0_2:
				convertStringKeyToInt(editor, EnumKey.ORIENTATION.key, EnumKey.ORIENTATION.defaultValue);
			}

			// If any step above throws, neither the version nor the converted values are applied,
			// so the migration is tried again on the next start.
			editor.putInt(Settings.SETTINGS_VERSION_KEY, Settings.SETTINGS_VERSION);
			editor.apply();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rewrites a value stored as a String into an int under the same key, adding the change to the
	 * caller's editor without applying it. For example, "2" becomes 2, and "abc" becomes
	 * defaultValue. A value already stored as an int makes getString throw, getInt succeed, and
	 * the method return unchanged. Any other stored type fails both reads and is overwritten with
	 * defaultValue.
	 */
	private void convertStringKeyToInt(SharedPreferences.Editor editor, String key, int defaultValue) {
		if (preferences.contains(key)) {
			int value = defaultValue;
			try {
				String strVal = preferences.getString(key, null);
				if (strVal != null) {
					try {
						value = Integer.parseInt(strVal);
					} catch (NumberFormatException ex) {
						ex.printStackTrace();
					}
				}
			} catch (ClassCastException cce) {
				try {
					preferences.getInt(key, defaultValue);
					return;
				} catch (ClassCastException ex) {
					ex.printStackTrace();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			editor.remove(key);
			editor.putInt(key, value);
		}
	}

	public String getString(String key) {
		return getString(key, null);
	}

	/**
	 * Returns defaultValue when the key holds a non-String value as well as when it is missing.
	 */
	public String getString(String key, String defaultValue) {
		try {
			return preferences.getString(key, defaultValue);
		} catch (Exception ex) {
			return defaultValue;
		}
	}
	
	/**
	 * A null value removes the key, so later reads fall back to their defaults.
	 */
	public void setString(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		if (value != null)
			editor.putString(key, value);
		else
			editor.remove(key);
		editor.apply();
	}
	
	/**
	 * The default color is resolved through the activity before reading and is returned when the
	 * key is missing or unreadable.
	 */
	public int get(ColorKey key) {
		int value = key.defaultColor.get(activity);
		try {
			return preferences.getInt(key.key, value);
		} catch (Exception ex) {
			return value;
		}
	}

	public void set(ColorKey key, int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key.key, value);
		editor.apply();
	}

	public int get(EnumKey key) {
		try {
			return preferences.getInt(key.key, key.defaultValue);
		} catch (Exception ex) {
			return key.defaultValue;
		}
	}

	/**
	 * Only indices into valueNameIds are stored: with three names, 0, 1 and 2 are written, and
	 * anything else is silently dropped.
	 */
	public void set(EnumKey key, int value) {
		if ((value >= 0) && (value < key.valueNameIds.length)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(key.key, value);
			editor.apply();
		}
	}

	public int get(IntKey key) {
		try {
			return preferences.getInt(key.key, key.defaultValue);
		} catch (Exception ex) {
			return key.defaultValue;
		}
	}

	/**
	 * Both bounds are inclusive. An out-of-range value writes nothing and returns false.
	 */
	public boolean set(IntKey key, int value) {
		if ((value >= key.min) && (value <= key.max)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(key.key, value);
			editor.apply();
			return true;
		}

		return false;
	}

	public long getLong(String key, long defaultValue) {
		try {
			return preferences.getLong(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	public void setLong(String key, long value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	/**
	 * The flag's default is resolved through the activity and used for a missing or non-boolean
	 * value.
	 */
	public boolean get(Flag flag) {
		boolean value = flag.defaultValue.get(activity);
		try {
			return preferences.getBoolean(flag.key, value);
		} catch (Exception ex) {
			return value;
		}
	}

	public void set(Flag flag, boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(flag.key, value);
		editor.apply();
	}

	/**
	 * All background fields go through one editor and one apply(). A null imagePath keeps whatever
	 * path was stored before.
	 */
	public void setBackground(boolean isGradient, int gradientType, int color1, int color2,
			String imagePath, boolean tiledImage) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(Flag.BACKGROUND_TYPE.key, isGradient);
		editor.putInt(IntKey.GRADIENT_TYPE.key, gradientType);
		editor.putInt(ColorKey.BACKGROUND_COLOR1.key, color1);
		editor.putInt(ColorKey.BACKGROUND_COLOR2.key, color2);
		if (imagePath != null)
			editor.putString(Background.IMAGE_PATH_KEY, imagePath);
		editor.putBoolean(Flag.TILED_IMAGE.key, tiledImage);
		editor.apply();
	}
	
	public void remove(String key) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.apply();
	}
	
	public final static String VICTORY_TEXT_FONT_KEY = "VICTORY_TEXT_FONT";
	public final static String VICTORY_BUTTON_FONT_KEY = "VICTORY_BUTTON_FONT";

	public static final int VICTORY_LEFT_EXIT = 0;
	public static final int VICTORY_LEFT_SELECT = 1;
	public static final int VICTORY_LEFT_RANDOM = 2;

	public final static String CUSTOMIZATION_KEY = "CUSTOMIZATION";

	public final static String SELECT_VICTORY_SOUND_KEY = "SELECT_VICTORY_SOUND";
	public final static String GESTURES_KEY = "GESTURES";
	public final static String LANGUAGE = "LANGUAGE";
	public final static String THEME_FILE_KEY = "THEME_FILE";

	public static final int GAME_ITEM_CLICK_MENU = 0;

	public static final int AUTOPLAY_OFF = 0;
	public static final int AUTOPLAY_COLLECT_ALL = 2;
	
	/**
	 * Returns the trimmed sound name only when the VICTORY_SOUND flag is on and a name is stored;
	 * otherwise it returns null.
	 */
	public String getVictorySound() {
		if (get(Flag.VICTORY_SOUND)) {
			String play = getString(SELECT_VICTORY_SOUND_KEY, null);
			if (play != null)
				return play.trim();
		}
		
		return null;
	}

	/**
	 * Suits outside 0..3 get black. Without custom colors, suits 2 and 3 are red (0xFFE70000) and
	 * 0 and 1 are black. With custom colors, the suit index picks one of four ColorKeys.
	 */
	public int getSuitColor(int suit) {
		if ((suit < 0) || (suit > 3))
			return Color.BLACK;
		
		if (!get(Flag.CUSTOM_CARD_COLORS))
			return (suit >= 2) ? 0xFFE70000 : Color.BLACK;
		
		ColorKey[] suitColors = {ColorKey.SUIT0, ColorKey.SUIT1, ColorKey.SUIT2, ColorKey.SUIT3}; 
		
		return get(suitColors[suit]);
	}

	/**
	 * Returns 0 when no backup time has been stored or it cannot be read.
	 */
	public long getLastBackupTime() {
		try {
			return preferences.getLong(LAST_BACKUP_DATE, 0);
		} catch (Exception e) {
			return 0;
		}
	}
	
	public void setLastBackupTime(long time) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(LAST_BACKUP_DATE, time);
		editor.apply();
	}
	
	public String getCustomizationData() {
		return getString(CUSTOMIZATION_KEY, null);
	}
	
	public void setCustomizationData(String data) {
		SharedPreferences.Editor editor = preferences.edit();
		if (data == null)
			editor.remove(CUSTOMIZATION_KEY);
		else
			editor.putString(CUSTOMIZATION_KEY, data);
		editor.apply();
	}

	/**
	 * A value starting with BuiltinTheme.MARKER selects a built-in theme by index. A non-numeric
	 * or out-of-range index leaves themeData null, which yields the default built-in theme. Any
	 * other value is treated as a theme file name.
	 */
	public ThemeData getThemeFile(BaseGameActivity activity) {
		ThemeData themeData = null;
		String filename = getString(THEME_FILE_KEY, null);
		if (filename != null) {
			filename = filename.trim();
			// "*N" selects built-in theme number N
			if (filename.charAt(0) == BuiltinTheme.MARKER) {
				try {
					filename = filename.substring(1);
					int index = Integer.parseInt(filename);
					if ((index >= 0) && (index < BuiltinTheme.THEME_COUNT))
						themeData = new BuiltinTheme(activity, index);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else
				themeData = new ThemeFile(activity, filename);
		}

		return (themeData != null) ? themeData : new BuiltinTheme(activity, BuiltinTheme.DEFAULT_THEME);
	}

	public void setThemeFile(ThemeData themeFile) {
		SharedPreferences.Editor editor = preferences.edit();
		if (themeFile == null)
			editor.remove(THEME_FILE_KEY);
		else
			editor.putString(THEME_FILE_KEY, themeFile.getFilename());
		editor.apply();
	}

	/**
	 * The boolean from set is ignored, so an id outside CURRENT_GAME_ID's range leaves the
	 * previously stored id in place.
	 */
	public void setCurrentGameId(int id) {
		set(IntKey.CURRENT_GAME_ID, id);
	}

	public void deleteCurrentGameId() {
		remove(IntKey.CURRENT_GAME_ID.key);
	}
	
	public int getCurrentGameId() {
		return get(IntKey.CURRENT_GAME_ID);
	}

	/**
	 * Like setCurrentGameId, an out-of-range id is dropped without notice.
	 */
	public void setLastGameId(int id) {
		 set(IntKey.LAST_GAME_ID, id);
	}
	
	public int getLastGameId() {
		return get(IntKey.LAST_GAME_ID);
	}

	public void deleteLastGameId() {
		remove(IntKey.LAST_GAME_ID.key);
	}
	
	public void setLastGameCounter(int value) {
		set(IntKey.LAST_GAME_START_COUNTER, value);
	}

	public int getLastGameCounter() {
		return get(IntKey.LAST_GAME_START_COUNTER);
	}

	/**
	 * Writes one "gestureId,commandId;" entry per gesture that has a command; gesture 1 bound to
	 * command 5 gives "1,5;". With no bindings it stores an empty string, not a removal.
	 */
	public void saveGestures(GameActivity ga) {
		StringBuilder data = new StringBuilder();
		for (SwipeGesture gesture : SwipeGesture.values()) {
			Command command = ga.gestures.get(gesture);
			if (command != null) {
				data.append(gesture.id);
				data.append(',');
				data.append(command.id);
				data.append(';');
			}
		}
		setString(GESTURES_KEY, data.toString());
	}

	/**
	 * Returns false only when nothing is stored, leaving the map untouched. Otherwise it clears
	 * and rebuilds the map, so an empty stored string means no gestures.
	 */
	public boolean loadGestures(GameActivity ga) {
		String data = getString(GESTURES_KEY);
		if (data == null)
			return false;

		ga.gestures.clear();
		Scanner scanner = new Scanner(data);
		scanner.useDelimiter(";");
		while (scanner.hasNext()) {
			String sgesture = scanner.next();
			int index = sgesture.indexOf(",");
			// Requires at least one character before the comma; entries without a comma or
			// starting with one are skipped.
			if (index > 0) {
				try {
					int gestureId = Integer.parseInt(sgesture.substring(0, index));
					int commandId = Integer.parseInt(sgesture.substring(index + 1));
					SwipeGesture gesture = SwipeGesture.getById(gestureId);
					Command command = Command.getById(commandId);
					// Ids that no longer map to a gesture or command are dropped rather than
					// stored as null.
					if ((gesture != null) && (command != null))
						ga.gestures.put(gesture, command);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	public void switchPortraitHeight() {
		boolean value = get(Flag.PORTRAIT_HEIGHT_2_3);
		set(Flag.PORTRAIT_HEIGHT_2_3, !value);
	}

	/**
	 * The threshold 7.5 compares against Utils.getDisplayDiagonal: larger screens get 30 and
	 * smaller ones 38.
	 */
	public int getDefaultCardRankSize() {
		double screenDiagonal = Utils.getDisplayDiagonal(activity);
		return (screenDiagonal > 7.5) ? 30 : 38;
	}

	/**
	 * A stored 0 means unset and uses the screen-based default. Values from MIN_CARD_RANK_SIZE
	 * upward are returned as stored, while smaller ones are mapped as indices: 1 to 30, 3 to 40, 4
	 * to 45, and anything else (such as 2) to 35.
	 */
	public int getCardRankSize() {
		int value = get(IntKey.CARD_RANK_SIZE);
		if (value == 0)
			return getDefaultCardRankSize();
		else if (value < CardData.MIN_CARD_RANK_SIZE)
			// small values are size indices rather than sizes
			switch (value) {
			case 1:
				value = 30;
				break;
			case 3:
				value = 40;
				break;
			case 4:
				value = 45;
				break;
			default:
				value = 35;
			}
		
		return value;	
	}	
}
