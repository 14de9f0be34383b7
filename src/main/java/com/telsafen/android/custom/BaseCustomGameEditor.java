/*
 * Provides the shared editor page for a custom game, with every action working on the one
 * CustomGame passed to the constructor. The constructor binds a CustomGameListAdapter to the
 * page's list view and adds a title button that saves the game and then plays it. The menu command
 * and the title button both go through saveAndTest. Pressing back with unsaved changes opens a
 * yes/no/cancel dialog, and the list is redrawn whenever the page becomes visible again.
 */
package com.telsafen.android.custom;

import android.widget.ListView;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;

public class BaseCustomGameEditor extends BaseActivityPage {

  protected final CustomGame game;
  private final ListView listView;

  BaseCustomGameEditor(GameActivity context, CustomGame customGame, int pageLayoutId,
      int listViewId, int pageTitleId) {
    super(context, pageLayoutId, pageTitleId);

    game = customGame;

    listView = getPageView().findViewById(listViewId);

    new CustomGameListAdapter(context, listView, game);

    setTitleButton(R.drawable.icon_start, R.string.save_and_test, v -> saveAndTest());
  }

  @Override
  public Command[] getMenu() {
    // The translation command is offered only when Utils.is250Plus(activity) holds; otherwise the
    // menu has three commands.
    if (Utils.is250Plus(activity)) {
      return new Command[]{Command.SAVE_AND_TEST, Command.OPTIONS, Command.TRANSLATION,
          Command.ABOUT};
    }
    return new Command[]{Command.SAVE_AND_TEST, Command.OPTIONS, Command.ABOUT};
  }

  @Override
  public void doCommand(Command command, Object data) {
    if (command == Command.SAVE_AND_TEST) {
      saveAndTest();
    } else {
      super.doCommand(command, data);
    }
  }

  private void saveAndTest() {
    // The game is played only when save reports success and a file name is available; if the save
    // fails, the editor stays open.
    if (game.save(activity.customGames)) {
      String fileName = game.getFileName();
      if (fileName != null) {
        activity.customGames.play(fileName);
      }
    }
  }

  @Override
  public boolean onBackKey() {
    if (game.getChanges() == CustomGame.NOT_CHANGED) {
      // Returning false leaves the back key to the default handling, because there is nothing to
      // lose.
      return false;
    }

    // Yes saves and then leaves without checking the save result, and No leaves without saving;
    // any other button, such as cancel, keeps the editor open.
    Dialog.OnButtonClickListener listener = which -> {
      switch (which) {
        case Dialog.POSITIVE_BUTTON -> {//Save and exit
          game.save(activity.customGames);
          activity.pageBack();
        }
        case Dialog.NEGATIVE_BUTTON -> activity.pageBack();
      }
    };

    Dialog dialog = new Dialog(activity, true);
    dialog.setTitle(R.string.editor_game_changed);
    dialog.setMessage(R.string.editor_save_question);
    dialog.setButtons(R.string.yes, R.string.no, R.string.cancel_button, listener);
    dialog.show();

    // Consuming the key keeps the page in place until the dialog's listener decides to go back.
    return true;
  }

  @Override
  public void onVisible() {
    super.onVisible();
    // Redraws the rows so that values edited on other pages show up here.
    listView.invalidateViews();
  }
}
