/*
 * Routes the commands chosen for a user's own game file to the game activity, and keeps the
 * activity's lists in step when games are added or deleted. init must run first, because every
 * other method works through the activity it stores. doCommand is the Command.Listener entry
 * point: it takes the CustomGameFile passed as data and starts, demos, edits, shares, publishes,
 * deletes or changes the favorite state of that game. Deleting and resetting both clear the game's
 * stored data by its ID before the activity resets it.
 */
package com.telsafen.android.custom;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.telsafen.android.select.FavoriteRemover;
import com.telsafen.android.select.SelectMenu;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;

public class CustomGameManager extends CustomGameFileList implements Command.Listener {

	private GameActivity activity;

	@Override
	public boolean init(BaseGameActivity activity) {
		// The cast throws for a BaseGameActivity that is not a GameActivity.
		this.activity = (GameActivity) activity;
		return super.init(activity);
	}

	@Override
	public void add(CustomGame game) {
		super.add(game);
		activity.post(activity::updateGamesLists);
	}

	/**
	 * A file name that matches no file does nothing; otherwise the stored data is deleted before
	 * the activity resets its view of the game.
	 */
	void resetGameData(String fileName) {
		CustomGameFile file = getByFileName(fileName);
		if (file != null) {
			activity.getStorage().deleteGameData(file.ID);
			activity.resetGameData(file);
		}
	}

	/**
	 * Uses the same arguments as START and RESUME_GAME, so an existing game is continued rather
	 * than dealt anew.
	 */
	public void play(String fileName) {
		CustomGameFile file = getByFileName(fileName);
		if (file != null)
			activity.startGame(file, true, false);
	}

	@Override
	public void doCommand(Command command, Object data) {
		// Null data also fails instanceof, so commands that carry no file, or a different kind of
		// object, are ignored.
		if (!(data instanceof CustomGameFile)) return;

		CustomGameFile file = (CustomGameFile) data;
		try {
			switch (command) {
				case START:
				case RESUME_GAME:
					activity.startGame(file, true, false);
					break;
				// Differs from START only in the last argument, which asks for a fresh deal.
				case START_NEW:
					activity.startGame(file, true, true);
					break;
				case DEMO:
					activity.startDemo(file);
					break;
				case RULES:
					activity.showRules(file);
					break;
				case REMOVE_FAVORITE:
					activity.post(() -> Dialog.showQuestion(activity, R.string.remove_from_favorites,
							file.getName(), new FavoriteRemover(activity, file)));
					break;
				case ADD_TO_FAVORITES:
					if (activity.favorites.addAndStore(file, true))
						activity.onFavoritesChanged();
					break;
				case SHOW_GAME_PREVIEW:
					// The preview flag is set before the menu reopens, and this manager is passed
					// as its listener so the menu's commands come back to doCommand.
					activity.settings.set(Flag.SHOW_GAME_PREVIEW, true);
					SelectMenu.show(activity, file, this);
					break;
				case EDIT_GAME:
					activity.showPage(new CustomGameEditor(activity, file.getGame(activity)), true);
					break;
				case DELETE_GAME:
					// Only the positive button deletes; any other answer leaves the file in place.
					Dialog.showQuestion(activity, R.string.custom_delete_question, file.getName(), button -> {
						if (button == Dialog.POSITIVE_BUTTON)
							delete(file);
					});
					break;
				case SHARE_GAME:
					share(file);
					break;
				case PUBLISH_GAME:
					if (activity.allowPublishGame())
						PublishDialog.show(activity, file.getGame(activity));
					break;
			}
		} catch (CustomGameException e) {
			e.printStackTrace();
			e.showErrorMessage(activity);
		}
	}

	/**
	 * If the file cannot be deleted, nothing else changes. Otherwise the stored data, the activity
	 * state and the list entry go, favorites are stored only when the game was one, and
	 * onFavoritesChanged runs in either case.
	 */
	private void delete(CustomGameFile file) {
		if (!file.deleteFile(activity))
			return;

		activity.getStorage().deleteGameData(file.ID);
		activity.resetGameData(file);
		fileWasDeleted(file);
		if (activity.favorites.remove(file))
			activity.favorites.store();
		activity.onFavoritesChanged();
	}

	private void share(CustomGameFile file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/250sol");
		intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
		// The authority is the package name plus ".provider", so it must match a FileProvider
		// declared for the app files folder where getFileStreamPath finds the game.
		Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider",
				activity.getFileStreamPath(file.getFileName()));
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// Without this grant the app that receives the intent could not open the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
	}
}
