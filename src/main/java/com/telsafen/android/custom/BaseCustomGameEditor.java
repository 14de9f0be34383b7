package com.telsafen.android.custom;

import android.view.View;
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

    final View page = getPageView();
    listView = (ListView) page.findViewById(listViewId);

    new CustomGameListAdapter(context, listView, game);

    setTitleButton(R.drawable.icon_start, v -> saveAndTest());
  }

  @Override
  public Command[] getMenu() {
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
    if (game.save(activity.customGames)) {
      String fileName = game.getFileName();
      if (fileName != null) {
        activity.customGames.Play(fileName);
      }
    }
  }

  @Override
  public boolean onBackKey() {
    if (game.getChanges() == 0) {
      return false;
    }

    Dialog.OnButtonClickListener listener = which -> {
      switch (which) {
        case 0 -> {//Save and exit
          game.save(activity.customGames);
          activity.pageBack();
        }
        case 1 -> activity.pageBack();
      }
    };

    Dialog dialog = new Dialog(activity, true);
    dialog.setTitle(R.string.editor_game_changed);
    dialog.setMessage(R.string.editor_save_question);
    dialog.setButtons(R.string.yes, R.string.no, R.string.cancel_button, listener);
    dialog.show();

    return true;
  }

  @Override
  public void onVisible() {
    super.onVisible();
    listView.invalidateViews();
  }
}
