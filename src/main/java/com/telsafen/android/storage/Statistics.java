package com.telsafen.android.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.telsafen.android.solitaires.Utils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Holds one game's counters and formats them as display strings, and moves them between database
 * rows and ContentValues using LocalStorage's column names.
 */
public class Statistics {

    int mWins;
    int mLosses;
    int mBestTime;
    int mCurrentSeries;
    int mBestSeries;
    /**
     * Sum of times over mAverageCount games, not a mean; getAverageTime divides the two.
     */
    int mAverageTime;
    int mAverageCount;

    Statistics() {}

    Statistics(Cursor cursor) {
        mWins = cursor.getInt(cursor.getColumnIndexOrThrow(LocalStorage.WINS));
        mLosses = cursor.getInt(cursor.getColumnIndexOrThrow(LocalStorage.LOSSES));
        mBestTime = cursor.getInt(cursor.getColumnIndexOrThrow(LocalStorage.BEST_TIME));
        mCurrentSeries = cursor.getInt(cursor.getColumnIndexOrThrow(LocalStorage.CURRENT_SERIES));
        mBestSeries = cursor.getInt(cursor.getColumnIndexOrThrow(LocalStorage.BEST_SERIES));
        mAverageTime = cursor.getInt(cursor.getColumnIndexOrThrow(LocalStorage.AVERAGE_TIME));
        mAverageCount = cursor.getInt(cursor.getColumnIndexOrThrow(LocalStorage.AVERAGE_COUNT));
    }

    /**
     * Returns the win share in hundredths of a percent, rounded half up: wins 2 and losses 1 give
     * 200000 / 3 = 66666, last digit 6, so 6667.
     */
    private int getWinsPercent() {
        long value = (100000L * mWins) / (mWins + mLosses);
        int lastDigit = (int) (value % 10L);
        value /= 10;
        if(lastDigit >= 5)
            value += 1;

        return (int) value;
    }

    /**
     * Formats the count with value as a fraction shown with exactly two decimals, so 0.6667
     * becomes 66.67% in the default locale's style.
     */
    private String getResult(int wins, double value) {
        NumberFormat percentInstance = NumberFormat.getPercentInstance();
        percentInstance.setMinimumFractionDigits(2);
        percentInstance.setMaximumFractionDigits(2);

        return String.format(Locale.getDefault(), "%d (%s)", wins, percentInstance.format(value));
    }

    /**
     * Both zero returns early, and getWinsPercent is only reached with both counts non-zero, so
     * its division never sees zero.
     */
    public String getWins() {
        int value;
        if(mWins == 0 && mLosses == 0)
            return Utils.intToString(0);
        else if(mLosses == 0)
            value = 10000;
        else
            value = getWinsPercent();

        return getResult(mWins, value / 10000.0);
    }

    public String getLosses() {
        int value;
        if(mWins == 0 && mLosses == 0)
            return Utils.intToString(0);
        else if(mWins == 0)
            value = 10000;
        else
            value = 10000 - getWinsPercent();

        return getResult(mLosses, value / 10000.0);
    }

    public String getTotal() {
        return Utils.intToString(mWins + mLosses);
    }

    public String getBestTime() {
        // Zero means no best time yet and shows a dash.
        return mBestTime == 0 ? "-" : Utils.secondsToString(mBestTime);
    }

    public String getCurrentSeries() {
        return Utils.intToString(mCurrentSeries);
    }

    public String getBestSeries() {
        return Utils.intToString(mBestSeries);
    }

    public String getAverageTime() {
        int time, count;
        // Without averaged games, a positive best time counts as a single sample; with no time at
        // all a dash is shown.
        if(mAverageCount == 0) {
            time = mBestTime;
            if(time > 0)
                count = 1;
            else {
                count = 0;
                time = 0;
            }
        } else {
            time = mAverageTime;
            count = mAverageCount;
        }

        // Integer division truncates, so a total of 301 over 3 games gives 100.
        return count == 0 ? "-" : Utils.secondsToString(time/count);
    }

    /**
     * Writes only the seven counters; LocalStorage adds the game id, stored version and state.
     */
    void getContentValues(ContentValues values) {
        values.put(LocalStorage.WINS, mWins);
        values.put(LocalStorage.LOSSES, mLosses);
        values.put(LocalStorage.BEST_TIME, mBestTime);
        values.put(LocalStorage.CURRENT_SERIES, mCurrentSeries);
        values.put(LocalStorage.BEST_SERIES, mBestSeries);
        values.put(LocalStorage.AVERAGE_TIME, mAverageTime);
        values.put(LocalStorage.AVERAGE_COUNT, mAverageCount);
    }
}
