/*
 * Configures a user-defined solitaire whose tableau is either a set of equal piles or a figure of
 * card rows (pyramid, inverted pyramid, diamond or rectangle), and whose pack may deal to a waste.
 * prepare() reads the editor fields and appends pile entries to indexTable. Every later per-pile
 * call maps pileNo through indexTable to tell the tableau, the waste and each figure row apart.
 * Figure rows are appended consecutively, so pile pileNo + 1 is always the next row down, which
 * getFigureCondition depends on. Subclasses supply the default tableau type and the pack location.
 */
package com.telsafen.android.custom;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.CardOrder;
import com.telsafen.android.solitaires.CardsLayout;
import com.telsafen.android.solitaires.Condition;
import com.telsafen.android.solitaires.ConditionElement;
import com.telsafen.android.solitaires.ConditionGroup;
import com.telsafen.android.solitaires.CoordinateX;
import com.telsafen.android.solitaires.CoordinateY;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.ui.BaseGameActivity;

abstract class FigureGame extends CustomGame {
	/**
	 * Read from the editor only in the figure branch of prepare; it selects the start state of
	 * figure rows and whether they get an open condition.
	 */
	private boolean figureClosed;
	/**
	 * Stays PACK_AT_CENTER unless the pack deals to a waste; getPackY reads it.
	 */
	int packLocation;
	int reserveCount;
	private int tableauCount;
	int wasteCount;
	int wasteType;

	FigureGame(BaseGameActivity activity) {
		super(activity);
	}

	@Override
	public void prepare() {
		// Here any tableau type other than the set type is laid out as a figure, one pile per row.
		if (getField(FieldId.TABLEAU_TYPE) == FieldValues.TABLEAU_TYPE_IS_SET) {
			tableauCount = getField(FieldId.TABLEAU_COUNT, 1);
			indexTable[indexCount++] = TABLEAU_INDEX;
		} else {
			tableauCount = 0;
			final int height = getFigureHeight();
			// figure rows occupy pile indices 8..17
			for (int i = 0; i < height; i++)
				indexTable[indexCount++] = PYRAMID_INDEX + i;

			figureClosed = getField(FieldId.FIGURE_CLOSED) != 0;
		}

		wasteType = getField(FieldId.WASTE_TYPE);
		// Without a waste there are no waste piles, and the pack is placed at the center.
		if (wasteType != FieldValues.PACK_DEAL_TO_WASTE) {
			wasteCount = 0;
			packLocation = PACK_AT_CENTER;
		} else {
			wasteCount = getField(FieldId.WASTE_COUNT, 1);
			indexTable[indexCount++] = WASTE_INDEX;
			packLocation = getPackLocation();
		}
	}

	abstract int getDefaultTableauType();

	abstract int getPackLocation();

	@Override
	int getMaxColumnCount() {
		if (isTableauFigure())
			return getFigureWidth();

		int count = getTableauCount();
		// Only 9 or 10 tableau piles widen the layout; any other count, such as 5 or 12, is laid
		// out on 8 columns.
		if ((count != 9) && (count != 10))
			count = 8;
		return count;
	}

	@Override
	void addTableauSizeField() {
		EditorField field = new EditorField(this, FieldId.TABLEAU_TYPE,
				R.string.editor_tableau_piles_type, TABLEAU_TYPE_VALUES);
		field.setValue(getDefaultTableauType());
		addField(field);

		// These four figure fields are shown only while the tableau type is a figure; the base
		// size field is added after them.
		addField(new EditorField(this, FieldId.FIGURE_TYPE,
				R.string.editor_figure_type, FIGURE_TYPE_VALUES) {
			@Override
			boolean isAvailable() {
				return game.isTableauFigure();
			}
		});
		addField(new EditorField(this, FieldId.FIGURE_WIDTH,
				R.string.editor_figure_width, 6, FieldValues.TABLEAU_MAX_COUNT / 2) {
			@Override
			boolean isAvailable() {
				return game.isTableauFigure();
			}
		});
		addField(new EditorField(this, FieldId.FIGURE_HEIGHT,
				R.string.editor_figure_height, 6, FieldValues.TABLEAU_MAX_COUNT / 2) {
			@Override
			boolean isAvailable() {
				return game.isTableauFigure();
			}
		});
		addField(new EditorField(this, FieldId.FIGURE_CLOSED,
				R.string.editor_figure_closed) {
			@Override
			boolean isAvailable() {
				return game.isTableauFigure();
			}
		});

		super.addTableauSizeField();
	}

	@Override
	boolean isTableauFigure() {
		return getField(FieldId.TABLEAU_TYPE) == FieldValues.TABLEAU_TYPE_IS_FIGURE;
	}

	int getFigureType() {
		return getField(FieldId.FIGURE_TYPE);
	}

	private int getFigureWidth() {
		return getField(FieldId.FIGURE_WIDTH);
	}

	private int getFigureHeight() {
		int height = getField(FieldId.FIGURE_HEIGHT);
		switch (getFigureType()) {
		case FieldValues.FIGURE_PYRAMID:
		case FieldValues.FIGURE_INVERTED_PYRAMID:
			// A pyramid gains one card per row, so it cannot be taller than its base: width 6 with
			// height 8 gives 6 rows.
			height = Math.min(height, getFigureWidth());
		}

		return height;
	}

	/**
	 * Pass-through for non-figure piles and for the bottom row, which has no row below it;
	 * otherwise builds a two-element group over the next row.
	 */
	Condition getFigureCondition(Game game, int pileNo, Condition condition) {
		if ((indexTable[pileNo] < PYRAMID_INDEX) || (indexTable[pileNo] >= PYRAMID_INDEX + PYRAMID_INDEX_COUNT)) {
			return condition;
		}

		final int row = indexTable[pileNo] - PYRAMID_INDEX;
		if (row >= (getFigureHeight() - 1))
			return condition;

		final ConditionGroup group = new ConditionGroup(2, true);
		final int offset;
		// The offset is -2 whenever the next row is wider and -3 when it is narrower: pyramids
		// widen, inverted pyramids narrow, a diamond widens above its middle and narrows below,
		// and a full-width rectangle row is followed by a shorter one.
		switch (getFigureType()) {
		case FieldValues.FIGURE_PYRAMID:
			offset = -2;
			break;

		case FieldValues.FIGURE_INVERTED_PYRAMID:
			offset = -3;
			break;

		case FieldValues.FIGURE_DIAMOND:
			offset = (row >= (getFigureHeight() / 2)) ? -3 : -2;
			break;

		default:
			offset = (getPileCount(pileNo) >= getFigureWidth()) ? -3 : -2;
		}
		group.setCondition(0, new ConditionElement(game, 0, 0, pileNo + 1, -1));
		group.setCondition(1, new ConditionElement(game, 0, 0, pileNo + 1,
				offset));
		return group;
	}

	@Override
	public int getPileCount(int pileNo) {
		// With width 6 and height 6, rows hold 1..6 cards for a pyramid, 6..1 inverted,
		// 3,4,5,6,5,4 for a diamond, and 6,5,6,5… for a rectangle; unlisted figure types and
		// non-row piles get 0.
		switch (indexTable[pileNo]) {
		case TABLEAU_INDEX:
			return tableauCount;
		case WASTE_INDEX:
			return wasteCount;
		}

		if (indexTable[pileNo] < PYRAMID_INDEX)
			return 0;

		if (indexTable[pileNo] < PYRAMID_INDEX + PYRAMID_INDEX_COUNT) {
			final int row = indexTable[pileNo] - PYRAMID_INDEX;
			switch (getFigureType()) {
			case FieldValues.FIGURE_PYRAMID:
				return getFigureWidth() - getFigureHeight() + 1 + row;

			case FieldValues.FIGURE_INVERTED_PYRAMID:
				return getFigureWidth() - row;

			case FieldValues.FIGURE_DIAMOND: {
				final int height = getFigureHeight() / 2;
				if (row < height)
					return getFigureWidth() - (height - row);
				return getFigureWidth() - (row - height);
			}

			case FieldValues.FIGURE_RECTANGLE:
				return ((row & 1) == 0) ? getFigureWidth()
						: (getFigureWidth() - 1);
			}
		}

		return 0;
	}

	@Override
	protected int getMaxTableauCardCount() {
		return getCardCount() - 1;
	}

	@Override
	public Condition getFinishCondition(Game game, int pileNo,
			Condition condition) {
		// Tableau piles and figure rows share one finish condition, a single element on the pile
		// itself with offset -1.
		if ((indexTable[pileNo] == TABLEAU_INDEX)
				|| ((indexTable[pileNo] >= PYRAMID_INDEX) && (indexTable[pileNo] < PYRAMID_INDEX + PYRAMID_INDEX_COUNT)))
			return new ConditionElement(game, 0, 0, pileNo, -1);

		return condition;
	}

	@Override
	public int getAutoplay() {
		return 0;
	}

	@Override
	public boolean isFinishPackNotEmpty() {
		return true;
	}

	@Override
	public CoordinateY getPackY() {
		// Top and right share the first vertical position; center and any other location use the
		// second.
		return ((packLocation == PACK_AT_TOP) || (packLocation == PACK_AT_RIGHT)) ? new CoordinateY(
				0, 0, false)
				: new CoordinateY(1, 0, true);
	}

	@Override
	public CardOrder getSeriesOrder(Game game, int pileNo) {
		return null;
	}

	CardsLayout getFigureLayout(int pileNo) {
		if ((indexTable[pileNo] < PYRAMID_INDEX) || (indexTable[pileNo] >= PYRAMID_INDEX + PYRAMID_INDEX_COUNT)) {
			return null;
		}

		int count = getPileCount(pileNo);
		int row = indexTable[pileNo] - PYRAMID_INDEX;
		// Odd and even counts use different horizontal alignments with half-width offsets: 5 cards
		// give alignment 3 and ±2, 6 cards give alignment 2 and ±3.
		int xAlign = ((count & 1) != 0) ? 3 : 2;
		int offX = count / 2;
		int height = getFigureHeight();

		final CoordinateX x1 = new CoordinateX(xAlign, -offX, false);
		final CoordinateX x2 = new CoordinateX(xAlign, offX, false);
		final CoordinateY y1, y2;
		// Row position relative to the figure's middle: with height 6, row 0 gives -3 and row 1
		// gives -2.
		int y = row - height / 2;
		// The first branch runs when y is even and puts both ends on one offset; odd y spans two
		// adjacent offsets. The divided numerator is even in both branches, so negative values
		// divide exactly: y = -3 gives offsets -2 and -1, y = -2 gives -1.
		if (((y - 1) & 1) != 0) { // нечетное значение
			int offY = y / 2;
			y1 = new CoordinateY(3, offY, false);
			y2 = new CoordinateY(3, offY, false);
		} else {
			int offY = (y - 1) / 2;
			y1 = new CoordinateY(2, offY, false);
			y2 = new CoordinateY(2, offY + 1, false);
		}

		return new CardsLayout(0, 0, count, false, x1, y1, x2, y2);
	}

	CardsLayout getTableauLayout(int columns, int top, int bottom) {
		int count = tableauCount;
		// True for 9 or 10 tableau piles, or for a figure wider than 8.
		final boolean use10Card = getMaxColumnCount() > 8;
		final int halfSpace = use10Card ? 5 : 4;
		final CoordinateX x1 = new CoordinateX(2, -halfSpace, false);
		final CoordinateX x2 = new CoordinateX(2, halfSpace, false);
		final CoordinateY y1 = new CoordinateY(0, top, top > 0);
		final CoordinateY y2 = new CoordinateY(1, bottom, bottom > 0);

		final int maxColumn = use10Card ? 10 : 8;
		final int orientation;
		// Up to maxColumn piles fit one row. Up to twice that, they are split in two rows: 12
		// piles on 8 columns give 6. Beyond that, orientation 2 is used with ceil(count /
		// columns): 20 piles on 8 columns give 3.
		if (count > maxColumn) {
			if (count > maxColumn * 2) {
				orientation = 2;
				count = (count + columns - 1) / columns;
			} else {
				orientation = 0;
				count = (count + 1) / 2;
			}
		} else {
			orientation = 0;
		}

		return new CardsLayout(orientation, 0, count, false, x1, y1, x2,
				y2);
	}

	@Override
	public int getStartOpenState(int pileNo) {
		if ((indexTable[pileNo] >= PYRAMID_INDEX) && (indexTable[pileNo] < PYRAMID_INDEX + PYRAMID_INDEX_COUNT)) {
			// Closed figures start every row in state 2, open figures in state 0.
			return figureClosed ? 2 : 0;
		}

		return super.getStartOpenState(pileNo);
	}

	@Override
	public Condition getOpenCondition(Game game, int pileNo, Condition condition) {
		if ((indexTable[pileNo] >= PYRAMID_INDEX) && (indexTable[pileNo] < PYRAMID_INDEX + PYRAMID_INDEX_COUNT)) {
			// Open figures fall through to the inherited open condition.
			if (figureClosed)
				return getFigureCondition(game, pileNo, condition);
		}

		return super.getOpenCondition(game, pileNo, condition);
	}

	@Override
	public Condition getPileRemoveCondition(Game game, int pileNo,
			Condition condition) {
		if ((indexTable[pileNo] >= PYRAMID_INDEX) && (indexTable[pileNo] < PYRAMID_INDEX + PYRAMID_INDEX_COUNT)) {
			// Removal from a figure row is always governed by the row below, whether or not the
			// figure is closed.
			return getFigureCondition(game, pileNo, condition);
		}

		return super.getPileRemoveCondition(game, pileNo, condition);
	}

	int getTableauTitle() {
		if (isTableauFigure()) {
			switch (getFigureType()) {
			case FieldValues.FIGURE_PYRAMID:
			case FieldValues.FIGURE_INVERTED_PYRAMID:
				return R.string.rules447;
			case FieldValues.FIGURE_DIAMOND:
				return R.string.rules436;
			}

			return R.string.rules428;
		}

		// Pile counts from 2 upward index RulesTextId.TABLEAU from 0; a count of 1 or one past the
		// table falls back to the generic title.
		final int index = getTableauCount() - 2;
		if ((index >= 0) && (index < RulesTextId.TABLEAU.length))
			return RulesTextId.TABLEAU[index];
		return R.string.editor_tableau_piles;
	}
}
