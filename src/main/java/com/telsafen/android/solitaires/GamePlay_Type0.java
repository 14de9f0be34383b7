/*
 * Handles drag-and-drop and tap play for one family of solitaire games. A touch down creates a
 * DragData record that follows the finger. The record tracks the table pile overlapping the
 * dragged card most that accepts cards from one of the touched piles, marks the source cards and
 * outlines that target. On touch up the code then runs the single matching move, offers a choice
 * popup when several match, or, for a short still touch, does a quick move, opens pack cards or
 * expands a pile. Runs that cannot be moved in one step are planned as a flat list of (source,
 * target) pile pairs through free piles and replayed one card at a time, either animated or at
 * once. The same drag, availableMoves and inherited additionalDraw fields also drive the
 * available-moves arrows and the collect-all action.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.Toast;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.custom.CustomGameException;
import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.select.BuiltinGameInfo;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.popup.MoveSelectPopup;
import com.telsafen.android.ui.popup.ShowPilePopup;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

public final class GamePlay_Type0 extends GamePlay implements AdditionalDraw {
	/**
	 * Milliseconds passed to postDelayed before a still touch in tap-to-move mode opens the pile
	 * view through ShowAllDelay.
	 */
	private static final int LONG_CLICK_DELAY = 750;

	/**
	 * State of one touch in progress: the piles under the finger, a placeholder card drawn under
	 * the finger, the farthest distance moved, and the current source, target and move variants.
	 * The constructor installs the record as the game's additionalDraw, so it paints over the
	 * table until touch up or cancel clears it.
	 */
	private final class DragData implements AdditionalDraw {
		final Vector<Pile> piles = new Vector<>();
		final Rect rect = new Rect();
		final Vector<MoveVariant> variants = new Vector<>();
		final Paint paint = new Paint();
		final RectF drawRect = new RectF();
		private final CardData cardData;

		Card card;
		int xPos, yPos;
		int xStart, yStart;
		/**
		 * Largest horizontal or vertical distance from the start point seen so far; callers
		 * compare it with TOUCH_AREA / 2 to tell a tap from a drag.
		 */
		int maxDrag;
		Pile sourcePile, targetPile;

		DragData(Vector<Pile> source, int xPos, int yPos, CardData cardData) {
			this.cardData = cardData;
			piles.addAll(source);

			// Rank and suit -1 mean that no source card is chosen yet; setDragPos checks for -1 to
			// know whether the placeholder must be restored.
			card = new Card(-1, -1);
			card.nextOffset = 5;
			card.isOpened = true;

			setPos(xPos, yPos);

			// The start point is taken after setPos, so it is the clamped position and not the raw
			// touch point.
			xStart = this.xPos;
			yStart = this.yPos;
			// setPos above measured against xStart and yStart while they were still 0, so the drag
			// distance is reset here.
			maxDrag = 0;

			additionalDraw = this;
		}

		/**
		 * Clamps the touch point, which is the bottom centre of the card, so the whole card stays
		 * on screen: x stays within half a card width of each side, and y stays at least a card
		 * height below the top. Example: width 100, screen.left 0, x 20 gives xPos 50 and
		 * card.xPos 0.
		 */
		void setPos(int x, int y) {
			int border = cardData.width / 2;
			if (x < screen.left + border) {
				xPos = screen.left + border;
			} else {
				xPos = Math.min(x, screen.right - border);
			}

			if (y < screen.top + cardData.height) {
				yPos = screen.top + cardData.height;
			} else {
				yPos = Math.min(y, screen.bottom);
			}

			card.xPos = xPos - cardData.width / 2;
			card.yPos = yPos - cardData.height;

			rect.set(card.xPos, card.yPos, card.xPos + cardData.width,
					card.yPos + cardData.height);

			// Example: start (100, 200) and position (130, 190) give max(30, 10) = 30, unless an
			// earlier position went farther.
			maxDrag = Math.max(maxDrag, Math.abs(xStart - xPos));
			maxDrag = Math.max(maxDrag, Math.abs(yStart - yPos));
		}

		@Override
		public void additionalDraw(Canvas canvas) {
			if (targetPile != null && sourcePile != null) {
				float borderSize = Theme.CARDS_BORDER.getSize() * activity.getScale();

				paint.reset();
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Theme.CARDS_BORDER_COLOR.getColor());
				paint.setStrokeWidth(borderSize);

				borderSize /= 2;
				drawRect.left = targetPile.cardBounds.left + borderSize;
				drawRect.top = targetPile.cardBounds.top + borderSize;
				drawRect.right = targetPile.cardBounds.right - borderSize;
				drawRect.bottom = targetPile.cardBounds.bottom - borderSize;
				borderSize = cardData.getBorderRadius() - borderSize;
				if (borderSize < 2)
					borderSize = 2;
				canvas.drawRoundRect(drawRect, borderSize, borderSize, paint);
			}

			if (maxDrag >= TOUCH_AREA / 2) {
				card.draw(canvas, cardData);
			}
		}
	}

	/**
	 * One removable run (first card index number, count cards) from one pile, together with every
	 * pile that can take it. The constructor sorts toPiles by descending getAddPriority, so
	 * toPiles[0] is the best target. compareTo orders moves by the priority of that best target,
	 * highest first.
	 */
	private static final class AvailableMove
			implements Comparable<AvailableMove> {
		final Pile fromPile;
		final int number, count;
		final Pile[] toPiles;

		AvailableMove(Pile from, int number, int count, Pile[] piles) {
			fromPile = from;
			this.number = number;
			this.count = count;
			toPiles = piles;

			Arrays.sort(toPiles, (lhs, rhs) -> {
                int leftPriority = lhs.getAddPriority(fromPile, number, count);
                int rightPriority = rhs.getAddPriority(fromPile, number, count);
                return rightPriority - leftPriority;
            });
		}

		@Override
		public int compareTo(AvailableMove another) {
			int leftPriority = toPiles[0].getAddPriority(fromPile, number, count);
			int rightPriority = another.toPiles[0].getAddPriority(another.fromPile,
					another.number, another.count);

			return rightPriority - leftPriority;
		}
	}

	/**
	 * Built by showAvailableMoves and null whenever the moves are not being shown;
	 * currentAvailableMoves indexes into it and is only changed through setCurrentAvailableMoves.
	 */
	private Vector<AvailableMove> availableMoves = null;
	private int currentAvailableMoves;
	private DragData drag;
	private ArrowDrawer arrowDrawer;

	public GamePlay_Type0(PlayPage page, BuiltinGameInfo gameInfo) throws IOException {
		super(page, gameInfo);
	}

	public GamePlay_Type0(PlayPage page, CustomGameFile gameFile)
			throws CustomGameException {
		super(page, gameFile);
	}

	@Override
	public Command[][] getPlayToolbarButtons() {
		// Five rows per table, each adding commands to the row before. With the flag set, the
		// first three rows use the GAME_MOVE_* entries in place of a separate GAME_MENU plus a
		// MOVE_* entry.
		return activity.get(Flag.COMBINE_GAME_AND_MOVES)
				? new Command[][] {
						{Command.UNDO, Command.REDO, Command.GAME_MOVE_MENU, Command.COLLECT, Command.MORE_MENU},
						{Command.UNDO, Command.REDO, Command.GAME_MOVE_NO_A_MENU, Command.AVAILABLE, Command.COLLECT,
								Command.MORE_MENU},
						{Command.UNDO, Command.REDO, Command.GAME_MOVE_NO_AU_MENU, Command.QUICK_UNDO_REDO,
								Command.AVAILABLE, Command.COLLECT, Command.MORE_MENU},
						{Command.UNDO, Command.REDO, Command.GAME_MENU, Command.QUICK_UNDO_REDO, Command.BOOKMARKS_MENU,
								Command.AVAILABLE, Command.COLLECT, Command.MORE_MENU},
						{Command.UNDO, Command.REDO, Command.GAME_MENU, Command.QUICK_UNDO_REDO, Command.SET_BOOKMARK,
								Command.BACK_BOOKMARK, Command.AVAILABLE, Command.COLLECT, Command.MORE_MENU}
                }
				: new Command[][] {
						{Command.UNDO, Command.REDO, Command.GAME_MENU, Command.MOVE_MENU, Command.MORE_MENU},
						{Command.UNDO, Command.REDO, Command.GAME_MENU, Command.MOVE_NO_COLLECT_MENU, Command.COLLECT,
								Command.MORE_MENU},
						{Command.UNDO, Command.REDO, Command.GAME_MENU, Command.MOVE_NO_COLLECT_AVAILABLE_MENU,
								Command.AVAILABLE, Command.COLLECT, Command.MORE_MENU},
						{Command.UNDO, Command.REDO, Command.GAME_MENU, Command.QUICK_UNDO_REDO, Command.BOOKMARKS_MENU,
								Command.AVAILABLE, Command.COLLECT, Command.MORE_MENU},
						{Command.UNDO, Command.REDO, Command.GAME_MENU, Command.QUICK_UNDO_REDO, Command.SET_BOOKMARK,
								Command.BACK_BOOKMARK, Command.AVAILABLE, Command.COLLECT, Command.MORE_MENU}
                };
	}

	@Override
	boolean isEqualSuitAutoplayOption() {
		// The option is offered only for at least 104 cards with two or more foundation groups of
		// exactly four piles, for example two packs laid out on 4 + 4 foundations.
		if (pack.getCardCount() < 104)
			return false;

		int count = 0;
		for (PileGroup group : groups) {
			if (group.isFoundation && group.piles.length == 4) {
				++count;
			}
		}
		return count >= 2;
	}

	@Override
	boolean isTouchDownPile(Pile pile) {
		// A pile reacts to touch down only if it reports at least one removable variant; the
		// variants themselves are thrown away here.
		Vector<MoveVariant> variants = new Vector<>();
		return pile.getAllRemoveVariants(variants);
	}

	@Override
	void touchDownAction(int x, int y, Vector<Pile> piles) {
		CardData cardData = getCardData();
		if (cardData != null) {
			playTakeSound();

			drag = new DragData(piles, x, y, cardData);
			// In tap mode, a touch held still for LONG_CLICK_DELAY opens the pile view instead of
			// waiting for touch up.
			if (isMoveByTapping()) {
				gameView.postDelayed(new ShowAllDelay(drag), GamePlay_Type0.LONG_CLICK_DELAY);
			}

			try {
				setDragPos(x, y);
			} catch (OutOfMemoryError e) {
				drag = null;
				Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	void touchCancel() {
		if (drag != null) {
			drag = null;
			needRedraw();
			resetSelection();
		}
		if (additionalDraw != null) {
			additionalDraw = null;
			needRedraw();
		}
	}

	/**
	 * From the touched piles that are expandable, or that are non-empty and belong to a group not
	 * shown in full, picks the one nearest the touch start and opens its popup. Distance is the
	 * larger of the horizontal and vertical gaps outside cardBounds, and 0 when the point lies
	 * inside. Example: x 50 against left 80, with y inside, gives 30. On a tie the pile seen first
	 * wins. Returns false when no pile qualifies.
	 */
	private boolean expandPile(DragData drag) {
		final int x = drag.xStart;
		final int y = drag.yStart;
		Pile pile = null;
		int distance = 0x7FFFFFFF;

		for (Pile p : drag.piles) {
			if (p.isExpandable || (p.group.visible != Pile.VISIBLE_ALL && p.size() > 0)) {
				int dist = 0;

				if (x < p.cardBounds.left) {
					dist = p.cardBounds.left - x;
				} else if (x > p.cardBounds.right) {
					dist = x - p.cardBounds.right;
				}

				if (y < p.cardBounds.top) {
					dist = Math.max(dist, p.cardBounds.top - y);
				} else if (y > p.cardBounds.bottom) {
					dist = Math.max(dist, y - p.cardBounds.bottom);
				}

				if (pile == null || dist < distance) {
					pile = p;
					distance = dist;
				}
			}
		}

		if (pile != null) {
			pile.unmarkAll();
			needRedraw();
			correctAndRedrawIfNeed();
			ShowPilePopup.show(pile);
			return true;
		}

		return false;
	}

	/**
	 * For every table pile, asks how much it overlaps the dragged card. A pile is only considered
	 * if its overlap beats the best so far; because pass starts at 0, the overlap must be
	 * positive. The first touched pile it accepts cards from becomes the source. The result is the
	 * accepting pile with the largest overlap. setVariants keeps a copy because variants is
	 * refilled by each check.
	 */
	private void setDragPos(int x, int y) {
		if (drag.piles.isEmpty())
			return;

		needRedraw();
		drag.setPos(x, y);

		Vector<MoveVariant> setVariants = new Vector<>();
		Vector<MoveVariant> variants = new Vector<>();
		Pile from = null, to = null;
		int pass = 0;

		for (Pile pile : piles) {
			int percent = pile.getOverlapping(drag.card);
			if (percent <= pass)
				continue;

			boolean find = false;
			for (Pile fromPile : drag.piles) {
				if ((pile != fromPile) &&
						pile.getAllAddVariants(fromPile, variants, true)) {
					setVariants.clear();
					setVariants.addAll(variants);
					find = true;
					from = fromPile;
					break;
				}
			}

			if (find) {
				pass = percent;
				to = pile;
			}
		}

		// No pile accepts anything here: the target is dropped, the source cards are unmarked, and
		// the placeholder is restored if a real card was being shown.
		if (setVariants.isEmpty()) {
			drag.variants.clear();
			drag.targetPile = null;

			if (drag.sourcePile != null) {
				drag.sourcePile.unmarkAll();
				drag.sourcePile = null;
			}
			if ((drag.card.rank != -1) || (drag.card.suit != -1)) {
				drag.card = new Card(-1, -1);
				drag.card.nextOffset = 5;
				drag.card.isOpened = true;

				// The new Card object has no position yet, so setPos is rerun with the current
				// point to place it.
				drag.setPos(drag.xPos, drag.yPos);
			}
		} else {
			// Work is done only when the source or target changes. If only the target changes, the
			// shown card and the marks stay as they are.
			if ((drag.sourcePile != from) || (drag.targetPile != to)) {
				// A new source replaces the marks: the old source is unmarked, the first card of
				// the first variant becomes the dragged image, and the cards of that variant are
				// marked.
				if ((drag.sourcePile == null) || (drag.sourcePile != from)) {
					if (drag.sourcePile != null) {
						drag.sourcePile.unmarkAll();
					}

					drag.sourcePile = from;
					final MoveVariant mv = setVariants.get(0);
					Card card = from.getCard(mv.number);
					if (card != null) {
						if ((card.rank != drag.card.rank) || (card.suit != drag.card.suit)) {
							drag.card = new Card(card);
							drag.card.nextOffset = 5;
							drag.card.isOpened = true;

							drag.setPos(drag.xPos, drag.yPos);
						}
					}

					// Example: mv.number 3 and mv.count 2 mark cards 3 and 4 of the source.
					for (int i = 0; i < mv.count; i++) {
						card = from.getCard(mv.number + i);
						if (card != null) {
							card.isMarked = true;
						}
					}
				}

				drag.targetPile = to;
				drag.variants.clear();
				drag.variants.addAll(setVariants);
			}
		}

		correctAndRedrawIfNeed();
	}

	@Override
	void touchMove(int x, int y) {
		if (drag != null) {
			setDragPos(x, y);
		}
	}

	@Override
	void touchUp(int x, int y) {
		if (drag == null)
			return;
		// The local copy lets this.drag be cleared at once, so touchMove and ShowAllDelay ignore
		// this touch from here on.
		DragData drag = this.drag;
		this.drag = null;

		additionalDraw = null;
		needRedraw();
		resetSelection();

		CardData cardData = getCardData();
		if (cardData == null)
			return;

		// A tap is a release within 700 ms of touch down after moving no more than TOUCH_AREA / 2.
		if ((System.currentTimeMillis() < touchDownTime + 700) &&
				((drag.maxDrag <= TOUCH_AREA / 2))) {
			Pile push = null;
			int number = 0;
			if (isMoveByTapping()) {
				// Finds the topmost card under the point by scanning each pile from its last card
				// down; a null card ends the scan of that pile.
				findPileLoop: for (Pile pile : drag.piles) {
					if (pile.cardBounds.contains(x, y)) {
						for (int i = pile.size() - 1; i >= 0; i--) {
							Card card = pile.getCard(i);
							if (card == null)
								break;
							if (card.isBelong(x, y, cardData)) {
								push = pile;
								number = i;
								break findPileLoop;
							}
						}
					}
				}

				if (push != null && quickMove(push, number)) {
					return;
				} else if (pack.isAvailable() && pack.isAround(x, y)) {
					new Game.PackOpenCardsAction(
							new ResumeMoveAction(true), moves
					).run();
					return;
				}
			} else {
				// Without tap-to-move, a tap on the pack opens cards, and a tap elsewhere tries to
				// expand a pile.
				if (pack.isAvailable() && pack.isAround(x, y)) {
					new Game.PackOpenCardsAction(
							new ResumeMoveAction(true), moves
					).run();
					return;
				} else if (expandPile(drag)) {
					return;
				}
			}
		}

		// A drag that ended on a target runs its only variant directly, or shows a popup when
		// there are several; with zero variants it falls through.
		if (drag.sourcePile != null && drag.targetPile != null) {
			switch (drag.variants.size()) {
			case 0:
				break;

			case 1:
				doVariantAction(drag.sourcePile, drag.targetPile, drag.variants.get(0));
				return;

			default:
				correctAndRedrawIfNeed();
				MoveSelectPopup.show(drag.sourcePile, drag.targetPile, drag.variants);
				return;
			}
		}

		// Catches touches that began and ended at the pack but did not count as a tap, for example
		// because they took longer than 700 ms.
		if (pack.isAvailable() && pack.isAround(x, y) &&
				pack.isAround(drag.xStart, drag.yStart)) {
			new Game.PackOpenCardsAction(new ResumeMoveAction(true), moves).run();
			return;
		}

		// No move was made, so the table is laid out again and the drop sound plays.
		correctAndRedrawIfNeed();
		playDropSound();
	}

	/**
	 * SEQUENTIALLY moves count top cards one by one, COMPLEX plans a route through free piles, and
	 * ONE moves the cards directly. The resume flag is false only when cards leave a foundation
	 * for a non-foundation pile.
	 */
	public void doVariantAction(Pile from, Pile to, MoveVariant mv) {
		switch (mv.type) {
		case SEQUENTIALLY:
			new SequentiallyMovementAction(from, to, mv.count).run();
			break;

		case COMPLEX:
			complexMovement(from, to, mv.count);
			break;

		case ONE:
			ResumeMoveAction resume = new ResumeMoveAction(!from.isFoundation() || to.isFoundation());
			if (mv.count == 1) {
				moveCardAndSave(from, mv.number, to, true, resume);
			} else {
				moveCardsAndSave(from, to, mv.count, resume);
			}
			break;
		}
	}

	private boolean complexMovement(Pile from, Pile to, int count) {
		return complexMovement(from, to, count, true, null);
	}

	/**
	 * Insertion sort of the first count piles by the sum of distances from the source and to the
	 * target, ascending, so the nearest helper piles come first; dist is swapped in step with
	 * piles.
	 */
	private void sortComplexPiles(Pile[] piles, int count, Pile from, Pile to) {
		double[] dist = new double[count];
		for (int i = 0; i < count; i++) {
			dist[i] = from.getDistanceTo(piles[i]) + to.getDistanceTo(piles[i]);
		}

		for (int i = 1; i < count; i++) {
			for (int n = i; n > 0; n--) {
				if (dist[n] < dist[n - 1]) {
					double d = dist[n];
					dist[n] = dist[n - 1];
					dist[n - 1] = d;

					Pile p = piles[n];
					piles[n] = piles[n - 1];
					piles[n - 1] = p;
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Plans moving count cards one at a time as consecutive (source, target) pairs: the upper
	 * count - 1 cards are parked on free piles, the bottom card goes to the target, and the parked
	 * cards follow. Series-type piles can hold a stack of cards; only-one piles hold a single
	 * card. Returns null when there is no free pile or the capacity is too small.
	 */
	private Vector<Pile> createComplexMovementScenario(Pile from, Pile to, int count) {
		Pile[] type1, type2;
		int type1_count = 0, type2_count = 0;

		type1 = new Pile[piles.length];
		type2 = new Pile[piles.length];

		for (Pile pile : piles) {
			if ((pile == from) || (pile == to))
				continue;

			int type = pile.getComplexMovePileType();
			switch (type) {
				case Pile.COMPLEX_TYPE_SERIES:
					type1[type1_count] = pile;
					type1_count++;
					break;

				case Pile.COMPLEX_TYPE_ONLY_ONE:
					type2[type2_count] = pile;
					type2_count++;
					break;
			}
		}

		int free_count = type1_count + type2_count;
		if (free_count == 0)
			return null;

		Vector<Pile> scenario = new Vector<>();
		// Every free pile holds one card. Example: count 3 with free piles A and B gives from→A,
		// from→B, from→to, B→to, A→to.
		if (free_count >= count - 1) {
			//All free piles are used as type 2 piles
			if (type1_count >= 0) {
				// Series piles are appended after the only-one piles, and all of them are then
				// sorted together by distance.
				System.arraycopy(type1, 0, type2, type2_count, type1_count);
			}
			sortComplexPiles(type2, free_count, from, to);

			for (int i = 0; i < count - 1; i++) {
				scenario.add(from);
				scenario.add(type2[i]);
			}

			scenario.add(from);
			scenario.add(to);

			for (int i = count - 2; i >= 0; i--) {
				scenario.add(type2[i]);
				scenario.add(to);
			}

			return scenario;
		}

		//Free pile count < count - 1
		if (type2_count == 0) {
			// No only-one pile exists, so the last series pile is used as one; type1_count is
			// positive here because free_count is.
			type2[0] = type1[type1_count - 1];
			type1_count--;
			type2_count++;
		}

		if (type1_count > 1) {
			sortComplexPiles(type1, type1_count, from, to);
		}
		if (type2_count > 1) {
			sortComplexPiles(type2, type2_count, from, to);
		}

		// Capacity of the layered plan is t2 + sum over i = 1..t1 of (t2 + 1) * i, with t1 and t2
		// the pile counts. Example: t1 2 and t2 1 give 1 + 2 + 4 = 7 parked cards, so up to 8
		// cards move. It stays 0, and the plan fails, unless there were at least two free piles
		// and a series pile remains.
		int max_count = 0;
		if ((free_count >= 2) && (type1_count > 0)) {
			max_count = type2_count;
			for (int i = 1; i <= type1_count; i++) {
				max_count += (type2_count + 1) * i;
			}
		}

		if (max_count < count - 1) {
			//Not enough free piles
			return null;
		}

		// move1 and move2 count the cards parked on each helper pile. empty_count is the number of
		// series piles not yet folded into a later one.
		int[] move1 = new int[type1_count];
		int[] move2 = new int[type2_count];
		int empty_count = type1_count;
		// Each pass parks one card. An empty only-one pile is filled first. Otherwise the card
		// goes to the next empty series pile, and all only-one cards are stacked onto it from the
		// highest index down, which frees them again.
		for (int i = 0; i < count - 1; ) {
			//Move to type2
			boolean do_move = true;
			for (int m = 0; m < type2_count; m++) {
				if (move2[m] == 0) {
					scenario.add(from);
					scenario.add(type2[m]);
					move2[m] = 1;
					do_move = false;
					break;
				}
			}
			if (!do_move) {
				i++;
				continue;
			}

			//Move to type1
			for (int m = 0; m < type1_count; m++) {
				if (move1[m] == 0) {
					scenario.add(from);
					scenario.add(type1[m]);
					move1[m] = 1;
					if (i < count - 1) {
						for (int k = type2_count - 1; k >= 0; k--) {
							scenario.add(type2[k]);
							scenario.add(type1[m]);
							move2[k] = 0;
							move1[m]++;
						}

						// Once the last unfolded series pile is loaded, each earlier series pile
						// is moved onto it, using the only-one piles as temporary space, and its
						// count is added to pile m.
						if ((m == empty_count - 1) && (m > 0)) {
							//Compress type 1 piles
							empty_count--;
							for (int n = empty_count - 1; n >= 0; n--) {
								for (int k = 0; k < type2_count; k++) {
									scenario.add(type1[n]);
									scenario.add(type2[k]);
								}
								scenario.add(type1[n]);
								scenario.add(type1[m]);
								for (int k = type2_count - 1; k >= 0; k--) {
									scenario.add(type2[k]);
									scenario.add(type1[m]);
								}
								move1[m] += move1[n];
								move1[n] = 0;
							}
						}
					}
					break;
				}
			}

			i++;
		}

		// After the bottom card reaches the target, each pass returns one more card. It first
		// takes a loaded only-one pile, highest index first. Otherwise it takes the last loaded
		// series pile: its upper cards are spread over the only-one piles and its bottom card goes
		// to the target. If no pile is loaded, the merged pile at empty_count is split back over
		// the earlier series piles and then unloaded the same way.
		scenario.add(from);
		scenario.add(to);
		for (int i = 0; i < count - 1; i++) {
			int k, j, n;

			for (k = type2_count - 1; k >= 0; k--) {
				if (move2[k] == 0)
					continue;
				scenario.add(type2[k]);
				scenario.add(to);
				move2[k] = 0;
				break;
			}

			if (k < 0) {
				//Move from type1
				for (k = empty_count - 1; k >= 0; k--) {
					if (move1[k] <= 0)
						continue;
					for (n = 0; n < move1[k] - 1; n++) {
						scenario.add(type1[k]);
						scenario.add(type2[n]);
						move2[n] = 1;
					}
					scenario.add(type1[k]);
					scenario.add(to);
					move1[k] = 0;
					break;
				}

				if (k >= 0)
					continue;

				//Compress type1'th piles
				for (k = 0; k < empty_count; k++) {
					for (j = 0; j < type2_count; j++) {
						scenario.add(type1[empty_count]);
						scenario.add(type2[j]);
					}
					scenario.add(type1[empty_count]);
					scenario.add(type1[k]);
					for (n = type2_count - 1; n >= 0; n--) {
						scenario.add(type2[n]);
						scenario.add(type1[k]);
					}
					move1[k] = type2_count + 1;
				}

				for (k = 0; k < type2_count; k++) {
					scenario.add(type1[empty_count]);
					scenario.add(type2[k]);
					move2[k] = 1;
				}

				scenario.add(type1[empty_count]);
				scenario.add(to);
				move1[empty_count] = 0;
			}
		}

		return scenario;
	}

	/**
	 * Returns false and changes nothing when no plan exists. A given next action is chained after
	 * the last card; otherwise the resume flag is true unless the source is a foundation.
	 */
	private boolean complexMovement(Pile from, Pile to, int count, boolean isNewMove, GameAction next) {
		Vector<Pile> scenario = createComplexMovementScenario(from, to, count);
		if (scenario == null)
			return false;
		resetSelection();

		ComplexMovementAction action = (next != null)
				? new ComplexMovementAction(scenario, next)
				: new ComplexMovementAction(scenario, !from.isFoundation());
		action.start(isNewMove);
		return true;
	}

	/**
	 * Plays the same plan without animation. Each moved card is recorded as a one-card move, and
	 * src.size() after the move equals the index the card had.
	 */
	private boolean fastComplexMovement(Pile from, Pile to, int count, boolean isNewMove) {
		Vector<Pile> scenario = createComplexMovementScenario(from, to, count);
		if (scenario == null)
			return false;
		resetSelection();

		if (isNewMove) {
			moves.increaseMoveNumber();
		}
		for (int i = 0, n = scenario.size(); i < n; ) {
			Pile src = scenario.get(i);
			i++;
			Pile trg = scenario.get(i);
			i++;
			Card card = src.moveLastTo(trg);
			if (card != null) {
				moves.addOneCardMove(src, src.size(), trg);
			}
		}

		needCorrect();
		return true;
	}

	@Override
	protected boolean isFinishAutoplay() {
		if (pack.size() > 0)
			return false;

		for (PileGroup group : groups) {
			if (group.isFoundation && (group.addType == Pile.ADD_SERIES_ONLY)) {
				return false;
			}
		}

		int freePiles = 0;
		int cardCount = 0;

		for (PileGroup group : groups) {
			if (!group.isFoundation && group.removeType != Pile.REMOVE_DISABLE) {
				for (Pile pile : group.piles) {
					int size = pile.size();
					if (size == 0) {
						if (pile.getComplexMovePileType() != Pile.COMPLEX_TYPE_DISABLE) {
							freePiles++;
						}
						continue;
					}

					if (size == 1)
						continue;

					cardCount += (size - 1);
				}
			}
		}

		return cardCount > 0 && cardCount <= freePiles;
	}

	@Override
	void collectAll() {
		new CollectAllAction().run();
	}

	@Override
	boolean isAvailablePileMove() {
		Vector<MoveVariant> variants = new Vector<>();
		for (Pile from : piles) {
			if (from.getAllRemoveVariants(variants)) {
				for (MoveVariant mv : variants) {
					if (isValidMoveExists(from, mv.number, mv.count)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	boolean showAvailableMoves() {
		availableMoves = getAvailableMoves();
		if (availableMoves != null) {
			setCurrentAvailableMoves(0);
			additionalDraw = this;
			return super.showAvailableMoves();
		} else {
			showNoAvailableMovesMessage();
			return false;
		}
	}

	private boolean isValidMove(Pile from, int number, int count, Pile to) {
		if (to == from)
			return false;

		// Moving a whole pile into an empty pile of the same group only relocates it, so it does
		// not count unless the game is of carpet type.
		if (from.group == to.group) {
			if (!getGameInfo().isCarpetType() &&
					(from.size() == count) && (to.size() == 0))
				return false;
		}

		return to.isEnableAdd(from, number, count);
	}

	private boolean isValidMoveExists(Pile from, int number, int count) {
		for (Pile to : piles) {
			if (isValidMove(from, number, count, to)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists every removable run of every pile with all its legal targets, or returns null when
	 * there are none. Runs stay in scan order unless the sort flag is set.
	 */
	private Vector<AvailableMove> getAvailableMoves() {
		Vector<AvailableMove> moves = new Vector<>();

		Vector<MoveVariant> fromMoves = new Vector<>();
		Vector<Pile> toPiles = new Vector<>();

		for (Pile from : piles) {
			if (from.getAllRemoveVariants(fromMoves)) {
				for (MoveVariant mv : fromMoves) {
					toPiles.clear();

					for (Pile to : piles) {
						if (isValidMove(from, mv.number, mv.count, to)) {
							toPiles.add(to);
						}
					}

					if (!toPiles.isEmpty()) {
						moves.add(new AvailableMove(from, mv.number, mv.count,
								Utils.pileVectorToArray(toPiles)));
					}
				}
			}
		}

		if (moves.isEmpty()) {
			return null;
		}

		if (activity.get(Flag.SORT_AVAILABLE_MOVES)) {
			Collections.sort(moves);
		}

		return moves;
	}

	private void setCurrentAvailableMoves(int n) {
		// An index outside the list is ignored, so next and previous stop at the ends.
		if ((availableMoves != null) && (n >= 0) && (n < availableMoves.size())) {
			currentAvailableMoves = n;
		}
	}

	@Override
	void availableMovesFinish() {
		availableMoves = null;
		additionalDraw = null;
		super.availableMovesFinish();
	}

	@Override
	boolean hasNextAvailableMoves() {
		return availableMoves != null && currentAvailableMoves < availableMoves.size() - 1;
	}

	@Override
	void nextAvailableMoves() {
		setCurrentAvailableMoves(currentAvailableMoves + 1);
		updateAvailableMoves();
	}

	@Override
	boolean hasPreviousAvailableMoves() {
		return availableMoves != null && currentAvailableMoves > 0;
	}

	@Override
	void previousAvailableMoves() {
		setCurrentAvailableMoves(currentAvailableMoves - 1);
		updateAvailableMoves();
	}

	/**
	 * Plays the move currently shown to its best target. The display is finished first, so the
	 * arrows are gone before the cards move.
	 */
	@Override
	void moveFirstAvailable() {
		int index = currentAvailableMoves;
		if ((availableMoves != null) && (index >= 0) && (index < availableMoves.size()))  {
			AvailableMove move = availableMoves.get(index);

			Pile toPile = move.toPiles[0];
			availableMovesFinish();

			ResumeMoveAction resume = new ResumeMoveAction(!move.fromPile.isFoundation() || toPile.isFoundation());
			if (move.count == 1) {
				moveCardAndSave(move.fromPile, move.number, toPile, true, resume);
			} else {
				moveCardsAndSave(move.fromPile, toPile, move.count, resume);
			}
		}
	}

	/**
	 * Handles a tap on card number. count starts as the cards from the tapped one to the top: for
	 * example, a 5-card pile tapped at index 2 gives 3. If the tapped card can leave alone, only
	 * it moves. A single card that cannot leave returns false. A run that cannot leave as a unit
	 * is routed through a complex or card-by-card move. Otherwise the best direct target is
	 * chosen.
	 */
	private boolean quickMove(Pile source, int number) {
		if ((number < 0) || (number >= source.size()))
			return false;

		int count = source.size() - number;
		boolean nearest = activity.get(Flag.MOVE_TO_NEAREST_PILE);

		Pile target = null;
		if (source.isEnableRemove(number, 1)) {
			count = 1;
		} else if (count == 1) {
			return false;
		} else if (!source.isEnableRemove(number, count)) {
			boolean sequential = false;
			// Starting below -1 lets even a target that would only undo the last move be picked
			// when nothing better exists.
			int priority = -2;
			double distance;

			if (nearest) {
				distance = 1000000;
			} else {
				distance = 0;
			}

			for (Pile pile : piles) {
				if (pile == source) continue;

				if (pile.isEnableComplexAdd(source, count)) {
					int value = pile.getAddPriority(source, number, count);
					if ((target == null) || (priority < value)) {
						target = pile;
						sequential = false;
						priority = value;
					}
				}

				// A card-by-card target is ranked by the priority of moving just the top card.
				if (pile.getSequentiallyAddCount(source) >= count) {
					int value = pile.getAddPriority(source, source.size() - 1, 1);
					if ((target == null) || (priority < value)) {
						target = pile;
						sequential = true;
						if (nearest) {
							distance = source.getDistanceTo(target);
						}
						priority = value;
					} else if (nearest && (priority == value)) {
						if (!pile.isFoundation()) {
							double newDistance = source.getDistanceTo(pile);
							if (newDistance < distance) {
								target = pile;
								sequential = true;
								distance = newDistance;
							}
						}
					}
				}
			}

			if (target != null) {
				if (sequential) {
					new SequentiallyMovementAction(source, target, count).run();
					return true;
				}
				return complexMovement(source, target, count);
			}
			return false;
		}

		double distance;

		if (nearest) {
			distance = 1000000;
		} else {
			distance = 0;
		}

		int priority = -2;
		for (Pile pile : piles) {
			if (pile == source) continue;

			if (pile.isEnableAdd(source, number, count)) {
				int value;
				// A move that would undo the last one gets priority -1, so any ordinary target is
				// preferred over it.
				if (moves.isUndoMove(source, number, count, pile)) {
					value = -1;
				} else {
					value = pile.getAddPriority(source, number, count);
				}

				if ((target == null) || (priority < value)) {
					target = pile;
					if (nearest) {
						distance = source.getDistanceTo(target);
					}
					priority = value;
				} else if (nearest && (priority == value)) {
					if (!pile.isFoundation()) {
						double newDistance = source.getDistanceTo(pile);
						if (newDistance < distance) {
							target = pile;
							distance = newDistance;
						}
					}
				}
			}
		}

		if (target != null) {
			ResumeMoveAction resume = new ResumeMoveAction(!source.isFoundation());
			if (count == 1) {
				moveCardAndSave(source, number, target, true, resume);
			} else {
				moveCardsAndSave(source, target, count, resume);
			}

			return true;
		}

		return false;
	}

	@Override
	boolean isTouchDownPackOpen() {
		return false;
	}

	/**
	 * Opens the pile view after the long-press delay, but only if the same drag is still active
	 * and has not moved TOUCH_AREA / 2 or more. Clearing drag afterwards makes the later touchUp
	 * return at once.
	 */
	private final class ShowAllDelay implements Runnable {
		private final DragData dragData;

		ShowAllDelay(DragData data) {
			dragData = data;
		}

		@Override
		public void run() {
			if ((drag == dragData) &&
					(dragData.maxDrag < TOUCH_AREA / 2) &&
					expandPile(dragData)) {
				drag = null;
			}
		}
	}

	/**
	 * Moves count cards one at a time from the top of the source, so they land on the target in
	 * reversed order. number counts the cards already moved.
	 */
	private class SequentiallyMovementAction implements GameAction {
		private final Pile fromPile, toPile;
		private final int count;
		private int number;

		SequentiallyMovementAction(Pile from, Pile to, int count) {
			fromPile = from;
			toPile = to;
			this.count = count;
			number = 0;
		}

		@Override
		public void fastRun() {
			// number 0 marks the start, so a new move number is opened only once, even if fastRun
			// takes over part-way through run.
			if (number == 0) {
				resetSelection();
				moves.increaseMoveNumber();
			}

			while ((number < count) && (fromPile.size() > 0)) {
				Card card = fromPile.moveLastTo(toPile);
				if (card != null) {
					moves.addOneCardMove(fromPile, fromPile.size(), toPile);
					number++;
				}
			}

			needCorrect();
			fastResumeMove(!fromPile.isFoundation());
		}

		/**
		 * Each call moves one card and passes itself as the follow-up action until the last card,
		 * which resumes the game instead. Only the first card opens a new move. An emptied source
		 * ends the chain early.
		 */
		@Override
		public void run() {
			if (fromPile.size() == 0) {
				new ResumeMoveAction(!fromPile.isFoundation()).run();
				return;
			}

			number++;

			if (number == count) {
				moveCardAndSave(fromPile, fromPile.size() - 1, toPile, false,
						new ResumeMoveAction(!fromPile.isFoundation())
				);
			} else {
				moveCardAndSave(fromPile, fromPile.size() - 1, toPile, number == 1, this);
			}
		}
	}

	/**
	 * Replays a plan from createComplexMovementScenario pair by pair; number is the index of the
	 * next pair's source.
	 */
	private class ComplexMovementAction implements GameAction {
		private final Vector<Pile> scenario;
		private final GameAction nextAction;
		private int number;

		ComplexMovementAction(Vector<Pile> scenario, boolean isNewMove) {
			number = 0;
			this.scenario = scenario;
			nextAction = new ResumeMoveAction(isNewMove);
		}

		ComplexMovementAction(Vector<Pile> scenario, GameAction nextAction) {
			number = 0;
			this.scenario = scenario;
			this.nextAction = nextAction;
		}

		void start(boolean isNewMove) {
			if (isNewMove) {
				moves.increaseMoveNumber();
			}

			run();
		}

		@Override
		public void fastRun() {
			// Continues from the current pair, so an animated replay can be completed at once.
			for (int n = scenario.size(); number < n; ) {
				Pile src = scenario.get(number);
				number++;
				Pile trg = scenario.get(number);
				number++;
				Card card = src.moveLastTo(trg);
				if (card != null) {
					moves.addOneCardMove(src, src.size(), trg);
				}
			}

			needCorrect();
			nextAction.fastRun();
		}

		@Override
		public void run() {
			if (number >= scenario.size())
				return;

			Pile src = scenario.get(number);
			number++;
			Pile trg = scenario.get(number);
			number++;

			// The last pair hands control to nextAction; every earlier pair schedules this action
			// again.
			GameAction action = (number >= scenario.size()) ? nextAction : this;
			int index = src.size() - 1;
			if (moveCard(src, index, trg, trg.size(), action)) {
				moves.addOneCardMove(src, index, trg);
			}
		}
	}

	/**
	 * Collects cards from non-foundation piles onto foundations. In the loops, fromPile is the
	 * foundation that receives and toPile is the pile the cards leave. isNewMove is true only
	 * until the first success, so a whole collection is numbered as one move.
	 */
	private class CollectAllAction implements GameAction {
		private boolean isNewMove;
		private final Vector<MoveVariant> variants;

		CollectAllAction() {
			isNewMove = true;
			variants = new Vector<>();
		}

		private boolean fastFindAndMove(boolean complex) {
			for (Pile fromPile : foundations) {
				for (Pile toPile : notFoundations) {
					if (fromPile.getAllAddVariants(toPile, variants, complex)) {
						for (MoveVariant mv : variants) {
							boolean done;
							switch (mv.type) {
							case COMPLEX:
								if (!complex) continue;
								done = fastComplexMovement(toPile, fromPile, mv.count, isNewMove);
								break;

							case ONE:
								if (mv.count == 1) {
									done = fastMoveCardAndSave(toPile, mv.number, fromPile, isNewMove);
								} else {
									done = fastMoveCardsAndSave(toPile, fromPile, mv.count, isNewMove);
								}
								break;

							default:
								done = false;
								break;
							}

							if (done) {
								isNewMove = false;
								return true;
							}
						}
					}
				}
			}
			return false;
		}

		@Override
		public void fastRun() {
			for (;;) {
				// Plain variants are tried before complex ones in every round.
				boolean done = fastFindAndMove(false) || fastFindAndMove(true);

				// When nothing can reach a foundation but autoplay may finish, the top card of a
				// pile with two or more cards is moved to an empty non-foundation pile, so the
				// card below can be tried in the next round.
				if (!done && isFinishAutoplay()) {
					find_loop:
					for (Pile src : notFoundations) {
						//Пропускаем пустые стопки и стопки, на которые ничего не раскладывается
						int testNum = src.size() - 1;
						if ((testNum <= 0) || (src.group.removeType == Pile.REMOVE_ANY_ONE) ||
								!src.isEnableRemove(testNum, 1))
							continue;

						for (Pile trg : notFoundations) {
							if ((trg != src) && (trg.size() == 0) && trg.isEnableRemoveByOne() &&
									trg.isEnableAdd(src, testNum, 1)
							) {
								if (fastMoveCardAndSave(src, testNum, trg, isNewMove)) {
									isNewMove = false;
									done = true;
									break find_loop;
								}
							}
						}
					}
				}

				//Если ни чего не двигали, то дальше искать некуда - выходим
				if (!done) return;
				//Если удачно сходили, то закончим команду и перечитаем поля
				if (fastResumeMove(false))
					return;
			}
		}

		/**
		 * Passes this action into each resume step that follows a move made by run.
		 */
		private ResumeMoveAction getResumeAction() {
			return new ResumeMoveAction(this, false);
		}

		private boolean findAndMove(boolean complex) {
			for (Pile fromPile : foundations) {
				for (Pile toPile : notFoundations) {
					if (fromPile.getAllAddVariants(toPile, variants, complex)) {
						for (MoveVariant mv : variants) {
							boolean done;
							switch (mv.type) {
							case COMPLEX:
								if (!complex) continue;
								done = complexMovement(toPile, fromPile, mv.count, isNewMove, getResumeAction());
								break;

							case ONE:
								if (mv.count == 1) {
									done = moveCardAndSave(toPile, mv.number, fromPile, isNewMove, getResumeAction());
								} else {
									done = moveCardsAndSave(toPile, fromPile, mv.count, getResumeAction());
								}
								break;

							default:
								done = false;
								break;
							}
							if (done) {
								isNewMove = false;
								return true;
							}
						}
					}
				}
			}
			return false;
		}

		/**
		 * Makes at most one move per call, with the same order of tries as fastRun.
		 */
		@Override
		public void run() {
			boolean done = findAndMove(false) || findAndMove(true);

			if (!done && isFinishAutoplay()) {
				find_loop:
				for (Pile src : notFoundations) {
					//Пропускаем пустые стопки и стопки, на которые ничего не раскладывается
					int testNum = src.size() - 1;
					if ((testNum <= 0) || (src.group.removeType == Pile.REMOVE_ANY_ONE) ||
							!src.isEnableRemove(testNum, 1))
						continue;

					for (Pile trg : notFoundations) {
						if ((trg != src) && (trg.size() == 0) && trg.isEnableRemoveByOne() &&
								trg.isEnableAdd(src, testNum, 1)
						) {
							resetSelection();
							if (moveCardAndSave(src, testNum, trg, isNewMove, getResumeAction())) {
								isNewMove = false;
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draws one arrow from the visible centre of the first card of the shown run to the last card
	 * of each target; only the first arrow, for the best target, is drawn as primary. The arrow
	 * drawer is created on first use with the current scale.
	 */
	@Override
	public void additionalDraw(Canvas canvas) {
		if (availableMoves == null) return;
		if (arrowDrawer == null) {
			arrowDrawer = new ArrowDrawer(activity.getScale());
		}

		AvailableMove move = availableMoves.get(currentAvailableMoves);
		Card card = move.fromPile.getCard(move.number);
		CardData cardData = getCardData();
		if (card == null || cardData == null) return;

		int startX = card.getVisibleCenterX(cardData);
		int startY = card.getVisibleCenterY(cardData);
		boolean primary = true;

		for (Pile pile : move.toPiles) {
			int endX = pile.getLastCardCenterX(cardData);
			int endY = pile.getLastCardCenterY(cardData);
			arrowDrawer.draw(canvas, startX, startY, endX, endY, primary);
			primary = false;
		}
	}
}
