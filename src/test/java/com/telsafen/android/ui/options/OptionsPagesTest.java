/*
 * Runs the options pages end to end under Robolectric, reaching each page as a user does: the
 * select page's More menu, the Options row, a page found by its title, and rows found by their
 * settings key. Static helpers find rows by key or title rather than by position, answer colour
 * and gallery dialogs, and draw or sample pictures to check what the app renders. Most tests
 * change settings, destroy the activity through its controller, start a new one with AppHost.start
 * and check that the values come back. Theme values live in static Theme elements, so the theme
 * test resets them before a restart and at its end.
 */
package com.telsafen.android.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;
import com.telsafen.android.cards.CardBack;
import com.telsafen.android.cards.CardData;
import com.telsafen.android.cards.CardRankData;
import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.IntKey;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.ui.MoveSound;
import com.telsafen.android.ui.Question;
import com.telsafen.android.ui.SwipeGesture;
import com.telsafen.android.ui.UiTheme;
import com.telsafen.android.theme.Background;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.theme.ThemeFile;
import com.telsafen.android.theme.ThemePreview;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;

/** The options pages, reached as a user does: the select page's menu → Options → a page → its items. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OptionsPagesTest {

	/** The select page's "More" button, then the "Options" row of its menu. */
	static OptionsMainPage openOptions(GameActivity activity) {
		AppHost.currentPage(activity).findViewById(R.id.SelectPage_MoreButton).performClick();
		// AppHost.choose(0) answers the menu just opened with its first row, and the cast below
		// throws ClassCastException unless that row led to OptionsMainPage.
		AppHost.choose(0);
		AppHost.idle(1000);
		return (OptionsMainPage) AppHost.currentPage(activity);
	}

	/** Taps the row of the options list whose page has the given title. */
	static BaseActivityPage openPage(GameActivity activity, int titleId) {
		ListView list = (ListView) AppHost.currentPage(activity).findViewById(R.id.ListPage_List);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Titles are compared through activity.getString, so the match holds in whatever
			// language the app runs; the first match is clicked, and the page then current is
			// returned.
			if (((BaseActivityPage) adapter.getItem(i)).getTitle().equals(activity.getString(titleId))) {
				list.performItemClick(null, i, i);
				AppHost.idle(1000);
				return AppHost.currentPage(activity);
			}
		}
		// Reached only when no row matches, and it fails the test with the missing title.
		throw new AssertionError("no page " + activity.getString(titleId));
	}

	/** Taps the row of an options list (OptionsListAdapter) whose item has the given key. */
	static void tapItem(ListView list, String key) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Writing key.equals(item.key) keeps a row with no key from throwing; every adapter
			// item must be an OptionsItem or the cast fails.
			if (key.equals(((OptionsItem) adapter.getItem(i)).key)) {
				list.performItemClick(null, i, i);
				// Runs the click's queued work so that any dialog the row opens is showing when
				// the caller answers it.
				AppHost.idle(0);
				return;
			}
		}
		throw new AssertionError("no item " + key);
	}

	/**
	 * Covers pages whose list has the id ListPage_List; pages with another list id pass their
	 * ListView to the first overload.
	 */
	static void tapItem(BaseActivityPage page, String key) {
		tapItem((ListView) page.findViewById(R.id.ListPage_List), key);
	}

	/** In the colour dialog of a colour item: taps the swatch of the given colour, then OK. */
	static void pickColor(int color) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		GridView grid = dialog.findViewById(R.id.ColorSelect_ColorGrid);
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView builds a fresh row for each swatch, and that row's sample background must be
			// a ColorDrawable equal to the colour exactly, alpha included, so 0xFF0000FF matches
			// but 0x000000FF does not.
			View sample = adapter.getView(i, null, grid).findViewById(R.id.ColorSample_Color);
			if (((ColorDrawable) sample.getBackground()).getColor() == color) {
				// The swatch is selected first and OK then accepts the dialog, while
				// tableBackground shows that Cancel keeps the old colour.
				grid.performItemClick(null, i, i);
				AppHost.pressButton(AlertDialog.BUTTON_POSITIVE);
				return;
			}
		}
		throw new AssertionError("no swatch " + Integer.toHexString(color));
	}

	static void back(GameActivity activity) {
		// Back goes through onBackPressed, then idles so the previous page is current before the
		// caller goes on.
		activity.onBackPressed();
		AppHost.idle(1000);
	}

	/** Draws the table background as the game view does, into a w×h bitmap. */
	static Bitmap drawBackground(GameActivity activity, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The rect and the size are both w×h, so the whole bitmap is drawn and callers can sample
		// any pixel of it.
		activity.background.draw(new Canvas(bitmap), new Rect(0, 0, w, h), w, h);
		return bitmap;
	}

	/** A one-colour PNG file, as a picture the gallery hands back. */
	static Uri photo(GameActivity activity, String name, int color) throws Exception {
		File file = new File(activity.getCacheDir(), name + ".png");
		// A 40×40 picture in one colour, so the app's scaled or cropped copy should keep that
		// colour everywhere; PNG is lossless and ignores the quality of 100.
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	/** Answers the gallery request the app has just started with the given picture. */
	static void pickFromGallery(GameActivity activity, Uri picture) {
		// Takes the next activity started for a result, which must be the content picker, then
		// returns RESULT_OK to the app with the picture's Uri as its data.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
		AppHost.idle(0);
	}

	static boolean isGreen(int pixel) {
		// A tolerant check for photo()'s pictures: 0xFF00C000 has green 192, red 0 and blue 0 and
		// passes, and the margins allow for blending when the app draws it.
		return Color.green(pixel) > 170 && Color.red(pixel) < 30 && Color.blue(pixel) < 30;
	}

	/** Whether the picture of the rank ends on the right in a straight cut: half its inked rows or more reach its rightmost inked column. */
	static boolean cutOnTheRight(CardRankData ranks, int rank) {
		// rankImages holds the ranks side by side, each ranks.width wide, so rank r spans columns
		// (r-1)×width to r×width-1; with width 20, rank 10 covers columns 180 to 199.
		Bitmap images = (Bitmap) AppHost.field(ranks, "rankImages");
		int[] rowRight = new int[ranks.height];
		int right = -1, rows = 0, atRight = 0;
		for (int y = 0; y < ranks.height; y++) {
			rowRight[y] = -1;
			// A pixel counts as ink at alpha 128 or more, and rowRight keeps the row's last inked
			// column, or -1 if the row has none.
			for (int x = (rank - 1) * ranks.width; x < rank * ranks.width; x++)
				if (Color.alpha(images.getPixel(x, y)) >= 128) rowRight[y] = x;
			right = Math.max(right, rowRight[y]);
		}
		// Worked: 8 inked rows of which 4 end at the rightmost column gives 4×2 ≥ 8, a straight
		// cut, while 3 gives 6 < 8. A picture with no ink leaves right at -1, every row matches
		// it, and the result is true.
		for (int x : rowRight) {
			if (x >= 0) rows++;
			if (x == right) atRight++;
		}
		return atRight * 2 >= rows;
	}

	/** Jobs 38 and 39: Options from the select page's menu and from the game's; game style: orientation, a flag, a tap on a game starts it; kept over a restart. */
	@Test
	public void gameStyleOptions() throws Exception {
		// The controller is kept so the activity can be destroyed before the restart that checks
		// the stored settings.
		ActivityController<MainActivity> controller = AppHost.start(null);
		MainActivity activity = controller.get();

		OptionsMainPage options = openOptions(activity);
		assertEquals(activity.getString(R.string.settings_menu_item), options.getTitle());
		AppHost.screenshot(activity, "options_main");

		BaseActivityPage style = openPage(activity, R.string.game_options_group);
		tapItem(style, EnumKey.ORIENTATION.key);
		AppHost.choose(2);
		// The orientation list's third row (index 2) is applied to the activity at once as a
		// request for landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		tapItem(style, Flag.MIRROR_LAYOUT.key);
		// Tapping a flag row toggles it, and MIRROR_LAYOUT reads true after one tap.
		assertTrue(activity.get(Flag.MIRROR_LAYOUT));
		tapItem(style, Flag.DEAL_ANIMATION.key); // off
		tapItem(style, EnumKey.GAME_ITEM_CLICK.key);
		AppHost.choose(1); // a tap on a game starts it
		AppHost.screenshot(activity, "options_game_style");
		// Two backs close the game style page and then the options page, which leaves the select
		// page with its game grid.
		back(activity);
		back(activity);

		GridView games = activity.findViewById(R.id.SelectPage_AllGamesGrid);
		// With a tap now set to start a game, clicking the first grid item opens it, and waitFor
		// polls until the cards page is current.
		games.performItemClick(null, 0, 0);
		AppHost.waitFor(() -> AppHost.currentPage(activity) instanceof CardsPage); // job 41: opened once after the first deal
		// Back from the cards page returns to the play page.
		back(activity);
		assertEquals(activity.playPage, AppHost.currentPage(activity));
		((GamePlay) activity.playPage.getGame()).doCommand(Command.OPTIONS, null); // the game's More menu → Options
		AppHost.idle(1000);
		// The game's Options command brings back a page equal to the options page opened at the
		// start.
		assertEquals(options, AppHost.currentPage(activity));
		back(activity);
		assertEquals(activity.playPage, AppHost.currentPage(activity));
		// The full lifecycle runs, so the next start reads the settings as a fresh launch would.
		controller.pause().stop().destroy();

		MainActivity next = AppHost.start(null).get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, next.getRequestedOrientation());
		assertTrue(next.get(Flag.MIRROR_LAYOUT));
	}

	/** Job 40: gradient colours (both) and pattern, then an image picked through the gallery; the table draws them. */
	@Test
	public void tableBackground() throws Exception {
		MainActivity activity = AppHost.start(null).get();
		openOptions(activity);
		BaseActivityPage page = openPage(activity, R.string.background);

		// The first gradient colour is set to pure red through its swatch.
		tapItem(page, ColorKey.BACKGROUND_COLOR1.key);
		pickColor(0xFFFF0000);
		tapItem(page, ColorKey.BACKGROUND_COLOR1.key); // green dragged to full, then Cancel
		View green = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ColorSelect_GreenComponent);
		// A touch at the right end of the green slider, halfway up, drags green to full, and
		// Cancel must then leave colour 1 at red.
		AppHost.touch(green, MotionEvent.ACTION_DOWN, green.getWidth() - 1, green.getHeight() / 2);
		AppHost.pressButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0xFFFF0000, activity.get(ColorKey.BACKGROUND_COLOR1));
		tapItem(page, ColorKey.BACKGROUND_COLOR2.key);
		pickColor(0xFF0000FF);
		tapItem(page, IntKey.GRADIENT_TYPE.key);
		GridView patterns = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.GradientGrid);
		patterns.performItemClick(null, 1, 1); // horizontal
		AppHost.idle(0);
		AppHost.screenshot(activity, "options_background_gradient");
		back(activity);
		back(activity);
		// A 100×50 table with a horizontal red-to-blue gradient: on the middle row y=25, x=0 must
		// be almost pure red and x=99 almost pure blue, and the 240 and 15 bounds allow for the
		// gradient's end steps.
		Bitmap table = drawBackground(activity, 100, 50);
		assertTrue(Color.red(table.getPixel(0, 25)) > 240 && Color.blue(table.getPixel(0, 25)) < 15);
		assertTrue(Color.blue(table.getPixel(99, 25)) > 240 && Color.red(table.getPixel(99, 25)) < 15);

		openOptions(activity);
		page = openPage(activity, R.string.background);
		// The background type changes to a gallery picture (row 0) before the image row is tapped
		// to start the picker.
		tapItem(page, Flag.BACKGROUND_TYPE.key);
		AppHost.choose(0); // gallery image
		tapItem(page, Background.IMAGE_PATH_KEY);
		pickFromGallery(activity, photo(activity, "photo", 0xFF00C000));
		// Only the stored image path's presence is checked, not its value.
		assertNotNull(activity.settings.getString(Background.IMAGE_PATH_KEY));
		back(activity);
		back(activity);
		// The middle pixel of a 100×50 table drawn from the 40×40 green picture must be green,
		// whatever scaling the drawing applies.
		int pixel = drawBackground(activity, 100, 50).getPixel(50, 25);
		assertTrue(Integer.toHexString(pixel), isGreen(pixel));
	}

	/** Jobs 41 and 42: card style, a custom suit colour, rank size and font; a built-in back, then a custom back from the gallery; kept over a restart. */
	@Test
	public void cardsAndCardBack() throws Exception {
		ActivityController<MainActivity> controller = AppHost.start(null);
		MainActivity activity = controller.get();
		openOptions(activity);
		BaseActivityPage page = openPage(activity, R.string.cards);
		// This page keeps its rows in OptionsCards_List, so tapItem is given the list itself.
		ListView list = (ListView) page.findViewById(R.id.OptionsCards_List);
		tapItem(list, IntKey.CARDS_NUMBER.key);
		AppHost.choose(1);
		// Row 1 of the card set dialog becomes card resources id 1, and row 2 of the font dialog
		// becomes font 2.
		assertEquals(1, activity.getCardResourcesId());
		tapItem(list, IntKey.CARD_RANK_FONT.key);
		AppHost.choose(2);
		assertEquals(2, activity.get(IntKey.CARD_RANK_FONT));
		// the 10, two glyphs drawn narrower to fit: its 0 is whole, round on the right
		assertFalse(cutOnTheRight((CardRankData) AppHost.field(new CardData(activity, false), "rank"), 10));
		// The custom colours flag is turned on before the first suit's colour is picked.
		tapItem(list, Flag.CUSTOM_CARD_COLORS.key);
		tapItem(list, ColorKey.SUIT0.key);
		pickColor(0xFF008000);
		assertEquals(0xFF008000, activity.settings.getSuitColor(0));
		SeekBar rankSize = (SeekBar) page.findViewById(R.id.OptionsCards_RankSize);
		// The listener is called directly with progress 30 and fromUser true, bypassing the bar's
		// own setProgress, and the settings then report rank size 45.
		shadowOf(rankSize).getOnSeekBarChangeListener().onProgressChanged(rankSize, 30, true);
		assertEquals(45, activity.settings.getCardRankSize());
		AppHost.screenshot(activity, "options_cards");
		back(activity);

		page = openPage(activity, R.string.card_back);
		GridView backs = (GridView) page.findViewById(R.id.CardBack_Grid);
		// The third back in the grid (index 2) becomes back number 2 for a new CardData.
		backs.performItemClick(null, 2, 2);
		assertEquals(2, new CardData(activity, false).getBackNumber());
		list = (ListView) page.findViewById(R.id.CardBack_List);
		// Type row 1 is the custom image, and the image row then starts the picker, which is
		// answered with a green picture.
		tapItem(list, EnumKey.CARDBACK_TYPE.key);
		AppHost.choose(1); // custom image
		tapItem(list, CardBack.IMAGE_FILE_KEY);
		pickFromGallery(activity, photo(activity, "back", 0xFF00C000));
		AppHost.screenshot(activity, "options_card_back");
		// The preview's bitmap is sampled at its centre and must show the green picture.
		Bitmap preview = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.CardBack_Preview)).getDrawable()).getBitmap();
		assertTrue(isGreen(preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2)));
		back(activity);
		back(activity);
		controller.pause().stop().destroy();

		// Both choices of back survive the restart: type 1 (custom image) and built-in back 2,
		// beside card set 1 and font 2.
		MainActivity next = AppHost.start(null).get();
		assertEquals(1, next.getCardResourcesId());
		assertEquals(next.rankFonts.getFontById(2), next.rankFonts.getCurrent());
		assertEquals(1, next.get(EnumKey.CARDBACK_TYPE));
		assertEquals(2, next.get(IntKey.CARD_BACK));
	}

	/** Jobs 44 and 45: move-sound level and victory sound; a command on a swipe gesture and one gesture cleared; kept over a restart. */
	@Test
	public void soundsAndGestures() throws Exception {
		ActivityController<MainActivity> controller = AppHost.start(null);
		MainActivity activity = controller.get();
		openOptions(activity);
		BaseActivityPage page = openPage(activity, R.string.sound_options_group);
		tapItem(page, IntKey.SOUND_LEVEL.key);
		// Level 3 is chosen and still reads 3 after the restart.
		AppHost.choose(3);
		tapItem(page, Flag.VICTORY_SOUND.key);
		tapItem(page, Settings.SELECT_VICTORY_SOUND_KEY);
		AppHost.choose(0); // the built-in applause
		AppHost.screenshot(activity, "options_sounds");
		assertEquals("", activity.settings.getVictorySound());
		// A drop sound is played before the private volume is read, and level 3 shows as volume
		// 0.3 within 0.001.
		activity.moveSound.play(MoveSound.DROP_SOUND);
		assertEquals(0.3f, (float) AppHost.field(activity.moveSound, MoveSound.class, "volume"), 0.001f);
		back(activity);

		page = openPage(activity, R.string.gestures_options_group);
		ListView list = (ListView) page.findViewById(R.id.ListPage_List);
		// Each gesture's ordinal is used as the row position, so the list's rows must follow
		// SwipeGesture's declaration order; the id passed is 0 both times.
		list.performItemClick(null, SwipeGesture.TWO_FINGERS_UP.ordinal(), 0);
		// Command row 5 reads back after the restart as Command.AVAILABLE.
		AppHost.choose(5);
		list.performItemClick(null, SwipeGesture.TWO_FINGERS_LEFT.ordinal(), 0);
		AppHost.choose(0); // no command
		AppHost.screenshot(activity, "options_gestures");
		back(activity);
		back(activity);
		controller.pause().stop().destroy();

		MainActivity next = AppHost.start(null).get();
		assertEquals(3, next.get(IntKey.SOUND_LEVEL));
		assertEquals("", next.settings.getVictorySound());
		assertEquals(Command.AVAILABLE, next.gestures.get(SwipeGesture.TWO_FINGERS_UP));
		// The cleared gesture reads null, and TWO_FINGERS_RIGHT, untouched here, keeps REDO.
		assertNull(next.gestures.get(SwipeGesture.TWO_FINGERS_LEFT));
		assertEquals(Command.REDO, next.gestures.get(SwipeGesture.TWO_FINGERS_RIGHT));
	}

	/** Taps the row of the theme element tree that edits the given element (its group opened first). */
	static void tapElement(ThemePage page, Theme element) {
		ExpandableListView tree = page.getTreeView();
		ExpandableListAdapter adapter = tree.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (adapter.getChild(g, c) == element) {
					// The element is matched by identity across every group. Its group is expanded
					// first because a child has a flat list position only while its group is open,
					// and the click goes to that flat position.
					tree.expandGroup(g);
					int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					tree.performItemClick(null, flat, 0);
					AppHost.idle(0);
					return;
				}
			}
		}
		throw new AssertionError("no element " + element);
	}

	/** Jobs 46 and 47: dark app theme; a new table theme, a colour and a size edited, renamed; kept over a restart; deleted. */
	@Test
	public void themes() throws Exception {
		ActivityController<MainActivity> controller = AppHost.start(null);
		MainActivity activity = controller.get();
		openOptions(activity);
		ThemePage page = (ThemePage) openPage(activity, R.string.theme_title);

		// A copy of the configuration, so the uiMode changes below do not alter the one the
		// resources hold.
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		// Clears the night bits of uiMode and sets NIGHT_YES, leaving the other bits as they were.
		config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
		controller.configurationChange(config); // the system's night mode, followed by the default app theme
		assertTrue(activity.getUiTheme().isDarkTheme());
		// Back to NIGHT_NO: with the default app theme, the app follows the system mode both ways.
		config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
		controller.configurationChange(config);
		assertFalse(activity.getUiTheme().isDarkTheme());

		page.findViewById(R.id.OptionsTheme_HomeLayout).performClick();
		// A dark theme chosen outright, which the restart below still finds dark.
		AppHost.choose(UiTheme.DARK);
		assertTrue(activity.getUiTheme().isDarkTheme());

		page.findViewById(R.id.OptionsTheme_GameLayout).performClick();
		AppHost.choose(page.themes.size()); // [new]
		// The new-theme dialog takes the name, and OK makes it the current table theme.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.NewTheme_Name)).setText("Green table");
		AppHost.pressButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Green table", activity.themeManager.getCurrentTheme().getName());

		tapElement(page, Theme.POPUP_COLOR);
		// Theme elements are static, so the picked colour reads back through Theme.POPUP_COLOR at
		// once.
		pickColor(0xFF00FFFF);
		assertEquals(0xFF00FFFF, Theme.POPUP_COLOR.getColor());
		tapElement(page, Theme.POPUP_RADIUS);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar seekBar = dialog.findViewById(R.id.ThemeValue_SeekBar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 10, true); // 0 + 10 × 0.2
		ThemePreview preview = dialog.findViewById(R.id.ThemeValue_Preview); // below the value's text: its table from its own top
		assertTrue(preview.getTop() > 0);
		// The preview's first child must cover the preview exactly, from (0,0) to its width and
		// height.
		assertEquals(new Rect(0, 0, preview.getWidth(), preview.getHeight()), new Rect(preview.getChildAt(0).getLeft(),
				preview.getChildAt(0).getTop(), preview.getChildAt(0).getRight(), preview.getChildAt(0).getBottom()));
		// The value dialog is closed without a button, and radius 2 is still expected after the
		// restart.
		dialog.dismiss();
		AppHost.idle(0);
		AppHost.screenshot(activity, "options_theme");

		page.findViewById(R.id.OptionsTheme_Button).performClick();
		// Row 0 of the theme button's menu renames the theme, and that dialog's own view is the
		// EditText for the new name.
		AppHost.choose(0); // rename
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Felt");
		AppHost.pressButton(AlertDialog.BUTTON_POSITIVE);
		back(activity);
		back(activity);
		controller.pause().stop().destroy();
		// The static elements are reset before the restart, so the cyan colour and radius 2 seen
		// afterwards must come from the stored theme, not from values left in memory.
		Theme.POPUP_COLOR.restoreDefault();
		Theme.POPUP_RADIUS.restoreDefault();

		controller = AppHost.start(null);
		activity = controller.get();
		assertTrue(activity.getUiTheme().isDarkTheme());
		assertEquals("Felt", activity.themeManager.getCurrentTheme().getName());
		assertEquals(0xFF00FFFF, Theme.POPUP_COLOR.getColor());
		assertEquals(2f, Theme.POPUP_RADIUS.getSize(), 0.01f);

		openOptions(activity);
		page = (ThemePage) openPage(activity, R.string.theme_title);
		page.findViewById(R.id.OptionsTheme_Button).performClick();
		// Row 1 deletes the theme after confirmation, and the current theme then becomes one that
		// cannot be edited; the file named after the renamed theme is gone.
		AppHost.choose(1); // delete
		AppHost.pressButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(activity.themeManager.getCurrentTheme().isEditable());
		assertFalse(new File(activity.getFilesDir(), "Felt.theme").exists());

		// a theme file kept by hand: a blank line before its declaration, the popup colour left empty
		AppHost.writeFile(activity.getFilesDir(), "Hand.theme", "\n<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Theme>\n\t<"
				+ Theme.POPUP_RADIUS.key.TAG + " " + Theme.POPUP_COLOR.attr.TAG + "=\"\" " + Theme.POPUP_RADIUS.attr.TAG + "=\"3.0\" />\n</Theme>");
		// load() must accept the leading blank line and the empty colour value, and still read the
		// 3.0 radius.
		assertTrue(new ThemeFile(activity, "Hand.theme").load());
		assertEquals(3f, Theme.POPUP_RADIUS.getSize(), 0.01f);
		// Reset again so the static radius does not carry 3 into later tests.
		Theme.POPUP_RADIUS.restoreDefault();
	}

	/** Job 49: automatic backup on (and made when due), back up now, transfer (share), then the backup opened in a fresh install and restored. */
	@Test
	public void backupAndRestore() throws Exception {
		ActivityController<MainActivity> controller = AppHost.start(null);
		MainActivity activity = controller.get();
		// Values the backup must bring back: sound level 2, a gesture, and a user theme made
		// current.
		activity.settings.set(IntKey.SOUND_LEVEL, 2);
		activity.gestures.put(SwipeGesture.TWO_FINGERS_DOWN, Command.STATISTICS);
		activity.settings.saveGestures(activity);
		ThemeFile mine = new ThemeFile(activity, "Mine.theme"); // a table theme of the user's
		mine.store();
		activity.themeManager.setCurrentTheme(mine);

		openOptions(activity);
		BaseActivityPage page = openPage(activity, R.string.backup_options_group);
		tapItem(page, Flag.BACKUP_STATISTICS.key);
		File backup = activity.getBackup().getBackupFile();
		MainActivity first = activity;
		first.getBackup().backupBySchedule(); // as a won or lost game calls it (Storage.win/lose)
		// Polls until a last backup time is set, and only then deletes the file, so the file found
		// after BACKUP_NOW is a new one.
		AppHost.waitFor(() -> first.settings.getLastBackupTime() > 0);
		assertTrue(backup.delete());
		tapItem(page, "BACKUP_NOW");
		assertTrue(backup.exists());
		// Transfer starts a chooser whose EXTRA_INTENT is the real share: an ACTION_SEND whose
		// stream Uri has the app's provider authority.
		tapItem(page, "TRANSFER");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.telsafen.android.freecell.provider", stream.getAuthority());
		AppHost.screenshot(activity, "options_backup");
		back(activity);
		back(activity);
		controller.pause().stop().destroy();

		// the backup carried to a new phone: app data wiped, the file opened with the app
		File carried = new File(System.getProperty("java.io.tmpdir"), "carried-" + System.nanoTime() + ".250bak");
		// The copy lives outside the app's storage, under a unique name, because the wipe below
		// deletes the app's files and the backup itself.
		Files.copy(backup.toPath(), carried.toPath());
		// commit() writes at once, so the preferences are empty before the next start reads them.
		activity.settings.preferences.edit().clear().commit();
		for (File file : activity.getFilesDir().listFiles())
			assertTrue(file.delete());
		assertTrue(backup.delete());

		// Starting with ACTION_VIEW on the copied file stands for opening it from another app.
		controller = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(carried)));
		activity = controller.get();
		// Before the restore, the wiped install reads level 5, so the 2 afterwards can only come
		// from the backup.
		assertEquals(5, activity.get(IntKey.SOUND_LEVEL));
		// Waits until a dialog is showing before answering the restore question.
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AppHost.pressButton(AlertDialog.BUTTON_POSITIVE); // "Restore?" yes
		assertEquals(2, activity.get(IntKey.SOUND_LEVEL));
		assertTrue(activity.get(Flag.BACKUP_STATISTICS));
		assertTrue(new File(activity.getFilesDir(), "Mine.theme").exists());
		controller.pause().stop().destroy();

		// A further restart shows that the gestures and the current theme were restored; the name
		// Mine comes from Mine.theme.
		activity = AppHost.start(null).get();
		assertEquals(Command.STATISTICS, activity.gestures.get(SwipeGesture.TWO_FINGERS_DOWN));
		assertEquals("Mine", activity.themeManager.getCurrentTheme().getName());
		carried.delete();
	}

	/** Job 50: German chosen, the "restart?" question answered yes; the app starts again in German. */
	@Test
	public void appLanguage() throws Exception {
		// The default locale is JVM-wide and the restart changes it, so it is restored in finally
		// for the tests that follow.
		Locale system = Locale.getDefault();
		try {
			MainActivity activity = AppHost.start(null).get();
			openOptions(activity);
			BaseActivityPage page = openPage(activity, R.string.language);
			ListView list = (ListView) page.findViewById(R.id.ListPage_List);
			// Row 0 is skipped, every later row whose item equals "de" is clicked, and items that
			// are not strings never match.
			for (int i = 1; i < list.getAdapter().getCount(); i++) {
				if ("de".equals(list.getAdapter().getItem(i)))
					list.performItemClick(null, i, i);
			}
			AppHost.screenshot(activity, "options_language");
			// Leaving the page after a language change asks about restarting; OK finishes the
			// activity and starts MainActivity again.
			back(activity);
			AppHost.pressButton(AlertDialog.BUTTON_POSITIVE);
			assertTrue(activity.isFinishing());
			Intent restart = shadowOf(activity).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

			// The activity started from that intent must run in German, both as the JVM default
			// and in its resources.
			MainActivity next = AppHost.start(restart).get();
			assertEquals("de", Locale.getDefault().getLanguage());
			assertEquals("de", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
		} finally {
			Locale.setDefault(system);
		}
	}

	/** Jobs 43, 48 and 51: victory panel style; confirmation questions (the question without its "don't ask" box); ads options while unpaid. */
	@Test
	public void victoryConfirmationsAndAds() throws Exception {
		MainActivity activity = AppHost.start(null).get();
		openOptions(activity);
		BaseActivityPage page = openPage(activity, R.string.victory_options_group);
		tapItem(page, EnumKey.VICTORY_LEFT_BUTTON.key);
		// The dialog's row index is the stored value itself, as the assertion below checks.
		AppHost.choose(Settings.VICTORY_LEFT_RANDOM);
		tapItem(page, Flag.VICTORY_FULLSCREEN.key);
		tapItem(page, ColorKey.VICTORY_BACKGROUND.key);
		pickColor(0xFF000080);
		AppHost.screenshot(activity, "options_victory");
		assertEquals(Settings.VICTORY_LEFT_RANDOM, activity.get(EnumKey.VICTORY_LEFT_BUTTON));
		assertTrue(activity.get(Flag.VICTORY_FULLSCREEN));
		assertEquals(0xFF000080, activity.get(ColorKey.VICTORY_BACKGROUND));
		back(activity);

		page = openPage(activity, R.string.confirmation);
		tapItem(page, Flag.DONT_ASK_REDEAL.key);
		assertTrue(activity.get(Flag.DONT_ASK_REDEAL));
		// With the setting off, the question shows its don't-ask box; the callback ignores the
		// answer, and dismiss closes the dialog before the next question is shown.
		Question.show(activity, R.string.restart_question, Flag.DONT_ASK_RESTART, button -> {});
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Question_CheckBox));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Once HIDE_DONT_ASK_CHECKBOX is tapped, the same question appears without the box.
		tapItem(page, Flag.HIDE_DONT_ASK_CHECKBOX.key);
		Question.show(activity, R.string.restart_question, Flag.DONT_ASK_RESTART, button -> {});
		assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Question_CheckBox));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		back(activity);

		// The ads page is checked while the app is unpaid.
		assertFalse(activity.isPremium());
		page = openPage(activity, R.string.game_ads_group);
		// After one tap, the ad manager reports background loading off, and the non-personalised
		// flag reads true after its own tap.
		tapItem(page, Flag.LOAD_ADS_IN_BACKGROUND.key);
		tapItem(page, Flag.NON_PERSONALIZED_ADS.key);
		assertFalse(activity.getAdManager().isLoadAdsInBackground());
		assertTrue(activity.get(Flag.NON_PERSONALIZED_ADS));
	}
}
