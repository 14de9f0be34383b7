/*
 * Page hosting the running game: it ties a GamePlay to the page lifecycle, starting or resuming it
 * on show and storing it on hide or stop. The back key closes overlays first and can require a
 * double press to exit. setAutoStart and setStartNewGame set one-shot flags that the next
 * onVisible consumes.
 */
package com.telsafen.android.solitaires;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telsafen.android.select.GameListElement;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.StatisticsView;

public class PlayPage extends GamePage {
	
	/**
	 * One-shot requests, cleared at the end of every onVisible.
	 */
	private boolean isAutoStart,	isStartNewGame;
	private GamePlay mGamePlay;	
	
	/**
	 * Time of the previous back press; 0 means no exit press is pending.
	 */
	private long mBackKeyTime = 0;
	private Toast mExitToast = null;

	public PlayPage(GameActivity activity) {
		super(activity, R.id.PlayPage);
	}

	public void resetGameData(GameListElement element) {
		// The cached game is dropped only when it belongs to the given list element.
		if (game != null && game.getGameID() == element.getID())
			game = mGamePlay = null;
	}

	public void setGame(GamePlay game) {
		mGamePlay = game;
		super.setGame(mGamePlay);
		if (title != null) {
			title.setTitle(mGamePlay.getGameName());
		}
		
		invalidateGameView();
	}
	
	@Override
	public void onVisible() {
		// The start command and the cards settings run only after super.onVisible, so they are
		// held in these locals.
		boolean commandStart = false, showCardsSettings = false;

		if (mGamePlay != null) {
			mGamePlay.updateToolbarButtons();
			mGamePlay.hideStatisticsView();
			
			// Unstarted games start; unfinished games resume their timer; won games restore the
			// victory message and restart only on request.
			if (!mGamePlay.isStarted()) {
				mGamePlay.start();
			} else if (!mGamePlay.isVictory()) {
				mGamePlay.resumeTime();
				commandStart = isStartNewGame;
				showCardsSettings = !isStartNewGame;
			} else {
				mGamePlay.restoreVictoryMessage();
				
				if (isAutoStart || isStartNewGame) {
					mGamePlay.start();
				}
			}
		}
		
		isAutoStart = isStartNewGame = false;

		super.onVisible();
		
		if (commandStart)
			mGamePlay.doCommand(Command.START, null);
		else if (showCardsSettings)
			showCardsSettings();
	}

	@Override
	public void onInvisible() {
		if (mGamePlay != null) {
			mGamePlay.store();
			StatisticsView stat = mGamePlay.getStatisticsView();
			if (stat != null) {
				stat.stopPlayer();
			}
		}
		super.onInvisible();
	}
	
	@Override
	public void onStop() {
		// The game is stored on stop only while its timer is not paused.
		if (mGamePlay != null && !mGamePlay.isTimePaused()) {
			mGamePlay.store();
			StatisticsView stat = mGamePlay.getStatisticsView();
			if (stat != null) {
				stat.stopPlayer();
			}
		}
		super.onStop();
	}
	
	@Override
	public boolean onBackKey() {
		// Back closes, in order, the available-moves mode, a visible non-victory statistics view
		// and the quick moves page before any exit handling.
		if (mGamePlay != null) {
			if (mGamePlay.isAvailableMovesMode()) {
				mGamePlay.availableMovesFinish();
				return true;
			}
			
			StatisticsView stat = mGamePlay.getStatisticsView();
			if (stat != null && stat.getVisibility() == View.VISIBLE && !stat.isVictory()) {
				stat.hide(true);
				return true;
			}
		}
		

		View quickMovesPage = activity.findViewById(R.id.QuickMovesPage);
		if (quickMovesPage != null && quickMovesPage.getVisibility() == View.VISIBLE) {
			quickMovesPage.setVisibility(View.INVISIBLE);
			return true;
		}
		
		// Without double-back-to-exit the page exits at once, forgetting the current game id when
		// a back page exists.
		if (!activity.get(Flag.DOUBLE_BACK_TO_EXIT)) {
			if (activity.isBackPageAvailable())
				activity.settings.deleteCurrentGameId();
			return false;
		}
			
		if (mExitToast != null) {
			mExitToast.cancel();
			mExitToast = null;
		}

		long time = System.currentTimeMillis();
		Log.d("onBackKey", "time         = " + time);
		Log.d("onBackKey", "mBackKeyTime = " + mBackKeyTime);
		// A second press within 4000 ms exits; otherwise the press time is recorded and a hint
		// toast shown.
		if (mBackKeyTime != 0 && time - mBackKeyTime < 4*1000) {
			mBackKeyTime = 0;
			if (activity.isBackPageAvailable())
				activity.settings.deleteCurrentGameId();
			Log.d("onBackKey", "return false");
			return false;
		}
		mBackKeyTime = time;
		
		mExitToast = Toast.makeText(activity, R.string.press_again_to_exit, Toast.LENGTH_SHORT);
		mExitToast.show();
		Log.d("onBackKey", "return true");
		return true;
	}

	@Override
	public void resetBackKeyTime() {
		mBackKeyTime = 0;
		if (mExitToast != null) {
			mExitToast.cancel();
			mExitToast = null;
		}
	}

	@Override
	public void showMenu() {
		if (mGamePlay != null)
			mGamePlay.doCommand(Command.MORE_MENU, mGamePlay);
	}

	public void setAutoStart() {
		isAutoStart = true;
	}
	
	public void setStartNewGame() {
		isStartNewGame = true;
	}
}
