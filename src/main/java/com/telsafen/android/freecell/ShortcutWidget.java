/*
 * Draws a home-screen shortcut widget. Its label is the game name saved for this widget id. A tap
 * launches MainActivity in a fresh task with the auto-start action and the widget id as an extra.
 */
package com.telsafen.android.freecell;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.ShortcutWidgetBase;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.GameActivity;

public class ShortcutWidget extends ShortcutWidgetBase {

	@Override
	protected void updateWidget(Context context, int widgetId, AppWidgetManager appWidgetManager, SharedPreferences pref) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.shortcut_widget);
		views.setTextViewText(R.id.ShortcutWidget_Name,
				pref.getString(BaseGameActivity.WIDGET_GAME_NAME + widgetId, ""));

		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(GameActivity.AUTO_START_ACTION);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The widget id is the request code, so each widget has its own PendingIntent.
		// FLAG_UPDATE_CURRENT on one widget then never replaces another widget's extras.
		views.setOnClickPendingIntent(R.id.ShortcutWidget, PendingIntent.getActivity(context, widgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		appWidgetManager.updateAppWidget(widgetId, views);
	}
}
