/*
 * Runs the interactive play of a solitaire game on top of the shared Game logic. It handles
 * touches and toolbar commands, starts, restarts and redeals, keeps the game clock, records moves
 * in a MoveMemory, and saves or restores the table as a bit stream. A touch passes
 * isTouchEventEnabled, then touchDown ranks nearby piles for the subclass. Moves made through the
 * *AndSave methods are recorded, and a ResumeMoveAction then opens cards, fills empty piles,
 * checks for victory or dead end and autoplays to foundations. startTime, currentTime and
 * isTimePause are shared by pause, resume, storage and the on-screen clock.
 */
package com.telsafen.android.solitaires;

import static com.telsafen.android.solitaires.Command.*;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.telsafen.android.custom.CustomGame;
import com.telsafen.android.custom.CustomGameException;
import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.select.BuiltinGameInfo;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.storage.GameState;
import com.telsafen.android.storage.LostGame;
import com.telsafen.android.ui.CustomizationPage;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.NoMovesLeftMenu;
import com.telsafen.android.ui.Question;
import com.telsafen.android.ui.StatisticsView;
import com.telsafen.android.ui.SwipeGesture;
import com.telsafen.android.ui.SwipeGestureHandler;
import com.telsafen.android.ui.Toolbar;
import com.telsafen.android.ui.popup.BookmarkSelectPopup;
import com.telsafen.android.ui.popup.ToolbarMenuPopup;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

public abstract class GamePlay extends Game implements Toolbar.TouchEventEnabled {
	/**
	 * Value the base getNumberOfLeftShuffles reports when shuffles are not counted.
	 */
	static final int UNLIMITED_SHUFFLE = Integer.MAX_VALUE;

	/**
	 * The only toolbar row shown while available-moves mode is active; it replaces the play rows
	 * until availableMovesFinish puts them back.
	 */
	private static final Command[][] AVAILABLE_TOOLBAR_BUTTONS =  {{Command.AVAILABLE_BACK, Command.AVAILABLE_MOVE,
						Command.AVAILABLE_PREV, Command.AVAILABLE_NEXT}};


	/**
	 * isAvailableMovesMode is true from showAvailableMoves until availableMovesFinish.
	 * isStoreVictoryState lets store() save a won table instead of passing null.
	 */
	private boolean isAvailableMovesMode = false, isStoreVictoryState;
	/**
	 * Bit record of a custom game's starting pack, redeals, shuffles and moves, written later as
	 * that game's demo; null when no demo is being recorded.
	 */
	private BitStack demo = null;

	private final PlayPage gamePage;

	long touchDownTime;
	/**
	 * While the clock runs, elapsed time is now minus startTime; while paused, currentTime holds
	 * the elapsed milliseconds and startTime is rebuilt from it on resume.
	 */
	private long startTime, currentTime;
	private int gameNumber, customization;
	private boolean isTimePause = true, isFixedFoundationSuit, isGameStarted;

	/**
	 * Self-rescheduling clock tick that stops on its own once isTimePause is set, because it then
	 * neither updates the page nor posts itself again.
	 */
	private final Runnable gameTimeRunnable = new Runnable() {
		public void run() {

			if (!isTimePause) {
				// The bracketed counter shows the redeals left when redeal is enabled, otherwise
				// the shuffles left when they are limited, otherwise nothing.
				final String counter = isEnableRedeal()?
						String.format(Locale.getDefault(),"[ %d ]",getRedealCount() - redealCurrent):
						(isEnableShuffle() && !isUnlimitedShuffle()? String.format(Locale.getDefault(),"[ %d ]", getNumberOfLeftShuffles()):
						null);
				int time = (int) ((System.currentTimeMillis() - startTime) / 1000);
				gamePage.setTimer(time, counter);

				// Waits only until the next whole elapsed second, so ticks stay aligned: at 2350
				// ms elapsed the delay is 1000 - 350 = 650 ms.
				long delay = 1000 - (System.currentTimeMillis() - startTime) % 1000;
				gamePage.postDelayed(gameTimeRunnable, delay);
			}
		}
	};

	public final MoveMemory moves;

	private final SwipeGestureHandler swipeGestureHandler;

	private final Vector<Rect> exclusionRect = new Vector<>();
	private boolean isSetExclusionRect = false;

	/**
	 * restoreState runs last because loadState needs moves and the swipe handler already built;
	 * startTime is set first so the clock has a base when no saved state exists.
	 */
	GamePlay(PlayPage page, BuiltinGameInfo game) throws IOException {
		super(page.activity, page.gameView, game);
		gamePage = page;
		swipeGestureHandler = new SwipeGestureHandler(this,page.activity.getScale());
		customization = game.getCustomization();
		startTime = System.currentTimeMillis();
		moves = new MoveMemory(this);
		restoreState();
	}

	public GamePlay(PlayPage page, CustomGameFile game) throws CustomGameException {
		super(page.activity, page.gameView, game);
		gamePage = page;
		swipeGestureHandler = new SwipeGestureHandler(this,page.activity.getScale());
		startTime = System.currentTimeMillis();
		moves = new MoveMemory(this);
		restoreState();
	}

	/**
	 * Loads any saved table for this game ID; a failed load is only printed, leaving the freshly
	 * built game as it is.
	 */
	private void restoreState() {
		try {
			GameState state = getStorage().loadState(getGameID());
			if (state != null) {
				loadState(state, state.Version);
				// Shifts startTime back by the saved elapsed time so the clock continues, e.g. a
				// saved currentTime of 65000 ms resumes at 1:05.
				startTime = System.currentTimeMillis() - currentTime;
			}
		} catch (Exception | OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initToolbar(Toolbar toolbar) {
		toolbar.setTouchEventEnabled(this);
		gamePage.setToolbarButtons(getPlayToolbarButtons(), swipeGestureHandler);
		updateToolbar();
	}

	/**
	 * Skipped in available-moves mode, where the toolbar shows AVAILABLE_TOOLBAR_BUTTONS and must
	 * not be replaced until that mode ends.
	 */
	void updateToolbarButtons() {
		if (!isAvailableMovesMode) {
			gamePage.setToolbarButtons(getPlayToolbarButtons(), swipeGestureHandler);
			updateToolbar();
		}
	}

	/**
	 * Each array offers four alternative layouts of five to eight commands. The
	 * COMBINE_GAME_AND_MOVES flag selects the set whose game menus also hold the move commands.
	 */
	public Command[][] getPlayToolbarButtons() {
		if (activity.get(Flag.COMBINE_GAME_AND_MOVES)) {
			return new Command[][]{
					{UNDO, REDO, GAME_MOVE_NO_A_MENU, AVAILABLE, MORE_MENU},
					{UNDO, REDO, GAME_MOVE_NO_AU_MENU, QUICK_UNDO_REDO, AVAILABLE, MORE_MENU},
					{UNDO, REDO, GAME_MENU, QUICK_UNDO_REDO, BOOKMARKS_MENU, AVAILABLE, MORE_MENU},
					{UNDO, REDO, GAME_MENU, QUICK_UNDO_REDO, SET_BOOKMARK, BACK_BOOKMARK, AVAILABLE, MORE_MENU}
			};
		} else {
			return new Command[][]{
					{UNDO, REDO, GAME_MENU, MOVE_MENU, MORE_MENU},
					{UNDO, REDO, GAME_MENU, MOVE_NO_COLLECT_AVAILABLE_MENU, AVAILABLE, MORE_MENU},
					{UNDO, REDO, GAME_MENU, QUICK_UNDO_REDO, BOOKMARKS_MENU, AVAILABLE, MORE_MENU},
					{UNDO, REDO, GAME_MENU, QUICK_UNDO_REDO, SET_BOOKMARK, BACK_BOOKMARK, AVAILABLE, MORE_MENU}
			};
		}
	}

	/**
	 * Finishes any running animation and stops the clock first, so the stored cards and
	 * currentTime are final.
	 */
	void store() {
		fastFinishAnimation();
		pauseTime(true);

		// Nothing is stored while a deal is in progress.
		if (!isDeal()) {
			String state = null;
			// A won game stores null unless setStoreVictoryState(true) was called. A failed
			// serialization also leaves state null instead of saving a partial stream.
			if (!isVictory() || isStoreVictoryState) {
				try {
					BitStack bitStack = new BitStack();
					storeState(bitStack);
					state = bitStack.toString();
				} catch (OutOfMemoryError | Exception e) {
					e.printStackTrace();
				}
			}
			getStorage().storeState(getGameID(), state);
		}
	}

	@Override
	public boolean isTouchEventEnabled() {
  	// During an animation, a tap finishes it at once unless NOT_TERMINATE_ANIMATION_BY_TAP is set.
  	// The tap itself is always swallowed, so the touch never acts on a half-moved table.
  	if (!isAvailableMovesMode && isAnimationNow()) {
  		 if (!activity.get(Flag.NOT_TERMINATE_ANIMATION_BY_TAP) && fastFinishAnimation()) {
				 correctAndRedrawIfNeed();
			 }
			 return false;
		}

		// A tap during the deal redeals the same start pack without animation, which skips to the
		// dealt position.
		if (isDeal()) {
  		restart(false);
  		return false;
		}
  	return true;
	}

	/**
	 * Restarts the clock from the stored elapsed time. It also reads FIXED_FOUNDATION_SUIT here,
	 * so a change to that setting takes effect on the next resume.
	 */
	public void resumeTime() {
		if (isTimePause) {
			activity.setKeepScreenOn(true);
			startTime = System.currentTimeMillis() - currentTime;
			isTimePause = false;
			isFixedFoundationSuit = activity.get(Flag.FIXED_FOUNDATION_SUIT);
			gameTimeRunnable.run();
		}
	}

	/**
	 * allowKeepOn false keeps the screen-on request, for callers that resume the clock right away
	 * after a deal or show statistics.
	 */
	private void pauseTime(boolean allowKeepOn) {
		if (!isTimePause) {
			if (allowKeepOn)
				activity.resetKeepScreenOn();
			isTimePause = true;
			currentTime = System.currentTimeMillis() - startTime;
		}
	}

	/**
	 * newMove true starts a new move number. False adds this card to the current move, so several
	 * card steps undo as one.
	 */
	boolean moveCardAndSave(Pile src, int index, Pile dst, boolean newMove, GameAction onFinish) {
		if (moveCard(src, index, dst, dst.size(), onFinish)) {
			if (newMove) {
				resetSelection();
				moves.increaseMoveNumber();
			}
			moves.addOneCardMove(src, index, dst);
			return true;
		}
		return false;
	}

	/**
	 * A single card goes through moveCardAndSave with the top index. Longer series always start a
	 * new move.
	 */
	boolean moveCardsAndSave(Pile src, Pile dst, int size, GameAction onFinish) {
		if (size == 1)
			return moveCardAndSave(src, src.size() - 1, dst, true, onFinish);

		resetSelection();

		if (moveCards(src, dst, size, onFinish)) {
			moves.increaseMoveNumber();
			moves.addSeriesCardMove(src, dst, size);
			return true;
		}
		return false;
	}

	/**
	 * Moves without animation and marks the table for correction and redraw. It returns false when
	 * src has no card at index.
	 */
	boolean fastMoveCardAndSave(Pile src, int index, Pile dst, boolean newMove) {
		Card card = src.remove(index);
		if (card == null)
			return false;

	 	dst.append(card);
		resetSelection();

		if (newMove)
			moves.increaseMoveNumber();

		moves.addOneCardMove(src, index, dst);
		needCorrect();
		needRedraw();

		return true;
	}

	boolean fastMoveCardsAndSave(Pile src, Pile dst, int size, boolean newMove) {
		if (size == 1)
			return fastMoveCardAndSave(src, src.size() - 1, dst, newMove);

		// The move is recorded with the number of cards actually removed, which can differ from
		// size when src holds fewer.
		CardList list = src.removeLast(size);
		if (list.size() == 0)
			return false;

		dst.append(list);

		if (newMove)
			moves.increaseMoveNumber();

		moves.addSeriesCardMove(src, dst, list.size());
		needCorrect();
		needRedraw();

		return true;
	}

	void hideStatisticsView() {
		StatisticsView statisticsView = getStatisticsView();
		if (statisticsView != null)
			statisticsView.hide(false);
	}

	/**
	 * Starts a new deal: it clears move history and shuffle count and takes the game number from
	 * storage. The clock restarts from zero and resumes in dealFinish once the deal ends.
	 */
	public void start() {
		if (isAvailableMovesMode)
			availableMovesFinish();

		hideStatisticsView();
		resetSelection();
		moves.reset();
		resetShuffleCounter();
		customization = gameInfo.getCustomization();
		gamePage.title.setTitle(getGameName());
		pauseTime(false);
		currentTime = 0;
		startTime = System.currentTimeMillis();
		activity.setKeepScreenOn(true);
		// The returned number is kept as gameNumber, which storeState saves with the table.
		gameNumber = dealStart(getStorage().getNextGameNumber(getGameID()), isDealAnimation(), new DealFinishAction(false));
	}

	/**
	 * Counts the current game as lost before dealing a new one.
	 */
	public void startAfterDeadEnd() {
		getStorage().lose(this);
		start();
	}

	private void startCommand() {
		// Only a started, unwon game counts as a loss, and only that case asks for confirmation.
		if (isStarted() && !isVictory()) {
			if (activity.get(Flag.DONT_ASK_START)) {
				getStorage().lose(this);
				start();
			} else
				Question.show(activity, R.string.start_question, Flag.DONT_ASK_START,
						new StartYesListener());
		} else
			start();
	}

	public void restart() {
		restart(isDealAnimation());
	}

	/**
	 * Unlike start, this re-deals the same start pack and keeps currentTime, so the clock
	 * continues from its elapsed value once dealFinish resumes it.
	 */
	private void restart(boolean animation) {
		if (isAvailableMovesMode)
			availableMovesFinish();
		hideStatisticsView();
		resetSelection();
		moves.reset();
		resetShuffleCounter();
		customization = gameInfo.getCustomization();
		gamePage.title.setTitle(getGameName());
		pauseTime(false);
		activity.setKeepScreenOn(true);
		dealStart(pack.getStartPack(), animation, new DealFinishAction(false));
	}

	private void restartCommand() {
		if (activity.get(Flag.DONT_ASK_RESTART))
			restart();
		else
			Question.show(activity, R.string.restart_question, Flag.DONT_ASK_RESTART,
					button -> {
                        if (button == 0)
                            restart();
                    });
	}

	/**
	 * Returns false when the pack rejects the saved start pack. Otherwise it tells storage to
	 * restart that lost game, zeroes the clock and redeals it.
	 */
	public boolean restartLostGame(LostGame game) {
		if (isAvailableMovesMode)
			availableMovesFinish();

		if (pack.setStartPack(game.startPack)) {
			getStorage().restartLastLostGame(getGameID(), game.prevSeries);
			currentTime = 0;
			startTime = System.currentTimeMillis();
			restart();
			return true;
		}
		return false;
	}

	public void restartLastLostGame() {
		if (isAvailableMovesMode)
			availableMovesFinish();

		// Index 0 loads the most recent lost game. If it is missing or unusable, a fresh game
		// starts instead.
		LostGame game = LostGame.load(activity, getGameID(), 0);
		if (game == null || !restartLostGame(game)) {
			getStorage().restartLastLostGame(getGameID(), 0);
			start();
		}
	}

	private void redeal() {
		if (isAvailableMovesMode)
			availableMovesFinish();

		hideStatisticsView();
		resetSelection();

		// Moves are written to the demo before moves.reset() clears them, so the recording keeps
		// the moves made before the redeal.
		if (demo != null)
			moves.getDemo(demo, isUseCardSeries(), isStoreCardNumber());

		moves.reset();
		pauseTime(false);

		activity.setKeepScreenOn(true);
		redealStart(isDealAnimation(), null, new DealFinishAction(true));
	}

  /**
   * Redeal is allowed either by the game itself or by the TWO_REDEAL customization.
   */
  private boolean isEnableRedeal() {
		return isEnableRedeal || (customization & Customization.TWO_REDEAL.MASK) != 0;
	}

	/**
	 * TWO_REDEAL raises the limit to at least 2: redealCount 0 gives 2, while 3 stays 3.
	 */
	private int getRedealCount() {
		 return ((customization & Customization.TWO_REDEAL.MASK) != 0) && (redealCount < 2)
				 ? 2 : redealCount;
	}

	/**
	 * Checks redeal is enabled and not used up before asking. redealCurrent counts redeals already
	 * made.
	 */
	private void redealCommand() {
		if (isEnableRedeal()) {
			if (redealCurrent < getRedealCount()) {
				if (activity.get(Flag.DONT_ASK_REDEAL))
					redeal();
				else
					Question.show(activity, R.string.redeal_question, Flag.DONT_ASK_REDEAL,
							new RedealYesListener());
			} else
				Dialog.showMessage(activity, R.string.no_more_redeal);
		} else
			Dialog.showMessage(activity, R.string.disable_redeal);
	}

	private class StartYesListener implements Dialog.OnButtonClickListener {
		@Override
		public void onDialogButtonClicked(int button) {
			if (button == 0)
				startAfterDeadEnd();
		}
	}

	private class RedealYesListener implements Dialog.OnButtonClickListener {
		@Override
		public void onDialogButtonClicked(int button) {
			if (button == 0)
				redeal();
		}
	}

	/**
	 * Completion action for deals and redeals. It marks the game started, sets up the demo and
	 * clock, then resumes play so opened cards, fills and autoplay run.
	 */
	private class DealFinishAction implements GameAction {
		private final boolean isRedealAction;

		DealFinishAction(boolean isRedeal) {
			isRedealAction = isRedeal;
		}

		@Override
		public void run() {
			dealFinish(isRedealAction);
			(new ResumeMoveAction(true)).run();
		}

		@Override
		public void fastRun() {
			dealFinish(isRedealAction);
			(new ResumeMoveAction(true)).fastRun();
		}
	}

	/**
	 * The nearest pile is first in the list passed to touchDownAction. A tap on the pack, or near
	 * it when no pile is hit, may instead open stock cards when isTouchDownPackOpen allows it.
	 */
	@Override
	final boolean touchDown(int x, int y) {
		gamePage.resetBackKeyTime();

		if (isAvailableMovesMode)
			availableMovesFinish();

		if (!isTouchEventEnabled())
			return false;

		if (pack.isAvailable() && isTouchDownPackOpen()) {
			if (pack.isBelong(x,y)) {
				resetSelection();
				(new PackOpenCardsAction(new ResumeMoveAction(true), moves)).run();
				return true;
			}
		}

		// Recorded only after the pack-open checks, so a tap that opens the pack leaves
		// touchDownTime unchanged.
		touchDownTime = System.currentTimeMillis();

		Vector<Pile> vect = new Vector<>(5);
		// The first pile whose area holds the point is placed at the head; its slot in distance
		// keeps the default 0.
		for (Pile p : piles) {
  		if (p.isBelong(x, y) && isTouchDownPile(p)) {
  			vect.add(p);
  			break;
		  }
		}

		if (vect.isEmpty() && isTouchDownPackOpen() && pack.isAround(x, y)) {
			resetSelection();
			(new PackOpenCardsAction(new ResumeMoveAction(true), moves)).run();
			return true;
		}

		// The parallel distances of vect, kept in ascending order.
		int[] distance = new int[piles.length];
		for (Pile pile : piles) {
			if (isTouchDownPile(pile)) {
				// Distance is the larger of the horizontal and vertical gaps outside cardBounds,
				// and 0 inside. A point 10 px left of and 4 px above a pile gives 10.
				int m = 0;
				if (x < pile.cardBounds.left)
					m = pile.cardBounds.left - x;
				else if (x >= pile.cardBounds.right)
					m = x - pile.cardBounds.right;

				if (y < pile.cardBounds.top)
					m = Math.max(m, pile.cardBounds.top - y);
				else if (y >= pile.cardBounds.bottom)
					m = Math.max(m, y - pile.cardBounds.bottom);

				// Insertion sort: the pile goes before the first entry with a larger distance, and
				// ties keep earlier piles first. With distances [0, 7], m = 3 gives [0, 3, 7].
				if (m < TOUCH_AREA) {
					int i;
					for (i = 0; i < vect.size(); i++) {
						if (distance[i] > m)
							break;
					}
					if (i < vect.size()) {
						vect.insertElementAt(pile, i);
						System.arraycopy(distance, i, distance, (i + 1),
								(vect.size() - i - 1));
					} else
						vect.add(pile);
					distance[i] = m;
				}
			}
		}

		// With no pile nearby, a touch around the pack still goes to touchDownAction when touching
		// does not open the pack.
		if (!vect.isEmpty() || (!isTouchDownPackOpen() && pack.isAround(x, y))) {
			touchDownAction(x, y, vect);
			return true;
		}

		return false;
	}

	abstract void touchDownAction(int x, int y, Vector<Pile> piles);

	abstract boolean isTouchDownPackOpen();

	abstract boolean isTouchDownPile(Pile pile);

  /**
   * Returns true when play has stopped. A win stops the clock, records the win in whole seconds,
   * saves any demo and shows the victory view. A dead end offers a redeal if one is left,
   * otherwise the no-moves menu.
   */
  boolean isVictoryOrDeadEnd() {
  	if (isVictory()) {
      pauseTime(true);
      getStorage().win(this, (int) (currentTime / 1000));
      correctAndRedrawIfNeed();
      createDemo();
  		StatisticsView view = getStatisticsView();
      if (view != null)
      	view.showVictory(this, false);
      return true;
		}

  	if (!isAvailablePileMove() && !pack.isAvailableMove()) {
  		correctAndRedrawIfNeed();
      if (isEnableRedeal() && (redealCurrent < getRedealCount()))
        Dialog.showQuestion(activity, R.string.no_moves_redeal_question, new RedealYesListener());
      else
        NoMovesLeftMenu.show(this, R.string.no_moves_left);
      return true;
		}

  	return false;
	}

	/**
	 * Fills the first empty pile of an auto-fill group with the top card of the first pile in a
	 * source group that allows the move. It moves at most one card per call, into the current move
	 * number, and returns whether it moved one.
	 */
	boolean autoFillEmptyPile(GameAction onFinish) {
		for (PileGroup group : groups) {
			if (group.isAddEmptyAuto) {
				for (Pile empty : group.piles) {
					if (empty.size() > 0)
						continue;

					for (PileGroup src : groups) {
						if (src.isEmptySource) {
							for (Pile pile : src.piles) {
								int index = pile.size() - 1;
								if ((pile != empty) && (index >= 0) &&
										pile.isEnableRemove(index, 1) && empty.isEnableAdd(pile, index, 1)) {

									// With onFinish, the card is animated and onFinish runs
									// afterwards. Without it, the card moves at once and the
									// caller repeats the call until it returns false.
									if (onFinish != null) {
										if (moveCard(pile, index, empty, empty.size(), onFinish)) {
											moves.addOneCardMove(pile, index, empty);
											return true;
										}
									} else {
										if (pile.moveLastTo(empty) != null) {
											moves.addOneCardMove(pile, index, empty);
											needRedraw();
											return true;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Non-animated version of ResumeMoveAction, repeated until a pass changes nothing. It returns
	 * true when a victory or dead end was found.
	 */
	boolean fastResumeMove(boolean collect) {
	  boolean auto = true, iterate = true;
		while (iterate) {
			iterate = false;

			for (Pile p : piles) {
				if (p.openLastCard(moves)) {
					needRedraw();
				}
			}

			// Empty-pile filling is skipped when gameType is 1. Any fill forces another pass,
			// because it may expose cards to open.
			if (gameType != 1) {
				while (autoFillEmptyPile(null))
					iterate = true;
			}

			if (!iterate) {
				if (isVictoryOrDeadEnd())
					return true;

				// Only the first autoplay step passes true as its new-move flag; later steps pass
				// false. Each step restarts the outer loop, so cards are opened and the end is
				// checked again.
				if (collect) {
					boolean done = false;
					// With FIXED_FOUNDATION_SUIT set, the fixed-suit autoplay is tried first. The
					// general autoplay runs only if that did nothing.
					if (isFixedFoundationSuit) {
						for (PileGroup group : groups) {
							if (group.isFoundation && group.autoplay(moves, null, auto, true)) {
								auto = false;
								done = true;
								iterate = true;
								break;
							}
						}
					}

					if (!done) {
						for (PileGroup group : groups) {
							if (group.isFoundation && group.autoplay(moves, null, auto, false)) {
								auto = false;
								iterate = true;
								break;
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Continues play after a move. It passes itself to animated fills and autoplay, so each
	 * animation's end calls run() again; the chain ends when nothing is left to move.
	 */
	class ResumeMoveAction implements GameAction {
		private boolean isNewMove = true;
		private final boolean isCollect;
		private final GameAction nextAction;

		ResumeMoveAction(GameAction next, boolean collect) {
			nextAction = next;
			// Collecting stays off when the autoplay type is 0 or less, whatever the caller asks.
			isCollect = collect & (getAutoplayType() > 0);
		}

		ResumeMoveAction(boolean collect) {
			nextAction = null;
			isCollect = collect & (getAutoplayType() > 0);
		}

		@Override
		public void run() {
			for (Pile p : piles) {
				if (p.openLastCard(moves))
					needRedraw();
			}

			if (gameType != 1) {
				// Returns to wait for the fill animation, which calls run() again when it
				// finishes.
				if (autoFillEmptyPile(this))
					return;
			}

			if (isVictoryOrDeadEnd())
				return;

			if (isCollect) {
				if (isFixedFoundationSuit) {
					for (PileGroup group : groups) {
						if (group.isFoundation && group.autoplay(moves, this, isNewMove, true)) {
							// Later steps of this chain are passed false, after the first autoplay
							// has started the new move.
							isNewMove = false;
							return;
						}
					}
				}

				for (PileGroup group : groups) {
					if (group.isFoundation && group.autoplay(moves, this, isNewMove, false)) {
						isNewMove = false;
						return;
					}
				}

				// When autoplay has nothing more and isFinishAutoplay allows it, the rest is
				// collected.
				if (isFinishAutoplay())
					collectAll();
			}

			// Only when the chain is done does it go on to nextAction, or to the cards settings
			// hint when there is none.
			if (nextAction != null)
				nextAction.run();
			else
				gamePage.showCardsSettings();
		}

		@Override
		public void fastRun() {
			// When the game ended, nextAction is skipped and the page goes straight to the cards
			// settings hint.
			if (!fastResumeMove(isCollect)) {
    		if (nextAction != null) {
					nextAction.fastRun();
					return;
				}
			}

			gamePage.showCardsSettings();
		}

	}

	/**
	 * Writes the table under cardSync so cards cannot change while it is read. loadState must read
	 * the same fields in the same order and widths.
	 */
	public final void storeState(BitStack out) {
		synchronized (cardSync) {
			out.add(gameNumber, 31);
			out.add((int) currentTime, 10, 30);

			// Presence flags come before the redeal and shuffle counters, so a later load does not
			// depend on the game's settings at that time.
			if (isEnableRedeal()) {
				out.add(true);
				out.add(redealCurrent, 4);
			} else
				out.add(false);

			if (isEnableShuffle() && !isUnlimitedShuffle()) {
				out.add(true);
				out.add(getNumberOfLeftShuffles(), 5, 24);
			} else
				out.add(false);

			pack.storeState(out);

			for (Pile pile:piles)
				pile.storeState(out);

			if (gameType == 1)
				trash.storeState(out);

      moves.store(out);

			// Trailing fields, always written as zeros
			out.add(false);
	    out.add(0,7);
			out.add(0,1);
		}
	}

	/**
	 * version selects older layouts. Before 2 there is no game number. Before 4 there are no
	 * presence flags, and the counters are read only if the current settings enable them.
	 */
	public final void loadState(BitStack in, int version) {
		if (version >= 2)
			gameNumber = in.getInt(31);

		currentTime = in.getInt(10, 30);

		if (version >= 4) {
			if (in.getFlag())
				redealCurrent = in.getInt(4);
		} else if (isEnableRedeal())
			redealCurrent = in.getInt(4);

		if (version >= 4) {
			if (in.getFlag())
				setNumberOfLeftShuffles(in.getInt(5, 24));
		} else if (isEnableShuffle() && !isUnlimitedShuffle())
			setNumberOfLeftShuffles(in.getInt(5, 24));

		pack.loadState(in);

		for (Pile pile:piles)
			pile.loadState(in, pack);

		if (gameType == 1)
			trash.loadState(in, pack);

		moves.load(in, version);

		// Runs after every pile is loaded, then marks the game started so storing and leaving
		// count it as played.
		for (Pile pile:piles)
			pile.correctEmptyCard();

		setStartedFlag();
	}

	private void dealFinish(boolean fromRedeal) {
		setStartedFlag();

		// Forced to paused so resumeTime always restarts the clock and its tick, even if it was
		// never running.
		isTimePause = true;

		if (!fromRedeal) {
			demo = null;

			// For a custom game without a saved demo, a new recording starts with the start pack.
			// Each byte gives a 2-bit suit from bits 4 and 5 and a 4-bit rank from the low nibble,
			// so 0x23 is written as suit 2, rank 3.
			if (gameInfo instanceof CustomGameFile) {
				CustomGameFile playInfo = (CustomGameFile) gameInfo;
				try {
					CustomGame game = playInfo.getGame(activity);
					if (!game.hasDemo()) {
						byte[] start = pack.getStartPack();
						demo = new BitStack();
						for (int i = 0; i < pack.getMaxSize(); i++) {
							demo.add((start[i] >> 4) & 3, 2);
							demo.add(start[i] & 0x0F, 4);
						}
					}
				} catch (CustomGameException e) {
					e.printStackTrace();
				}
			}
		}

		resumeTime();
	}

	/**
	 * Appends the redealt pack to the demo recording, each card as a 2-bit suit and a 4-bit rank,
	 * after an 8-bit card count.
	 */
	protected void Redeal_DealCardFinish() {
		if (demo != null) {
			demo.add(true);
			demo.add(2, 2);
			demo.add(pack.size(), 8);
			for (Card card:pack) {
				demo.add(card.suit, 2);
				demo.add(card.rank, 4);
			}
		}
	}

	/**
	 * On victory, the recorded moves are appended and the finished demo is saved into the custom
	 * game. It is saved only if the recording is not empty.
	 */
	private void createDemo() {
		if (demo != null) {
			if (gameInfo instanceof CustomGameFile) {
				CustomGameFile playInfo = (CustomGameFile) gameInfo;
				try {
					CustomGame game = playInfo.getGame(activity);
					moves.getDemo(demo, isUseCardSeries(), isStoreCardNumber());
					if (!demo.isEmpty()) {
						demo.add(7, 3);
						game.setDemo(demo.toString());
						game.save(activity.customGames);
					}
				} catch (CustomGameException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Switches to browsing available moves: the navigation toolbar replaces the play toolbar until
	 * availableMovesFinish.
	 */
	boolean showAvailableMoves() {
		isAvailableMovesMode = true;
		gamePage.setToolbarButtons(AVAILABLE_TOOLBAR_BUTTONS);
		updateAvailableMoves();
		gamePage.updateToolbar();
		return true;
	}

	abstract void moveFirstAvailable();

	abstract void previousAvailableMoves();

	abstract void nextAvailableMoves();

	abstract boolean hasPreviousAvailableMoves();

	abstract boolean hasNextAvailableMoves();

	void updateAvailableMoves() {
		Toolbar toolbar = gamePage.getToolbar();
  	// The move button is disabled when gameType is 2. Previous and next follow the subclass's
  	// position in its list of available moves.
  	toolbar.setEnabled(Command.AVAILABLE_MOVE, gameType != 2);
		toolbar.setEnabled(Command.AVAILABLE_PREV, hasPreviousAvailableMoves());
		toolbar.setEnabled(Command.AVAILABLE_NEXT, hasNextAvailableMoves());
		gameView.invalidate();
		gamePage.updateToolbar();
	}

	void availableMovesFinish() {
		isAvailableMovesMode = false;
		gamePage.setToolbarButtons(getPlayToolbarButtons(), swipeGestureHandler);
		gameView.invalidate();
		gamePage.updateToolbar();
	}

	/**
	 * Chooses among four messages: stock and redeal usable, only redeal (offered at once), only
	 * stock, or nothing (offers a new game).
	 */
	void showNoAvailableMovesMessage() {
		if (isEnableRedeal() && (redealCurrent < getRedealCount())) {
    	if (pack.isAvailableMove()) {
				Dialog.showMessage(activity, R.string.only_stock_and_redeal_available);
			} else {
          Dialog.showQuestion(activity, R.string.only_redeal_available, new RedealYesListener());
        }
		} else {
			if (pack.isAvailableMove()) {
				Dialog.showMessage(activity, R.string.only_stock_available);
			} else {
				Dialog.showQuestion(activity, R.string.no_moves_start_question, new StartYesListener());
			}
		}
	}

	StatisticsView getStatisticsView() {
		return gamePage.getPageView().findViewById(R.id.GameViewStatistics);
	}

	private void showStatistics() {
  	pauseTime(false);
  	StatisticsView view = getStatisticsView();
		if (view != null)
			view.showStatistics(this);
	}

	void restoreVictoryMessage() {
		StatisticsView statisticsView = getStatisticsView();
		if (statisticsView != null)
			statisticsView.showVictory(this, true);
	}

	private ToolbarMenuPopup createGameMenu() {
		// Redeal and shuffle are alternatives, with redeal taking priority. Shuffle is shown
		// disabled when isAvailableShuffles is false.
		ToolbarMenuPopup menu = new ToolbarMenuPopup(activity, 2, this,
				activity.gestures);
		if (isEnableRedeal())
			menu.addItem(REDEAL);
		else if (isEnableShuffle())
			menu.addItem(SHUFFLE, isAvailableShuffles());
		menu.addItems(new Command[]{START, RESTART, STATISTICS});
		if (getCustomizeMask() != 0)
			menu.addItem(CUSTOMIZATION);
		menu.setTitle(R.string.game_menu_item);
		return menu;
	}

	@Override
	public void doCommand(Command command, Object data) {
		Toolbar toolbar;
		// Commands are ignored while touches are blocked, for example during an animation or a
		// deal.
		if (!isTouchEventEnabled())
			return;

    switch (command) {
			case UNDO:
				moves.undo();
				break;
			case REDO:
				moves.redo();
				break;
			case QUICK_UNDO_REDO:
				activity.startQuickUndoRedo(this);
				break;
			case GAME_MENU: {
				ToolbarMenuPopup menu = createGameMenu();
				menu.show();
				break;
			}
			case GAME_MOVE_MENU: {
				ToolbarMenuPopup menu = createGameMenu();
				menu.addItem(QUICK_UNDO_REDO,
						(moves.getQuickUndoCount() + moves.getQuickRedoCount()) > 0);
				menu.addItem(SET_BOOKMARK);
				menu.addItem(BACK_BOOKMARK, moves.isBookmarkAvailable());
				menu.addItem(AVAILABLE);
				menu.show();
				break;
			}
			case GAME_MOVE_NO_A_MENU: {
				ToolbarMenuPopup menu = createGameMenu();
				menu.addItem(QUICK_UNDO_REDO,
						(moves.getQuickUndoCount() + moves.getQuickRedoCount()) > 0);
				menu.addItem(SET_BOOKMARK);
				menu.addItem(BACK_BOOKMARK, moves.isBookmarkAvailable());
				menu.show();
				break;
			}
    	case GAME_MOVE_NO_AU_MENU: {
    		ToolbarMenuPopup menu = createGameMenu();
    		menu.addItem(SET_BOOKMARK);
				menu.addItem(BACK_BOOKMARK, moves.isBookmarkAvailable());
    		menu.show();
    		break;
    	}
    	case MOVE_MENU: {
    		ToolbarMenuPopup menu = new ToolbarMenuPopup(activity, 3, this,
    				activity.gestures);
    		if (gameType == 0)
  				menu.addItem(COLLECT);

    		menu.addItem(QUICK_UNDO_REDO,
    				(moves.getQuickUndoCount() + moves.getQuickRedoCount()) > 0);
    		menu.addItem(SET_BOOKMARK);
				menu.addItem(BACK_BOOKMARK, moves.isBookmarkAvailable());
    		menu.addItem(AVAILABLE);
    		menu.setTitle(R.string.move_menu_item);
      	menu.show();
      	break;
			}
			case MOVE_NO_COLLECT_MENU: {
    		ToolbarMenuPopup menu = new ToolbarMenuPopup(activity, 3, this,
    				activity.gestures);
    		menu.addItem(QUICK_UNDO_REDO,
    				(moves.getQuickUndoCount() + moves.getQuickRedoCount()) > 0);
    		menu.addItem(SET_BOOKMARK);
				menu.addItem(BACK_BOOKMARK, moves.isBookmarkAvailable());
    		menu.addItem(AVAILABLE);
    		menu.setTitle(R.string.move_menu_item);
      	menu.show();
      	break;
			}
		case MOVE_NO_COLLECT_AVAILABLE_MENU: {
			ToolbarMenuPopup menu = new ToolbarMenuPopup(activity, 3, this,
					activity.gestures);
			menu.addItem(QUICK_UNDO_REDO,
					(moves.getQuickUndoCount() + moves.getQuickRedoCount()) > 0);
			menu.addItem(SET_BOOKMARK);
			menu.addItem(BACK_BOOKMARK, moves.isBookmarkAvailable());
			menu.setTitle(R.string.move_menu_item);
			menu.show();
			break;
		}
    	case BOOKMARKS_MENU: {
				ToolbarMenuPopup menu = new ToolbarMenuPopup(activity, 4, this,
						activity.gestures);
				menu.addItem(SET_BOOKMARK);
				menu.addItem(BACK_BOOKMARK, moves.isBookmarkAvailable());
				menu.setTitle(R.string.bookmarks_menu_item);
				menu.show();
    		break;
			}
    	case MORE_MENU: {
    		toolbar = gamePage.getToolbar();
    		// Popup opened from the last toolbar button's position.
    		ToolbarMenuPopup menu = new ToolbarMenuPopup(activity, toolbar.getButtonCount() - 1,
    				this, activity.gestures);
    		menu.addItem(Command.SELECT_GAME);
				menu.addItem(Command.START_RANDOM);
    		if (isPortraitHeightInMenu())
    			menu.addItem(Command.PORTRAIT_HEIGHT);

    		menu.addItem(Command.DEMO, gameInfo.hasDemo(activity));
    		menu.addItems(new Command[]{RULES, OPTIONS, ABOUT});

				if (activity.isBillingAvailable())
					menu.addItem(REMOVE_ADS);

    		menu.setTitle(R.string.more_menu_item);
      	menu.show();
      	break;
			}
		case START:
      startCommand();
      break;
    	case RESTART:
    		restartCommand();
    		break;
    	case STATISTICS:
    		showStatistics();
    		break;
    	case CUSTOMIZATION:
    		activity.showPage(new CustomizationPage(activity, this), true);
    		break;
    	case REDEAL:
    		redealCommand();
    		break;
    	case SHUFFLE:
    		shuffleCommand();
    		break;
    	case COLLECT:
    		collectAll();
    		break;
    	case SET_BOOKMARK:
    		moves.setBookmark();
    		Toast.makeText(activity, R.string.bookmark_was_set, Toast.LENGTH_SHORT).show();
    		break;
    	case BACK_BOOKMARK:
    		if (moves.isBookmarkAvailable())
    			BookmarkSelectPopup.show(moves);
    		else
    			Toast.makeText(activity, R.string.no_bookmarks, Toast.LENGTH_SHORT).show();
    		break;
    	case AVAILABLE:
    		showAvailableMoves();
    		break;
    	case DEMO:
      	activity.startDemo(gameInfo);
      	break;
    	case RULES:
    		activity.showRules(getGameInfo());
    		break;
    	case OPTIONS:
    		activity.showOptionsPage();
    		break;
    	case ABOUT:
    		activity.showAboutPage();
    		break;
    	case AVAILABLE_BACK:
    		availableMovesFinish();
    		break;
    	case AVAILABLE_MOVE:
    		moveFirstAvailable();
    		break;
    	case AVAILABLE_PREV:
    		previousAvailableMoves();
    		break;
    	case AVAILABLE_NEXT:
    		nextAvailableMoves();
    		break;
			case REMOVE_ADS:
				activity.buyPremium();
				break;
			case SELECT_GAME:
				activity.settings.deleteCurrentGameId();
				activity.backToSelectPage();
				break;
			case START_RANDOM:
				// An unwon game is saved before switching, so it can be resumed later.
				if (!isVictory())
					store();
				activity.startRandomGame();
				break;
    	case PORTRAIT_HEIGHT:
    		activity.settings.switchPortraitHeight();
    		gamePage.getPageView().findViewById(R.id.GameViewGroup).requestLayout();
				break;
    }

    // Runs after every handled command, so any table change is corrected and redrawn.
    correctAndRedrawIfNeed();
	}

	public void updateToolbar() {
		Toolbar toolbar = gamePage.getToolbar();
		// Uses non-short-circuit | so every button state is set, and the toolbar refreshes if any
		// of the three changed.
		boolean update = toolbar.setEnabled(UNDO, moves.isUndoAvailable());
		update = toolbar.setEnabled(REDO, moves.isRedoAvailable()) | update;
		if (toolbar.setEnabled(QUICK_UNDO_REDO, (moves.getQuickUndoCount() +
				moves.getQuickRedoCount()) > 0) | update)
			gamePage.updateToolbar();
	}

	/**
	 * Shuffling needs cards in the stock or in some non-foundation pile.
	 */
	boolean isPossibleShuffle() {
		if (pack.size() > 0)
			return true;

		for (Pile pile:piles) {
			if (pile.isFoundation())
				continue;

			if (pile.size() > 0)
				return true;
		}

		return false;
	}

	boolean isEnableShuffle() {
		return (customization & Customization.SHUFFLE.MASK) != 0;
	}

	/**
	 * In this base class shuffles are unlimited and not counted, so the counter fields are not
	 * stored; a limited count needs these methods overridden.
	 */
	boolean isUnlimitedShuffle() {
		return true;
	}

	protected int getNumberOfLeftShuffles() {
		return UNLIMITED_SHUFFLE;
	}

 	protected void setNumberOfLeftShuffles(int value) {
 		// No-op: shuffles are unlimited by default
	}

	protected void resetShuffleCounter() {
		// No-op: shuffles are unlimited by default
	}

	boolean isAvailableShuffles() {
		return isPossibleShuffle();
	}

	private void shuffleCommand() {
		Dialog.showQuestion(activity, R.string.shuffle_question, button -> {
        if (button == 0)
        	shuffle(null, null);
    });
	}

	/**
	 * Records the pending moves and the shuffled cards in the demo. The move history is then
	 * cleared, so undo cannot reach back past a shuffle.
	 */
	protected void Shuffle_DealCardFinish(CardList cards) {
		if (demo != null) {
			moves.getDemo(demo, isUseCardSeries(), isStoreCardNumber());
			demo.add(true);
			demo.add(2, 2);
			demo.add(cards.size(), 8);
			for (Card card:cards) {
				demo.add(card.suit, 2);
				demo.add(card.rank, 4);
			}
		}

		// Applies even with no demo recording.
		moves.reset();
	}

	/**
	 * Appends the titles of the active customization bits: two set bits give "Name (A, B)".
	 */
	String getGameName() {
		if (customization == 0)
			return gameInfo.getName();

		String separator = " (";
		StringBuilder name = new StringBuilder(gameInfo.getName());
		for (Customization item: Customization.values()) {
			if ((customization & item.MASK) != 0) {
				name.append(separator).append(activity.getString(item.TITLE_ID));
				separator = ", ";
			}
		}

		// No bracket is closed when no known bit matched, so a value with only unknown bits gives
		// the plain name.
		if (!separator.equals(" ("))
			name.append(')');

		return name.toString();
	}

	@Override
	public void setStartedFlag() {
		super.setStartedFlag();
		setGameStarted(true);
	}

	/**
	 * Flattens the stock, each pile and the trash into bytes, with 127 marking the end of each
	 * section. A card byte is rank + (suit << 4), plus 0x40 when open; rank 12 of suit 2, open,
	 * gives 12 + 32 + 64 = 108.
	 */
	byte[] createSnapshot() {
		// The 2 covers the separators after the stock and the trash; each pile adds one of its
		// own.
		int size = pack.size() + 2 + trash.size();
		for (Pile pile:piles)
			size += pile.size() + 1;

		byte[] snapshot = new byte[size];
		int index = 0;

		for (Card card:pack) {
			snapshot[index++] = (byte)(card.rank + (card.suit << 4));
		}

		snapshot[index++] = 127;

		for (Pile pile:piles) {
			for (Card card:pile) {
				snapshot[index] = (byte)(card.rank + (card.suit << 4));
				if (card.isOpened)
					snapshot[index] |= 0x40;
				index++;
			}
			snapshot[index++] = 127;
		}

		for (Card card:trash) {
			// Trash cards are always marked open.
			snapshot[index++] = (byte)(card.rank + (card.suit << 4) + 0x40);
		}

		snapshot[index] = 127;

		return snapshot;
	}

	/**
	 * Rebuilds the table from a createSnapshot array by taking each named card out of the full
	 * card set. Stock cards come back closed and trash cards open; pile cards keep their 0x40 open
	 * flag.
	 */
	public void restoreUsingSnapshot(byte[] snapshot) {
  	CardList cards = pack.getAllCards();
  	pack.clear();

  	int index = 0;
		for (; index < snapshot.length; index++) {
			if (snapshot[index] == 127)
				break;

			int suit = (snapshot[index] >> 4) & 3;
			int rank = snapshot[index] & 0xF;
			// A byte naming a card that is absent or already used is skipped.
			Card card = cards.removeCardBy(rank, suit);
			if (card != null) {
				card.isOpened = false;
				pack.append(card);
			}
		}

		// Steps past the separator that ended the previous section.
		index++;
  	for (Pile pile:piles) {
			pile.clear();

			for (; index < snapshot.length; index++) {
				if (snapshot[index] == 127)
					break;

				int suit = (snapshot[index] >> 4) & 3;
				int rank = snapshot[index] & 0xF;
				Card card = cards.removeCardBy(rank, suit);
				if (card != null) {
					card.isOpened = (snapshot[index] & 0x40) != 0;
					pile.append(card);
				}
			}

			index++;
		}

		trash.clear();

		for (; index < snapshot.length; index++) {
			if (snapshot[index] == 127)
				break;

			int suit = (snapshot[index] >> 4) & 3;
			int rank = snapshot[index] & 0xF;
			Card card = cards.removeCardBy(rank, suit);
			if (card != null) {
				card.isOpened = true;
				trash.append(card);
			}
		}

  	// Cards not named in the snapshot go back to the stock, so none are lost.
  	if (cards.size() > 0)
			pack.append(cards);
	}

	public GamePlay cloneGame() {
		return getGameInfo().createGamePlay(gamePage);
	}

	@Override
	public void onSwipeGesture(SwipeGesture gesture) {
		// The gesture is looked up in the gesture-to-command settings and dispatched like a
		// toolbar command, unless nothing is assigned.
		Command command = activity.gestures.get(gesture);
		if (command != null)
			doCommand(command, null);
	}

	@Override
  protected boolean correctPackAndPiles() {
		if (super.correctPackAndPiles()) {
			// From Android Q, the stock when it can move and every non-empty pile whose cards may
			// be removed are excluded from system gestures, so drags there reach the game. After a
			// win the list is left empty.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				exclusionRect.clear();
				if (!isVictory()) {
					if (pack.isAvailableMove())
						exclusionRect.add(pack.bounds);

					for (PileGroup group: groups) {
						if (group.removeType != Pile.REMOVE_DISABLE) {
							for (Pile pile : group.piles) {
								if (pile.size() > 0)
									exclusionRect.add(pile.cardBounds);
							}
						}
					}
				}
				isSetExclusionRect = true;
			}
			return true;
		}

		return false;
	}

	@Override
	void setExclusionRect(View view) {
		// Applied only after the rectangles have been computed at least once.
		if (isSetExclusionRect && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q))
  		view.setSystemGestureExclusionRects(exclusionRect);
	}

	void collectAll() {
	}

	@Override
	SwipeGestureHandler getSwipeGestureHandler() {
		return swipeGestureHandler;
	}

	boolean isAvailableMovesMode() {
		return isAvailableMovesMode;
	}

	boolean isAvailablePileMove() {
		return true;
	}

	protected boolean isFinishAutoplay() {
  	return false;
	}

	public long getCurrentTime() {
		return currentTime;
	}

	boolean isTimePaused() {
		return isTimePause;
	}

	@Override
	public int getCustomization() {
		return customization;
	}

	public boolean isGameStarted() {
		return isGameStarted;
	}

	public void setGameStarted(boolean isStarted) {
		isGameStarted = isStarted;
	}

	public void setStoreVictoryState(boolean state) {
		isStoreVictoryState = state;
	}

}
