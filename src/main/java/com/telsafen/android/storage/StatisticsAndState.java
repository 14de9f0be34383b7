/*
 * Pairs the statistics that Statistics reads from a cursor with a game ID, state string and stored
 * version, and adds that version to the inherited content values.
 */
package com.telsafen.android.storage;

import android.content.ContentValues;
import android.database.Cursor;

public class StatisticsAndState extends Statistics {

    int mStoredVersion;
    final int mGameID;
    final String mState;

    /**
     * Leaves the game ID at 0, the state null and the version at 0.
     */
    StatisticsAndState() {
        mGameID = 0;
        mState = null;
    }

    StatisticsAndState(int gameID, Cursor cursor, String state, int version) {
        super(cursor);
        mGameID = gameID;
        mState = state;
        mStoredVersion = version;
    }

    @Override
    void getContentValues(ContentValues values) {
        super.getContentValues(values);

        // Written after the inherited columns.
        values.put(LocalStorage.STORED_VERSION, mStoredVersion);
    }
}
