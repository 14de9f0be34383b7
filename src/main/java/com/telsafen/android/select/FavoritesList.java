/*
 * Holds favorite games as a sorted list, loaded from a stored string or from default ids. init
 * reads the Favorites setting: a string starting with the prefix is split on semicolons into
 * decimal ids, and anything else is read as legacy four-digit groups. Ids the provider does not
 * know are dropped.
 */
package com.telsafen.android.select;

import com.telsafen.android.settings.Settings;

import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Vector;

public class FavoritesList extends Vector<GameListElement> {

	static final String DATA_PREFIX = "v3;";
	static final String SEPARATOR = ";";
	public static final String FAVORITES_KEY = "Favorites";

	public void init(int[] defaultFavorites, GameProvider provider, Settings settings) {
		if (settings != null) {
			String data = settings.getString(FAVORITES_KEY, null);
			// A stored value, even one yielding no games, replaces the defaults; only a null
			// settings object or a missing key falls back to setDefault.
			if (data != null) {
				clear();
				if (data.startsWith(DATA_PREFIX)) {
					// Example: "v3;12;40" is scanned as ids 12 and 40.
					Scanner scanner = new Scanner(data.substring(DATA_PREFIX.length()));
					scanner.useDelimiter(SEPARATOR);
					try {
						while (scanner.hasNext())
							try {
								String token = scanner.next();
								if (token != null) {
									int gameID = Integer.parseInt(token);
									GameListElement game = provider.getGameById(gameID);
									if (game != null) add(game);
								}
							} catch (NoSuchElementException | NumberFormatException e) {
								e.printStackTrace();
							}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				} else {
					// legacy format: four decimal digits per game id
					int count = data.length() / 4;
					if (count > 0)
						for (int i = 0; i < count; i++) {
							int offset = i * 4;
							// Example: "0103" gives (0*10+1)<<8 = 256 plus 3, so id 259; 1 to 3
							// trailing characters are ignored by the integer division.
							int gameId = ((data.charAt(offset) - '0') * 10
									+ (data.charAt(offset + 1) - '0')) << 8;
							gameId += (data.charAt(offset + 2) - '0') * 10
									+ (data.charAt(offset + 3) - '0');

							GameListElement game = provider.getGameById(gameId);
							if (game != null) add(game);
						}

				}

				if (size() > 0) Collections.sort(this);
				return;
			}
		}

		setDefault(defaultFavorites, provider);
	}

	protected void setDefault(int[] defaultFavorites, GameProvider provider) {
		clear();
		for (int gameId : defaultFavorites) {
			GameListElement game = provider.getGameById(gameId);
			if (game != null) add(game);
		}
		Collections.sort(this);
	}

	boolean isInFavorites(GameListElement element) {
		return isInFavorites(element.getID());
	}

	private boolean isInFavorites(int id) {
		// Matches by ID, not by object identity.
		for (GameListElement game : this)
			if (game.getID() == id)
				return true;
		return false;
	}
}
