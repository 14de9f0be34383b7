/*
 * Holds one integer setting of a CustomGame, read and written by name through the game's getField
 * and setField. Every named constructor writes a starting value into the game (0, or min for a
 * range), so creating a field resets what is stored. Writes are limited to getMin..getMax, and a
 * value-title array, when present, sets that range in place of min and max. A field built without
 * a name stores nothing: reads give 0 or false and writes are ignored.
 */
package com.telsafen.android.custom;

class EditorField {

	final CustomGame game;

	private final String name;

	private final int title;

	private final int min;

	private final int max;

	private final int[] valueTitles;

	/**
	 * With no name this field never touches the game, so it only carries a title.
	 */
	EditorField(CustomGame game, int title) {
		this.game = game;
		name = null;
		this.title = title;

		min = 0;
		max = 1;
		valueTitles = null;
	}

	EditorField(CustomGame game, String name, int title) {
		this.game = game;
		this.name = name;
		this.title = title;

		min = 0;
		max = 1;
		valueTitles = null;

		game.setField(name, 0);
	}

	EditorField(CustomGame game, String name, int title, int min, int max) {
		this.game = game;
		this.name = name;
		this.title = title;

		this.min = min;
		this.max = max;
		valueTitles = null;

		game.setField(name, min);
	}

	EditorField(CustomGame game, String name, int title, int[] valueTitles) {
		this.game = game;
		this.name = name;
		this.title = title;

		min = 0;
		// A title array sets the range from its length: four titles allow 0 to 3.
		max = valueTitles.length - 1;
		this.valueTitles = valueTitles;

		game.setField(name, 0);
	}

	int getValue() {
		return (name != null) ? game.getField(name) : 0;
	}

	void setValue(int value) {
		// Values out of range are dropped without a signal: with min 0 and max 1, setValue(2)
		// leaves the stored value unchanged.
		if ((name != null) && (value >= getMin()) && (value <= getMax()))
			game.setField(name, value);
	}

	/**
	 * Gives 0 when there are no titles, no name, or the stored value has no matching title.
	 */
	int getValueTitle() {
		final int[] titles = getValueTitles();
		if ((titles != null) && (name != null)) {
			final int value = game.getField(name);
			if ((value >= 0) && (value < titles.length))
				return titles[value];
		}

		return 0;
	}

	boolean isBoolField() {
		// Only a plain 0..1 field with no titles that is not custom counts as a switch.
		return !isCustom() && (getValueTitles() == null) && (min == 0)
				&& (max == 1);
	}

	boolean getBoolValue() {
		return (name != null) ? (game.getField(name) != 0) : false;
	}

	int getMin() {
		// Goes through getValueTitles rather than the field, so an override of that method also
		// moves the range.
		return (getValueTitles() != null) ? 0 : min;
	}

	int getMax() {
		final int[] titles = getValueTitles();
		return (titles != null) ? (titles.length - 1) : max;
	}

	void editCustomValue(final CustomGameListAdapter adapter) {
	}

	String getTitle() {
		return null;
	}

	String getValueText() {
		return "";
	}

	boolean isAvailable() {
		return true;
	}

	boolean isCustom() {
		return false;
	}

	String getName() {
		return name;
	}

	int getTitleId() {
		return title;
	}

	int[] getValueTitles() {
		return valueTitles;
	}
}
