/*
 * Shows built-in and custom games in one list. On a tap it saves the chosen game's id and name
 * under keys suffixed with the widget id, redraws the widget and returns RESULT_OK. Its remaining
 * overrides return fixed values: no favorites, fixed favorites, no keyboard handling and no Play
 * services.
 */
package com.telsafen.android.freecell;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.custom.CustomGameFileList;
import com.telsafen.android.select.BuiltinGameList;
import com.telsafen.android.select.FavoritesList;
import com.telsafen.android.select.GameListElement;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.BaseGameActivity;

import java.io.IOException;
import java.util.Vector;

/* The shortcut widget's configuration: the user chooses the game (built-in or own) the widget starts. */
public class ShortcutWidgetConfig extends BaseGameActivity {
	/**
	 * Stays null if the built-in list cannot be read, and getBuiltinGames then returns null.
	 */
	private BuiltinGameList builtinGames;
	private final CustomGameFileList customGames = new CustomGameFileList();
	private int widgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// The canceled result is set first, so backing out without a choice reports
		// RESULT_CANCELED with the widget id to the widget host.
		setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));

		Vector<GameListElement> list = new Vector<>();
		try {
			// If the built-in list cannot be read, the error is printed and only custom games are
			// listed.
			builtinGames = new BuiltinGameList(this);
			list.addAll(builtinGames.allGames);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// init must run before getGames so the custom list is filled.
		customGames.init(this);
		list.addAll(customGames.getGames());

		ListView listView = (ListView) getLayoutInflater().inflate(R.layout.list_page, null);
		listView.setAdapter(new ArrayAdapter<GameListElement>(this, R.layout.list_game_item_view, list) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Rows are built here rather than by ArrayAdapter's default binding, so each row
				// shows the game's own name and icon.
				if (view == null)
					view = getLayoutInflater().inflate(R.layout.list_game_item_view, parent, false);
				GameListElement game = getItem(position);
				((TextView) view.findViewById(R.id.SelectGameItem_Text)).setText(game.getName());
				((ImageView) view.findViewById(R.id.SelectGameItem_Icon)).setImageDrawable(game.getIcon(ShortcutWidgetConfig.this));
				return view;
			}
		});
		listView.setOnItemClickListener((parent, view, position, id) -> choose(list.get(position)));
		setContentView(listView);
	}

	private void choose(GameListElement game) {
		// Keys carry the widget id, so several widgets keep separate choices; ShortcutWidget reads
		// the name key back. apply writes to disk later but updates the in-memory preferences at
		// once, so the redraw below already sees the name.
		getSharedPreferences(WIDGET_PREF, MODE_PRIVATE).edit()
				.putInt(WIDGET_GAME_ID + widgetId, game.getID())
				.putString(WIDGET_GAME_NAME + widgetId, game.getName())
				.apply();

		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// Redraws this one widget right away through the widget's update path.
		new ShortcutWidget().onUpdate(this, manager, new int[]{widgetId});

		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		finish();
	}

	@Override
	public BuiltinGameList getBuiltinGames() {
		return builtinGames;
	}

	@Override
	public CustomGameFileList getCustomGames() {
		return customGames;
	}

	@Override
	public FavoritesList getFavorites() {
		return null;
	}

	@Override
	public boolean isFixedFavorites() {
		return true;
	}

	@Override
	public String getBackupFolderName() {
		return "Freecell";
	}

	@Override
	public void showKeyboard() {
	}

	@Override
	public void hideKeyboard() {
	}

	@Override
	public boolean isGooglePlayServicesAvailable() {
		return false;
	}
}
