/*
 * Home-screen widget provider base that logs each broadcast it receives and, on update, opens the
 * private "widget_pref" store once and hands it with each widget id to the subclass's
 * updateWidget. On deletion it removes that store's per-widget entries, keyed by a prefix joined
 * to the widget id, so a reused id starts without old values. Its other lifecycle callbacks only
 * defer to the platform.
 */
package com.telsafen.android.solitaires;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public abstract class ShortcutWidgetBase extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.d("ShortcutWidget", "onReceive: " + intent.toString());
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Opened once outside the loop and shared by every updateWidget call in this batch.
        SharedPreferences pref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);

        for (int widgetId : appWidgetIds) {
            updateWidget(context, widgetId, appWidgetManager, pref);
        }
    }

    /**
     * Called once per id from onUpdate; implementations draw the widget from pref.
     */
    protected abstract void updateWidget(Context context, int widgetId, AppWidgetManager appWidgetManager, SharedPreferences pref);

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences.Editor editor = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE).edit();
        for (int id : appWidgetIds) {
            // Keys are the prefix joined directly to the id, e.g. id 7 gives "widget_game_id7", so
            // they must match the keys the widgets write.
            editor.remove("widget_game_id" + id);
            editor.remove("widget_game_name" + id);
        }
        // Removals for all deleted ids are committed as one batch; apply writes to disk
        // asynchronously.
        editor.apply();
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }
}
