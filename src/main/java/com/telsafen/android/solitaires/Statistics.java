/*
 * Tracks one solitaire game's wins, losses, win streaks, best time and a running total of winning
 * times, and turns them into display strings. A result is counted by win or lose only after
 * setGameStartedFlag has been called, and both clear the flag, so each started game is counted
 * once. Both then save through Storage.store without the game state. getContentValues and load map
 * the fields to and from the Storage column names.
 */
package com.telsafen.android.solitaires;

import android.content.ContentValues;
import android.database.Cursor;

public class Statistics {

	private int mAverageCount;
	/**
	 * Sum of the winning times; getAverageTime divides it by mAverageCount.
	 */
	private int mAverageTime;
	private int mBestSeries;
	private int mCurrentSeries;
	private int mLosses;
	private int mWins;
	private int mBestTime;

	/**
	 * Set by setGameStartedFlag; win and lose ignore results while it is false.
	 */
	private boolean mGameStarted = false;

	public Statistics() {
	}

	public void clear() {
		mAverageCount = 0;
		mAverageTime = 0;
		mBestSeries = 0;
		mCurrentSeries = 0;
		mBestTime = 0;
		mLosses = 0;
		mWins = 0;
	}
	
	public boolean hasLost() {
		return mLosses > 0;
	}

	int getNextGameNumber() {
		return mWins + mLosses + 1;
	}

	/**
	 * Gives the win share in hundredths of a percent, rounded on the third decimal; callers ensure
	 * mWins and mLosses are both nonzero. Example: 1 win, 2 losses gives 100000 / 3 = 33333, last
	 * digit 3 < 5, so 3333, shown as 33.33%.
	 */
	private int getWinsPercent() {
		long wins = (long) mWins * 100000 / (mWins + mLosses);
		// Round
		if ((int) (wins % 10) < 5)
			wins = (wins /= 10);
		else
			wins = wins / 10 + 1;
		return (int) wins;
	}

	public String getWins() {
		if (mWins == 0)
			return mLosses == 0 ? "0" : "0 (0.00%)";

		if (mLosses == 0)
			return String.format("%d (100.00%%)", mWins);

		int wins = getWinsPercent();
		return String.format("%d (%d.%02d%%)", mWins, wins / 100, wins % 100);
	}

	public String getLosses() {
		if (mLosses == 0)
			return mWins == 0 ? "0" : "0 (0.00%)";

		if (mWins == 0)
			return String.format("%d (100.00%%)", mLosses);

		// Taken as the complement of the win share so the two always add up to 100.00%; with 3333
		// this gives 6667, shown as 66.67%.
		int losses = 10000 - getWinsPercent();
		return String.format("%d (%d.%02d%%)", mLosses, losses / 100,
				losses % 100);
	}

	public String getTotal() {
		return Integer.toString(mWins + mLosses);
	}

	public String getBestTime() {
		if (mBestTime == 0)
			return "-";
		
		return getTimeText(mBestTime);
	}

	public String getCurrentSeries() {
		return Integer.toString(mCurrentSeries);
	}

	public String getBestSeries() {
		return Integer.toString(mBestSeries);
	}

	public String getAverageTime() {
		int averageCount = mAverageCount;
		int averageTime = mAverageTime;
		// Without an average yet, fall back to the best time
		if (averageCount == 0 && mBestTime > 0) {
			averageCount = 1;
			averageTime = mBestTime;
		}
		
		if (averageCount == 0)
			return "-";
		else
			return getTimeText(averageTime / averageCount);
	}
	
	/**
	 * Times are seconds: 125 gives "2:05", 3725 gives "1:02:05".
	 */
	public static String getTimeText(int time) {
		if (time < 3600) // Less than an hour
			return String.format("%d:%02d", time / 60, time % 60);
		else
			return String.format("%d:%02d:%02d", time / 3600,
					(time % 3600) / 60, time % 60);
	}

	void win(GamePlay game, int time) {
		if (mGameStarted) {
			mWins++;
			mCurrentSeries++;
			if (mCurrentSeries > mBestSeries)
				mBestSeries = mCurrentSeries;

			// A row can hold wins with an average count of 0, as in rows migrated in Storage; the
			// best time is then taken as the first averaged sample, so the mean stays close to the
			// recorded results.
			if (mAverageCount == 0 && mBestTime > 0) {
				mAverageCount = 1;
				mAverageTime = mBestTime;			
			}

			// A time of 0 or less never becomes the best time, but it is still added to the
			// average below.
			if ((time > 0) && ((mBestTime <= 0) || (time < mBestTime)))
				mBestTime = time;

			mAverageTime += time;
			mAverageCount++;

			mGameStarted = false;
			
			Storage.store(game, false);
		}
		// The scheduled backup runs on every call, even when no started game was counted.
		game.getActivity().getBackup().backupBySchedule();
	}

	void lose(GamePlay game) {
		if (!mGameStarted)
			return;
		
		// The current streak is saved with the lost game before it is reset, so
		// restartLastLostGame can give it back.
		LostGame.store(game.getActivity(), game.getGameId(), game.mPack.getStartPack(),
				mCurrentSeries);

		mLosses++;
		mCurrentSeries = 0;

		mGameStarted = false;

		Storage.store(game, false);
	}
	
	/**
	 * Undoes the last loss. If it was the only loss, the streak becomes the win count (5 wins, 1
	 * loss: streak 5, losses 0); otherwise the saved series is added to the current streak.
	 */
	void restartLastLostGame(GamePlay game, int series) {
		int next = mLosses - 1;
		if (next <= 0) {
			mCurrentSeries = mWins;
		} else {
			mCurrentSeries += series;
		}
		--mLosses;
		
		Storage.store(game, false);
	}

	void getContentValues(ContentValues values) {
		values.put(Storage.WINS, mWins);
		values.put(Storage.LOSSES, mLosses);
		values.put(Storage.BEST_TIME, mBestTime);
		values.put(Storage.CURRENT_SERIES, mCurrentSeries);
		values.put(Storage.BEST_SERIES, mBestSeries);
		values.put(Storage.AVERAGE_TIME, mAverageTime);
		values.put(Storage.AVERAGE_COUNT, mAverageCount);
	}

	public void load(Cursor cursor) {
		mWins = cursor.getInt(cursor.getColumnIndexOrThrow(Storage.WINS));
		mLosses = cursor.getInt(cursor.getColumnIndexOrThrow(Storage.LOSSES));
		mBestTime = cursor.getInt(cursor.getColumnIndexOrThrow(Storage.BEST_TIME));
		mCurrentSeries = cursor.getInt(cursor.getColumnIndexOrThrow(Storage.CURRENT_SERIES));
		mBestSeries = cursor.getInt(cursor.getColumnIndexOrThrow(Storage.BEST_SERIES));
		mAverageTime = cursor.getInt(cursor.getColumnIndexOrThrow(Storage.AVERAGE_TIME));
		mAverageCount = cursor.getInt(cursor.getColumnIndexOrThrow(Storage.AVERAGE_COUNT));
	}
	
	void setGameStartedFlag() {
		mGameStarted = true;
	}
}
