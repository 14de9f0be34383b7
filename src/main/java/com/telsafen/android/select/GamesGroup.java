package com.telsafen.android.select;

import android.content.res.Resources;

import com.telsafen.android.solitairelib.R;

import java.io.IOException;
import java.io.InputStream;

// games_list group: byte group number, word name id (rules000 + n), byte game count,
// then per game a byte with its number in the group and its BuiltinGameInfo record
class GamesGroup implements Comparable<GamesGroup> {
	/**
	 * The group number in the high byte, so a game's id is id | its byte: for example group 5 and
	 * game byte 2 give 0x502 = 1282.
	 */
	final int id;
	final String name;
	final BuiltinGameInfo[] games;

	GamesGroup(Resources resources, InputStream is, int index) throws IOException {
		id = is.read() << 8;
		// The name id is a little-endian word, low byte first, added to R.string.rules000.
		name = resources.getString(R.string.rules000 + ((is.read() & 0xFF) | ((is.read() & 0xFF) << 8)));
		// One byte, so a group holds at most 255 games.
		games = new BuiltinGameInfo[is.read()];
		for (int i = 0; i < games.length; i++)
			games[i] = new BuiltinGameInfo(resources, is, id | is.read());
	}

	@Override
	public int compareTo(GamesGroup group) {
		// Groups sort by their resolved name, so the order follows the language of the strings.
		return name.compareTo(group.name);
	}
}
