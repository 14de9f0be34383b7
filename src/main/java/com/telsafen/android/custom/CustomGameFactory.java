/*
 * Creates a CustomGame bound to the given activity.
 */
package com.telsafen.android.custom;

import com.telsafen.android.ui.BaseGameActivity;

public interface CustomGameFactory {
  CustomGame create(BaseGameActivity context);
}
