/*
 * Wraps the app's default SharedPreferences with typed getters that return the caller's default
 * when a key holds a value of another type, and with named accessors for each game setting. The
 * constructor first migrates older stored settings to the current version, batching every change
 * into one editor that it applies once. The other writers each open their own editor and call
 * apply. Besides preferences, the class also stores game state: theme choice, game ids, a
 * semicolon-separated list of random numbers, a deal counter, and swipe gesture bindings kept as
 * "gestureId,commandId;" pairs.
 */
package com.telsafen.android.solitaires;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.theme.BuiltinTheme;
import com.telsafen.android.theme.ThemeData;
import com.telsafen.android.theme.ThemeFile;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.SwipeGesture;

import java.util.Scanner;

public class Settings {

	static final int AUTOPLAY_OFF = 0;
	static final int AUTOPLAY_COLLECT_ALL = 2;

	public static final int GAME_ITEM_CLICK_MENU = 0;

	public static final int VICTORY_LEFT_EXIT = 0;
	public static final int VICTORY_LEFT_SELECT = 1;
	public static final int VICTORY_LEFT_RANDOM = 2;

	public final Context mContext;

	private static final String SETTINGS_VERSION_KEY 		= "SETTINGS_VERSION";
	private static final String CURRENT_GAME_ID_KEY 		= "CURRENT_GAME_ID";
	private static final String LAST_GAME_ID_KEY 			= "LAST_GAME_ID";
	private static final String LAST_GAME_START_COUNTER 	= "LAST_GAME_START_COUNTER";
	private static final String LAST_RAND_KEY       		= "LAST_RAND";
	private static final String LAST_DEAL_NUMBER_KEY		= "LAST_DEAL_NUMBER";
	private static final String LAST_BACKUP_DATE			= "LAST_BACKUP_DATE";

	static final String THEME_FILE_KEY 					= "THEME_FILE";
	static final String GESTURES_KEY 					= "GESTURES";
	static final String CUSTOMIZATION_KEY				= "CUSTOMIZATION";

	public static final String LANGUAGE 					= "LANGUAGE";

	public static final String NON_PERSONALIZED_ADS_KEY = "NON_PERSONALIZED_ADS";
	public static final String DOUBLE_BACK_TO_EXIT_KEY = "DOUBLE_BACK_TO_EXIT";
	public static final String PORTRAIT_HEIGHT_2_3_KEY = "PORTRAIT_HEIGHT_2_3";
	public static final String PORTRAIT_HEIGHT_IN_MENU_KEY = "PORTRAIT_HEIGHT_IN_MENU";
	public static final String DEAL_ANIMATION_KEY 		= "DealAnimation";
	public static final String ANIMATION_KEY            = "Animation";
	public static final String ANIMATION_SPEED_KEY 		= "ANIMATION_SPEED";
	public static final String NOT_TERMINATE_ANIMATION_BY_TAP_KEY = "NOT_TERMINATE_ANIMATION_BY_TAP";
	public static final String EQUAL_SUIT_AUTOPLAY_KEY = "EQUAL_SUIT_AUTOPLAY";
	public static final String MIRROR_LAYOUT_KEY = "MirrorLayout";
	public static final String HIDE_PACK_SIZE_KEY = "HIDE_PACK_SIZE";
	public static final String HIDE_TIMER_KEY = "HIDE_TIMER";
	public static final String HIDE_PACK_REDEAL_KEY = "HIDE_PACK_REDEAL";
	public static final String MOVE_BY_TAPPING_KEY = "MOVE_BY_TAPPING";
	public static final String MOVE_TO_NEAREST_PILE_KEY = "MOVE_TO_NEAREST_PILE";
	public static final String ORIENTATION_KEY          = "Orientation";
	public static final String SOUND_LEVEL_KEY          = "SOUND_LEVEL";
	public static final String AUTOPLAY_KEY             = "AUTOPLAY1_2";
	public static final String SHOW_GAME_PREVIEW_KEY 	= "SHOW_GAME_PREVIEW";
	public static final String GAME_ITEM_CLICK_KEY      = "GAME_ITEM_CLICK";
	public static final String LANDSCAPE_TOOLBAR_KEY    = "LANDSCAPE_TOOLBAR";
	public static final String SELECT_VICTORY_SOUND_KEY = "SELECT_VICTORY_SOUND";
	public static final String VICTORY_SOUND_KEY   		= "VICTORY_SOUND";
	public static final String VICTORY_LEFT_BUTTON_KEY  = "VICTORY_LEFT_BUTTON";
	public static final String VICTORY_TEXT_COLOR_KEY 	= "VICTORY_TEXT_COLOR";
	public static final String VICTORY_BUTTON_COLOR_KEY = "VICTORY_BUTTON_COLOR";
	public static final String VICTORY_BACKGROUND_KEY   = "VICTORY_BACKGROUND";
	public static final String VICTORY_FULLSCREEN_KEY   = "VICTORY_FULLSCREEN";
	public static final String VICTORY_TEXT_FONT_KEY 	= "VICTORY_TEXT_FONT";
	public static final String VICTORY_BUTTON_FONT_KEY 	= "VICTORY_BUTTON_FONT";
	static final String MOVE_SOUND_KEY             = "MOVEMENT_SOUND";
	public static final String BACKUP_STATISTICS_KEY 	= "BACKUP_STATISTICS";
	public static final String DARK_THEME_KEY 	= "DARK_THEME";
	public static final String UI_THEME_KEY 	= "UI_THEME";
	public static final String DONT_ASK_RESTART_KEY   = "DONT_ASK_RESTART";
	public static final String DONT_ASK_START_KEY   = "DONT_ASK_START";
	public static final String DONT_ASK_REDEAL_KEY   = "DONT_ASK_REDEAL";
	public static final String ENABLE_ADS_SOUND_KEY             = "ENABLE_ADS_SOUND";
	public static final String SORT_AVAILABLE_MOVES_KEY  = "SORT_AVAILABLE_MOVES";
	public static final String HIDE_DONT_ASK_CHECKBOX_KEY = "HIDE_DONT_ASK_CHECKBOX";

	/**
	 * Stored settings version numbers. They must keep increasing, because the constructor compares
	 * versions by range with >= and <=.
	 */
	private static final int SETTINGS_VERSION_1_x_x 	= 0;
	private static final int SETTINGS_VERSION_2_0_0 	= 1;
	private static final int SETTINGS_VERSION_2_0_2 	= 2;
	private static final int SETTINGS_VERSION_2_1_0 	= 3;
	private static final int SETTINGS_VERSION_3_0_0 	= 4;
	private static final int SETTINGS_VERSION 			= SETTINGS_VERSION_3_0_0;

	public static final boolean DOUBLE_BACK_TO_EXIT_DEFAULT = true;
	public static final boolean MOVE_BY_TAPPING_DEFAULT = true;
	public static final boolean ENABLE_ADS_SOUND_DEFAULT = false;
	public static final boolean SORT_AVAILABLE_MOVES_DEFAULT = true;

	public static final int DEFAULT_AUTOPLAY = 1;
	private static final int DEFAULT_LANDSCAPE_TOOLBAR = 0;
	public static final int DEFAULT_ORIENTATION = 0;

	/**
	 * Shared by every accessor. Reads see values put through apply() immediately, while the write
	 * to disk happens later.
	 */
	final SharedPreferences mPreferences;

	/**
	 * Runs the version migration on every construction. A missing version key reads as 0, so a
	 * fresh install also passes through the 1.x steps, which change nothing when the keys are
	 * absent.
	 */
	public Settings(Context context) {
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		try {
			int version = getInt(SETTINGS_VERSION_KEY, SETTINGS_VERSION_1_x_x);
			// Settings already at the current version skip all migration work.
			if (version == SETTINGS_VERSION)
				return;
			SharedPreferences.Editor editor = mPreferences.edit();
			// The cases don't fall through, so each older case repeats the later cases' steps
			// itself. For example, 1.x also removes the font key and converts the orientation,
			// like 2.0.0 does.
			switch (version) {
				case SETTINGS_VERSION_1_x_x:
					convertStringKeyToInt(editor, AUTOPLAY_KEY, DEFAULT_AUTOPLAY);
					convertStringKeyToInt(editor, LANDSCAPE_TOOLBAR_KEY, DEFAULT_LANDSCAPE_TOOLBAR);
					convertStringKeyToInt(editor, GAME_ITEM_CLICK_KEY, GAME_ITEM_CLICK_MENU);
					// An old move-sound flag set to false becomes sound level 0. A true flag
					// leaves the level unset, so getSoundLevel returns its default of 5.
					if (mPreferences.contains(MOVE_SOUND_KEY)) {
						try {
							if (!mPreferences.getBoolean(MOVE_SOUND_KEY, false))
								editor.putInt(SOUND_LEVEL_KEY, 0);
						} catch (ClassCastException e) {
							e.printStackTrace();
						}

						editor.remove(MOVE_SOUND_KEY);
					}
					editor.remove("NORMAL_VALUE_FONT");
					convertStringKeyToInt(editor, ORIENTATION_KEY, DEFAULT_ORIENTATION);
					break;
				case SETTINGS_VERSION_2_0_0:
					editor.remove("NORMAL_VALUE_FONT");
					convertStringKeyToInt(editor, ORIENTATION_KEY, DEFAULT_ORIENTATION);
					break;
				case SETTINGS_VERSION_2_0_2:
					convertStringKeyToInt(editor, ORIENTATION_KEY, DEFAULT_ORIENTATION);
					break;
				case SETTINGS_VERSION_2_1_0:
				default:
					break;
			}
			// The font size is converted only for the known older versions
			if ((version >= SETTINGS_VERSION_1_x_x) && (version <= SETTINGS_VERSION_2_1_0)) {
				try {
					String font = mPreferences.getString("NORMAL_VALUE_FONT",	null);
					editor.remove("NORMAL_VALUE_FONT");
					if (font != null) {
						float font_scale;
						// A game activity supplies its own scale; otherwise Utils computes one
						// from the context.
						if (mContext instanceof BaseGameActivity)
							font_scale = ((BaseGameActivity) mContext).getScale();
						else
							font_scale = Utils.getScale(mContext);
						// Turns a stored string size into a scale-independent one. For example,
						// "30" with scale 1.5 gives 20.0, which normalizeFontSize then maps to the
						// int that is stored.
						font_scale = (Integer.parseInt(font) / font_scale);
						editor.putInt("NORMAL_VALUE_FONT", CardData.normalizeFontSize(font_scale));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The version is recorded even when single conversions failed inside their own catch
			// blocks, so those are not retried.
			editor.putInt(SETTINGS_VERSION_KEY, SETTINGS_VERSION);
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites a string-typed preference as an int. For example, "3" becomes 3, while an
	 * unparsable string or a null string becomes defValue. Keys that are absent are left absent.
	 */
	private void convertStringKeyToInt(SharedPreferences.Editor editor, String key, int defValue) {
		if (mPreferences.contains(key)) {
			int value = defValue;
			try {
				String soundLevel = mPreferences.getString(key, null);
				if (soundLevel != null) {
					try {
						value = Integer.parseInt(soundLevel);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			} catch (ClassCastException e) {
				try {
					// The returned value is unused; this call only checks that the stored type is
					// int.
					mPreferences.getInt(key, value);
					return;
				} catch (ClassCastException e2) {
					e2.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			editor.remove(key);
			editor.putInt(key, value);
		}
	}

	public String getString(String key) {
		return getString(key, null);
	}

	/**
	 * Any read failure, such as a type mismatch, yields defValue instead of throwing.
	 */
	public String getString(String key, String defValue) {
		try {
			return mPreferences.getString(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}

	/**
	 * A null value removes the key rather than storing null.
	 */
	public void putString(String key, String value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (value != null)
			editor.putString(key, value);
		else
			editor.remove(key);
		editor.apply();
	}

	public int getInt(String key, int defValue) {
		try {
			return mPreferences.getInt(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}

	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public long getLong(String key, long defValue) {
		try {
			return mPreferences.getLong(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}

	public void putLong(String key, long value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	public boolean getBoolean(String key, boolean defValue) {
		try {
			return mPreferences.getBoolean(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}

	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * The caller owns the returned editor and must call apply or commit for its changes to
	 * persist.
	 */
	public SharedPreferences.Editor getEditor() {
		return mPreferences.edit();
	}

	public void remove(String key) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.remove(key);
		editor.apply();
	}
	
	boolean isDealAnimation() {
		return getBoolean(DEAL_ANIMATION_KEY, true);
	}

	public boolean isAnimation() {
		return getBoolean(ANIMATION_KEY, true);
	}

	public int getAnimationSpeed() {
		return getInt(ANIMATION_SPEED_KEY, 0);
	}

	boolean isTerminateAnimationByTap() {
		// The stored flag is inverted, so with the key unset (false) a tap does end animations.
		return !getBoolean(NOT_TERMINATE_ANIMATION_BY_TAP_KEY, false);
	}

	boolean isEqualSuitAutoplay() {
		return getBoolean(EQUAL_SUIT_AUTOPLAY_KEY, true);
	}

	public boolean isMirrorLayout() {
		return getBoolean(MIRROR_LAYOUT_KEY, false);
	}

	boolean isHidePackSize() {
		return getBoolean(HIDE_PACK_SIZE_KEY, false);
	}

	boolean isHideTimer() {
		return getBoolean(HIDE_TIMER_KEY, false);
	}

	boolean isHidePackRedeal() {
		return getBoolean(HIDE_PACK_REDEAL_KEY, false);
	}

	public boolean isMoveByTapping() {
		return getBoolean(MOVE_BY_TAPPING_KEY, MOVE_BY_TAPPING_DEFAULT);
	}

	boolean isMoveToNearestPile() {
		return getBoolean(MOVE_TO_NEAREST_PILE_KEY, false);
	}

	boolean isDoubleBackToExit() {
		return getBoolean(DOUBLE_BACK_TO_EXIT_KEY, DOUBLE_BACK_TO_EXIT_DEFAULT);
	}

	public boolean isNonPersonalizedAds() {
		return getBoolean(NON_PERSONALIZED_ADS_KEY, false);
	}

	public int getOrientation() {
		return getInt(ORIENTATION_KEY, DEFAULT_ORIENTATION);
	}

	public int getSoundLevel() {
		// The default level is 5. The 1.x migration writes 0 when the old move sound was off.
		return getInt(SOUND_LEVEL_KEY, 5);
	}

	int getAutoplay() {
		return getInt(AUTOPLAY_KEY, DEFAULT_AUTOPLAY);
	}

	public boolean isShowGamePreview() {
		return getBoolean(SHOW_GAME_PREVIEW_KEY, true);
	}

	public int getGameItemClickAction() {
		return getInt(GAME_ITEM_CLICK_KEY, GAME_ITEM_CLICK_MENU);
	}

	public int getLandscapeToolbar() {
		return getInt(LANDSCAPE_TOOLBAR_KEY, DEFAULT_LANDSCAPE_TOOLBAR);
	}

	public int getVictoryLeftButton() {
		return getInt(VICTORY_LEFT_BUTTON_KEY, VICTORY_LEFT_EXIT);
	}

	/**
	 * Returns null while the victory sound is off. When it is on, returns the trimmed selection,
	 * or "" if none was chosen.
	 */
	public String getVictorySound() {
		if (getBoolean(VICTORY_SOUND_KEY, false))
			return getString(SELECT_VICTORY_SOUND_KEY, "").trim();
		return null;
	}

	boolean isBackupEnabled() {
		return getBoolean(BACKUP_STATISTICS_KEY, Backup.isDefaultBackupEnabled());
	}

	/**
	 * Returns 0 when no backup time was ever stored or the stored type differs.
	 */
	public long getLastBackupTime() {
		try {
			return mPreferences.getLong(LAST_BACKUP_DATE, 0);
		}
		catch (Exception e) {
			return 0;
		}
	}

	public void setLastBackupTime(long value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(LAST_BACKUP_DATE, value);
		editor.apply();
	}

	/**
	 * Fills dest from the stored semicolon-separated list and returns how many entries it wrote,
	 * stopping once dest is full. Unparsable tokens are skipped without being counted. For
	 * example, "12;7;" with dest of length 4 sets dest[0]=12 and dest[1]=7 and returns 2.
	 */
	int getLastRand(int[] dest) {
		int size = 0;

		String rand_str = getString(LAST_RAND_KEY, null);
		if (rand_str != null) {
			Scanner scanner = new Scanner(rand_str);
			scanner.useDelimiter(";");
			while (scanner.hasNext() && (size < dest.length)) {
				try {
					dest[size] = Integer.parseInt(scanner.next());
					size++;
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return size;
	}

	/**
	 * Zero acts as a terminator: {12, 7, 0, 5} is stored as "12;7;". If the array is empty or
	 * starts with 0, the previously stored list stays as it was.
	 */
	void putLastRand(int[] rand) {
		StringBuilder builder = new StringBuilder();
		for (int value : rand) {
			if (value == 0)
				break;
			builder.append(value);
			builder.append(';');
		}

		if (builder.length() > 0)
			putString(LAST_RAND_KEY, builder.toString());
	}

	/**
	 * Returns the stored counter and saves the counter plus one, so successive calls give 1, 2, 3
	 * starting from an unset key.
	 */
	int getNextRandNumber() {
		int value = getInt(LAST_DEAL_NUMBER_KEY, 1);
		putInt(LAST_DEAL_NUMBER_KEY, value + 1);
		return value;
	}

	public String getCustomizationData() {
		return getString(CUSTOMIZATION_KEY, null);
	}

	public void setCustomizationData(String data) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (data == null)
			editor.remove(CUSTOMIZATION_KEY);
		else
			editor.putString(CUSTOMIZATION_KEY, data);
		editor.apply();
	}

	/**
	 * A stored name of "*" followed by an index selects built-in theme 0 or 1. Any other name
	 * opens a theme file. For example, "*1" gives built-in theme 1, while "*5" or "*x" leaves file
	 * null and falls back to built-in theme 0.
	 */
	public ThemeData getThemeFile(BaseGameActivity activity) {
		ThemeData file = null;
		String name = getString(THEME_FILE_KEY, null);
		if (name != null) {
			name = name.trim();
			if (name.charAt(0) == '*') {
				try {
					int pos = Integer.parseInt(name.substring(1));
					if ((pos >= 0) && (pos < 2))
						file = new BuiltinTheme(activity, pos);
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			else
				file = new ThemeFile(activity, name);
		}

		if (file == null)
			file = new BuiltinTheme(activity, 0);

		return file;
	}

	/**
	 * Stores whatever getFilename returns, which is the value getThemeFile later reads back and
	 * parses. Passing null removes the key.
	 */
	public void setThemeFile(ThemeData file) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (file == null)
			editor.remove(THEME_FILE_KEY);
		else
			editor.putString(THEME_FILE_KEY, file.getFilename());
		editor.apply();
	}

	public void setCurrentGameId(int id) {
		putInt(CURRENT_GAME_ID_KEY, id);
	}

	public void deleteCurrentGameId() {
		remove(CURRENT_GAME_ID_KEY);
	}

	/**
	 * -1 means no current game id is stored.
	 */
	public int getCurrentGameId() {
		return getInt(CURRENT_GAME_ID_KEY, -1);
	}

	public void setLastGameId(int id) {
		putInt(LAST_GAME_ID_KEY, id);
	}

	public int getLastGameId() {
		return getInt(LAST_GAME_ID_KEY, -1);
	}

	public void deleteLastGameId() {
		remove(LAST_GAME_ID_KEY);
	}

	public void setLastGameCounter(int counter) {
		putInt(LAST_GAME_START_COUNTER, counter);
	}

	public int getLastGameCounter() {
		return getInt(LAST_GAME_START_COUNTER, 0);
	}

	/**
	 * Walks the SwipeGesture values in declared order and skips gestures with no bound command.
	 * With nothing bound it stores "", which loadGestures treats as saved data, unlike a missing
	 * key.
	 */
	public void saveGestures(GameActivity activity) {
		StringBuilder builder = new StringBuilder();
		for (SwipeGesture gesture : SwipeGesture.values()) {
			Command command = activity.mGestures.get(gesture);
			if (command != null) {
				builder.append(gesture.mId);
				builder.append(',');
				builder.append(command.mId);
				builder.append(';');
			}
		}
		putString(GESTURES_KEY, builder.toString());
	}

	/**
	 * Returns false and leaves the map untouched when gestures were never saved. Otherwise it
	 * clears the map and rebuilds it. Entries with no comma, with an empty gesture id, with
	 * unparsable numbers, or with ids that getById doesn't resolve are dropped. For example,
	 * "3,7;" binds gesture id 3 to command id 7.
	 */
	public boolean loadGestures(GameActivity activity) {
		String data = getString(GESTURES_KEY);
		if (data == null)
			return false;

		activity.mGestures.clear();

		Scanner scanner = new Scanner(data);
		scanner.useDelimiter(";");
		while (scanner.hasNext()) {
			data = scanner.next();
			int index = data.indexOf(",");
			if (index > 0) {
				try {
					int gesture_id = Integer.parseInt(data.substring(0, index));
					int command_id = Integer.parseInt(data.substring(index + 1));
					SwipeGesture gesture = SwipeGesture.getById(gesture_id);
					Command command = Command.getById(command_id);
					if ((gesture != null) && (command != null))
						activity.mGestures.put(gesture, command);
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Inverted flag: with the key unset, the portrait layout uses the entire height.
	 */
	public boolean isEntirePortraitHeight() {
		return !getBoolean(PORTRAIT_HEIGHT_2_3_KEY, false);
	}

	void switchPortraitHeight() {
		// Toggles the stored flag by reading its current value, which defaults to false, and
		// writing the opposite.
		putBoolean(PORTRAIT_HEIGHT_2_3_KEY, !getBoolean(PORTRAIT_HEIGHT_2_3_KEY, false));
	}

	/**
	 * True only for a display diagonal strictly between 5.4 and 6.8 as measured by Utils. For
	 * example, 6.1 gives true and 7.0 gives false.
	 */
	public boolean getPortraitHeightInMenuDefault() {
		double size = Utils.getDisplayDiagonal(mContext);
		return (5.4 < size) && (size < 6.8);
	}

	boolean isPortraitHeightInMenu() {
		// The default is computed from the display each call, until the user stores an explicit
		// value.
		return getBoolean(PORTRAIT_HEIGHT_IN_MENU_KEY, getPortraitHeightInMenuDefault());
	}
}
