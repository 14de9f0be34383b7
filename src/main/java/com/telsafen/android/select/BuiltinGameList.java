/*
 * Loads every built-in game group from the games_list raw resource, keeping the groups sorted
 * along with a sorted flat list of all their games, and finds games by ID or at random.
 */
package com.telsafen.android.select;

import android.content.Context;
import android.content.res.Resources;

import com.telsafen.android.solitairelib.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

public class BuiltinGameList {
	final GamesGroup[] groups;
	public final Vector<BuiltinGameInfo> allGames;
	
	public BuiltinGameList(Context context) throws IOException {
		Resources resources = context.getResources();
		try (InputStream is = resources.openRawResource(R.raw.games_list)) {
			// The first byte is the group count; each GamesGroup then reads its own records from
			// the same stream in turn.
			int size = is.read();
			groups = new GamesGroup[size];
			for (int i = 0; i < size; i++) 
				groups[i] = new GamesGroup(resources, is, i);
		}

		Arrays.sort(groups);

		allGames = new Vector<BuiltinGameInfo>();
		
		for (GamesGroup group: groups) {
			Collections.addAll(allGames, group.games);
		}
		Collections.sort(allGames);
	}
	
	public BuiltinGameInfo getGameById(int id) {
		// The high byte selects the group: ID 0x0305 searches the group whose id is 0x0300, and
		// the search stops there whether or not the game is found.
		int group = id & 0xFF00;
		for (GamesGroup g: groups) {
			if (g.id == group) {
				for (BuiltinGameInfo game: g.games)
					if (game.getID() == id)
						return game;
				
				return null;
			}				
		}
		
		return null;
	}
	
	public BuiltinGameInfo getRandomGame() {
		// Math.random() is below 1, so the scaled index falls in 0 to size - 1.
		int index = (int)(Math.random()*allGames.size());
		if (index >= allGames.size())
			index = allGames.size() - 1;
		
		return allGames.get(index);
	}
}
