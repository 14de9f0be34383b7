package com.telsafen.android.freecell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePage;
import com.telsafen.android.solitairesingle.R;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.Toolbar;
import com.telsafen.android.ui.popup.MenuPopup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The host's part: starts MainActivity the way Android does and runs its main looper. */
public final class AppHost {
	/** The id of the built-in FreeCell game. */
	public static final int FREECELL = 1282;

	private AppHost() {}

	/** Creates, starts and resumes MainActivity, and waits until its AppLoader has shown the first page. */
	public static ActivityController<MainActivity> start(Intent intent) {
		// Cleared before every start, so URIs are built for this test's files folder.
		forgetFileProviderPaths();
		// An ads config that a test already kept is not overwritten.
		if (!new File(RuntimeEnvironment.getApplication().getFilesDir(), "freecell.xml").exists())
			keepAdsConfig("<Ads></Ads>");
		ActivityController<MainActivity> controller = intent == null
				? Robolectric.buildActivity(MainActivity.class)
				: Robolectric.buildActivity(MainActivity.class, intent);
		// setup() runs the activity through create, start, resume and becoming visible.
		controller.setup();
		MainActivity activity = controller.get();
		// The splash screen being hidden shows that the first page is up.
		waitFor(() -> activity.findViewById(R.id.SplashScreen).getVisibility() != View.VISIBLE);
		return controller;
	}

	/** FileProvider keeps the paths of the first app data folder it saw in a static cache; each test has its own folder. */
	private static void forgetFileProviderPaths() {
		((Map<?, ?>) field(null, FileProvider.class, "sCache")).clear();
	}

	/** Starts the app as start(null), with the deal animation off and the card settings page (shown once after the first deal) marked as shown. */
	public static MainActivity startQuiet() {
		MainActivity activity = start(null).get();
		// Set after start, so the first page has already been shown with the default settings.
		activity.settings.set(Flag.DEAL_ANIMATION, false);
		activity.settings.set(Flag.CARDS_SETTINGS_SHOWN, true);
		return activity;
	}

	/** Starts the built-in FreeCell game through MainActivity.startGame and waits until the play page has it. */
	public static void startFreeCell(MainActivity activity) {
		activity.startGame(activity.games.getGameById(FREECELL), false, false);
		// Returns as soon as the play page has the game, which may still be dealing; waitForGame
		// also waits for the deal to finish.
		waitFor(() -> activity.playPage != null && activity.playPage.getGameId() == FREECELL);
	}

	/** Waits until the play page shows the game of the id, started and dealt. */
	public static void waitForGame(MainActivity activity, int id) {
		waitFor(() -> activity.playPage != null && activity.playPage.getGameId() == id
				&& activity.playPage.getGame().isStarted() && !activity.playPage.getGame().isDeal());
	}

	/** Keeps an ads config as the app does after a download today (AdsConfig), so no test contacts the config host. */
	public static void keepAdsConfig(String xml) {
		Context app = RuntimeEnvironment.getApplication();
		writeFile(app.getFilesDir(), "freecell.xml", xml);
		// commit() writes at once, so the app reads the time as soon as it starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("ADS_CONFIG_TIME", System.currentTimeMillis()).commit();
	}

	/** Installs Google Play services and the Play Store, signed with the first certificate play-services-basement trusts. */
	public static void installPlayServices() throws ReflectiveOperationException {
		Object cert = ((Object[]) field(null, Class.forName("com.google.android.gms.common.zzm"), "zza"))[0];
		Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
		bytes.setAccessible(true);
		Signature signature = new Signature((byte[]) bytes.invoke(cert));
		for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.versionCode = 250000000;
			info.signatures = new Signature[] {signature};
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			info.applicationInfo.enabled = true;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
	}

	/** Runs the main looper (and its clock) until the condition holds, while background threads work. */
	public static void waitFor(BooleanSupplier condition) {
		// A wall-clock limit of 30 s, so a condition that never holds fails the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Moves the looper clock 50 ms so delayed posts run, and the short sleep gives
			// background threads real time.
			idle(50);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Runs what the last step posted before the caller goes on.
		idle(0);
	}

	/** Lets the main looper run what is due within the next ms milliseconds. */
	public static void idle(long ms) {
		// The looper clock moves by ms and every task due by then runs; idle(0) runs only what is
		// due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Draws the activity's window into target/NAME.png. */
	public static File screenshot(MainActivity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Bitmap.createBitmap throws IllegalArgumentException when the window has not been laid
		// out and has zero size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A path relative to the working directory; FileOutputStream fails if there is no target
		// folder.
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Writes the text (UTF-8) to the file of the name in dir. */
	public static File writeFile(File dir, String name, String text) {
		// An existing file of that name is overwritten.
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Rethrown unchecked, so callers can use it in field initialisers and lambdas.
			throw new RuntimeException(e);
		}
		return file;
	}

	/** The text (UTF-8) of the file. */
	public static String fileText(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Reads the field of the object (o null for a static one) declared in the class c. */
	public static Object field(Object o, Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads the field of the object declared in its class or the nearest superclass that has it. */
	public static Object field(Object o, String name) {
		// The nearest class that declares the name wins over superclasses.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name))
					return field(o, c, name);
		throw new AssertionError("no field " + name);
	}

	/** The page the activity shows in front. */
	public static BaseActivityPage currentPage(GameActivity activity) {
		return (BaseActivityPage) field(activity, GameActivity.class, "currentPage");
	}

	/** The page view in front of the page container. */
	public static View frontPage(MainActivity activity) {
		ViewGroup pages = activity.findViewById(R.id.Main_PageContainer);
		// The last child is drawn last, so it is the page in front.
		return pages.getChildAt(pages.getChildCount() - 1);
	}

	/** Sends the view one touch event at (x, y). */
	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the pool after dispatch; views must not keep it.
		event.recycle();
	}

	/** Taps the view at (x, y) (touch down and up), then runs the main looper. */
	public static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		idle(0);
	}

	/** The commands of the menu popup shown, top first. */
	public static List<Command> menuCommands(MainActivity activity) {
		List<Command> commands = new ArrayList<>();
		// Reads MenuPopup's private fields by name; renaming them breaks these helpers.
		for (Object item : (List<?>) field(activity.popupLayer.getContent(), MenuPopup.class, "mMenuItems"))
			commands.add((Command) field(item, "mCommand"));
		return commands;
	}

	/** Taps the item of the command in the menu popup shown, through the popup layer as a finger does. */
	public static void tapMenuItem(MainActivity activity, Command command) {
		int index = menuCommands(activity).indexOf(command);
		assertTrue(command + " not in the menu " + menuCommands(activity), index >= 0);
		int height = (Integer) field(activity.popupLayer.getContent(), MenuPopup.class, "mItemHeight");
		// x 10 lies inside every row; y is the row's middle, for example height 48 and index 2
		// give 120.
		tapPopup(activity, 10, height * index + height / 2);
	}

	/** Taps the popup shown at (x, y) of its content (below its title), through the popup layer. */
	public static void tapPopup(MainActivity activity, int x, int y) {
		Rect rect = (Rect) field(activity.popupLayer, "mContentRect");
		int title = (Integer) field(activity.popupLayer, "mTitleHeight");
		// Coordinates are given from below the title, so the content rect's top and the title
		// height are added.
		tap(activity.popupLayer, rect.left + x, rect.top + title + y);
	}

	/** The commands of the buttons the toolbar of the page shows, left first. */
	public static Command[] toolbarButtons(GamePage page) throws ReflectiveOperationException {
		Method buttons = Toolbar.class.getDeclaredMethod("getButtons");
		buttons.setAccessible(true);
		return (Command[]) buttons.invoke(page.getToolbar());
	}

	/** Taps the button of the command on the toolbar of the page. */
	public static void tapToolbar(GamePage page, Command command) throws ReflectiveOperationException {
		int index = Arrays.asList(toolbarButtons(page)).indexOf(command);
		assertTrue(command + " not on the toolbar", index >= 0);
		Point p = new Point();
		page.getToolbar().getButtonCenter(index, p);
		tap(page.getToolbar(), p.x, p.y);
	}

	/** Opens the "My games" tab of the select page and returns its grid. */
	public static GridView myGames(MainActivity activity) {
		activity.findViewById(R.id.SelectPage_MyGamesTab).performClick();
		return activity.findViewById(R.id.SelectPage_MyGamesGrid);
	}

	/** Opens the menu of the first own game on the "My games" tab and picks a command. */
	public static void myGameMenu(MainActivity activity, Command command) {
		GridView grid = myGames(activity);
		// Item 0 is the first own game only when one exists; otherwise it is "New game".
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		idle(0);
		chooseInGameMenu(command);
	}

	/** The commands of the game's menu (SelectMenu) that is showing, top first. */
	public static List<Object> gameMenuCommands() {
		ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.SelectMenu_List);
		List<Object> commands = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			commands.add(list.getAdapter().getItem(i));
		return commands;
	}

	/** Picks the command in the game's menu (SelectMenu) that is showing. */
	public static void chooseInGameMenu(Command command) {
		int index = gameMenuCommands().indexOf(command);
		assertTrue(command + " not offered", index >= 0);
		// The command's id is passed as the item id, the same as a real click.
		ShadowAlertDialog.getLatestAlertDialog().<ListView>findViewById(R.id.SelectMenu_List).performItemClick(null, index, command.id);
		idle(0);
	}

	/** Clicks the row of an options list (an editor's) titled titleId. */
	public static void clickRow(MainActivity activity, ListView list, int titleId) {
		String title = activity.getString(titleId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A fresh row is built for each position to read its title; nothing is reused.
			TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.OptionsItem_Name);
			if (name != null && title.contentEquals(name.getText())) {
				// The position is given as the id too.
				list.performItemClick(null, i, i);
				idle(0);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Picks an item of the list dialog that is showing. */
	public static void choose(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails at once when no dialog is showing, instead of clicking a dialog that was already
		// closed.
		assertTrue("a dialog is shown", dialog != null && dialog.isShowing());
		shadowOf(dialog).clickOnItem(item);
		idle(0);
	}

	/** Picks the item of the list dialog that is showing whose row shows the text. */
	public static void choose(String text) {
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView view = list.getAdapter().getView(i, null, list).findViewById(R.id.SelectGameItem_Text);
			if (view != null && text.contentEquals(view.getText())) {
				choose(i);
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/** Presses a button of the alert dialog that is showing. */
	public static void pressButton(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("a dialog is shown", dialog != null && dialog.isShowing());
		dialog.getButton(which).performClick();
		idle(0);
	}
}
