/*
 * Builds the sound options page with three rows: sound level, the victory-sound switch and the
 * victory-sound choice. Clicks arrive in onOptionKeyChanged by key. The level row and the sound
 * row open single-choice dialogs whose picks are saved to settings. Each of the three branches
 * ends in updateItems, which refreshes the rows' second texts and enables the sound choice only
 * while the victory sound is on.
 */
package com.telsafen.android.ui.options;

import android.database.Cursor;
import android.provider.MediaStore;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.IntKey;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;

import java.io.File;
import java.util.Vector;

class SoundPage extends OptionsListPage {
	/**
	 * These rows are kept so updateItems can change their second text and enabled state.
	 */
	private OptionsItemCustom levelItem;
	private OptionsItemCustom victorySoundItem;

	SoundPage(GameActivity activity) {
		super(activity, R.string.sound_options_group, R.drawable.icon_sound);
	}

	@Override
	protected void createOptionsList() {
		levelItem = new OptionsItemCustom(adapter, IntKey.SOUND_LEVEL.key, IntKey.SOUND_LEVEL.nameId);
		addItem(levelItem);
		addItem(Flag.VICTORY_SOUND);
		victorySoundItem = new OptionsItemCustom(adapter, Settings.SELECT_VICTORY_SOUND_KEY, R.string.select_victory_sound);
		addItem(victorySoundItem);
		// Fills in the current values before the page is first shown.
		updateItems();
	}

	private void updateItems() {
		// The level row shows the stored level as its second text.
		levelItem.setSecondText(Utils.intToString(activity.get(IntKey.SOUND_LEVEL)));

		// "" is the built-in applause, otherwise the path of a sound file
		String path = activity.settings.getString(Settings.SELECT_VICTORY_SOUND_KEY, "");
		victorySoundItem.setSecondText(path.isEmpty() ? activity.getString(R.string.victory_sound_applause) : new File(path).getName());
		// The sound choice can only be used while the victory-sound flag is on.
		victorySoundItem.setEnable(activity.get(Flag.VICTORY_SOUND));
		adapter.updateListView();
	}

	@Override
	public void onOptionKeyChanged(String key, Object value) {
		if (IntKey.SOUND_LEVEL.key.equals(key)) {
			// One entry per level from 0 to max, for example 11 entries when max is 10. The index
			// equals the level, so the picked index is stored as it is.
			String[] levels = new String[IntKey.SOUND_LEVEL.max + 1];
			for (int i = 0; i < levels.length; i++)
				levels[i] = Utils.intToString(i);

			Dialog.showSingleChoiceItems(activity, IntKey.SOUND_LEVEL.nameId, levels, activity.get(IntKey.SOUND_LEVEL), item -> {
				activity.settings.set(IntKey.SOUND_LEVEL, item);
				updateItems();
			});
		} else if (Flag.VICTORY_SOUND.key.equals(key)) {
			// Settings.getVictorySound() plays nothing while no sound is chosen
			if (activity.settings.getString(Settings.SELECT_VICTORY_SOUND_KEY) == null)
				activity.settings.setString(Settings.SELECT_VICTORY_SOUND_KEY, "");
			updateItems();
		} else if (Settings.SELECT_VICTORY_SOUND_KEY.equals(key)) {
			showVictorySounds();
		}
	}

	// the built-in applause and the notification sounds of the system
	private void showVictorySounds() {
		Vector<String> names = new Vector<>();
		Vector<String> paths = new Vector<>();
		names.add(activity.getString(R.string.victory_sound_applause));
		// names and paths stay index-aligned, with the applause at index 0 and its path "".
		paths.add("");

		// Queries internal audio marked as notifications, sorted by title; column 0 is the title
		// and column 1 is the file path. The cursor is closed afterwards, and a null cursor leaves
		// only the applause.
		try (Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA},
				MediaStore.Audio.Media.IS_NOTIFICATION + " != 0", null, MediaStore.Audio.Media.TITLE)) {
			while ((cursor != null) && cursor.moveToNext()) {
				names.add(cursor.getString(0));
				paths.add(cursor.getString(1));
			}
		}

		String current = activity.settings.getString(Settings.SELECT_VICTORY_SOUND_KEY, "");
		Dialog.showSingleChoiceItems(activity, R.string.select_victory_sound, names.toArray(new String[0]),
				paths.indexOf(current), item -> {
					activity.settings.setString(Settings.SELECT_VICTORY_SOUND_KEY, paths.get(item));
					updateItems();
				});
	}
}
