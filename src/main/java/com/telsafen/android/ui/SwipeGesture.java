/*
 * Lists the two-finger swipe directions, each with an id for lookup, an icon resource and the
 * command it runs by default. Left runs undo, right runs redo, and up and down have no command.
 */
package com.telsafen.android.ui;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;

public enum SwipeGesture {
	TWO_FINGERS_UP(1, R.drawable.icon_2fingers_up, null),
	TWO_FINGERS_DOWN(2, R.drawable.icon_2fingers_down, null),
	TWO_FINGERS_LEFT(3, R.drawable.icon_2fingers_left, Command.UNDO),
	TWO_FINGERS_RIGHT(4, R.drawable.icon_2fingers_right, Command.REDO);

	public final int id, iconId;
	public final Command defaultCommand;

	SwipeGesture(int id, int iconId, Command defaultCommand) {
		this.id = id;
		this.iconId = iconId;
		this.defaultCommand = defaultCommand;
	}

	/**
	 * A linear search over the values; an id that no gesture has, such as 0 or 5, gives null.
	 */
	public static SwipeGesture getById(int id) {
		for (SwipeGesture gesture : values())
			if (gesture.id == id)
				return gesture;

		return null;
	}

	/**
	 * Gets called once for each recognised swipe.
	 */
	public interface Listener {
		void onSwipeGesture(SwipeGesture gesture);
	}
}
