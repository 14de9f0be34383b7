/*
 * Walks the app's home-screen widget through the steps a launcher takes: it finds the widget
 * receiver through the manifest, reads the provider XML for the first layout and the configure
 * activity, places the widget, runs the configure activity, picks a game, then taps the widget and
 * follows the started intent into MainActivity. The order matters: the widget is created first so
 * its id can go into the configure intent, and the widget view is read only after configuration
 * finishes, so it shows the update that step pushed.
 */
package com.telsafen.android.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.select.GameListElement;
import com.telsafen.android.solitairesingle.R;
import com.telsafen.android.ui.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

/** The home-screen shortcut: placed, configured with a game, tapped: the game starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShortcutWidgetTest {
	@Test
	@SuppressWarnings("unchecked")
	public void theShortcutStartsTheChosenGame() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The shadow plays the launcher here: it creates widgets from a provider class and layout,
		// and gives back each widget's current view.
		ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));

		// the launcher finds the widget in the manifest and reads its info
		ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()),
				PackageManager.GET_META_DATA).get(0).activityInfo;
		// The receiver's meta-data names the appwidget-provider XML resource; the parser starts
		// before the document, so the empty loop skips ahead to the root element whose attributes
		// are read below.
		XmlResourceParser info = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		while (info.next() != XmlPullParser.START_TAG);
		// getAttributeResourceValue and getAttributeValue look attributes up by namespace URI, so
		// the android: attributes initialLayout and configure need this value.
		String android = "http://schemas.android.com/apk/res/android";

		// it places the widget (first update), then opens its configuration
		int widgetId = launcher.createWidget((Class<? extends AppWidgetProvider>) Class.forName(receiver.name),
				info.getAttributeResourceValue(android, "initialLayout", 0));
		// The configure intent carries the widget id as a launcher sends it, so the configure
		// activity knows which widget to update.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// setup() runs the activity through create, start and resume, so its game list is filled
		// before a row is clicked.
		Activity config = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(info.getAttributeValue(android, "configure")), configure).setup().get();

		// the user chooses a game
		ListView games = config.findViewById(R.id.ListPage_List);
		// The chosen element is read before the click, so its name and id can be checked against
		// the widget and the started game afterwards.
		GameListElement chosen = (GameListElement) games.getAdapter().getItem(0);
		// performItemClick needs a row view, so the adapter builds one for position 0.
		games.performItemClick(games.getAdapter().getView(0, null, games), 0, 0);
		// Finishing with RESULT_OK is how a configure activity tells the launcher to keep the
		// widget.
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		// Read after configuration, the view shows the update that wrote the chosen game's name.
		View widget = launcher.getViewFor(widgetId);
		assertEquals(chosen.getName(), ((TextView) widget.findViewById(R.id.ShortcutWidget_Name)).getText().toString());

		// the user taps the widget: the app opens on the chosen game
		widget.findViewById(R.id.ShortcutWidget).performClick();
		// The tap fires the widget's pending intent, and the application shadow records the
		// activity it starts.
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(GameActivity.AUTO_START_ACTION, start.getAction());
		// The recorded intent itself starts MainActivity, as it would when the widget is tapped.
		MainActivity activity = AppHost.start(start).get();
		// The game page loads asynchronously, so the test polls until the page holds the chosen
		// game's id.
		AppHost.waitFor(() -> activity.playPage != null && activity.playPage.getGameId() == chosen.getID());
		assertEquals(View.VISIBLE, activity.playPage.getPageView().getVisibility());
	}
}
