/*
 * Five distinct int codes, 0 to 4, one per kind of stored value.
 */
package com.telsafen.android.storage;

public class KeyType {
	public static final int BOOL   = 0;
	public static final int COLOR  = 1;
	public static final int STRING = 2;
	public static final int INT    = 3;
	public static final int LONG   = 4;
}
