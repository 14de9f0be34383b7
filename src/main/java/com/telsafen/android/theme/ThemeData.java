/*
 * Contract for a named theme source that loads, stores and deletes itself.
 */
package com.telsafen.android.theme;

public interface ThemeData {
    String getName();
    String getFilename();

    boolean load();
    boolean store();
    void delete();

    boolean isEditable();
}
