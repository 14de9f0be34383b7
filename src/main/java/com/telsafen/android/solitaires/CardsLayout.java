/*
 * Holds how a group of cards is laid out: direction, alignment, line size, column mode and four
 * bounding coordinates. One constructor reads these in a fixed order from a BitStack, and the
 * other takes them directly.
 */
package com.telsafen.android.solitaires;

public class CardsLayout {
	public static final int ALIGN_LEFT       = 0;
	static final int ALIGN_RIGHT      = 1;
	static final int ALIGN_CENTER     = 2;
	public static final int ALIGN_TOP        = 0;
	static final int ALIGN_BOTTOM     = 1;

	public final static int TOP_DOWN    = 0;
	public final static int BOTTOM_UP   = 1;
	public final static int LEFT_TO_RIGHT = 2;
	public final static int RIGHT_TO_LEFT = 3;

	final int layout;
	final int align;
	final boolean isColumnLayout;
	final int lineSize;
	final CoordinateY top, bottom;
	final CoordinateX left, right;
	final boolean isOptimalLineSize;

	/**
	 * Each read consumes its own width from the stack, so every later field depends on the earlier
	 * reads keeping this exact order.
	 */
	CardsLayout(BitStack stack) {
		layout = stack.getInt(2);
		align = stack.getInt(1, 2);
		isColumnLayout = stack.getFlag();
		lineSize = stack.getInt(4);

		// Coordinates are read top, left, bottom, right, which differs from the public
		// constructor's parameter order.
		top = new CoordinateY(stack);
		left = new CoordinateX(stack);
		bottom = new CoordinateY(stack);
		right = new CoordinateX(stack);
		isOptimalLineSize = stack.getFlag();
	}

	public CardsLayout(int layout, int align, int lineSize, boolean isColumnLayout,
	            CoordinateX left, CoordinateY top, CoordinateX right, CoordinateY bottom) {
		this.layout = layout;
		this.align = align;
		this.isColumnLayout = isColumnLayout;
		this.lineSize = lineSize;
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		// Only the stack-reading constructor can set this flag to true.
		isOptimalLineSize = false;
	}
}
