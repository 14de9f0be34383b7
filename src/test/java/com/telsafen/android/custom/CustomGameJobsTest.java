package com.telsafen.android.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitairesingle.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The own games of "My games" from their menu, and custom game and backup files opened from other apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomGameJobsTest {
	private static final String TWO_CELLS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<Solitaire Version=\"6\" Name=\"Two Cells\" Author=\"Ann\" Type=\"2\">"
			+ "<Rules Desk=\"0\" FreecellCount=\"2\" TableauCount=\"8\" />"
			+ "</Solitaire>";

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder(); // another app's files

	private static File writeFile(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	private static String fileText(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static View frontPage(MainActivity activity) {
		ViewGroup pages = activity.findViewById(R.id.Main_PageContainer);
		return pages.getChildAt(pages.getChildCount() - 1);
	}

	private static GridView myGames(MainActivity activity) {
		activity.findViewById(R.id.SelectPage_MyGamesTab).performClick();
		return activity.findViewById(R.id.SelectPage_MyGamesGrid);
	}

	/** Opens the menu of the first own game on the "My games" tab and picks a command. */
	private static void myGameMenu(MainActivity activity, Command command) {
		GridView grid = myGames(activity);
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		AppHost.idle(0);
		ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.SelectMenu_List);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == command) {
				list.performItemClick(null, i, command.id);
				AppHost.idle(0);
				return;
			}
		throw new AssertionError(command + " not offered");
	}

	private static void pressButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		AppHost.idle(0);
	}

	@Test
	public void ownGameIsEditedSharedAndDeleted() throws Exception {
		File game = writeFile(RuntimeEnvironment.getApplication().getFilesDir(), "Two Cells.250sol", TWO_CELLS);
		MainActivity activity = AppHost.start(null).get();

		myGameMenu(activity, Command.EDIT_GAME);
		ListView list = frontPage(activity).findViewById(R.id.ListPage_List);
		String cells = activity.getString(com.telsafen.android.solitairelib.R.string.editor_freecell_count);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.OptionsItem_Name);
			if (name != null && cells.contentEquals(name.getText()))
				list.performItemClick(null, i, i);
		}
		AppHost.idle(0);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3); // 4 cells
		AppHost.idle(0);
		AppHost.screenshot(activity, "custom_edit");
		activity.onBackPressed();
		AppHost.idle(0);
		pressButton(AlertDialog.BUTTON_POSITIVE); // "Save the changes?" yes
		AppHost.idle(1000);
		String text = fileText(game);
		assertTrue(text, text.contains("FreecellCount=\"4\"") && text.contains("Name=\"Two Cells\""));
		assertEquals(null, activity.getPreviousPage()); // back on the select page

		myGameMenu(activity, Command.SHARE_GAME);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Two Cells", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			assertEquals(text, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		myGameMenu(activity, Command.DELETE_GAME);
		pressButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(game.exists());
		assertEquals(1, myGames(activity).getAdapter().getCount()); // only "New game"
	}

	@Test
	public void customGameFileFromAnotherAppIsImportedAndStarted() throws Exception {
		Uri file = Uri.fromFile(writeFile(folder.getRoot(), "two_cells.250sol", TWO_CELLS));
		MainActivity activity = AppHost.start(new Intent(Intent.ACTION_VIEW, file)).get();
		AppHost.waitFor(() -> activity.getPlayPage() != null && activity.getPlayPage().getGameId() >= CustomGameFile.BASE_ID);
		int id = activity.getPlayPage().getGameId();
		AppHost.idle(1000);
		AppHost.screenshot(activity, "custom_opened");
		String text = fileText(activity.getFileStreamPath("Two Cells.250sol"));
		assertTrue(text, text.contains("Author=\"Ann\"") && text.contains("FreecellCount=\"2\"") && text.contains("TableauCount=\"8\""));
		GridView grid = myGames(activity);
		assertEquals(2, grid.getAdapter().getCount()); // the game and "New game"
		assertEquals("Two Cells", ((CustomGameFile) grid.getAdapter().getItem(0)).getName());

		// the game as this app shares it, from a mail app's content:// attachment: started, not imported twice
		Uri content = Uri.parse("content://com.example.mail/attachment/7");
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(content,
				() -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		MainActivity again = AppHost.start(new Intent(Intent.ACTION_VIEW, content)).get();
		AppHost.waitFor(() -> again.getPlayPage() != null && again.getPlayPage().getGameId() == id);
		assertEquals(2, myGames(again).getAdapter().getCount());
	}

	@Test
	public void backupFileOpenedAsksAndRestores() throws Exception {
		File backup = folder.newFile("backup.250bak");
		int id = 1282; // the built-in FreeCell
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup))) {
			zip.putNextEntry(new ZipEntry("statistics.backup"));
			zip.write(String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Settings>\n"
					+ "\t<Game id=\"%X\" statistics=\"0;1;2;0;0;5;3;1\" />\n</Settings>", id).getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("settings.backup"));
			zip.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Settings\n\tHIDE_TIMER=\"1\"\n\t/>".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("Two Cells.250sol"));
			zip.write(TWO_CELLS.getBytes(StandardCharsets.UTF_8));
		}
		MainActivity activity = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(backup))).get();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(com.telsafen.android.solitairelib.R.string.restore_question),
				shadowOf(question).getMessage().toString());
		pressButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.getStorage().getStatistics(id).getWins().startsWith("5 "));
		assertTrue(activity.get(Flag.HIDE_TIMER));
		assertEquals(TWO_CELLS, fileText(activity.getFileStreamPath("Two Cells.250sol")));
	}
}
