/*
 * Pairs BitStack data built from a string with a fixed version number.
 */
package com.telsafen.android.storage;

import com.telsafen.android.solitaires.BitStack;

public class GameState extends BitStack {
    public final int Version;

    /**
     * Package-private, so only classes in this package can create instances.
     */
    GameState(String data, int version) {
        super(data);
        Version = version;
    }
}
