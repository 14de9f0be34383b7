/*
 * A dialog for picking one of the current game's saved lost games, starting the chosen one as the
 * current game. The constructor loads the list, builds the view and a GamePreview bound to a
 * GameView, and wires the previous, next and play buttons. setCurrent moves through the list and
 * redeals the preview from each entry's start pack. startCurrent restarts the chosen game and
 * removes it from the stored list. show wraps construction, and any failure simply returns false.
 */
package com.telsafen.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.select.BuiltinGameInfo;
import com.telsafen.android.select.GameListElement;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GameAction;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.GamePreview;
import com.telsafen.android.solitaires.GameView;
import com.telsafen.android.storage.LostGame;

import java.util.Vector;

public class SelectLostGame {
	private final Vector<LostGame> lostGames;
	private final GameView gameView;
	private final GamePreview gamePreview;
	private final ImageView prevButton, nextButton;
	private final GamePlay game;
	private Dialog dialog;
	private int current;

	View rootView;
	
	/**
	 * The constructor throws when there are no lost games, the preview view is missing, or the
	 * game info is neither a custom nor a built-in game. show relies on these throws to report
	 * that nothing can be offered.
	 */
	private SelectLostGame(GamePlay game) throws Exception {
		current = -1;
		GameActivity activity = game.getActivity();
		
		this.game = game;
		
		lostGames = LostGame.loadAll(activity, game.getGameID());
		if (lostGames.isEmpty()) {
			throw new Exception("There are no lost games");
		}
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		
		rootView = inflater.inflate(R.layout.select_lost_game, null);
		
		GameView preview = rootView.findViewById(R.id.SelectLost_Preview);
		if (preview == null) {
			throw new Exception("SelectLost_Preview not found");
		}
		gameView = preview;		
				
		GameListElement gameInfo = game.getGameInfo(); 
		GamePreview gp;
		if (gameInfo instanceof CustomGameFile) {
			gp = new GamePreview(activity, gameView, (CustomGameFile) gameInfo);
		} else if (gameInfo instanceof BuiltinGameInfo) {
			gp = new GamePreview(activity, gameView, (BuiltinGameInfo) gameInfo);
		} else {
			throw new Exception("Unsupported GameInfo");
		}
		gamePreview = gp;

		gameView.setGame(gp, false);

		prevButton = rootView.findViewById(R.id.SelectLost_Prev);
		if (prevButton != null) {
			prevButton.setImageDrawable(Command.AVAILABLE_PREV.getIcon(activity, -1));
			// The click handlers pass out-of-range indexes unchanged; setCurrent ignores them.
			prevButton.setOnClickListener(v -> setCurrent(current - 1));
			if (lostGames.size() == 1) {
				prevButton.setVisibility(View.GONE);
			}
		}
		
		nextButton = rootView.findViewById(R.id.SelectLost_Next);
		if (nextButton != null) {
			nextButton.setImageDrawable(Command.AVAILABLE_NEXT.getIcon(activity, -1));
			nextButton.setOnClickListener(v -> setCurrent(current + 1));
			if (lostGames.size() == 1) {
				nextButton.setVisibility(View.GONE);
			}
		}
		
		View view = rootView.findViewById(R.id.SelectLost_Play);
		if (view != null) {
			view.setOnClickListener(v -> startCurrent());
		}
		
		// current starts at -1 and becomes 0 here; the list is known to be non-empty at this
		// point.
		setCurrent(0);
	}
	
	public static boolean show(GamePlay game) {
		try { 
			SelectLostGame selectLost = new SelectLostGame(game);		
			// dialog is assigned only after construction, so startCurrent is usable once the play
			// button can be clicked in the shown dialog.
			selectLost.dialog = Dialog.showView(game.getActivity(), R.string.select_game, selectLost.rootView, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The dialog is dismissed first. If the chosen game restarts, it is removed and the shortened
	 * list is saved. Otherwise restartLastLostGame is used instead.
	 */
	private void startCurrent() {
		dialog.dismiss();
		
		LostGame lost = lostGames.elementAt(current);
		if (lost != null) {
			if (game.restartLostGame(lost)) {
				lostGames.remove(current);
				LostGame.store(game.getActivity(), game.getGameID(), lostGames);
				return;
			}
		}
		
		game.restartLastLostGame();
	}
	
	private void setCurrent(int value) {
		if ((value >= 0) && (value < lostGames.size())) {
			current = value;
			
			// Prev is hidden on the first entry and next on the last, so with one entry neither
			// shows.
			if (prevButton != null)
				prevButton.setVisibility((value == 0) ? View.GONE : View.VISIBLE);

			if (nextButton != null)	
				nextButton.setVisibility((value == lostGames.size() - 1) ? View.GONE : View.VISIBLE);
			
			// The preview is redealt from the entry's start pack, and the view is invalidated
			// whether the action runs normally or as fastRun.
			gamePreview.dealStart(lostGames.elementAt(value).startPack, false, new GameAction() {
				@Override
				public void fastRun() {
					run();
				}

				@Override
				public void run() {
					gameView.invalidate();
				}
			});
		}
	}	
}
