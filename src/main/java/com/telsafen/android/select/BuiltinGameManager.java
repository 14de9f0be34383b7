/*
 * Runs the built-in game list's commands and keeps each game's customization value in settings.
 * The constructor loads the stored text into the games, and setCustomization writes it back in the
 * same "id,value;" form.
 */
package com.telsafen.android.select;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;

import java.io.IOException;
import java.util.Scanner;

public class BuiltinGameManager extends BuiltinGameList implements Command.Listener {

	private final GameActivity activity;

	public BuiltinGameManager(GameActivity activity) throws IOException {
		super(activity);
		this.activity = activity;

		String customizationData = activity.settings.getCustomizationData();
		if (customizationData != null) setCustomizationData(customizationData);
	}

	/**
	 * Resets every game to 0 first, so a game absent from the data stays at 0. Example:
	 * "12,3;40,1" sets game 12 to 3 and game 40 to 1. An entry with no comma, or one starting with
	 * a comma, is skipped; a non-numeric entry is logged and skipped; an unknown ID is ignored.
	 */
	private void setCustomizationData(String data) {
		for (BuiltinGameInfo game : allGames) game.setCustomization(0);

		Scanner scanner = new Scanner(data);
		scanner.useDelimiter(";");
		while (scanner.hasNext()) {
			String next = scanner.next();
			int index = next.indexOf(',');
			if (index <= 0) continue;

			try {
				int gameID = Integer.parseInt(next.substring(0, index));
				int customization = Integer.parseInt(next.substring(index + 1));
				BuiltinGameInfo game = getGameById(gameID);
				if (game != null) game.setCustomization(customization);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void doCommand(Command command, Object object) {
		// Null and any other type are ignored, and commands not listed below do nothing.
		if (!(object instanceof BuiltinGameInfo)) return;

		BuiltinGameInfo game = (BuiltinGameInfo) object;
		switch (command) {
			case START:
			// Both fall through to the same call; START_NEW differs only in the last argument.
			case RESUME_GAME:
				activity.startGame(game, true, false);
				break;
			case START_NEW:
				activity.startGame(game, true, true);
				break;
			case DEMO:
				activity.startDemo(game);
				break;
			case RULES:
				activity.showRules(game);
				break;
			case REMOVE_FAVORITE:
				removeFromFavorites(game);
				break;
			case ADD_TO_FAVORITES:
				if (activity.favorites.addAndStore(game, true))
					activity.onFavoritesChanged();
				break;
			case SHOW_GAME_PREVIEW:
				activity.settings.set(Flag.SHOW_GAME_PREVIEW, true);
				SelectMenu.show(activity, game, activity.games);
				break;
		}
	}

	private void removeFromFavorites(BuiltinGameInfo game) {
        activity.post(() -> Dialog.showQuestion(activity,
		        R.string.remove_from_favorites,
		        game.getName(),
		        new FavoriteRemover(activity, game)));
	}

	public boolean isFavorite(int gameID) {
		for (GameListElement element : activity.favorites)
			if (element.getID() == gameID) return true;
		return false;
	}

	public void setCustomization(int gameID, int customization) {
		BuiltinGameInfo game = getGameById(gameID);
		// Settings are rewritten only when the game exists and its value actually changes.
		if (game != null && game.getCustomization() != customization) {
			game.setCustomization(customization);
			activity.settings.setCustomizationData(getCustomizationData());
		}
	}

	private String getCustomizationData() {
		StringBuilder data = new StringBuilder();
		for (BuiltinGameInfo info : allGames)
			if (info.getCustomization() != 0) {
				data.append(info.getID());
				data.append(',');
				data.append(info.getCustomization());
				data.append(';');
			}
		// Returns null rather than an empty string when every value is 0, and the constructor
		// skips null data.
		return (data.length() == 0) ? null : data.toString();
	}
}
