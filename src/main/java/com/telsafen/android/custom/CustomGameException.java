/*
 * Carries an error message about a custom game and shows it to the user in a dialog.
 */
package com.telsafen.android.custom;

import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;

public class CustomGameException extends Exception {
  private static final long serialVersionUID = 7539859307754963387L;

  @SuppressWarnings("SameParameterValue")
  public CustomGameException(String descr) {
    super(descr);
  }

  void showErrorMessage(GameActivity activity) {
    final String msg = getMessage();
    // A null message is shown as empty text.
    Dialog.showMessage(activity, (msg == null) ? "" : msg);
  }
}
