/*
 * Gives access to a game by id and to the built-in, custom and favorites lists.
 */
package com.telsafen.android.select;

import com.telsafen.android.custom.CustomGameFileList;

public interface GameProvider {
	GameListElement getGameById(int id);

	BuiltinGameList getBuiltinGames();

	CustomGameFileList getCustomGames();

	FavoritesList getFavorites();
}
