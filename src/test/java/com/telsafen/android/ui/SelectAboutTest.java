/*
 * Drives the app as a user would under Robolectric on a fixed 360×640 dp xhdpi screen. It starts
 * the main activity, opens the select page's More menu and finds the About row by its command
 * rather than by its position. It then clicks that row and checks the page that appears. After
 * each click, AppHost.idle(0) lets queued work run before the next step reads the UI.
 */
package com.telsafen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitairesingle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 37: the select page's "More" button, its About item, and the about page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectAboutTest {
	@Test
	public void moreThenAboutShowsTheAboutPage() throws Exception {
		// start(null) launches with no intent, and get() takes the activity from the controller it
		// returns.
		MainActivity activity = AppHost.start(null).get();

		activity.findViewById(R.id.SelectPage_MoreButton).performClick();
		AppHost.idle(0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// Walks the adapter's rows until one carries Command.ABOUT in its command field, so the
		// test does not depend on where About sits in the menu.
		int about = 0;
		while (((Command) AppHost.field(items.getItem(about), "command")) != Command.ABOUT)
			about++;
		menu.getListView().performItemClick(null, about, about);
		AppHost.idle(0);

		// The page is read after the idle, once the click's page change has run.
		BaseActivityPage page = AppHost.currentPage(activity);
		assertTrue(page instanceof AboutPage);
		assertEquals("About", page.getTitle());
		String text = ((TextView) activity.findViewById(R.id.About_Text)).getText().toString();
		for (String part : new String[]{"FreeCell", "Version 1.0", "\u00A9 ", "Telsafen", "https://telsafen.example",
				"support@telsafen.example"})
			assertTrue(text, text.contains(part));
		// Only a result of non-zero length is required of the screenshot.
		assertTrue(AppHost.screenshot(activity, "select_about").length() > 0);
	}
}
