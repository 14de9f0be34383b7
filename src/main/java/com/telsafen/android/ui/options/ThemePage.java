/*
 * Builds the options page where the user picks the home-screen UI theme and the game theme, and
 * can create, rename or delete editable game themes. The page keeps one themes vector, filled in
 * place by the activity's theme manager and refilled after each create, rename and delete so that
 * dialog positions match it. setCurrentTheme updates the game theme label, and shows the element
 * tree and enables the more-menu button only for editable themes. The inner listener classes and
 * the tree adapter all work on this page's list and tree view.
 */
package com.telsafen.android.ui.options;

import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.android.cards.CardDataImages;
import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.theme.BuiltinTheme;
import com.telsafen.android.theme.ThemeData;
import com.telsafen.android.theme.ThemeFile;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.OptionsMenu;
import com.telsafen.android.ui.UiTheme;

import java.util.Vector;

class ThemePage extends BaseActivityPage {
	private final ImageView button;
	private final String[] uiThemes;
	/**
	 * Filled in place by themeManager.getThemes; a position in it is the item index in the game
	 * theme dialog and the theme argument of createTheme.
	 */
	final Vector<ThemeData> themes = new Vector<>();
	private final ExpandableListView treeView;

	ThemePage(GameActivity activity, CardDataImages cardImages) {
		super(activity, R.layout.options_theme, R.string.theme_title, R.drawable.icon_theme);

		// Each entry of uiThemes sits at the index of its UI theme value, which updateUiThemeText
		// and the home theme dialog rely on.
		int[] keys = EnumKey.UI_THEME.valueNameIds;
		uiThemes = new String[keys.length];

		for (int i = 0; i < keys.length; i++)
			uiThemes[i] = activity.getString(keys[i]);

		View view = getPageView();

		activity.themeManager.getThemes(themes);

		treeView = view.findViewById(R.id.OptionsTheme_Elements);
		if (treeView != null) {
			ThemeTreeAdapter adapter = new ThemeTreeAdapter(this, cardImages);
			treeView.setAdapter(adapter);
			treeView.setOnChildClickListener(adapter);
		}

		button = view.findViewById(R.id.OptionsTheme_Button);
		button.setImageDrawable(Command.MORE_MENU.getOldIcon(activity, true));
		button.setOnClickListener(v -> OptionsMenu.show(
				activity, new Command[]{Command.RENAME_THEME, Command.DELETE_THEME}));

		updateUiThemeText();
		// Passing false only shows the manager's current theme, without setting it again; a null
		// theme falls back to built-in theme 0.
		setCurrentTheme(activity.themeManager.getCurrentTheme(), false);

		view.findViewById(R.id.OptionsTheme_HomeLayout).setOnClickListener(new HomeThemeClickListener());
		view.findViewById(R.id.OptionsTheme_GameLayout).setOnClickListener(new GameThemeClickListener());

		applyTheme();
	}

	private void updateUiThemeText() {
		int theme = activity.getUiTheme().getTheme();
		// The range check keeps a UI theme value with no name in uiThemes from indexing past the
		// array.
		if (theme >= 0 && theme < uiThemes.length) {
			TextView uiTheme = (TextView) findViewById(R.id.OptionsTheme_Home);
			if (uiTheme != null)
				uiTheme.setText(uiThemes[theme]);
		}
	}

	@Override
	public void applyTheme() {
		super.applyTheme();

		View view = getPageView();
		UiTheme uiTheme = activity.getUiTheme();

		int textColor = uiTheme.getTextColor();
		view.setBackgroundColor(uiTheme.getBackgroundColor());

		int[] ids = {R.id.OptionsTheme_HomeLabel, R.id.OptionsTheme_Home,
				R.id.OptionsTheme_GameLabel, R.id.OptionsTheme_Game};

		for (int id : ids)
			((TextView) view.findViewById(id)).setTextColor(textColor);

		// Redraws the tree rows so they pick up the new UI colours.
		treeView.invalidateViews();
	}

	@Override
	public Command[] getMenu() {
		return OptionsMainPage.getOptionsPageMenu(activity);
	}

	/**
	 * Compares display names exactly, case-sensitive, and stops at the first match; the message is
	 * shown only when showMessage is set.
	 */
	boolean isThemeExist(String themeName, boolean showMessage) {
		for (ThemeData theme : themes) {
			if (theme.getName().equals(themeName)) {
				if (showMessage)
					Dialog.showMessage(activity, R.string.theme_exists, themeName);

				return true;
			}
		}

		return false;
	}

	void createTheme(String newName, int theme) {
		// Replaces path separators and wildcard characters and then trims, so "My/Theme*" becomes
		// "My-Theme_".
		newName = newName.replace('/', '-').replace('\\', '-')
				.replace('?', '_').replace('*', '_')
				.replace('$', '_').trim();

		if (isThemeExist(newName, true))
			return;

		// The duplicate check above compares display names, while the file is named from the
		// cleaned name plus ".theme".
		String file = newName + ".theme";

		// The theme argument must be a valid position in themes; that theme is loaded before the
		// new file is created and stored, and the list is refilled last so it includes the new
		// theme.
		themes.get(theme).load();
		ThemeFile newTheme = new ThemeFile(activity, file);
		newTheme.store();
		setCurrentTheme(newTheme, true);
		activity.themeManager.getThemes(themes);
	}

	/**
	 * With setAsCurrent false only the label, tree and button change; with true the theme
	 * manager's current theme is replaced too.
	 */
	private void setCurrentTheme(ThemeData theme, boolean setAsCurrent) {
		if (theme == null)
			theme = new BuiltinTheme(activity, 0);

		if (setAsCurrent)
			activity.themeManager.setCurrentTheme(theme);

		TextView text = (TextView) findViewById(R.id.OptionsTheme_Game);
		if (text != null)
			text.setText(theme.getName());

		// INVISIBLE hides the tree but keeps its layout space; the disabled button blocks rename
		// and delete for built-in themes.
		if (theme.isEditable()) {
			treeView.setVisibility(View.VISIBLE);
			button.setEnabled(true);
		} else {
			treeView.setVisibility(View.INVISIBLE);
			button.setEnabled(false);
		}
	}

	@Override
	public void doCommand(Command cmd, Object tag) {
		ThemeData theme = activity.themeManager.getCurrentTheme();
		// Rename and delete are handled here only when the current theme is editable; any other
		// case falls through to the base page.
		if (theme.isEditable()) {
			switch (cmd) {
				case RENAME_THEME: {
					EditText edit = new EditText(activity);
					edit.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					edit.setInputType(InputType.TYPE_CLASS_TEXT);
					edit.setText(theme.getName());

					Dialog.showViewWithOkCancel(activity, R.string.theme_rename,
							edit, new RenameTheme(edit, (ThemeFile) theme));

					return;
				}
				case DELETE_THEME:
					Dialog.showQuestion(activity, R.string.theme_delete_question,
							theme.getName(), new DeleteThemeYes(theme));
					return;
				default:
					break;
			}
		}

		super.doCommand(cmd, tag);
	}

	ExpandableListView getTreeView() {
		return treeView;
	}

	/**
	 * Shows the UI theme names with the current one preselected, and on a choice stores it and
	 * recolours the system bars.
	 */
	private class HomeThemeClickListener implements View.OnClickListener, Dialog.OnItemClickListener {
		@Override
		public void onClick(View v) {
			Dialog.showSingleChoiceItems(activity, R.string.theme_group_normal,
					uiThemes, activity.getUiTheme().getTheme(), this);
		}

		@Override
		public void onDialogItemClicked(int item) {
			// Only the three known UI theme values are stored; applyTheme runs for any item.
			if (item == UiTheme.DEFAULT || item == UiTheme.LIGHT || item == UiTheme.DARK) {
				activity.getUiTheme().setTheme(item);
				updateUiThemeText();
				int color = getSystemBarColor();
				activity.setNavigationBarColor(color);
				activity.setStatusBarColor(color);
			}
			applyTheme();
		}
	}

	private class GameThemeClickListener implements View.OnClickListener, Dialog.OnItemClickListener {
		@Override
		public void onClick(View v) {
			// The dialog lists every theme name plus one trailing "new theme" entry at index
			// count; the preselected item is the theme whose filename matches the current one, or
			// 0 if none does.
			int count = themes.size();
			CharSequence[] items = new CharSequence[count + 1];
			int currentTheme = 0;
			String file = activity.themeManager.getCurrentTheme().getFilename();
			int i = 0;

			for (ThemeData theme : themes) {
				if (theme.getFilename().equals(file))
					currentTheme = i;

				items[i++] = theme.getName();
			}

			items[count] = Html.fromHtml("[<i>" + activity.getString(R.string.theme_new) + "</i>]");

			Dialog.showSingleChoiceItems(activity, R.string.game_menu_item,
					items, currentTheme, this);
		}

		@Override
		public void onDialogItemClicked(int item) {
			// An index below count selects that theme; index count makes the current theme current
			// again and opens the new theme dialog.
			int count = themes.size();
			if (item >= 0 && item < themes.size())
				setCurrentTheme(themes.get(item), true);
			else if (item == count) {
				setCurrentTheme(activity.themeManager.getCurrentTheme(), true);
				NewThemeDialog.show(ThemePage.this);
			}
		}
	}

	private class RenameTheme implements Dialog.OnButtonClickListener {
		private final EditText mEditor;
		private final ThemeFile mTheme;

		RenameTheme(EditText edit, ThemeFile theme) {
			mEditor = edit;
			mTheme = theme;
		}

		@Override
		public void onDialogButtonClicked(int buttonId) {
			if (buttonId == Dialog.POSITIVE_BUTTON) {
				String newName = mEditor.getText().toString().trim();

				// An unchanged name or one used by another theme stops the rename; the name is
				// only trimmed here.
				if (mTheme.getName().equals(newName) || isThemeExist(newName, true))
					return;

				ThemeFile renamed = mTheme.rename(newName);
				// A null result from rename leaves the page and the list unchanged.
				if (renamed != null) {
					setCurrentTheme(renamed, true);
					activity.themeManager.getThemes(themes);
				}
			}
		}
	}

	private class DeleteThemeYes implements Dialog.OnButtonClickListener {
		private final ThemeData mTheme;

		DeleteThemeYes(ThemeData theme) {
			mTheme = theme;
		}

		@Override
		public void onDialogButtonClicked(int buttonId) {
			if (buttonId == Dialog.POSITIVE_BUTTON) {
				mTheme.delete();
				// The first theme is read from the list before it is refilled, and it becomes the
				// current theme.
				setCurrentTheme(themes.get(0), true);
				activity.themeManager.getThemes(themes);
			}
		}
	}
}
