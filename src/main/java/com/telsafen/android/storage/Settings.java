/*
 * Wraps the context's default SharedPreferences in typed getters and setters, where each getter
 * returns the caller's default when the key is absent or holds a value of another type. The
 * constructor first runs a migration driven by a stored layout version: string-valued keys from
 * older layouts are rewritten as ints, a retired sound flag is folded into the sound level, and
 * the current version is stamped. Each setter opens its own editor and commits with apply.
 * Higher-level accessors derive defaults from the display diagonal, store the theme as a "*N"
 * index or a file name, and serialize gesture-to-command bindings as "gestureId,commandId;" pairs.
 */
package com.telsafen.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.BuiltinTheme;
import com.telsafen.android.theme.ThemeData;
import com.telsafen.android.theme.ThemeFile;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.SwipeGesture;

import java.util.Scanner;

public class Settings {
	/**
	 * Stored layout versions. The constructor reads the version key with a default of 0, so
	 * preferences with no version key, or an unreadable one, are treated as
	 * SETTINGS_VERSION_1_x_x.
	 */
	private static final int SETTINGS_VERSION_1_x_x = 0;
	private static final int SETTINGS_VERSION_2_0_0 = 1;
	private static final int SETTINGS_VERSION_2_0_2 = 2;
	private static final int SETTINGS_VERSION_2_1_0 = 3;
	private static final int SETTINGS_VERSION_3_0_0 = 4;

	/**
	 * Stamped once migration finishes. A stored value not matched by any case in the constructor's
	 * switch gets no conversion and is simply overwritten with this value.
	 */
	private static final int SETTINGS_VERSION = SETTINGS_VERSION_3_0_0;

	private static final String SETTINGS_VERSION_KEY = "SETTINGS_VERSION";

	public static final String ANIMATION_SPEED_KEY = "ANIMATION_SPEED";
	public static final String DEAL_ANIMATION_KEY = "DealAnimation";
	public static final String ANIMATION_KEY = "Animation";
	public static final String EQUAL_SUIT_AUTOPLAY_KEY = "EQUAL_SUIT_AUTOPLAY";
	public static final String MIRROR_LAYOUT_KEY = "MirrorLayout";

	public static final String GESTURES_KEY = "GESTURES";

	public static final String HIDE_TIMER_KEY = "HIDE_TIMER";
	public static final String HIDE_PACK_SIZE_KEY = "HIDE_PACK_SIZE";
	public static final String HIDE_PACK_REDEAL_KEY = "HIDE_PACK_REDEAL";
	public static final String RED_SUIT_COLOR_KEY = "RED_SUIT_COLOR";
	public static final String CUSTOMIZATION_KEY = "CUSTOMIZATION";
	public static final String DARK_THEME_KEY = "DARK_THEME";

	private static final String CURRENT_GAME_ID_KEY = "CURRENT_GAME_ID";
	private static final String LAST_GAME_ID_KEY = "LAST_GAME_ID";
	private static final String LAST_GAME_START_COUNTER = "LAST_GAME_START_COUNTER";

	public static final String ORIENTATION_KEY = "Orientation";
	public static final String MOVE_BY_TAPPING_KEY = "MOVE_BY_TAPPING";
	public static final String MOVE_TO_NEAREST_PILE_KEY = "MOVE_TO_NEAREST_PILE";
	public static final String DOUBLE_BACK_TO_EXIT_KEY = "DOUBLE_BACK_TO_EXIT";
	public static final String HIDE_RANDOM_SOLITAIRE_KEY = "HIDE_RANDOM_SOLITAIRE";
	public static final String HIDE_TITLE_IN_LANDSCAPE_KEY = "HIDE_TITLE";
	public static final String AUTOPLAY_KEY = "AUTOPLAY1_2";
	public static final String GAME_ITEM_CLICK_KEY = "GAME_ITEM_CLICK";
	public static final String LANDSCAPE_TOOLBAR_KEY = "LANDSCAPE_TOOLBAR";

	public static final String DONT_ASK_REDEAL_KEY = "DONT_ASK_REDEAL";
	public static final String DONT_ASK_RESTART_KEY = "DONT_ASK_RESTART";
	public static final String DONT_ASK_START_KEY = "DONT_ASK_START";
	public static final String HIDE_DONT_ASK_CHECKBOX_KEY = "HIDE_DONT_ASK_CHECKBOX";
	public static final String ALWAYS_START_ITEM_KEY = "ALWAYS_START_ITEM";
	public static final String DEADEND_START_CONFIRMATION_KEY = "DEADEND_START_CONFIRMATION";

	public static final String VICTORY_LEFT_BUTTON_KEY = "VICTORY_LEFT_BUTTON";
	public static final String VICTORY_BUTTON_COLOR_KEY = "VICTORY_BUTTON_COLOR";
	public static final String VICTORY_TEXT_COLOR_KEY = "VICTORY_TEXT_COLOR";
	public static final String VICTORY_TEXT_FONT_KEY = "VICTORY_TEXT_FONT";
	public static final String VICTORY_BUTTON_FONT_KEY = "VICTORY_BUTTON_FONT";
	public static final String VICTORY_FULLSCREEN_KEY = "VICTORY_FULLSCREEN";
	public static final String VICTORY_BACKGROUND_KEY = "VICTORY_BACKGROUND";
	public static final String VICTORY_SOUND_KEY = "VICTORY_SOUND";
	public static final String SELECT_VICTORY_SOUND_KEY = "SELECT_VICTORY_SOUND";

	public static final String FIXED_FOUNDATION_SUIT_KEY = "FIXED_FOUNDATION_SUIT";
	public static final String NON_PERSONALIZED_ADS_KEY = "NON_PERSONALIZED_ADS";
	public static final String THEME_FILE_KEY = "THEME_FILE";
	public static final String SOUND_LEVEL_KEY = "SOUND_LEVEL";
	/**
	 * Read only by the 1.x migration, which turns a stored false into sound level 0 and then
	 * removes the key.
	 */
	public static final String MOVE_SOUND_KEY = "MOVEMENT_SOUND"; // deprecated
	public static final String NOT_TERMINATE_ANIMATION_BY_TAP_KEY = "NOT_TERMINATE_ANIMATION_BY_TAP";
	public static final String UI_THEME_KEY = "UI_THEME";

    public static final String PORTRAIT_HEIGHT_2_3_KEY = "PORTRAIT_HEIGHT_2_3";
    public static final String PORTRAIT_HEIGHT_IN_MENU_KEY = "PORTRAIT_HEIGHT_IN_MENU";

    public static final String SORT_AVAILABLE_MOVES_KEY = "SORT_AVAILABLE_MOVES";

	public static final String BACKUP_STATISTICS_KEY = "BACKUP_STATISTICS";
	private static final String LAST_BACKUP_DATE = "LAST_BACKUP_DATE";

	public static final String KEEP_SCREEN_ON_KEY = "KEEP_SCREEN_ON";

	public static final String LANGUAGE = "LANGUAGE";

	public static final String ENABLE_ADS_SOUND_KEY = "ENABLE_ADS_SOUND";

	/**
	 * Also used as the fallback when the migration finds an orientation string that will not
	 * parse.
	 */
	public static final int DEFAULT_ORIENTATION = 0;
	public static final int DEFAULT_AUTOPLAY = 1;

	public static final int AUTOPLAY_OFF = 0;
	public static final int AUTOPLAY_COLLECT_ALL = 2;

	public static final int GAME_ITEM_CLICK_MENU = 0;

	public static final int VICTORY_LEFT_EXIT = 0;
	public static final int VICTORY_LEFT_SELECT = 1;
	public static final int VICTORY_LEFT_RANDOM = 2;

	public static final boolean MOVE_BY_TAPPING_DEFAULT = true;
	public static final boolean SORT_AVAILABLE_MOVES_DEFAULT = true;
	public static final boolean DOUBLE_BACK_TO_EXIT_DEFAULT = true;
	public static final boolean ENABLE_ADS_SOUND_DEFAULT = false;
	/**
	 * Shared by the 1.x migration and getLandscapeToolbar, so both fall back to the same value.
	 */
	private static final int DEFAULT_LANDSCAPE_TOOLBAR = 0;

	public static final String SHOW_GAME_PREVIEW_KEY = "SHOW_GAME_PREVIEW";

	/**
	 * Reads made directly on this object skip the catch-and-default handling of the getters below.
	 */
	public final SharedPreferences mPreferences;
	public final Context mContext;

	public Settings(Context context) {
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Any failure during migration is printed and swallowed. Because apply is never reached,
		// the version is not stamped and the migration runs again on the next construction.
		try {
			// getInt catches a ClassCastException and returns 0, so a version stored under another
			// type also migrates as 1.x.
			int version = getInt(SETTINGS_VERSION_KEY, 0);
			if (version == SETTINGS_VERSION)
				return;

			Editor editor = mPreferences.edit();

			switch (version) {
				// An unrecognised version, for example 7, gets no conversion but is still
				// re-stamped below.
				default:
					break;
				case SETTINGS_VERSION_1_x_x:
					// On a fresh install none of these keys exist, so each conversion does
					// nothing.
					convertStringKeyToInt(editor, AUTOPLAY_KEY, DEFAULT_AUTOPLAY);
					convertStringKeyToInt(editor, LANDSCAPE_TOOLBAR_KEY, DEFAULT_LANDSCAPE_TOOLBAR);
					convertStringKeyToInt(editor, GAME_ITEM_CLICK_KEY, GAME_ITEM_CLICK_MENU);

					// getBoolean can throw if the old key was stored under another type. The key
					// is removed in either case.
					if (mPreferences.contains(MOVE_SOUND_KEY)) {
						try {
							// Only a stored false writes level 0. A stored true leaves SOUND_LEVEL
							// unset, so getSoundLevel keeps its default of 5.
							if (!mPreferences.getBoolean(MOVE_SOUND_KEY, false))
								editor.putInt(SOUND_LEVEL_KEY, 0);
						} catch (ClassCastException e) {
							e.printStackTrace();
						}
						editor.remove(MOVE_SOUND_KEY);
					}

					convertStringKeyToInt(editor, ORIENTATION_KEY, DEFAULT_ORIENTATION);
					// 1.x converts orientation itself and breaks, rather than falling into the
					// 2.0.x cases.
					break;
				case SETTINGS_VERSION_2_0_0:
				case SETTINGS_VERSION_2_0_2:
					convertStringKeyToInt(editor, ORIENTATION_KEY, DEFAULT_ORIENTATION);
					break;

				// 2.1.0 needs no conversion and only gets the new version stamp.
				case SETTINGS_VERSION_2_1_0:
			}

			// The stamp goes into the same editor as the conversions, so one apply commits all of
			// them together.
			editor.putInt(SETTINGS_VERSION_KEY, SETTINGS_VERSION);
			editor.apply();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when the key exists, and rewrites its stored value as an int. A parsable string is
	 * stored as its number, for example "2" becomes 2. A null or unparsable string, such as "abc",
	 * stores defaultValue instead. A value that is already an int is left alone. Any other type,
	 * for example a boolean, is replaced by defaultValue.
	 */
	private void convertStringKeyToInt(Editor editor, String key, int defaultValue) {
		if (mPreferences.contains(key)) {
			try {
				String value = mPreferences.getString(key, null);
				if (value != null) {
					try {
						// defaultValue is reused to hold the value that will be written.
						defaultValue = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			} catch (ClassCastException e) {
				// getString threw, so the stored value is not a string. If getInt succeeds the key
				// is already an int and needs no rewrite.
				try {
					// The result is discarded; the call only probes the stored type.
					mPreferences.getInt(key, defaultValue);
					return;
				} catch (ClassCastException ex) {
					ex.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An Editor performs removals before puts, so the key ends up holding the new int.
			editor.remove(key);
			editor.putInt(key, defaultValue);
		}
	}

	public String getString(String key) {
		return getString(key, null);
	}

	/**
	 * Catches any exception, such as the ClassCastException raised when the key holds a
	 * non-string, and returns defaultValue. The other typed getters follow the same pattern.
	 */
	public String getString(String key, String defaultValue) {
		try {
			return mPreferences.getString(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * A null value removes the key, so a later getString returns its default rather than null.
	 */
	public void putString(String key, String value) {
		Editor editor = mPreferences.edit();
		if (value != null) {
			editor.putString(key, value);
		} else {
			editor.remove(key);
		}
		editor.apply();
	}

	public int getInt(String key, int defaultValue) {
		try {
			return mPreferences.getInt(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Every setter like this one opens its own editor and calls apply. Consecutive calls are
	 * therefore separate asynchronous writes. To batch changes, edit mPreferences directly.
	 */
	public void putInt(String key, int value) {
		Editor editor = mPreferences.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public long getLong(String key, long defaultValue) {
		try {
			return mPreferences.getLong(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public void putLong(String key, long value) {
		Editor editor = mPreferences.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		try {
			return mPreferences.getBoolean(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public void putBoolean(String key, boolean value) {
		Editor editor = mPreferences.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * Writes all the background keys in one apply. A null path leaves any previously stored
	 * BACKGROUND_PATH in place.
	 */
	public void putBackground(boolean type, int gradient, int color1, int color2, String path, boolean tiled) {
		Editor editor = mPreferences.edit();
		editor.putBoolean("BACKGROUND_TYPE", type);
		editor.putInt("BACKGROUND_GRADIENT", gradient);
		editor.putInt("BACKGROUND_COLOR1", color1);
		editor.putInt("BACKGROUND_COLOR2", color2);
		if (path != null)
			editor.putString("BACKGROUND_PATH", path);
		editor.putBoolean("BACKGROUND_TILED", tiled);
		editor.apply();
	}

	public void remove(String key) {
		Editor editor = mPreferences.edit();
		editor.remove(key);
		editor.apply();
	}

	public boolean isDealAnimation() {
		return getBoolean(DEAL_ANIMATION_KEY, true);
	}

	public boolean isAnimation() {
		return getBoolean(ANIMATION_KEY, true);
	}

	public int getAnimationSpeed() {
		return getInt(ANIMATION_SPEED_KEY, 0);
	}

	/**
	 * The stored flag is inverted. An absent key gives false, which makes this method return true.
	 */
	public boolean isTerminateAnimationByTap() {
		return !getBoolean(NOT_TERMINATE_ANIMATION_BY_TAP_KEY, false);
	}

	public boolean isEqualSuitAutoplay() {
		return getBoolean(EQUAL_SUIT_AUTOPLAY_KEY, true);
	}

	public boolean isMirrorLayout() {
		return getBoolean(MIRROR_LAYOUT_KEY, false);
	}

	public boolean isHidePackSize() {
		return getBoolean(HIDE_PACK_SIZE_KEY, false);
	}

	public boolean isHideTimer() {
		return getBoolean(HIDE_TIMER_KEY, false);
	}

	/**
	 * True when Utils.getDisplayDiagonal reports less than 7.0. For example, 6.5 hides the title
	 * and 8.0 shows it.
	 */
	public boolean isDefaultHideTitleInLandscape() {
		return Utils.getDisplayDiagonal(mContext) < 7.0F;
	}

	/**
	 * The default is recomputed on every call while the key is unset, so it follows the current
	 * device.
	 */
	public boolean isHideTitleInLandscape() {
		return getBoolean(HIDE_TITLE_IN_LANDSCAPE_KEY, isDefaultHideTitleInLandscape());
	}

	public boolean isHidePackRedeal() {
		return getBoolean(HIDE_PACK_REDEAL_KEY, false);
	}

	public boolean isMoveByTapping() {
		return getBoolean(MOVE_BY_TAPPING_KEY, true);
	}

	public boolean isMoveToNearestPile() {
		return getBoolean(MOVE_TO_NEAREST_PILE_KEY, false);
	}

	public boolean isDoubleBackToExit() {
		return getBoolean(DOUBLE_BACK_TO_EXIT_KEY, DOUBLE_BACK_TO_EXIT_DEFAULT);
	}

	public boolean isNonPersonalizedAds() {
		return getBoolean(NON_PERSONALIZED_ADS_KEY, false);
	}

	public int getOrientation() {
		return getInt(ORIENTATION_KEY, DEFAULT_ORIENTATION);
	}

	public int getSoundLevel() {
		return getInt(SOUND_LEVEL_KEY, 5);
	}

	public int getAutoplay() {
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
	 * Returns the trimmed selection only when the enable flag is true and a selection is stored.
	 * In every other case it returns null, including when the flag is on but nothing is selected.
	 */
	public String getVictorySound() {
		if (getBoolean(VICTORY_SOUND_KEY, false)) {
			String value = getString(SELECT_VICTORY_SOUND_KEY, null);
			if (value != null)
				return value.trim();
		}

		return null;
	}

	public int getRedSuitColor() {
		return getInt(RED_SUIT_COLOR_KEY, 0xFFE70000);
	}

	public boolean isBackupEnabled() {
		return getBoolean(BACKUP_STATISTICS_KEY, false);
	}

	/**
	 * Returns 0 when no backup time has been stored, or when the key holds another type.
	 */
	public long getLastBackupTime() {
		long res = 0;
		try {
			res = mPreferences.getLong(LAST_BACKUP_DATE, 0);
		} catch (Exception e) {
			res = 0;
		}
		return res;
	}

	public void setLastBackupTime(long time) {
		Editor editor = mPreferences.edit();
		editor.putLong(LAST_BACKUP_DATE, time);
		editor.apply();
	}

	public String getCustomizationData() {
		return getString(CUSTOMIZATION_KEY, null);
	}

	/**
	 * A null value removes the key, so getCustomizationData then returns null.
	 */
	public void setCustomizationData(String data) {
		Editor editor = mPreferences.edit();
		if (data == null)
			editor.remove(CUSTOMIZATION_KEY);
		else
			editor.putString(CUSTOMIZATION_KEY, data);
		editor.apply();
	}

	/**
	 * Reads the stored string after trimming. A leading '*' followed by 0 or 1 selects that
	 * builtin theme, so "*1" gives BuiltinTheme 1. An out-of-range or unparsable index, such as
	 * "*5" or "*x", falls through to builtin 0. Any other string is treated as a file name for
	 * ThemeFile. With no key stored, builtin 0 is returned, so the result is never null.
	 */
	public ThemeData getThemeFile(BaseGameActivity activity) {
		ThemeData theme = null;
		String key = getString(THEME_FILE_KEY, null);
		if (key != null) {
			key = key.trim();
			if (key.charAt(0) == '*') {
				try {
					int builtinId = Integer.parseInt(key.substring(1));
					if ((builtinId >= 0) && (builtinId < 2))
						theme = new BuiltinTheme(activity, builtinId);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			else
				theme = new ThemeFile(activity, key);
		}

		if (theme == null)
			theme = new BuiltinTheme(activity, 0);

		return theme;
	}

	/**
	 * Stores whatever getFilename returns. getThemeFile reads it back and treats a leading '*' as
	 * a builtin index. A null theme removes the key, which reverts to builtin 0.
	 */
	public void setThemeFile(ThemeData theme) {
		Editor editor = mPreferences.edit();
		if (theme == null)
			editor.remove(THEME_FILE_KEY);
		else
			editor.putString(THEME_FILE_KEY, theme.getFilename());
		editor.apply();
	}

	public void setCurrentGameId(int gameId) {
		putInt(CURRENT_GAME_ID_KEY, gameId);
	}

	public void deleteCurrentGameId() {
		remove(CURRENT_GAME_ID_KEY);
	}

	/**
	 * Returns -1 when no game is stored; deleteCurrentGameId restores that state.
	 */
	public int getCurrentGameId() {
		return getInt(CURRENT_GAME_ID_KEY, -1);
	}

	public void setLastGameId(int gameId) {
		putInt(LAST_GAME_ID_KEY, gameId);
	}

	/**
	 * Returns -1 when unset, the same sentinel used by getCurrentGameId.
	 */
	public int getLastGameId() {
		return getInt(LAST_GAME_ID_KEY, -1);
	}

	public void deleteLastGameId() {
		remove(LAST_GAME_ID_KEY);
	}

	public void setLastGameCounter(int counter) {
		putInt(LAST_GAME_START_COUNTER, counter);
	}

	/**
	 * Returns 0 until setLastGameCounter has been called.
	 */
	public int getLastGameCounter() {
		return getInt(LAST_GAME_START_COUNTER, 0);
	}

	/**
	 * Writes one "gestureId,commandId;" entry per bound gesture, in SwipeGesture.values() order,
	 * skipping unbound gestures. For example, gesture 3 bound to command 7 and gesture 5 bound to
	 * command 2 give "3,7;5,2;". With no bindings the stored value is still non-null, so
	 * loadGestures reports success and leaves the map empty.
	 */
	public void saveGestures(GameActivity activity) {
		final StringBuilder builder = new StringBuilder();
		for (SwipeGesture gesture : SwipeGesture.values()) {
			Command command = activity.mGestures.get(gesture);
			if (command != null) {
				builder.append(gesture.mId);
				builder.append(',');
				builder.append(command.id);
				builder.append(';');
			}
		}
		putString(GESTURES_KEY, builder.toString());
	}

	/**
	 * Returns false only when the key is absent, and then leaves the activity's map untouched.
	 * Otherwise it clears the map first, so the stored data replaces every binding.
	 */
	public boolean loadGestures(GameActivity activity) {
		String data = getString(GESTURES_KEY);
		if (data == null)
			return false;

		activity.mGestures.clear();

		Scanner in = new Scanner(data);
		in.useDelimiter(";");
		while (in.hasNext()) {
			String line = in.next();
			int n = line.indexOf(",");
			// Skips tokens that have no comma, or nothing before it, such as ",7".
			if (n <= 0)
				continue;

			// A non-numeric part, such as the empty text after "3,", throws NumberFormatException.
			// That entry is printed and skipped.
			try {
				int id = Integer.parseInt(line.substring(0, n));
				int commandId = Integer.parseInt(line.substring(n + 1));
				SwipeGesture gesture = SwipeGesture.getById(id);
				Command command = Command.getById(commandId);
				// Pairs whose ids resolve to null are dropped without any error.
				if ((gesture != null) && (command != null))
					activity.mGestures.put(gesture, command);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return true;
	}

    /**
     * The stored flag is inverted. An absent key yields true.
     */
    public boolean isEntirePortraitHeight() {
        return !getBoolean(PORTRAIT_HEIGHT_2_3_KEY, false);
    }

    /**
     * Toggles the flag with a read followed by a write, using the same false default as
     * isEntirePortraitHeight.
     */
    public void switchPortraitHeight() {
        putBoolean(PORTRAIT_HEIGHT_2_3_KEY, !getBoolean(PORTRAIT_HEIGHT_2_3_KEY, false));
    }

    /**
     * True only for a diagonal strictly between 5.4 and 6.8. For example, 6.0 gives true, while
     * 5.4 and 7.0 give false.
     */
    public boolean getPortraitHeightInMenuDefault() {
        double d = Utils.getDisplayDiagonal(mContext);
        return 5.4 < d && d < 6.8;
    }

    public boolean isPortraitHeightInMenu() {
        return getBoolean(PORTRAIT_HEIGHT_IN_MENU_KEY, getPortraitHeightInMenuDefault());
    }

    /**
     * Returns 30 when the diagonal exceeds 7.5, otherwise 38. Both values are at least 15, so
     * getCardRankSize returns them unchanged.
     */
    public int getDefaultCardRankSize() {
        return Utils.getDisplayDiagonal(mContext) > 7.5 ? 30 : 38;
    }

    /**
     * Stored values below 15 are remapped: 0 becomes 25, 1 becomes 30, 3 becomes 40 and 4 becomes
     * 45. Any other value below 15, such as 2, 7 or a negative, becomes 35. Values of 15 or more
     * are returned as stored.
     */
    public int getCardRankSize() {
        int value = getInt("CARD_RANK_SIZE", getDefaultCardRankSize());
        if (value < 15) // compatibility with previous version
            switch (value) {
                case 0:
                    value = 25;
                    break;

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
                    break;
            }

        return value;
    }
}
