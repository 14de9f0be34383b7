/*
 * Keeps per-game win and loss statistics and saved game state, while concrete subclasses supply
 * the persistence through getStatistics, store, loadState and getAllStatistics. win and lose act
 * only on a started game. They update the counters, mark the game as not started, store the
 * statistics with a null state and ask the activity's backup to run by schedule. lose also records
 * the starting pack and the current series through LostGame, so that restartLastLostGame can later
 * take the loss back and restore the series.
 */
package com.telsafen.android.storage;

import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.ui.GameActivity;

abstract public class Storage {
    /**
     * Used for the scheduled backup after each result and as the context passed to LostGame.
     */
    final GameActivity mActivity;
    Storage(GameActivity activity) {
        mActivity = activity;
    }

    public void win(GamePlay game, int time) {
        if(game.isGameStarted()) {
            int gameID = game.getGameID();
            Statistics stat = getStatistics(gameID);
            stat.mWins++;
            stat.mCurrentSeries++;
            if(stat.mCurrentSeries > stat.mBestSeries)
                stat.mBestSeries = stat.mCurrentSeries;

            // When no time has been counted yet but a best time exists, the best time is seeded as
            // the first sample. For example, count 0 and best 120, then a win in 90, gives a sum
            // of 210, a count of 2 and a best of 90.
            if(stat.mAverageCount == 0 && stat.mBestTime > 0) {
                stat.mAverageTime = stat.mBestTime;
                stat.mAverageCount++;
            }

            // A time of zero or less counts as no time: it changes neither the best time nor the
            // sum.
            if(time > 0 && (stat.mBestTime <= 0 || time < stat.mBestTime))
                stat.mBestTime = time;
            if(time > 0) {
                stat.mAverageTime += time;
                stat.mAverageCount++;
            }

            game.setGameStarted(false);
            store(gameID, stat, null);
            mActivity.getBackup().backupBySchedule();
        }
    }

    public void lose(GamePlay game) {
        if(game.isGameStarted()) {
            int gameID = game.getGameID();
            Statistics stat = getStatistics(gameID);
            // Saves the deal's starting pack and the series reached before the series is reset to
            // zero below.
            LostGame.store(mActivity, gameID, game.pack.getStartPack().clone(), stat.mCurrentSeries);
            stat.mLosses++;
            stat.mCurrentSeries = 0;
            game.setGameStarted(false);
            store(gameID, stat, null);
            mActivity.getBackup().backupBySchedule();
        }
    }

    public void clear(int gameID) {
        store(gameID, new Statistics(), null);
    }

    abstract public void deleteGameData(int gameID);

    /**
     * Takes back one loss. If none remain, the series becomes the win count; otherwise the saved
     * series is added back, so a series of 0 with lostSeries 4 becomes 4.
     */
    public void restartLastLostGame(int gameID, int lostSeries) {
        Statistics stat = getStatistics(gameID);
        stat.mLosses--;
        if (stat.mLosses <= 0)
            stat.mCurrentSeries = stat.mWins;
        else
            stat.mCurrentSeries += lostSeries;

        store(gameID, stat, null);
    }

    public int getNextGameNumber(int gameID) {
        Statistics stat = getStatistics(gameID);
        // The number is one past all finished games, so 3 wins and 2 losses give game 6.
        return  stat.mWins + stat.mLosses + 1;
    }

    public boolean hasLost(int gameID) {
        return getStatistics(gameID).mLosses > 0;
    }

    /**
     * Keeps the current statistics and replaces only the saved state.
     */
    public void storeState(int gameID, String state) {
        store(gameID, getStatistics(gameID), state);
    }

    abstract public Statistics getStatistics(int gameID);
    abstract public GameState loadState(int gameID);
    abstract StatisticsAndState[] getAllStatistics();
    abstract void store(int id, Statistics stat, String state);
}
