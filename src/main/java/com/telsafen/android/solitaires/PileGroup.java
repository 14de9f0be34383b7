/*
 * Holds the rules and screen layout shared by one group of piles, plus the piles themselves. The
 * group is built either from a CustomGame description or by reading a packed BitStack. Each Pile
 * is created last with a reference back to the group. The final rule fields (remove and add types,
 * conditions, series orders, start dealing, open and finish conditions) are fixed at construction.
 * getGrid reports how many grid cells the group spans, correct() splits the group's screen area
 * into one rectangle per pile, and autoplay tries the piles in array order.
 */
package com.telsafen.android.solitaires;

import android.graphics.Rect;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.custom.CustomGame;

public class PileGroup {
	
	public final Game game;
	public final Pile[] piles;
	/**
	 * numberSize is the bit width needed for a pile index: for count 5, size goes 2→4→8 while
	 * digit goes 1→2→3, giving 3; a single pile needs 0.
	 */
	final int index, numberSize;
	public final boolean isFoundation;
	final boolean isPackPile, isRedealPile;
	/**
	 * Per-round bit mask, consulted by isEnableUse only when isRedealUsed is set.
	 */
	private final int redealUsed;
	final Condition redealCondition;
	final CardOrder add, removeSeries, addSeries;
	final int removeType, addType, addEmptyType, addSeriesType;
	final Condition removeCondition, addCondition, addEmptyCondition;
	final int removeSeriesSize, addSeriesSize;
	private final boolean isRedealUsed;
	final boolean isAddEmptyAuto, isEmptySource, isFixedCard;
	final int startType, startSize, startLastCard;
	final CardOrder startCondition;
	final int startOpen;
	final Condition openCondition, finishCondition;
	final boolean isDisableEmptyFirstPile;
	final CardsLayout layout, landscapeLayout;
	public final int visible;
	private final int maxSize;
	final int addEmptyCard;
	final CloseRegion[] closeRegion;
	
	/**
	 * Scratch rectangle that correct() refills on every call for the whole group's area.
	 */
	private final Rect bounds = new Rect();

	/**
	 * Builds the group from a CustomGame description; several settings are fixed here rather than
	 * read: no redeal mask, isDisableEmptyFirstPile false, and the remove series reusing the add
	 * series order and size.
	 */
	PileGroup(int index, Game game, CustomGame field) {
		this.game = game;
		this.index = index;
		
		int count = field.getPileCount(index);
		
		// One empty condition serves as the default for every condition field the description does
		// not supply.
		Condition condition = new ConditionEmpty();

		// number of bits needed to store a pile number
		if (count > 1) {
			int size = 2;
			int digit = 1;
			while (count > size) {
				digit++;
				size <<= 1;
			}
			numberSize = digit;
		} else
			numberSize = 0;
			
		isFoundation = field.isFoundationPile(index);
		isPackPile = field.isPackPile(index);
		// Any non-foundation group is a redeal pile whenever the game enables redeal.
		isRedealPile = game.isEnableRedeal && !isFoundation;
		redealCondition = condition;
		
		isRedealUsed = false;
		redealUsed = 0;
		
		removeType = field.getRemoveType(index);
		removeCondition = field.getPileRemoveCondition(game, index, redealCondition);

		// Game type 1 gets no add rules at all.
		if (game.gameType == 1) {
			add = null;
			addType = 0;
		} else {
			addType = field.getAddType(index);
			add = field.getAddRules(game, index);
		}

		int emptyCard = 0;
		// Empty-pile rules are only read when adding is not disabled; otherwise they stay 0.
		if (addType == Pile.ADD_DISABLE) {
			addEmptyType = 0;
		} else {
			addEmptyType = field.getAddEmptyType(index);
			emptyCard = field.getAddEmptyCard(index);
		}
		
		addSeriesType = 0;
		maxSize = field.getMaxSize(index);
		addEmptyCard = emptyCard;

		isDisableEmptyFirstPile = false; 
		addCondition = field.getAddCondition(game, index, redealCondition);
		addEmptyCondition = field.getAddEmptyCondition(game, index, redealCondition);
		addSeries = field.getSeriesOrder(game, index);
		removeSeries = addSeries;
		addSeriesSize = field.getSeriesSize(game, index);
		removeSeriesSize = addSeriesSize;
		
		isAddEmptyAuto = field.isEmptyAutoAdd(index);
		isEmptySource = field.isEmptySource(index);
		isFixedCard = field.isFixedCard(index);
		startType = field.getStartSizeType(index);
		
		// A start size exists only for the common start type; every other type leaves it 0.
		if (startType == Pile.START_SIZE_COMMON) {
			startSize = field.getStartSize(index, 0);
		} else
			startSize = 0;
		
		startLastCard = field.getStartLastCard(index);
		startCondition = field.getStartCondition(game, index);
		closeRegion = new CloseRegion[0];

		// The open state matters only when something is dealt at start, so it stays 0 otherwise.
		if (startType > 0 || startSize > 0) {
			startOpen = field.getStartOpenState(index);
		} else
			startOpen = 0;
		
		openCondition = field.getOpenCondition(game, index, redealCondition);
		finishCondition = field.getFinishCondition(game, index, redealCondition);
		
		layout = field.getPortraitLayout(index);
		landscapeLayout = field.getLandscapeLayout(index);
		visible = field.getVisibleType(index);

		// Piles are created last, once every group field is assigned; each receives its position
		// and this group.
		piles = new Pile[count];
		for (int i = 0; i < piles.length; i++)
			piles[i] = new Pile(i, this, field);
	}
	
	/**
	 * Decodes the group from a bit stream whose read order is the format itself: every
	 * getFlag/getInt consumes input, so adding, removing or reordering a read shifts every later
	 * field and every later group. maxSize is left unlimited here.
	 */
	PileGroup(int index, Game game, BitStack data) {
		this.game = game;
		this.index = index;
		maxSize = Integer.MAX_VALUE;

		// The count is stored minus one, so a stored 0 yields one pile.
		int count = data.getIntF(4, 10) + 1; 
		
		Condition condition = new ConditionEmpty();
		
		// number of bits needed to store a pile number
		if (count > 1) {
			int size = 2;
			int digit = 1;
			while (count > size) {
				digit++;
				size <<= 1;
			}
			numberSize = digit;
		} else
			numberSize = 0;
		
		isFoundation = data.getFlag();
		// The && short-circuits, so the pack flag is only consumed from the stream when the game's
		// pack is in use.
		isPackPile = game.pack.isUse && data.getFlag();
		// Redeal fields exist in the stream only when the game enables redeal.
		if (game.isEnableRedeal) {
			isRedealPile = data.getFlag();
			if (isRedealPile) {
				boolean extended = data.getFlag();
				redealCondition = extended ? Condition.Load(game, data) : condition;
			} else {
				redealCondition = condition;
			}
			
			isRedealUsed = data.getFlag();
			if (isRedealUsed) {
				// Mask tested by isEnableUse against game.redealCurrent.
				redealUsed = data.getInt(game.redealCount + 1); 
			} else
				redealUsed = 0;
		} else {
			isRedealPile = false;
			redealCondition = condition;
			isRedealUsed = false;
			redealUsed = 0;
		}

		// Temporaries let the final fields be assigned exactly once after the fall-through
		// switches below.
		CardOrder removeSeriesTmp = null, addSeriesTmp = null;
		int removeSeriesSizeTmp = 0, addSeriesSizeTmp = 0;
		
		int emptyCard;
		boolean disableEmptyFirstPileTmp = false, autoEmptyAddTmp = false, isEmptySourceTmp = false;

		Condition addEmptyConditionTmp;
		if (game.gameType != 1) {
			removeType = data.getInt(1, 3);
			// Series removal types read a series order and then fall through to read the same
			// condition and flags as the plain types; any other type reads nothing further.
			switch (removeType) {
			case 3:
			case 4:
				if (removeType == Pile.REMOVE_SERIES_ONLY) {
					// Only the series-only variant stores a series size, again stored minus one.
					removeSeriesSizeTmp = data.getIntF(4, 9) + 1;
				} else
					removeSeriesSizeTmp = 0;

				removeSeriesTmp = new CardOrder(game, data);
				// fall through

			case 1:
			case 2:
				removeCondition = data.getFlag() ? Condition.Load(game, data)
						: condition;
				disableEmptyFirstPileTmp = data.getFlag();
				isEmptySourceTmp = data.getFlag();
				break;

			default:
				removeCondition = condition;
				break;
			}

			addType = data.getInt(2);
			// Series add types read a series order, then fall through to case 1, which reads the
			// add order, its condition and the empty-pile rules.
			switch (addType) {
			case 2:
			case 3:
				if (addType == Pile.ADD_SERIES_ONLY) {
					addSeriesSizeTmp = data.getIntF(4, 9) + 1;
				} else
					addSeriesSizeTmp = 0;

				addSeriesTmp = new CardOrder(game, data);
				// fall through

			case 1:
				add = new CardOrder(game, data);
				addCondition = data.getFlag() ? Condition.Load(game, data)
						: condition;
				addEmptyType = data.getInt(1, 2);
				switch (addEmptyType) {
				case 1:
					addEmptyConditionTmp = data.getFlag() ? Condition
							.Load(game, data) : condition;
					autoEmptyAddTmp = data.getFlag();
					emptyCard = 0;
					break;

				case 2:
					// The empty-pile card is packed as two values, the first shifted into the high
					// 16 bits: first 3 and second 5 give (3<<16)|5 = 196613.
					emptyCard = data.getInt(4) << 16;
					emptyCard |= data.getInt(14);
					addEmptyConditionTmp = data.getFlag() ? Condition
							.Load(game, data) : condition;
					autoEmptyAddTmp = data.getFlag();
					break;

				default:
					addEmptyConditionTmp = condition;
					autoEmptyAddTmp = false;
					emptyCard = 0;
					break;
				}
				break;

			default:
				add = null;
				addEmptyType = 0;
				addCondition = condition;
				addEmptyConditionTmp = condition;
				addSeriesTmp = null;
				autoEmptyAddTmp = false;
				addSeriesSizeTmp = 0;
				emptyCard = 0;
				break;
			}
			
			isDisableEmptyFirstPile = disableEmptyFirstPileTmp;
			isAddEmptyAuto = autoEmptyAddTmp;
			addEmptyCondition = addEmptyConditionTmp;
			removeSeries = removeSeriesTmp;
			removeSeriesSize = removeSeriesSizeTmp;
			addSeries = addSeriesTmp;
			addSeriesSize = addSeriesSizeTmp;
		} else {
			// Game type 1 reads only an optional removal condition; removeType is fixed at 1 and
			// all add rules are off.
			removeType = 1;
			add = null;
			addType = 0;
			addEmptyType = 0;
			isDisableEmptyFirstPile = false;
			addCondition = condition;
			removeCondition = data.getFlag() ? Condition.Load(game, data) : condition;
			addEmptyCondition = condition;
			removeSeries = addSeries = null;
			removeSeriesSize = addSeriesSize = 0;
			isAddEmptyAuto = false;
			emptyCard = 0;
		}
		
		addSeriesType = 0;
		addEmptyCard = emptyCard;
		
		isEmptySource = isEmptySourceTmp;
		// The fixed-card flag is present for every game type.
		isFixedCard = data.getFlag();

		startType = data.getInt(1, 2);
		// Start type 0 reads an explicit start size, type 2 reads a start card order and a
		// last-card value, and any other type reads nothing.
		switch (startType) {
		case 0:
			startSize = data.getIntF(4, 13);
			startLastCard = 0;
			startCondition = null;
			break;

		case 2:
			startSize = 0;
			startCondition = new CardOrder(game, data);
			startLastCard = data.getInt(1, 2);
			break;

		default:
			startSize = 0;
			startLastCard = 0;
			startCondition = null;
			break;
		}

		Condition startOpenConditionTmp = condition;
		CloseRegion[] closeTmp = null;
		
		// Open-state data is present only when something is dealt at start; close regions follow
		// only for the close-regions variant.
		if (startType > 0 || startSize > 0) {
			startOpen = data.getInt(1, 3);
			if (startOpen > 0) {
				startOpenConditionTmp = data.getFlag() ? Condition.Load(game, data) : condition;
				if (startOpen == Pile.START_COMMON_CLOSE_REGIONS) {
					closeTmp = CloseRegion.load(data);
				}
			}
		} else
			startOpen = 0;
		
		openCondition = startOpenConditionTmp;
		// closeRegion is never null: an empty array stands in when none were read.
		closeRegion = closeTmp == null ? new CloseRegion[0] : closeTmp;
		finishCondition = data.getFlag() ? Condition.Load(game, data) : condition;
		
		layout = new CardsLayout(data);
		// Without the flag the landscape layout is the same object as the portrait one.
		landscapeLayout = data.getFlag() ? new CardsLayout(data) : layout;
		visible = data.getInt(1, 2);

		piles = new Pile[count];
		for (int i = 0; i < piles.length; i++)
			piles[i] = new Pile(i, this, data);
	}
	
	/**
	 * Packs columns into the high 16 bits and rows into the low bits. For example, 7 piles in rows
	 * of 4 give lineCount (7+3)/4 = 2; if no edge changes it, the result is (4<<16)+2.
	 */
	int getGrid(boolean landscape) {
		CardsLayout layout = landscape ? landscapeLayout : this.layout;
		
		int lineSize = 	layout.lineSize <= 0 ? piles.length : layout.lineSize;
		
		int lineCount = 1;
		// lineSize can only be 0 here when the group has no piles, so the guard avoids a division
		// by zero.
		if (lineSize != 0)
			lineCount = (piles.length + lineSize - 1)/lineSize;	
		
		int col = getGridColumn(layout, lineSize, lineCount);
		int row = getGridRow(layout, lineSize, lineCount);
		return (col << 16) + row;
	}
	
	/**
	 * A left edge of type 1 or a right edge of type 0 fixes the width directly at pos+1. Otherwise
	 * the base is the line count (column layout) or piles per line. A left type 0 or right type 1
	 * edge adds its pos. Types 2 and 3 raise the result to at least twice the offset: left type 2
	 * with pos -3 gives at least 6, and type 3 gives (3+1)*2 = 8.
	 */
	private int getGridColumn(CardsLayout layout, int lineSize, int lineCount) {
		if (layout.left.type == 1)
			return layout.left.pos + 1;
		
		if (layout.right.type == 0)
			return layout.right.pos + 1;

		int result = layout.isColumnLayout ? lineCount : lineSize;
		
		switch (layout.left.type) {
		case 0:
			result += layout.left.pos;
			break;
			
		case 2:
			if (layout.left.pos < 0) {
				result = Math.max(result, -layout.left.pos*2);
			}
			break;
			
		case 3:
			if (layout.left.pos < 0) {
				result = Math.max(result, (-layout.left.pos + 1)*2);
			}
			break;
		}

		switch (layout.right.type) {
		case 1:
			result += layout.right.pos;
			break;
			
		case 2:
			if (layout.right.pos > 0) {
				result = Math.max(result, layout.right.pos*2);
			}
			break;
			
		case 3:
			if (layout.right.pos > 0) {
				result = Math.max(result, (layout.right.pos + 1)*2);
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Same rules as getGridColumn applied to the top and bottom edges, with the base swapped
	 * between piles per line and line count.
	 */
	private int getGridRow(CardsLayout layout, int lineSize, int lineCount) {
		if (layout.top.type == 1)
			return layout.top.pos + 1;
		
		if (layout.bottom.type == 0)
			return layout.bottom.pos + 1;

		int result = layout.isColumnLayout ? lineSize : lineCount;
		
		switch (layout.top.type) {
		case 0:
			result += layout.top.pos;
			break;
			
		case 2:
			if (layout.top.pos < 0) {
				result = Math.max(result, -layout.top.pos*2);
			}
			break;
			
		case 3:
			if (layout.top.pos < 0) {
				result = Math.max(result, (-layout.top.pos + 1)*2);
			}
			break;			
		}

		switch (layout.bottom.type) {
		case 1:
			result += layout.bottom.pos;
			break;
			
		case 2:
			if (layout.bottom.pos > 0) {
				result = Math.max(result, layout.bottom.pos*2);
			}
			break;
			
		case 3:
			if (layout.bottom.pos > 0) {
				result = Math.max(result, (layout.bottom.pos + 1)*2);
			}
			break;			
		}

		return result;
	}

	/**
	 * With redeal on, the group is usable when it has no mask or the current round's bit is set:
	 * mask 0b101 with redealCurrent 1 tests bit 1, which is clear, so the result is false.
	 */
	boolean isEnableUse() {
		if (game.isEnableRedeal)
			return !isRedealUsed || (redealUsed & (1 << game.redealCurrent)) != 0;
		else
			return true;
	}
	
	void setFixedCard() {
		if (isFixedCard) {
			for (Pile pile : piles)
				pile.setFixedCard();
		}
	}
	
	/**
	 * Computes the group's area from its layout edges, clamps it to the screen and mirrors it if
	 * needed. It then cuts the area into equal cells, setting each pile's bounds before calling
	 * that pile's correct(). Nothing happens without card data or piles.
	 */
	void correct(int centerY, int halfCardHeight) {
		CardData cardData = game.getCardData();
		if (cardData == null || piles.length == 0)
			return;
		
		CardsLayout layout = game.screenType == Game.SCREEN_LANDSCAPE ? landscapeLayout : this.layout;

		Rect screen = game.screen;
		final int width = screen.width();
		final int height = screen.height();
		
		bounds.top = layout.top.getTop(screen.top, height, cardData, game.ADDITION_OFFSET, centerY, halfCardHeight);
		if (bounds.top < screen.top)
			bounds.top = screen.top;
		
		bounds.left = layout.left.getLeft(screen.left, width, cardData, game.ADDITION_OFFSET);
		if (bounds.left < screen.left)
			bounds.left = screen.left;

		bounds.bottom = layout.bottom.getBottom(screen.top, height, cardData, game.ADDITION_OFFSET, centerY, halfCardHeight);
		if (bounds.bottom > screen.bottom)
			bounds.bottom = screen.bottom;

		bounds.right = layout.right.getRight(screen.left, width, cardData, game.ADDITION_OFFSET);
		if (bounds.right > screen.right)
			bounds.right = screen.right;
		
		// Reflects across the screen: with screen left 0 and width 100, bounds 10..40 become
		// 60..90.
		if (game.isMirrorLayout()) {
			int left = screen.left + (width - bounds.right);
			int right = screen.left + (width - bounds.left);
			bounds.left = left;
			bounds.right = right;
		}
			
		final int boundsWidth = bounds.width();
		final int boundsHeight = bounds.height();

		int lineSize = 	layout.lineSize <= 0 ? piles.length : layout.lineSize;
		int lineCount = (piles.length + lineSize - 1)/lineSize;
		
		// Number of piles in a partial last line; 0 when the last line is full.
		int emptyCount = piles.length%lineSize;

		// In column layout each line is a vertical column of lineSize piles, and columns advance
		// left to right, or right to left when mirrored.
		if (layout.isColumnLayout) {
			int dx = boundsWidth/lineCount;
			int dy = boundsHeight/lineSize;
			// Leftover pixels from the integer division are split, with half placed above the
			// first pile.
			int bottomClearance = boundsHeight%lineSize;
			int y0 = bounds.top + bottomClearance/2;

			int dd;
			int x0;
			if (game.isMirrorLayout()) {
				dd = -dx;
				x0 = bounds.left + dx*(lineCount - 1);
			} else {
				dd = dx;
				x0 = bounds.left;
			}
			int pileIndex = 0;

			// All lines except the last are laid out here, because the last one may get different
			// cell sizes.
			for (int i = 1; i < lineCount; i++) {
				int y = y0;
				for (int j = 0; j < lineSize; j++) {
					if (pileIndex >= piles.length)
						break;

					Rect bounds = piles[pileIndex].bounds;
					bounds.set(x0, y, x0+dx, y+dy);
					piles[pileIndex].correct();
					y += dy;
					pileIndex++;
				}
				x0 += dd;
			}
			
			// A partial last column with isOptimalLineSize takes the remaining width and shares
			// the height among its piles. A full last column holds lineSize piles. For example, 7
			// piles with lineSize 3 give 3 columns, and the last holds 1 pile.
			if (emptyCount > 0) {
				if (layout.isOptimalLineSize) {
					dx = boundsWidth - dx*(lineCount - 1);
					dy = (boundsHeight - bottomClearance/2)/emptyCount;
				}
				
			} else
				emptyCount = lineSize;

		
			int y = y0;
			for (int j = 0; j < emptyCount; j++) {
				if (pileIndex >= piles.length)
					break;

				Rect bounds = piles[pileIndex].bounds;
				bounds.set(x0, y, x0+dx, y+dy);
				piles[pileIndex].correct();
				y += dy;
				pileIndex++;
			}

		} else {
			// In row layout the leftover horizontal pixels shift the first cell right by half, or
			// offset the start from the right when mirrored.
			int dx = boundsWidth/lineSize;
			int dy = boundsHeight/lineCount;
			int bottomClearance = boundsWidth%lineSize;
			int x0; 
			int dd;
			if (game.isMirrorLayout()) {
				dd = -dx;
				x0 = bounds.left + bottomClearance/2 + dx*(lineSize - 1);
				
			} else {
				dd = dx;
				x0 = bounds.left + bottomClearance/2;
			}
			int y0 = bounds.top;

			int pileIndex = 0;
			for (int i = 1; i < lineCount; i++) {
				int x = x0;
				for (int j = 0; j < lineSize; j++) {
					if (pileIndex >= piles.length)
						break;

					piles[pileIndex].bounds.set(x, y0, x+dx, y0+dy);
					piles[pileIndex].correct();
					x += dd;
					pileIndex++;
				}
				y0 += dy;
			}
			// A partial last row with isOptimalLineSize spreads its piles over the width, takes
			// the remaining height and restarts x from the left edge, or from its rightmost cell
			// when mirrored.
			if (emptyCount > 0 && layout.isOptimalLineSize) {
				dx = (boundsWidth - bottomClearance/2)/emptyCount;
				dy = boundsHeight - dy*(lineCount - 1);
				x0 = bounds.left + bottomClearance/2;
				dd = dx;
				if (game.isMirrorLayout()) {
					x0 += dx*(emptyCount - 1);
					dd = -dx;
				}
			}
			
			// The loop is bounded by lineSize but stops at the last pile, which limits a partial
			// row.
			for (int j = 0; j < lineSize; j++) {
				if (pileIndex >= piles.length)
					break;

				piles[pileIndex].bounds.set(x0, y0, x0+dx, y0+dy);
				piles[pileIndex].correct();
				x0 += dd;
				pileIndex++;
			}
		}
	}

	public int getCardLayout() {
		CardsLayout layout = game.screenType == Game.SCREEN_LANDSCAPE ? landscapeLayout : this.layout;
		return layout.layout;
	}
	
	/**
	 * With emptyOnly, only empty piles are tried. Otherwise, below AUTOPLAY_ALL only the shortest
	 * piles are tried, or those up to one card longer for AUTOPLAY_TWO: sizes 3,1,2 give min 2, so
	 * the piles of size 1 and 2 qualify. At AUTOPLAY_ALL min stays at MAX_VALUE, so every pile
	 * qualifies. The first pile that moves ends the search with true.
	 */
	boolean autoplay(MoveMemory memory, GameAction move, boolean checkExtraMoves, boolean emptyOnly) {
		if (emptyOnly) {
			for (Pile pile : piles) {
				if (pile.size() == 0 && pile.autoplay(memory, !game.isUseCardLock, move, checkExtraMoves, true))
					return true;
			}
			return false;
		}

		int min = Integer.MAX_VALUE;
		
		if (game.getAutoplayType() < Game.AUTOPLAY_ALL) {
			for (Pile pile : piles) {
				if (pile.size() < min)
					min = pile.size();
			}
			
			if (game.getAutoplayType() == Game.AUTOPLAY_TWO)
				min++;
		}
		
		for (Pile pile : piles) {
			if (pile.size() <= min && pile.autoplay(memory, !game.isUseCardLock, move, checkExtraMoves, false))
				return true;
		}
		
		return false;
	}
	
	int getMaxSize() {
		// A foundation group with one pile per suit per deck is capped at 13 cards per pile: 4
		// suits and 2 decks means 8 piles.
		if (isFoundation && maxSize > 13 && piles.length == game.pack.suits.length*game.pack.deckCount)
			return 13;
		
		return maxSize;
	}
}
