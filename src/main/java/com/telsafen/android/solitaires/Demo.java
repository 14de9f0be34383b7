/*
 * Replays a recorded solitaire game from a bit stream, one step at a time, drawing hints before
 * each step. The constructors take the stream from the game info, and init decodes the starting
 * deck from it and deals it. start hands control to StepAction, which calls loadStepType to read
 * and check the next record, then starts the matching step method. Each step marks cards or draws
 * an overlay, waits through a DelayedRun, then does the action and hands on stepAction so the
 * chain continues. Pausing makes any pending runnable park itself in resumeRun, and terminate ends
 * the chain by clearing stepAction.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.custom.CustomGame;
import com.telsafen.android.custom.CustomGameException;
import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.select.BuiltinGameInfo;
import com.telsafen.android.settings.IntKey;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.SwipeGesture;
import com.telsafen.android.ui.SwipeGestureHandler;
import com.telsafen.android.ui.Toolbar;

import java.io.IOException;

public class Demo extends Game {
	private static final int DELAY_STEP = 500;

	public static final int MIN_SPEED = 1;
	public static final int MAX_SPEED = 10;

	/**
	 * Both toolbar layouts are a single row that differs only in the pause or resume button.
	 */
	private final static Command[][] PAUSE_BUTTONS = new Command[][] {{Command.DEMO_BACK, Command.DEMO_PAUSE, Command.DEMO_SLOWLY, Command.DEMO_FAST}};
	private final static Command[][] RESUME_BUTTONS = new Command[][] {{Command.DEMO_BACK, Command.DEMO_RESUME, Command.DEMO_SLOWLY, Command.DEMO_FAST}};

	private final DemoPage gamePage;
	private int speed = 4;
	private final boolean isCustomGame;
	private final boolean isCardSeries;
	private final boolean isStoreNumber;
	private boolean isPause = false;
	/**
	 * Holds whichever runnable found isPause set, so DEMO_RESUME can post it again and continue
	 * from the same point.
	 */
	private Runnable resumeRun = null;
	/**
	 * The overlay that was showing when the demo paused, put back when it resumes.
	 */
	private AdditionalDraw resumeDraw = null;
	private ArrowDrawer arrowDrawer;
	private final BitStack demo;
	/**
	 * fromPile, toPile, moveCount and moveNumber are filled by loadStepType and read later by
	 * cardMoveStep and ArrowDraw; trashPiles starts empty so loops over it are harmless before the
	 * first trash step.
	 */
	private Pile fromPile, toPile, trashPiles[] = new Pile[0];
	private int moveCount, moveNumber;
	/**
	 * Set to null to end playback: DelayedRun stops reposting and a stale StepAction returns
	 * early.
	 */
	private StepAction stepAction = new StepAction();

	public Demo(DemoPage page, CustomGameFile gameInfo) throws CustomGameException {
		super(page.activity, page.gameView, gameInfo);

		isCustomGame = true;
		gamePage = page;
		isCardSeries = isUseCardSeries();
		isStoreNumber = isStoreCardNumber();
		demo = gameInfo.getGame(page.activity).getDemoStack();

		init();
	}

	public Demo(DemoPage page, BuiltinGameInfo gameInfo) throws IOException {
		super(page.activity, page.gameView, gameInfo);

		isCustomGame = false;
		gamePage = page;
		isCardSeries = isUseCardSeries();
		isStoreNumber = isStoreCardNumber();
		demo = gameInfo.getDemoStack(page.activity);
		demo.ResetPos();

		init();
	}

	private void init() {
		arrowDrawer = new ArrowDrawer(getActivity().getScale());
		speed = getActivity().get(IntKey.DEMO_SPEED);
		updateToolbarButtons();

		// Each start card is packed from two stream fields, a 2-bit value in the high nibble and a
		// 4-bit value in the low nibble; for example 3 and 12 give 0x3C.
		byte[] startPack = pack.getStartPack();
		for (int i = 0; i < pack.getMaxSize(); i++) {
			byte n = (byte) demo.getInt(2);
			startPack[i] = (byte) (n << 4);
			n = (byte) demo.getInt(4);
			startPack[i] |= n;
		}

		// Posted to the view queue, so the deal runs after the constructor has returned.
		gameView.post(() -> {
			dealStart(pack.getStartPack(), false, null);
			for (Pile pile : piles)
				pile.openLastCard(null);
		});
	}

	@Override
	public void initToolbar(Toolbar toolbar) {
		gamePage.setToolbarButtons(PAUSE_BUTTONS);
		updateToolbarButtons();
	}

	@Override
	public boolean isEnableAnimation() {
		return false;
	}

	@Override
	public boolean isDealAnimation() {
		return false;
	}

	@Override
	public void onSwipeGesture(SwipeGesture gesture) {
		// Do nothing
	}

	@Override
	SwipeGestureHandler getSwipeGestureHandler() {
		return null;
	}

	void start() {
		getActivity().setKeepScreenOn(false);
		if (stepAction != null)
			stepAction.run();
	}

	private enum StepType {
		STOP, MOVE, TRASH, PACK_OPEN, REDEAL
	}

	private final class DelayedRun implements Runnable {
		private final Runnable run;
		private int n = 0;

		DelayedRun(Runnable run) {
			this.run = run;
		}

		/**
		 * Waits speed + 1 steps of DELAY_STEP before posting the wrapped action. With speed 4, n
		 * goes from 0 to 5 across five 500 ms reposts, about 2.5 s. MIN_SPEED gives 1 s and
		 * MAX_SPEED gives 5.5 s.
		 */
		@Override
		public void run() {
			if (isPause) {
				resumeRun = this;
				return;
			}

			if (n <= speed) {
				n++;
				// Once terminate has cleared stepAction the chain stops here and the wrapped
				// action never runs.
				if (stepAction != null)
					gameView.postDelayed(this, DELAY_STEP);
			} else
				gameView.post(run);
		}
	}

	private class ArrowDraw implements AdditionalDraw {
		@Override
		public void additionalDraw(Canvas canvas) {
			// Draws an arrow from the visible centre of the first moved card to the centre of the
			// target pile's last card.
			if (fromPile == null || toPile == null)
				return;

			Card card = fromPile.getCard(moveNumber);
			CardData data = getCardData();
			if (card != null && data != null) {
				int x1 = card.getVisibleCenterX(data);
				int y1 = card.getVisibleCenterY(data);
				int x2 = toPile.getLastCardCenterX(data);
				int y2 = toPile.getLastCardCenterY(data);

				arrowDrawer.draw(canvas, x1, y1, x2, y2, true);
			}
		}
	}

	/**
	 * Marks the moveCount cards from moveNumber upward and shows the arrow, then does the move
	 * after the delay.
	 */
	private void cardMoveStep() {
		for (int i = 0; i < moveCount; i++) {
			Card card = fromPile.getCard(moveNumber + i);
			if (card != null) card.isMarked = true;
		}

		additionalDraw = new ArrowDraw();
		gameView.invalidate();
		gameView.post(new DelayedRun(new Runnable() {
			@Override
			public void run() {
				// Checked again because the pause may have come after DelayedRun posted this
				// runnable.
				if (isPause) {
					resumeRun = this;
					return;
				}

				additionalDraw = null;
				needRedraw();

				try {
					boolean res;
					// stepAction is passed as the move's action, so the next step follows the
					// move. A false result or an exception ends the demo with the completed
					// message.
					if (moveCount == 1)
						res = moveCard(fromPile, moveNumber, toPile, toPile.size(), stepAction);
					else
						res = moveCards(fromPile, toPile, moveCount, stepAction);

					if (!res) {
						stepAction = null;
						stopDemo();
					}
				} catch (Exception e) {
					stepAction = null;
					stopDemo();
				}
			}
		}));
	}

	/**
	 * Marks the last card of each pile named by the trash record, then after the delay moves those
	 * cards to the trash and goes straight on to the next step.
	 */
	private void trashStep() {
		for (Pile pile : trashPiles) {
			Card card = pile.lastCard();
			if (card != null) card.isMarked = true;
		}
		gameView.invalidate();

		gameView.post(new DelayedRun(new Runnable() {
			@Override
			public void run() {
				if (isPause) {
					resumeRun = this;
					return;
				}

				try {
					for (Pile pile : trashPiles) {
						if (pile.moveLastTo(Demo.this.trash) != null)
							pile.correct();
					}

					// Cleared so a later trash record starts from an empty list.
					trashPiles = new Pile[0];
					gameView.invalidate();

					if (stepAction != null)
						stepAction.run();
				} catch (Exception e) {
					stepAction = null;
					stopDemo();
				}
			}
		}));
	}

	private class PackMarkDraw implements AdditionalDraw {
		@Override
		public void additionalDraw(Canvas canvas) {
			CardData data = getCardData();
			if (data != null) {
				// Arrows start at the centre of the pack bounds and end at the last card of every
				// pile in pack-pile groups.
				int x1 = (pack.bounds.left + pack.bounds.right) / 2;
				int y1 = (pack.bounds.top + pack.bounds.bottom) / 2;
				for (PileGroup group : groups) {
					if (group.isPackPile) {
						for (Pile pile : group.piles) {
							int x2 = pile.getLastCardCenterX(data);
							int y2 = pile.getLastCardCenterY(data);
							arrowDrawer.draw(canvas, x1, y1, x2, y2, true);
						}
					}
				}
			}
		}
	}

	private void packOpenStep() {
		additionalDraw = new PackMarkDraw();
		gameView.invalidate();

		gameView.post(new DelayedRun(new Runnable() {
			@Override
			public void run() {
				if (isPause) {
					resumeRun = this;
					return;
				}

				additionalDraw = null;
				needRedraw();
				(Demo.this.new PackOpenCardsAction(stepAction, null)).run();
			}
		}));
	}

	private class MessageDraw implements AdditionalDraw {
		private final Paint mTextPaint = new Paint();
		private final Paint mBoxPaint = new Paint();
		private final RectF rect = new RectF();
		private final Rect mTextRect = new Rect();
		private final String mMessage;

		MessageDraw(int id) {
			mMessage = activity.getString(id);

			mTextPaint.setTextSize(18.0f * getActivity().getScale());
			mTextPaint.setAntiAlias(true);
			mTextPaint.setColor(Theme.POPUP_TEXT_COLOR.getColor());

			mBoxPaint.setAntiAlias(true);
			mTextPaint.getTextBounds(mMessage, 0, mMessage.length(), mTextRect);
		}

		@Override
		public void additionalDraw(Canvas canvas) {
			// The box is the text width plus two text heights, capped at the screen width, and
			// three text heights tall, centred on screen; text 200 by 20 gives a 240 by 60 box.
			int textHeight = mTextRect.height() ;
			int rectWidth = Math.min(screen.width(), textHeight * 2 + mTextRect.width());
			int rectLeft = (screen.width() - rectWidth)/2;
			int rectHeight = textHeight  * 3;
			int rectTop = (screen.height() - rectHeight)/2;
			float radius = activity.getSize(Theme.POPUP_RADIUS);

			rect.set(rectLeft, rectTop, rectLeft + rectWidth, rectTop + rectHeight);
			mBoxPaint.setStyle(Paint.Style.FILL);
			mBoxPaint.setColor(Theme.POPUP_COLOR.getColor());
			canvas.drawRoundRect(rect, radius, radius, mBoxPaint);

			mBoxPaint.setColor(Theme.POPUP_BORDER_COLOR.getColor());
			mBoxPaint.setStrokeWidth(activity.getSize(Theme.POPUP_BORDER));
			mBoxPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRoundRect(rect, radius, radius, mBoxPaint);

			// mTextRect.top is negative (above the baseline), so subtracting it places the text
			// top one text height below the box top. This centres it vertically in the
			// three-height box.
			canvas.drawText(mMessage, rectLeft + (rectWidth - mTextRect.width())/2, rectTop + textHeight - mTextRect.top, mTextPaint);
		}
	}

	/**
	 * The overlay names a redeal or a shuffle, depending on isEnableRedeal.
	 */
	private void redealStep() {
		additionalDraw = new MessageDraw(isEnableRedeal ? R.string.redeal_menu_item : R.string.customize_shuffle_title);
		gameView.invalidate();

		gameView.post(new DelayedRun(new Runnable() {
			@Override
			public void run() {
				if (isPause) {
					resumeRun = this;
					return;
				}

				additionalDraw = null;
				// The record holds an 8-bit card count followed by that many cards in the same
				// 2-bit/4-bit layout as the starting deck.
				int n = demo.getInt(8);
				byte[] cards = pack.getStartPack();

				for (int i = 0; i < n; i++) {
					int k = demo.getInt(2);
					cards[i] = (byte) (k << 4);
					k = demo.getInt(4);
					cards[i] |= k;
				}

				// Cards are redealt or shuffled only when the record holds at least one card.
				if (n > 0) {
					if (Demo.this.isEnableRedeal)
						redealStart(false, cards, stepAction);
					else
						shuffle(cards, stepAction);				
				}

				gameView.invalidate();
			}
		}));
	}

	private void stopDemo() {
		additionalDraw = new MessageDraw(R.string.demo_completed);
		gameView.invalidate();
	}

	/**
	 * Reads records until one yields a visible step, checking it against the current layout;
	 * anything invalid shows the completed message and returns STOP.
	 */
	private StepType loadStepType() {
		StepType result = StepType.STOP;

		try {
			// Closed last cards are opened first, so each record applies to the board as the
			// player would have seen it.
			for (Pile pile : piles) {
				Card card = pile.lastCard();
				if (card != null && !card.isOpened && pile.openLastCard(null))
					needRedraw();
			}

			do {
				boolean isMove = demo.getFlag();
				if (isMove) {
					// After a set flag, a 2-bit code selects the record: 0 opens a pile's last
					// card, 1 opens the pack, 2 redeals or shuffles, 3 ends the demo.
					int n = demo.getInt(2);
					switch (n) {
						case 0:
							Pile pile = loadDemoPile();
							if (pile == null) {
								stopDemo();
								return StepType.STOP;
							}
							Card card = pile.lastCard();
							if (card == null) {
								stopDemo();
								return StepType.STOP;
							} else
								card.isOpened = true;
							needRedraw();
							// an opened card is not a step, read the next record
							isMove = false;
							break;
						case 1:
							if (!pack.isAvailable()) {
								stopDemo();
								return StepType.STOP;
							}
							result = StepType.PACK_OPEN;
							isMove = true;
							break;
						case 2:
							if (isEnableRedeal) {
								// A redeal record is rejected once redealCurrent has passed
								// redealCount, and a shuffle record is rejected when shuffling is
								// off.
								if (redealCurrent > redealCount) {
									stopDemo();
									return StepType.STOP;
								}
							} else if (!isEnableShuffle()) {
								stopDemo();
								return StepType.STOP;
							}

							isMove = true;
							result = StepType.REDEAL;
							break;
						case 3:
							stopDemo();
							return StepType.STOP;
					}					
				} else if (gameType == 1) {
					// The count read from the stream is increased by one, so a trash record names
					// at least one pile.
					trashPiles = new Pile[demo.getInt(4, 8) + 1];
					for (int i = 0; i < trashPiles.length; i++) {
						trashPiles[i] = loadDemoPile();
						if (trashPiles[i] == null) {
							stopDemo();
							return StepType.STOP;
						}
					}
					if (!trashRule.testTrashPiles(trashPiles, trashPiles.length)) {
						stopDemo();
						return StepType.STOP;
					}
					result = StepType.TRASH;
					isMove = true;
				} else {
					fromPile = loadDemoPile();
					toPile = loadDemoPile();
					if (fromPile == null || toPile == null) {
						stopDemo();
						return StepType.STOP;						
					}
					if (isCardSeries) {
						// A flag chooses a 9-bit or 4-bit field for the count. Built-in games
						// store the count minus one (a stored 2 moves 3 cards), while custom games
						// add one only to a stored 0.
						if (demo.getFlag())
							moveCount = demo.getInt(9);
						else
							moveCount = demo.getInt(4);

						if (!isCustomGame || moveCount == 0)
							moveCount++;
					} else
						moveCount = 1;

					// Only single-card moves may carry an explicit card position; otherwise the
					// top moveCount cards move, so 7 cards with a count of 3 gives position 4.
					if (isStoreNumber && moveCount == 1) {
						if (demo.getFlag())
							moveNumber = demo.getInt(9);
						else
							moveNumber = demo.getInt(4);
					} else
						moveNumber = fromPile.size() - moveCount;

					// Bounds are checked before the pile rules are asked, so the calls on fromPile
					// and toPile get a range inside the pile.
					if (moveNumber < 0 || (moveNumber + moveCount) > fromPile.size() ||
						!fromPile.isEnableRemove(moveNumber, moveCount) ||
						!toPile.isEnableAdd(fromPile, moveNumber, moveCount)) {
						stopDemo();
						return StepType.STOP;
					}
					result = StepType.MOVE;
					isMove = true;
				}

				if (isMove)
					break;
			} while (true);

			correctEmpty();

		} catch (Exception e) {
			e.printStackTrace();
			stopDemo();
			return StepType.STOP;
		}

		return result;
	}

	/**
	 * Reads a group index of indexSize bits when there are several groups. A custom game with two
	 * groups and an empty first group skips it and uses group 1. A pile index of numberSize bits
	 * is read only when that width is positive. Out-of-range values return null.
	 */
	private Pile loadDemoPile() {
		int group = 1;
		int index = 0;

		if ((!isCustomGame || groups.length != 2 || groups[0].piles.length != 0)) {
			if (groups.length > 1)
				group = demo.getInt(indexSize);
			else
				group = 0;
	
			if (group >= groups.length) 
				return null;
		}

		if (groups[group].numberSize > 0)
			index = demo.getInt(groups[group].numberSize);

		return index < groups[group].piles.length ? groups[group].piles[index] : null;
	}

	private void correctEmpty() {
		for (Pile pile : piles) {
			if (pile.size() == 0 && pile.correctEmptyCard())
				needRedraw();
		}
		correctAndRedrawIfNeed();
	}

	/**
	 * fastRun shares run, so a fast-forwarded move still goes on to the next demo step.
	 */
	private class StepAction implements GameAction {
		@Override
		public void fastRun() {
			run();
		}

		@Override
		public void run() {
			if (isPause) {
				resumeRun = this;
				return;
			}

			// Ignores an action that terminate or a stopped demo has replaced.
			if (stepAction != this)
				return;

			try {
				StepType type = loadStepType();
				// Each real step returns at once and later hands on stepAction. Only when the
				// records run out or fail does control reach resetKeepScreenOn.
				while (type != StepType.STOP) {
					switch (type) {
						case MOVE:
							cardMoveStep();
							return;
						case TRASH:
							trashStep();
							return;
						case PACK_OPEN:
							packOpenStep();
							return;
						case REDEAL:
							redealStep();
							return;
						case STOP:
							break;
					}
					type = loadStepType();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			getActivity().resetKeepScreenOn();
		}
	}

	private void setSpeed(int value) {
		speed = value;
		getActivity().settings.set(IntKey.DEMO_SPEED, speed);
		updateToolbarButtons();
	}

	/**
	 * Slower is enabled below MAX_SPEED and faster above MIN_SPEED, and the toolbar is redrawn
	 * only when one of them changed.
	 */
	private void updateToolbarButtons() {
		Toolbar toolbar = gamePage.getToolbar();
		boolean update = toolbar.setEnabled(Command.DEMO_SLOWLY, speed < MAX_SPEED);
		update |= toolbar.setEnabled(Command.DEMO_FAST, speed > MIN_SPEED);

		if (update)
			gamePage.updateToolbar();
	}

	void terminate() {
		getActivity().resetKeepScreenOn();
		stepAction = null;
	}

	@Override
	public void doCommand(Command command, Object param) {
		switch (command) {
		case DEMO_BACK:
			terminate();
			getActivity().pageBack();
			break;
		// Faster lowers speed, because speed is the number of extra delay steps in DelayedRun.
		case DEMO_FAST:
			if (speed > MIN_SPEED)
				setSpeed(speed - 1);
			break;
		case DEMO_PAUSE:
			pause();
			break;
		case DEMO_RESUME:
			// Puts back the overlay that pause replaced with its message.
			additionalDraw = resumeDraw;
			isPause = false;
			if (resumeRun != null) {
				gameView.post(resumeRun);
				resumeRun = null;
				getActivity().setKeepScreenOn(false);
			}
			gamePage.setToolbarButtons(PAUSE_BUTTONS);
			updateToolbarButtons();
			gameView.invalidate();
			break;
		case DEMO_SLOWLY:
			if (speed < MAX_SPEED)
				setSpeed(speed + 1);
			break;
		}
	}

	private void pause() {
		// Saves the current overlay so resuming shows the same arrow or message again.
		resumeDraw = additionalDraw;
		additionalDraw = new MessageDraw(R.string.pause_button);
		isPause = true;
		gamePage.setToolbarButtons(RESUME_BUTTONS);
		updateToolbarButtons();
		gameView.invalidate();
		getActivity().resetKeepScreenOn();
	}

	/**
	 * Only custom games whose description allows it can shuffle. Built-in games and descriptions
	 * that fail to load count as not shuffling, so their shuffle records stop the demo.
	 */
	@Override
	boolean isEnableShuffle() {
		if (gameInfo instanceof CustomGameFile) {
			CustomGameFile game = (CustomGameFile) gameInfo;
			try {
				CustomGame descr = game.getGame(getActivity());
				if (descr != null)
					return descr.isEnableShuffle();
			} catch (CustomGameException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	protected void Redeal_DealCardFinish() {
	}

	@Override
	protected void Shuffle_DealCardFinish(CardList cards) {
	}
}
