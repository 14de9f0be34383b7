/*
 * Describes a family of custom solitaire games for an editor: the constructor registers the editor
 * fields, and later calls turn their values into pile groups, card-order rules, finish conditions,
 * screen layouts and the rules text. Subclasses answer abstract hooks that say whether a stock,
 * free cells, tableau series, secret piles, two foundation groups and reserve piles exist.
 * prepare() fills indexTable with the pile types in display order and chooses packLocation. Every
 * per-index method looks up its pile type through indexTable, and the layout and rules-text
 * methods read packLocation, so prepare() must run before them. getRulesText() calls prepare()
 * itself.
 */
package com.telsafen.android.custom;

import android.text.Spanned;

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
import com.telsafen.android.ui.RulesTextBuilder;

/**
 * The constructor calls the abstract hooks, so a subclass's answers run before the subclass's own
 * field initialisers. The hooks must not depend on subclass instance state.
 */
abstract class Type0Game extends CustomGame {
	private final CustomGameType rulesType;

	/**
	 * Holds one of the PACK_AT_* values written by the last prepare() call. The pack coordinates,
	 * every layout and the rules text read it.
	 */
	private int packLocation;

	/**
	 * UNAVAILABLE creates no reserve fields and gives zero reserve piles. AVAILABLE allows 0 to 4
	 * reserve piles. REQUIRED gives at least one reserve pile.
	 */
	protected enum PilesAvailability  {UNAVAILABLE, AVAILABLE, REQUIRED};

	Type0Game(BaseGameActivity activity, CustomGameType rulesType) {
		super(activity);

		this.rulesType = rulesType;

		addField("Wrap", R.string.editor_cards_wrap);
		addRedealField();
		// The Waste/pack field is added only when the subclass enables a stock.
		if(isEnableStock())
			addPackField(WASTE_TYPE_VALUES, 6);
		createFoundationFields();

		// SecretType 0 is the "close" variant and 1 the "lock" variant. getStartOpenState,
		// getOpenCondition, getPileRemoveCondition and the rules text all switch on this value.
		if(isUsedSecretPiles()) {
			addTitle(R.string.editor_secret_piles);
			addField("SecretType", R.string.editor_secret_type, SECRET_TYPE_VALUES);
		}

		createTableauFields();
		if (isEnableFreecells())
			createFreeCellFields();
		// createReserveFields ignores UNAVAILABLE, but this check also skips the call for it.
		PilesAvailability reserveAvailability = getReservePilesAvailability();
		if (reserveAvailability != PilesAvailability.UNAVAILABLE)
			createReserveFields(reserveAvailability);
	}

	protected void createFoundationFields() {
		addTitle(R.string.editor_foundation_piles);
		// With two groups the directions are fixed: the first group builds down from kings and the
		// second builds up from aces. That leaves only the filled flag to choose.
		if (isTwoFoundationGroup())
			addField("FoundationFilled", R.string.editor_fixed_aces_kings);
		else {
			addField("FoundationBuild", R.string.editor_foundations_build, FOUNDATION_BUILD_VALUES);
			addField(
					new EditorField(this, "FoundationFilled", R.string.editor_fixed_aces) {
						@Override
						int getTitleId() {
							return (game.getField("FoundationBuild") == 0) ?
									R.string.editor_fixed_aces : R.string.editor_fixed_kings;
						}
					});
		}
		addField("FoundationRemove", R.string.editor_remove_from_foundation);
	}

	protected void createTableauFields() {
		addTitle(R.string.editor_tableau_piles);
		addTableauSizeField();
		addField("TableauBuild", R.string.editor_tableau_build, TABLEAU_BUILD_SUIT_VALUES);
		addField(
				new EditorField(this, "TableauBuildRank", R.string.editor_tableau_build, TABLEAU_BUILD_RANK_UP_VALUES) {
					@Override
					int[] getValueTitles() {
						return (getFoundationBuild() == 1 ? FieldValues.TABLEAU_BUILD_RANK_UP_VALUES : FieldValues.TABLEAU_BUILD_RANK_DOWN_VALUES);
					}
				});
		// Series moves are offered only while TableauBuildRank is 0, a one-direction build. Rank 1
		// means up-or-down (type 4 in getAddRules), and then both series fields are hidden.
		if(isEnableTableauSeries()) {
			addField(new EditorField(this, "Series", R.string.editor_move_cards_by_series) {
				@Override
				boolean isAvailable() {
					return getField("TableauBuildRank") == 0;
				}
			});
			addField(new EditorField(this, "TableauSeriesType", R.string.editor_move_series_type_title,
					TABLEAU_SERIES_ADD_TYPE_VALUES) {
				@Override
				boolean isAvailable() {
					return getField("TableauBuildRank") == 0 && isSeries();
				}
			});
		}
		addField("TableauEmpty", R.string.editor_add_to_empty_tableau, TABLEAU_ADD_EMPTY_VALUES);
	}

	protected void createFreeCellFields() {
		addTitle(R.string.editor_freecell_piles);
		// The count ranges from the subclass minimum up to 8, so a subclass with a minimum above 0
		// can never switch free cells off here.
		addField("FreecellCount", R.string.editor_freecell_count, getMinFreeCellCount(), 8);
		addField(new EditorField(this,
				"FreecellFilled",
				R.string.editor_freecell_filled) {

			@Override
			boolean isAvailable() {
				return game.getField("FreecellCount") > 0;
			}
		});
	}

	private void createReserveFields(PilesAvailability reserveAvailability) {
		// The constructor never passes UNAVAILABLE; that case only completes the switch.
		switch(reserveAvailability) {
		case UNAVAILABLE:
			break;
		case AVAILABLE:
			addTitle(R.string.editor_reserve_piles);
			// In AVAILABLE mode the count may be 0, so every other reserve field hides until at
			// least one pile exists.
			addField("ReserveCount", R.string.editor_reserve_count, 0, 4);
			addField(new EditorField(this, "ReserveType",
					R.string.editor_reserve_remove_type, RESERVE_REMOVE_VALUES) {
				@Override
				boolean isAvailable() {
					return game.getField("ReserveCount") > 0;
				}
			});
			addField(new EditorField(this,
					"ReserveSize",
					R.string.editor_reserve_size, 1, 20) {

				@Override
				boolean isAvailable() {
					return game.getField("ReserveCount") > 0;
				}
			});
			addField(new EditorField(this, "ReserveClosed", R.string.editor_reserve_cards_closed) {

				@Override
				boolean isAvailable() {
					if (game.getField("ReserveCount") > 0) {
						// Closed reserve cards are offered only for ReserveType 1, the
						// top-card-only variant in the rules text.
						return game.getField("ReserveType") == 1;
					} else
						return false;
				}
			});
			break;
		case REQUIRED:
			addTitle(R.string.editor_reserve_piles);
			// In REQUIRED mode the type comes first. Type 0 fixes the count at 1 (see
			// getReserveCount), so the count field appears only for type 1.
			addField("ReserveType", R.string.editor_reserve_remove_type, RESERVE_REMOVE_VALUES);
			addField(new EditorField(this, "ReserveCount", R.string.editor_reserve_count,
					1, 4) {
				@Override
				boolean isAvailable() {
					return game.getField("ReserveType") == 1;
				}
			});
			addField("ReserveSize", R.string.editor_reserve_size, 1, 20);
			addField(new EditorField(this, "ReserveClosed", R.string.editor_reserve_cards_closed) {

				@Override
				boolean isAvailable() {
					return game.getField("ReserveType") == 1;
				}
			});
		}
	}

	protected abstract boolean isEnableStock();

	protected abstract boolean isEnableFreecells();
	
	protected abstract boolean isEnableTableauSeries();
	
	/**
	 * Nine or ten tableau columns switch to a 10-column grid. Any other count uses 8 columns, as
	 * getMaxColumnCount also does.
	 */
	private boolean isSmallCards() {
		int tableau = getTableauCount();
		return tableau == 9 || tableau == 10;
	}

	int getFreeCellCount() {
		// Returns 0 when the subclass has no free cells, and passes the subclass minimum to
		// getField as the default for FreecellCount.
		return isEnableFreecells() ? getField("FreecellCount", getMinFreeCellCount()) : 0;
	}
	
	protected abstract int getMinFreeCellCount();

	protected abstract boolean isTwoFoundationGroup();
	
	protected abstract boolean isUsedSecretPiles();
	
	private int getFreeCellLine() {
		int cells = getFreeCellCount();
		int max = isSmallCards() ? 10 : 8;
		int foundations = getFoundationCount() + getFoundation2Count();
		int line = getFoundationsLine();

		return line +  ((cells > 0 &&  (cells + foundations) > max) ? 1 : 0) ;
	}

	@Override
	int getFoundationCount() {
		int count = super.getFoundationCount();
		return isTwoFoundationGroup() ? count / 2 : count;
	}

	private int getFoundation2Count() {
		return isTwoFoundationGroup() ? super.getFoundationCount() / 2 : 0;
	}

	/**
	 * 0 means aces building up and 1 means kings building down. A second group forces 1, because
	 * the first group is then the king group.
	 */
	protected int getFoundationBuild() {
		return (getFoundation2Count() == 0) ? getField("FoundationBuild") : 1;
	}

	/**
	 * Secret piles take row 0 and push the foundations to row 1.
	 */
	private int getFoundationsLine() {
		return isUsedSecretPiles() ? 1 : 0;
	}

	private int getWasteType() {
		return getField("Waste");
	}
	
	private int getWasteCount() {
		// Waste piles exist only for waste type 1. Their count defaults to 1.
		return (getWasteType() == 1) ? getField("WasteCount", 1) : 0;
	}

	int getReserveType() {
		return (getReservePilesAvailability() == PilesAvailability.UNAVAILABLE) ? 0 : getField("ReserveType");
	}

	/**
	 * In REQUIRED mode ReserveType 0 always yields exactly one pile, whatever ReserveCount holds.
	 * This matches the count field being hidden for that type.
	 */
	int getReserveCount() {
		int reserve = 0;
		switch(getReservePilesAvailability()) {
		case UNAVAILABLE:
			break;
		case AVAILABLE:
			reserve = getField("ReserveCount");
			break;
		case REQUIRED:
			reserve = (getField("ReserveType") == 0) ? 1 : getField("ReserveCount");
			break;
		}
		return reserve;
	}

	protected abstract PilesAvailability getReservePilesAvailability();

	/**
	 * Reserve piles need one grid column for 1 or 2 piles and two columns for 3 or 4. The editor
	 * caps the count at 4.
	 */
	private int getReserveColumnCount() {
		int count = getReserveCount();

		if (count == 0)
			return 0;
		return ((count == 1) || (count == 2)) ? 1 : 2;
	}
	
	/**
	 * Codes stored in indexTable. A pile index given to the other methods is a position in that
	 * table, and the value there is one of these codes.
	 */
	private static final int PILE_TYPE_FOUNDATION = 0;
	private static final int PILE_TYPE_FOUNDATION2 = 1;
	private static final int PILE_TYPE_TABLEAU = 2;
	private static final int PILE_TYPE_WASTE = 3;
	private static final int PILE_TYPE_JOKER = 4;
	private static final int PILE_TYPE_FREECELL = 5;
	private static final int PILE_TYPE_RESERVE = 6;
	private static final int PILE_TYPE_SECRET = 7;

	@Override
	public void prepare() {
		// Groups are appended in this order: foundations, second foundations, secret piles,
		// tableau, free cells, reserve, waste, joker. Optional groups are skipped, so the index of
		// each later group shifts with the options.
		indexCount = 0;

		indexTable[indexCount] = PILE_TYPE_FOUNDATION;
		++indexCount;
		
		if(getFoundation2Count() > 0) {
			indexTable[indexCount] = PILE_TYPE_FOUNDATION2;
			++indexCount;
		}

		if(isUsedSecretPiles()) {
			indexTable[indexCount] = PILE_TYPE_SECRET;
			++indexCount;
		}

		indexTable[indexCount] = PILE_TYPE_TABLEAU;
		++indexCount;

		int freeCellCount = getFreeCellCount();

		if (freeCellCount > 0) {
			indexTable[indexCount] = PILE_TYPE_FREECELL;
			++indexCount;
		}
		if (getReserveCount() > 0) {
			indexTable[indexCount] = PILE_TYPE_RESERVE;
			++indexCount;
		}

		// Bottom is the fallback: waste types 1 and 2 keep it when none of their rules picks
		// another place.
		packLocation = PACK_AT_BOTTOM;
		
		final int reserve = getReserveColumnCount();
		final int tableau = getTableauCount();
		
		// line is the number of foundation piles in the top row, compared below with the grid
		// width.
		int line = getFoundationCount() + getFoundation2Count();
		boolean smallCards = isSmallCards();
		int max = smallCards ? 10 : 8;
		
		final int wasteType = getWasteType();
		// Any waste type other than 1 or 2 centres the pack.
		switch(wasteType) {
		default:
			packLocation = PACK_AT_CENTER;
			break;
		case 1:
			indexTable[indexCount] = PILE_TYPE_WASTE;
			++indexCount;
			
			// The else chain binds to the inner if, so a waste count other than 1 leaves the pack
			// at the bottom. Example on an 8-column grid: 4 foundations and no cells give TOP.
			// With 8 foundations, 7 tableau and no reserve, 7 != 8 gives RIGHT. With 8 tableau the
			// pack stays at the bottom.
			if(getWasteCount() == 1) 
				if((line == 4) && ((freeCellCount == 0) || (getFreeCellLine() > 0)))
					packLocation = PACK_AT_TOP; 
				else if(tableau != max -  reserve)
					packLocation = PACK_AT_RIGHT;
			break;
		// Type 2 adds no waste group to indexTable. The pack goes on top unless 8 or more
		// foundations fill the 8-column row. It then goes right only if the tableau leaves a spare
		// column.
		case 2:
			if(smallCards)
				packLocation = PACK_AT_TOP;
			else if(line < 8)
				packLocation = PACK_AT_TOP;
			else if(tableau != max - reserve)
				packLocation = PACK_AT_RIGHT;
			break;
		}
		
		// The joker group is appended last, after the pack placement is settled.
		if(getJokerCount() > 0) {
			indexTable[indexCount] = PILE_TYPE_JOKER;
			++indexCount;
		}
	}

	@Override
	int getMaxColumnCount() {
		int count = getTableauCount();
		return (count == 9) || (count == 10) ? count : 8;
	}
	
	@Override
	public int getAutoplay() {
		int build = getField("TableauBuild");
		return ((build == 0) || (build == 1)) ? 3 : 2;
	}

	@Override
	public int getRemoveType(int index) {
		// A type-0 reserve returns 2, the variant the rules text describes as all cards playable.
		// Type 1 returns 1 (top card only).
		switch (indexTable[index]) {
		case PILE_TYPE_RESERVE:
			return (getReserveType() == 0) ? 2 : 1;
		case PILE_TYPE_TABLEAU:
			// This is the same series test as getAddType. Both must agree, or series could be
			// removed but not added.
			if(isEnableTableauSeries() && (getField("TableauBuildRank") == 0) && (getField("Series") != 0))
				return 3;
			//no break - run to default
		default:
			return super.getRemoveType(index);
		}
	}

	@Override
	public CoordinateX getPackX() {
		// Only the centred pack uses the type-3 X coordinate; top, bottom and right share the
		// other one.
		return (packLocation == PACK_AT_CENTER) 
				? new CoordinateX(3, -1, false)
				: new CoordinateX(1, 0, true);
	}

	/**
	 * Row of the pack when it sits at the right. With cells, it goes to row 1, or to row 2 when
	 * eight cells fill their own row on the 8-column grid. Without cells it goes to row 1 if 8 or
	 * more foundations fill row 0, else row 0.
	 */
	private int getRightPackY() {
		final int freeCell = getFreeCellCount();
		int res;	
		if (freeCell > 0) {
			res = ((getFreeCellLine() > 0) && (freeCell == 8) && !isSmallCards()) ? 2 : 1;
		} else {
			res = ((getFoundationCount() + getFoundation2Count()) >= 8) && !isSmallCards() ? 1 : 0;
		}
		return res;
	}

	@Override
	public CoordinateY getPackY() {
		// Top uses row 0 and right uses getRightPackY(). Bottom, centre and any unknown value
		// share the same coordinate.
		switch(packLocation) {
		case PACK_AT_TOP:
			return new CoordinateY(0,  0, false);
		case PACK_AT_BOTTOM:
		case PACK_AT_CENTER:
		default:
			return new CoordinateY(1,  0, true);
		case PACK_AT_RIGHT:
			return new CoordinateY(0, getRightPackY(), false);
		}
	}

	@Override
	public int getPileCount(int index) {
		switch(indexTable[index]) {
		case PILE_TYPE_FOUNDATION:
			return getFoundationCount();
		case PILE_TYPE_FOUNDATION2:
			return getFoundation2Count();
		case PILE_TYPE_TABLEAU:
			return getTableauCount();
		case PILE_TYPE_WASTE:
			return getWasteCount();
		case PILE_TYPE_JOKER:
			return 1;
		case PILE_TYPE_FREECELL:
			return getFreeCellCount();
		case PILE_TYPE_RESERVE:
			return getReserveCount();
		case PILE_TYPE_SECRET:
			// One secret pile per foundation but one, e.g. 4 foundations give 3 secret piles and 8
			// give 7. These match the SECRET_*_3 and _7 texts.
			return getFoundationCount() - 1;
		}
		return 0;
	}

	private Condition getSecretCondition(Game game) {
		// Shared by the open and remove conditions; SecretType decides which one uses it.
		return new ConditionElement(game, 0, 13, 0, -1);
	}

	@Override
	public Condition getPileRemoveCondition(Game game, int index, Condition next) {
		// SecretType 1 applies the secret condition to removing cards. getOpenCondition applies it
		// to opening for SecretType 0, so each secret pile gets it in exactly one role.
		return (indexTable[index] == PILE_TYPE_SECRET) && (getField("SecretType") == 1)
				? getSecretCondition(game)
				: super.getPileRemoveCondition(game, index, next);
	}

	@Override
	public Condition getOpenCondition(Game game, int index, Condition next) {
		return (indexTable[index] == PILE_TYPE_SECRET) && (getField("SecretType") == 0)
				? getSecretCondition(game)
				: super.getOpenCondition(game, index, next);
	}

	@Override
	public int getAddType(int index) {
		if ((indexTable[index] == PILE_TYPE_TABLEAU)	&&
				isEnableTableauSeries() && (getField("TableauBuildRank") == 0) && (getField("Series") != 0))
			return 2;
		return super.getAddType(index);
	}

	@Override
	public CardOrder getAddRules(Game game, int index) {
		switch (indexTable[index]) {

		case PILE_TYPE_FOUNDATION:
			// Foundations use the same direction codes as the tableau: 3 for a king foundation
			// building down, 2 for an ace foundation building up.
			return new CardOrder(game, (getFoundationBuild() == 1) ? 3 : 2, 1, true);

		case PILE_TYPE_FOUNDATION2:
			return new CardOrder(game, 2, 1, true);

		case PILE_TYPE_TABLEAU:

			int type;
			// Type 4 is up-or-down. It is used with two foundation groups, where no single
			// direction exists, or when TableauBuildRank is 1.
			if(isTwoFoundationGroup() || (getField("TableauBuildRank") == 1))
				type = 4;
			else {
				// The tableau builds opposite to the foundation: a king foundation (1) gives code
				// 2 and an ace foundation gives 3.
				type = (getFoundationBuild() == 1) ? 2 : 3;
			}

			// TableauBuild values 0 to 3 pass straight through as the suit rule. Any other value
			// breaks out and gets the base class rules.
			int build = getField("TableauBuild");
			if (build == 0)
				return new CardOrder(game, type, 0, true);
			else if (build == 1)
				return new CardOrder(game, type, 1, true);
			else if (build == 2)
				return new CardOrder(game, type, 2, true);
			else if (build == 3)
				return new CardOrder(game, type, 3, true);

		break;
		}

		return super.getAddRules(game, index);
	}

	@Override
	public int getAddEmptyCard(int index) {
		// Each branch returns one of two constants chosen by build direction. The second group
		// always takes the ace-foundation constant.
		boolean kingFoundation = (getFoundationBuild() == 1);
		switch (indexTable[index]) {

		case PILE_TYPE_FOUNDATION:
			return kingFoundation ? 0xF2000 : 0xF0002;

		case PILE_TYPE_FOUNDATION2:
			return 0xF0002;
		}
		return super.getAddEmptyCard(index);
	}

	@Override
	public int getFixedValue(int index, int pack) {
		// The first group is fixed to 13 (kings) when building down and 1 (aces) otherwise; the
		// second group is always aces.
		boolean kingFoundation = (getFoundationBuild() == 1);

		switch (indexTable[index]) {
		case PILE_TYPE_FOUNDATION:
			return kingFoundation ? 13 : 1;
		case PILE_TYPE_FOUNDATION2:
			return 1;
		}
		return super.getFixedValue(index, pack);

	}
	
	@Override
	public int getFixedSuit(int index, int pack) {
		// With a single deck the second group's suit is offset by two from the pack number.
		// Example: pack 0 gives suit 2 and pack 3 gives (3+2)%4 = 1.
		return (indexTable[index] == PILE_TYPE_FOUNDATION2) && (getDeckCount() == 1) ?
				(pack + 2) % 4 : super.getFixedSuit(index, pack);
	}

	@Override
	public CardOrder getSeriesOrder(Game game, int index) {
		// Tableau series follow the same order as single cards added there; other piles have none.
		return (indexTable[index] == PILE_TYPE_TABLEAU) ?
				getAddRules(game, index) : null;
	}

	@Override
	public int getStartOpenState(int index) {
		// Secret piles start in state 2 for the close variant (0) and state 0 for the lock variant
		// (1).
		return (indexTable[index] == PILE_TYPE_SECRET) ? 
				((getField("SecretType") == 0) ? 2 : 0) :
				super.getStartOpenState(index);
	}
	
	@Override
	protected int getMaxTableauCardCount() {
		int maxCount = getCardCount();
		// Pre-filled foundations hold one card per pile across both groups.
		if(getField("FoundationFilled") != 0)
			maxCount -= getFoundationCount() + getFoundation2Count();

		if(isUsedSecretPiles())
			maxCount -= getFoundationCount() - 1;

		int freeCellCount = getFreeCellCount();
		if ((freeCellCount > 0) && (getField("FreecellFilled") != 0))
			maxCount -= freeCellCount;

		int reserveCount = getReserveCount();
		if (reserveCount > 0)
			maxCount -= reserveCount * getField("ReserveSize");

		return maxCount;
	}

	@Override
	public Condition getFinishCondition(Game game, int index, Condition next) {
		switch (indexTable[index]) {
		case PILE_TYPE_FOUNDATION:
			return new ConditionGroup(game, 
					(getFoundationBuild() == 1)? 2 : 1, index, false);
		case PILE_TYPE_FOUNDATION2:
			return new ConditionGroup(game, 1, index, false);
		case PILE_TYPE_TABLEAU:
		case PILE_TYPE_WASTE:
		case PILE_TYPE_FREECELL:
		case PILE_TYPE_RESERVE:
			return new ConditionElement(game, 0, 0, index, -1);
		}
		return next;
	}

	/**
	 * Row where the tableau starts, below the foundation row; overriding it also moves the
	 * reserve.
	 */
	protected int getTableauTop() {return 1;}

	/**
	 * Computes the start and end coordinates of one pile group from packLocation and the pile
	 * counts. div is the number of rows a very wide tableau wraps into (4 in portrait, 3 in
	 * landscape).
	 */
	private CardsLayout getDefaultCardsLayout(int index, int div) {
		int foundations = getFoundationCount();
		int foundations2 = getFoundation2Count();
		int freeCell = getFreeCellCount();
		int freeCellLine = getFreeCellLine();
		int reserve = getReserveColumnCount();
		int tableau = getTableauCount();
		int maxColumns = isSmallCards() ? 10 : 8;

		CoordinateX start;
		CoordinateX next;
		CoordinateY startY;
		CoordinateY nextY;
		int deltaType = 0;
		int count = 1;
		boolean disableTransition = false;

		switch (indexTable[index]) {
		case PILE_TYPE_FOUNDATION:
			count = foundations;
			switch(packLocation) {
			case PACK_AT_TOP:
				// With cells sharing row 0, foundations start right after them. Otherwise they
				// start at the left edge, one column in when a joker exists.
				start = (freeCell > 0) && (freeCellLine == 0) ?
						new CoordinateX(1, foundations, true) :
						new CoordinateX(0, getJokerCount() > 0 ? 1 : 0, false);
				// The end column lies count-1 away from the start in whichever coordinate type the
				// start uses.
				next = (start.type == 0) ?
						new CoordinateX(0, start.pos + foundations - 1, false) :
						new CoordinateX(1, start.pos - foundations + 1, true);
				break;
			case PACK_AT_BOTTOM:
			case PACK_AT_CENTER:
				// With a second group, the first starts at the left. Alone it is right-aligned,
				// from foundations-1 down to 0.
				if (foundations2 > 0) {
					start = new CoordinateX(0,0,false);
					next = new CoordinateX(0, foundations - 1, false);
				} else {
					start = new CoordinateX(1, foundations - 1,false);
					next = new CoordinateX(1, 0,false);
				}
				break;
				case PACK_AT_RIGHT:
				default:
					start = new CoordinateX(0,0,false);
					next = new CoordinateX(0, foundations - 1, false);
					break;
			}
			startY = new CoordinateY(0, getFoundationsLine(),false);
			nextY = new CoordinateY(0, startY.pos, false);
			break;
		case PILE_TYPE_FOUNDATION2:
			count = foundations2;
			switch (packLocation) {
			// The cases fall through. A top pack with a joker puts the group after the foundations
			// plus the joker column. Otherwise a right pack on row 0 puts it directly after the
			// foundations. Every remaining case right-aligns it, using a local decrement of
			// foundations as the start offset.
			default:
			case PACK_AT_TOP:
				if ((getJokerCount() > 0) && (packLocation == PACK_AT_TOP)) {
					start = new CoordinateX(0, foundations + 1,false);
					next = new CoordinateX(0, foundations + 1 + foundations2 - 1, false);
					break;
				}
			case PACK_AT_RIGHT:
				if (getRightPackY() == 0) {
					start = new CoordinateX(0, foundations, false);
					next = new CoordinateX(0, foundations + foundations2 - 1, false);
					break;
				}
			case PACK_AT_CENTER:
			case PACK_AT_BOTTOM:
				--foundations;
				start = new CoordinateX(1, foundations, false);
				next = new CoordinateX(1, 0, false);
			}
			startY = new CoordinateY(0, getFoundationsLine(), false);
			nextY = new CoordinateY(0, startY.pos, false);
			break;
		case PILE_TYPE_TABLEAU:
			count = tableau;
			start = new CoordinateX(0, 0, false);
			startY = new CoordinateY(0, getTableauTop() + freeCellLine, true);
			// Reserve columns take their width from the tableau, and a right pack takes one more
			// column below.
			maxColumns = (isSmallCards() ? 10: 8) - reserve;
			switch(packLocation) {
			case PACK_AT_TOP:
			case PACK_AT_CENTER:
			default:
				next = new CoordinateX(1, reserve, false);
				nextY = new CoordinateY(1, 0, false);
				break;
			case PACK_AT_BOTTOM:
				next = new CoordinateX(1, reserve, false);
				nextY = new CoordinateY(1,1,false);
				break;
			case PACK_AT_RIGHT:
				next = new CoordinateX(1, reserve + 1, false);
				nextY = new CoordinateY(1, 0, false);
				--maxColumns;
				break;
			}
			// Example: 12 tableau with 7 usable columns is 12 > 7 but not > 14, so two rows of
			// (12+1)/2 = 6. With 20 piles on 8 columns in portrait, 20 > 16 gives (20+3)/4 = 5 per
			// row, with deltaType 2.
			if (tableau > maxColumns) {
				if (tableau > maxColumns * 2) {
					count = (tableau + div - 1) / div;
					deltaType = 2;
				} else {
					count = (tableau + 1) / 2;
				}
			}
			break;
		case PILE_TYPE_WASTE:
			count = getWasteCount();
			switch(packLocation) {
			case PACK_AT_TOP:
				start = new CoordinateX(0, (getJokerCount() > 0) ? foundations + foundations2 + 1 : foundations + foundations2, false);
				startY = new CoordinateY(0,  0, false);
				next = new CoordinateX(1, 1, true);
				nextY = new CoordinateY(0, 0, false);
				deltaType = 2;
				break;
			case PACK_AT_RIGHT:
				// On the right, the waste sits under the pack row. Transitions are disabled for
				// it.
				start = new CoordinateX(1, 0, false);
				startY = new CoordinateY(0, getRightPackY() + 1, true);
				next = new CoordinateX(1, 0, false);

				if(getJokerCount() > 0)
					nextY = new CoordinateY(1, 1, true);
				else if(getWasteCount() > 1)
					nextY = new CoordinateY(1, 0, false);
				else 
					nextY = new CoordinateY(0, getRightPackY() + 3, false);
				disableTransition = true;
				break;
			case PACK_AT_BOTTOM:
			case PACK_AT_CENTER:
			default:
				// At the bottom the waste follows the joker if there is one. Otherwise it starts
				// at the left edge for several waste piles, or at a fixed side column for a single
				// one.
				start =  (getJokerCount() > 0) ? 
						new  CoordinateX(0, 1, true) : 
						(getWasteCount() > 1 ? new CoordinateX(0, 0, false) : new CoordinateX(1, 4, false));
				startY = new CoordinateY(1, 0, false);
				next = new CoordinateX(1, 1, true);
				nextY = new CoordinateY(1, 0, false);
				deltaType = 2;
				break;
			}
			break;
		case PILE_TYPE_FREECELL:
			count = getFreeCellCount();
			// When jokers share the free-cell row, the cells shift one column to make room.
			start = new CoordinateX(0, isJokersInFreecellLine() ? 1 : 0, false);
			startY = new CoordinateY(0, freeCellLine, false);
			// On their own row, the cells end at a side-relative column. That column moves by one
			// when the right pack is on row 1 and by the number of reserve columns. On the
			// foundation row they simply span count columns from the start.
			if(freeCellLine > 0) {
				int right = 0;
				if(isPackUse() && (getRightPackY() == 1))
					right = 1;
				next = new CoordinateX(1, right - reserve, false);
			} else
				next = new CoordinateX(0, count - 1, false);
			nextY = new CoordinateY(0, freeCellLine, false);
			break;
		case PILE_TYPE_JOKER:
			switch(packLocation) {
			case PACK_AT_RIGHT:
				start = new CoordinateX(1, 0, false);
				startY = new CoordinateY(1, 0, false);
				break;
			default:
			case PACK_AT_TOP:
				start = new CoordinateX(0, 0, false);
				startY = new CoordinateY(0, 0, false);
				break;
			// With the pack centred and 8 or more foundations on the 8-column grid, the joker goes
			// on the free-cell row when isJokersInFreecellLine allows. Otherwise it falls through
			// to the bottom case. With fewer foundations, or with small cards, it takes the
			// top-left corner.
			case PACK_AT_CENTER:
				if ( !isSmallCards() && ((getFoundationCount() + getFoundation2Count()) >= 8)) {
					if (isJokersInFreecellLine()) {
						start = new CoordinateX(0, 0, false);
						startY = new CoordinateY(0, getFreeCellLine(), false);
						break;
					}
				} else {
					start = new CoordinateX(0, 0, false);
					startY = new CoordinateY(0, 0, false);
					break;
				}
			case PACK_AT_BOTTOM:
				start = new CoordinateX(0, 0, false);
				startY = new CoordinateY(1, 0, false);
				break;
			}
			// A joker group is a single pile, so it ends where it starts.
			next = new CoordinateX(start.type, start.pos, false);
			nextY = new CoordinateY(startY.type, startY.pos, false);
			break;
		case PILE_TYPE_RESERVE:
			startY = new CoordinateY(0, getTableauTop() + freeCellLine, true);
			int x = (packLocation == PACK_AT_RIGHT) ? 1 : 0;
			// The reserve fills reserve columns next to the tableau, shifted one column further in
			// when the pack sits at the right.
			start = new CoordinateX(1, x + reserve - 1, false);
			next = new CoordinateX(1, x, false);
			nextY = new CoordinateY(1, (packLocation == PACK_AT_BOTTOM) ? 1 : 0, (packLocation == PACK_AT_BOTTOM));
			// More than two reserve piles span two columns, matching getReserveColumnCount.
			if (getReserveCount() > 2)
				deltaType = 2;
			break;
		case PILE_TYPE_SECRET:
			count = foundations - 1;
			// The cases fall through. Top places the secret row after an optional joker column.
			// Bottom or centre without a second group right-aligns it from column count down to 1.
			// Every other case uses the left-aligned span 0..foundations-2.
			switch (packLocation) {
			default:
			case PACK_AT_TOP:
				start = new CoordinateX(0, (getJokerCount() > 0) ? 1 : 0, false);
				next = new CoordinateX(0, start.pos + count - 1,  false);
				break;
			case PACK_AT_BOTTOM:
			case PACK_AT_CENTER:
				if (foundations2 == 0) {
					start = new CoordinateX(1, count,false);
					next = new CoordinateX(1, 1,false);
					break;
				}
			case PACK_AT_RIGHT:
				start = new CoordinateX(0,0,false);
				next = new CoordinateX(0, foundations - 2,  false);
			}
			startY = new CoordinateY(0, 0, false);
			nextY = new CoordinateY(0, 0, false);
			break;
		default:
			// Unknown pile codes get a single zero coordinate.
			start = new CoordinateX(0, 0, false);
			startY = new CoordinateY(0, 0, false);
			next = start;
			nextY = startY;
		}

		return new CardsLayout(deltaType, 0, count, disableTransition, start, startY, next, nextY);
	}

	@Override
	public CardsLayout getPortraitLayout(int pileNumber) {
		return getDefaultCardsLayout(pileNumber, 4);
	}

	@Override
	public CardsLayout getLandscapeLayout(int pileNumber) {
		return getDefaultCardsLayout(pileNumber, 3);
	}

	private boolean isJokersInFreecellLine() {
		int freeCells = getFreeCellCount();
		// Jokers join the free-cell row only when the pack is centred, cells sit on their own row,
		// and at least one grid column is left. Example: 8-column grid, 6 cells, 1 reserve column
		// and right pack row not 1 gives 8-6-1-0 = 1, which is > 0, so true.
		if (!(getJokerCount() > 0 && packLocation == PACK_AT_CENTER && freeCells > 0 && getFreeCellLine() > 0))
			return false;
		int emptyFreeCell = isSmallCards() ? 10 : 8;
		emptyFreeCell -= freeCells;
		emptyFreeCell -= getReserveColumnCount();
		emptyFreeCell -= (getRightPackY() == 1) ? 1 : 0; // occupied by pack
		return (emptyFreeCell > 0);
	}

	@Override
	public String getGamePurpose() {
		return activity.getString(R.string.rules002);
	}

	/**
	 * With two groups this opens two sections: kings on the left, then aces on the right, both
	 * moved to the second line under secret piles. The endSection at the end of the method closes
	 * whichever section is open last.
	 */
	protected void getFoundationRulesText(RulesTextBuilder builder) {
		boolean cellRemove = getField("FoundationRemove") != 0;
		int freecell = getFreeCellCount();
		int foundation = getFoundationCount();
		int foundationBuild = getFoundationBuild();
		boolean secret = isUsedSecretPiles();

		if (isTwoFoundationGroup()) {
			builder.startSection((foundation == 4) ?
					RulesTextId.KING_FOUNDATION4 : RulesTextId.KING_FOUNDATION2,
					secret ? RulesTextId.SECOND_LINE_LEFT : RulesTextId.TOP_LEFT);
			builder.addItem(RulesTextId.FOUNDATION_BUILD_DOWN);
			if (cellRemove)
				builder.addItem((freecell > 0) ?
						RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU_OR_RESERVE :
							RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU);
			if (cellRemove || getField("FoundationFilled") == 0)
				builder.addItem(RulesTextId.SPACES_FILLED_KING);
			builder.endSection();

			builder.startSection((foundation == 4) ?
					RulesTextId.ACE_FOUNDATION4 : RulesTextId.ACE_FOUNDATION2,
					secret ? RulesTextId.SECOND_LINE_RIGHT : RulesTextId.TOP_RIGHT);
			builder.addItem(RulesTextId.FOUNDATION_BUILD_UP);
			if (cellRemove)
				builder.addItem((freecell > 0) ?
						RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU_OR_RESERVE :
							RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU);
			if (cellRemove || getField("FoundationFilled") == 0)
				builder.addItem(RulesTextId.SPACES_FILLED_ACE);
		} else {  // one foundation group
			int relPos;
			switch(packLocation) {
			case PACK_AT_BOTTOM:
			case PACK_AT_CENTER:
				relPos = secret ? RulesTextId.SECOND_LINE_RIGHT : RulesTextId.TOP_RIGHT;
				break;
				default:
				// Without a bottom or centred pack, the single group is described at TOP when free
				// cells share row 0 before it, else TOP_LEFT.
				relPos = secret ? RulesTextId.SECOND_LINE_LEFT : ((getFreeCellCount() > 0 && getFreeCellLine() == 0)
						? RulesTextId.TOP : RulesTextId.TOP_LEFT);
			}
			builder.startSection((foundation == 8) ? RulesTextId.FOUNDATION8 : RulesTextId.FOUNDATION4, relPos);
			builder.addItem((foundationBuild == 1) ?
					RulesTextId.FOUNDATION_BUILD_DOWN : RulesTextId.FOUNDATION_BUILD_UP);
			if (cellRemove)
				builder.addItem((freecell > 0) ?
						RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU_OR_RESERVE :
							RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU);
			if (cellRemove || (getField("FoundationFilled") == 0))
				builder.addItem((foundationBuild == 1) ? RulesTextId.SPACES_FILLED_KING :
					RulesTextId.SPACES_FILLED_ACE);
		}
		builder.endSection();
	}

	private boolean isSeries() {
		return getField("Series") != 0;
	}

	protected void getTableauRulesText(RulesTextBuilder builder) {
		int freecell = getFreeCellCount();
		int foundationBuild = getFoundationBuild();
		// The tableau title array starts at two piles, e.g. 7 piles give TABLEAU[5]. Counts
		// outside the array fall back to the editor title.
		int count = getTableauCount() - 2;
		builder.startSection(
				((count >= 0) && (count < RulesTextId.TABLEAU.length)) ?
						RulesTextId.TABLEAU[count] : R.string.editor_tableau_piles);

		count = getField("TableauBuild");
		// TableauBuild picks the text entry. An up-or-down build uses the combined list; otherwise
		// the text follows the direction opposite to the foundation.
		if ((count >= 0) && (count <= RulesTextId.BUILD_UP_DOWN.length)) {
				if ((isTwoFoundationGroup() || (getField("TableauBuildRank") == 1)))
					builder.addItem(RulesTextId.BUILD_UP_DOWN[count]);
				else
					builder.addItem((foundationBuild == 1) ?
						RulesTextId.BUILD_UP[count] :
							RulesTextId.BUILD_DOWN[count]);
		}
		builder.addItem((freecell > 0) ?
				RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU_OR_RESERVE :
					RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU);

		if (isEnableTableauSeries() && (getField("TableauBuildRank") == 0) && isSeries()) {
			builder.addItem(RulesTextId.TOP_ONE_OR_SERIES_PLAY_TABLEAU);
			builder.addItem(RulesTextId.SERIES_IN_SEQUENCE);
			switch(getField("TableauSeriesType")) {
			case 1:
				builder.addItem(RulesTextId.ADD_SERIES_ONLY_TO_EMPTY);
				break;
			case 2:
				builder.addItem(RulesTextId.ADD_SERIES_ONLY_TO_NON_EMPTY);
				break;
				default:
			}
		}

		int empty = getField("TableauEmpty");
		// A Canfield reserve first names the reserve as the refill source. Only TableauEmpty
		// values of 2 or more then add their own space-filling text.
		if (getReserveCount() > 0 && this instanceof CanfieldGame) {
			builder.addItem(RulesTextId.SPACES_FILLED_FROM_RESERVE);
			if ((empty >= 2) && (empty < RulesTextId.SPACES_FILLED.length))
				builder.addItem(RulesTextId.SPACES_FILLED[empty]);
		} else if ((empty >= 0) && (empty < RulesTextId.SPACES_FILLED.length))
			builder.addItem(RulesTextId.SPACES_FILLED[empty]);

		if (getField("Wrap") != 0)
			builder.addItem(RulesTextId.WRAPAROUND);
		builder.endSection();
	}

	@Override
	public Spanned getRulesText() {
		// Refreshes indexTable and packLocation so every placement in the text matches the current
		// field values.
		prepare();
		RulesTextBuilder builder = new RulesTextBuilder(activity);
		int freecell = getFreeCellCount();
		int line = getFreeCellLine();
		int foundation = getFoundationCount();
		int build = getFoundationBuild();
		int reserve = getReserveCount();
		int value;
		boolean secret = isUsedSecretPiles();

		getFoundationRulesText(builder);
		if (secret) {
			int section;
			int lastItem;
			if (getField("SecretType") == 0) {
				section = (foundation == 4) ? 
						RulesTextId.SECRET_CLOSE_3 : RulesTextId.SECRET_CLOSE_7;
				lastItem = (build == 1) ?
						RulesTextId.SECRET_CLOSE_IF_NOT_ACE :
							RulesTextId.SECRET_CLOSE_IF_NOT_KING;
			} else {
				section = (foundation == 4) ?
						RulesTextId.SECRET_LOCK_3 : RulesTextId.SECRET_LOCK_7;
				lastItem = (build == 1) ? 
						RulesTextId.SECRET_LOCK_IF_NOT_ACE :
							RulesTextId.SECRET_LOCK_IF_NOT_KING;
			}
			// The secret section is described on the side where the foundations start: right for a
			// bottom or centred pack, left otherwise.
			value = (packLocation == PACK_AT_BOTTOM || packLocation == PACK_AT_CENTER) ?
					RulesTextId.TOP_RIGHT :
						RulesTextId.TOP_LEFT;
			builder.startSection(section, value);
			builder.addItem(lastItem);
			builder.endSection();
		}
		getTableauRulesText(builder);
		getFreecellsRulesText(builder, freecell, line,  RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU);
		getStockAndWasteRulesText(builder, getWasteType(),
				packLocation, getRightPackY(), (freecell > 0) ?
						RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU_OR_RESERVE :
							RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU);

		if (getJokerCount() > 0) {
			// These positions mirror where getDefaultCardsLayout puts the joker for each pack
			// location.
			switch(packLocation) {
			case PACK_AT_TOP:
				value = RulesTextId.TOP_LEFT;
				break;
			case PACK_AT_BOTTOM:
				value = RulesTextId.BOTTOM_LEFT;
				break;
			case PACK_AT_RIGHT:
				value = RulesTextId.BOTTOM_RIGHT;
				break;
			case PACK_AT_CENTER:
			default:
				if(isSmallCards() || ((getFoundationCount() + getFoundation2Count()) < 8))
					value = RulesTextId.TOP_LEFT;
				else if(isJokersInFreecellLine())
					value = RulesTextId.SECOND_LINE_LEFT;
				else 
					value = RulesTextId.BOTTOM_LEFT;
				break;
			}
			getJokerPileRulesText(builder, value);
		}

		if (reserve > 0) {
			// RESERVE is indexed by count-1, so reserve counts 1 to 4 map to entries 0 to 3.
			builder.startSection(RulesTextId.RESERVE[reserve - 1], RulesTextId.RIGHT);
			value = (getReserveType() == 0) ? RulesTextId.ALL_PLAY_FOUNDATION_OR_TABLEAU :
				RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU;
			builder.addItem(value);
			builder.endSection();
		}
		value = getRedealCount();
		if (value > 0) {
			builder.startSection(RulesTextId.REDEAL_TITLE);
			builder.addItem(RulesTextId.REDEAL_TEXT);
			// Specific redeal texts start at two redeals, e.g. 3 redeals pick REDEALS_2_10[1]. A
			// single redeal gets only the general text.
			value -= 2;
			if ((value >= 0) && (value < RulesTextId.REDEALS_2_10.length))
				builder.addItem(RulesTextId.REDEALS_2_10[value]);
			builder.endSection();
		}

		return builder.getText();
	}

	/**
	 * Only meaningful after prepare() has run for the current field values.
	 */
	int getPackLocation() {
		return packLocation;
	}
	@Override
	public CustomGameType getRulesType() {return rulesType;}
}
