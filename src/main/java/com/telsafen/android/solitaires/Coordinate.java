/*
 * Holds one axis of a pile position: a reference type, a signed position counted in card widths,
 * and a flag for an extra offset, either read from a BitStack or given directly; subclasses turn
 * these into pixel edges.
 */
package com.telsafen.android.solitaires;

public abstract class Coordinate {
	public final int type;

	public final int pos;

	final boolean isOffset;

	public final static int FROM_LEFT = 0;
	public final static int FROM_RIGHT = 1;
	public final static int FROM_CENTER = 2;
	public final static int FROM_CENTER_PLUS_HALF_CARD = 3;

	public static final int  FROM_TOP = 0,
			 	      FROM_BOTTOM = 1;

	Coordinate(BitStack bitStack) {
		type = bitStack.getInt(2);

		// Center-based positions are stored unsigned: 1..8 map to -8..-1, 9 and above to 1 and above
		int value = bitStack.getInt(1, 5);
		// Only the two center types use the shifted encoding, and zero stays zero; for example
		// stored 3 becomes -6 and stored 10 becomes 2.
		if ((type > FROM_RIGHT) && (value != 0))
			if (value < 9)
				value -= 9;
			else
				value -= 8;
	    pos = value;

		isOffset = bitStack.getFlag();
	}

	Coordinate(int aType, int aPosition, boolean anIsOffset)
	{
		type = aType;
		pos = aPosition;
		isOffset = anIsOffset;
	}

}
