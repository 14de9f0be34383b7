/*
 * Drives the app through its screens with the AppHost helpers, as a user and other apps would. One
 * test edits, shares and deletes an own game from its menu on "My games". Another opens a game
 * file from another app's folder and then from a content URI, and checks that the game is imported
 * once and started. The last opens a zipped backup and checks that statistics, a setting and a
 * game file come back after the restore question is answered yes.
 */
package com.telsafen.android.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;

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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The own games of "My games" from their menu, and custom game and backup files opened from other apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomGameJobsTest {
	/**
	 * A minimal game: Desk 0, two free cells and eight tableau piles. It serves both as file
	 * contents and as the expected text.
	 */
	private static final String TWO_CELLS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<Solitaire Version=\"6\" Name=\"Two Cells\" Author=\"Ann\" Type=\"2\">"
			+ "<Rules Desk=\"0\" FreecellCount=\"2\" TableauCount=\"8\" />"
			+ "</Solitaire>";

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder(); // another app's files

	@Test
	public void ownGameIsEditedSharedAndDeleted() throws Exception {
		// Written before the app starts so that it is found at launch as the first, and only, own
		// game that myGameMenu picks.
		File game = AppHost.writeFile(RuntimeEnvironment.getApplication().getFilesDir(), "Two Cells.250sol", TWO_CELLS);
		MainActivity activity = AppHost.start(null).get();

		AppHost.myGameMenu(activity, Command.EDIT_GAME);
		ListView list = AppHost.frontPage(activity).findViewById(R.id.ListPage_List);
		AppHost.clickRow(activity, list, com.telsafen.android.solitairelib.R.string.editor_freecell_count);
		AppHost.choose(3); // 4 cells
		AppHost.screenshot(activity, "custom_edit");
		// Going back from the changed editor raises the save question; idle(0) lets it show, and
		// the longer idle lets the save finish before the file is read.
		activity.onBackPressed();
		AppHost.idle(0);
		AppHost.pressButton(AlertDialog.BUTTON_POSITIVE); // "Save the changes?" yes
		AppHost.idle(1000);
		String text = AppHost.fileText(game);
		assertTrue(text, text.contains("FreecellCount=\"4\"") && text.contains("Name=\"Two Cells\""));
		// No previous page means the editor has closed.
		assertEquals(null, activity.getPreviousPage()); // back on the select page

		AppHost.myGameMenu(activity, Command.SHARE_GAME);
		// The share arrives as a chooser wrapping ACTION_SEND; opening its stream URI checks that
		// the FileProvider authority serves the saved file.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Two Cells", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			assertEquals(text, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		AppHost.myGameMenu(activity, Command.DELETE_GAME);
		AppHost.pressButton(AlertDialog.BUTTON_POSITIVE);
		// After confirming, both the file and its grid entry are gone.
		assertFalse(game.exists());
		assertEquals(1, AppHost.myGames(activity).getAdapter().getCount()); // only "New game"
	}

	@Test
	public void customGameFileFromAnotherAppIsImportedAndStarted() throws Exception {
		// Opening by ACTION_VIEW starts the game once the play page holds a custom id, at or above
		// BASE_ID.
		Uri file = Uri.fromFile(AppHost.writeFile(folder.getRoot(), "two_cells.250sol", TWO_CELLS));
		MainActivity activity = AppHost.start(new Intent(Intent.ACTION_VIEW, file)).get();
		AppHost.waitFor(() -> activity.getPlayPage() != null && activity.getPlayPage().getGameId() >= CustomGameFile.BASE_ID);
		int id = activity.getPlayPage().getGameId();
		AppHost.idle(1000);
		AppHost.screenshot(activity, "custom_opened");
		// The import is stored under the game's Name as "Two Cells.250sol", not under the name of
		// the file that was opened.
		String text = AppHost.fileText(activity.getFileStreamPath("Two Cells.250sol"));
		assertTrue(text, text.contains("Author=\"Ann\"") && text.contains("FreecellCount=\"2\"") && text.contains("TableauCount=\"8\""));
		GridView grid = AppHost.myGames(activity);
		assertEquals(2, grid.getAdapter().getCount()); // the game and "New game"
		assertEquals("Two Cells", ((CustomGameFile) grid.getAdapter().getItem(0)).getName());

		// the game as this app shares it, from a mail app's content:// attachment: started, not imported twice
		Uri content = Uri.parse("content://com.example.mail/attachment/7");
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(content,
				() -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		// The same text arrives again from a content URI; the same game id starts and the grid
		// count stays at 2, so no second copy is made.
		MainActivity again = AppHost.start(new Intent(Intent.ACTION_VIEW, content)).get();
		AppHost.waitFor(() -> again.getPlayPage() != null && again.getPlayPage().getGameId() == id);
		assertEquals(2, AppHost.myGames(again).getAdapter().getCount());
	}

	@Test
	public void backupFileOpenedAsksAndRestores() throws Exception {
		File backup = folder.newFile("backup.250bak");
		// %X writes the id in hex inside the statistics entry.
		int id = 1282; // the built-in FreeCell
		// The backup is a zip holding statistics, settings and a game file, each as its own entry.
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
		// Opening the backup only asks first; nothing is restored until the positive button is
		// pressed.
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(com.telsafen.android.solitairelib.R.string.restore_question),
				shadowOf(question).getMessage().toString());
		AppHost.pressButton(AlertDialog.BUTTON_POSITIVE);
		// After the answer, the statistics, the HIDE_TIMER flag and the game file are each checked
		// to be restored.
		assertTrue(activity.getStorage().getStatistics(id).getWins().startsWith("5 "));
		assertTrue(activity.get(Flag.HIDE_TIMER));
		assertEquals(TWO_CELLS, AppHost.fileText(activity.getFileStreamPath("Two Cells.250sol")));
	}
}
