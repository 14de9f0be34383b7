/*
 * Lists the custom game kinds. Each kind has the numeric id stored in a saved game's type
 * attribute, a display-name resource, and a factory that builds a new game of that kind. The
 * loader maps an id back to its type with getById, and the type page lists the kinds in
 * declaration order.
 */
package com.telsafen.android.custom;

import com.telsafen.android.solitairelib.R;

public enum CustomGameType {
	KLONDIKE_TYPE(1, R.string.custom_type_klondike, KlondikeGame::new),
	FREECELL_TYPE(2, R.string.custom_type_freecell, FreecellGame::new),
	GOLF_TYPE(3, R.string.custom_type_golf, GolfGame::new),
	PYRAMID_TYPE(4, R.string.custom_type_pyramid, PyramidGame::new),
	SCORPION_TYPE(5, R.string.custom_type_scorpion, ScorpionGame::new),
	CANFIELD_TYPE(6, R.string.custom_type_canfield, CanfieldGame::new),
	ALGERIAN_TYPE(7, R.string.custom_type_algerian, AlgerianGame::new),
	RETINUE_OF_KING(8, R.string.custom_type_retinue_of_king, RetinueOfKingGame::new),
	ROYAL_SECRETS(9, R.string.custom_type_royal_secrets, RoyalSecretsGame::new);

	public final int id;
	public final int nameId;
	public final CustomGameFactory factory;

	CustomGameType(int id, int nameId, CustomGameFactory factory) {
		this.id = id;
		this.nameId = nameId;
		this.factory = factory;
	}

	/**
	 * Linear search over the constants. An id with no match, such as the -1 the loader uses for a
	 * missing attribute, gives null.
	 */
	public static CustomGameType getById(int id) {
		for (CustomGameType type : values())
			if (type.id == id)
				return type;

		return null;
	}
}
