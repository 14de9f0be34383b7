/*
 * Runs the app under Robolectric and drives CustomGameLoader, CustomGame saving and
 * GameFileProvider directly. One test builds a game file with every rule field set, saves it into
 * the app and reads it back, checking each field and the bytes the writer produces. Another feeds
 * malformed texts to the loader and expects the app's own error message. The last writes files
 * into the app folder and lists them through the DocumentsContract queries a file picker makes.
 */
package com.telsafen.android.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import com.telsafen.android.freecell.AppHost;
import com.telsafen.android.freecell.MainActivity;
import com.telsafen.android.solitairelib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Custom game files: written and loaded back, refused when malformed, and listed to other apps' file pickers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomGameFileTest {
	/**
	 * Gives each test a fresh folder, standing for another app's files, to load from.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The rules text is inserted as raw attributes, so callers write the quotes themselves.
	 */
	private static String solitaire(String name, String rules) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Solitaire Version=\"6\" Name=\"" + name + "\" Author=\"Ann\" Type=\"2\"><Rules " + rules + " /></Solitaire>";
	}

	@Test
	public void writtenGameLoadsBackWithEveryFieldAndItsDemo() throws Exception {
		MainActivity activity = AppHost.start(null).get();
		// Each pair is read back with getField and a default of -1, so a field that was lost fails
		// as -1.
		String[] rules = {"Desk=2", "Wrap=1", "Redeal=2", "Waste=1", "PackDeal=3", "PackRedeal=2", "WasteCount=2",
				"FoundationBuild=1", "FoundationFilled=1", "FoundationRemove=1", "TableauCount=9", "TableauStartSizeType=1",
				"TableauClosed=2", "TableauStartSize=4", "TableauCloseCards0=5", "TableauBuild=2", "TableauBuildRank=0",
				"Series=1", "TableauSeriesType=1", "TableauEmpty=3", "FreecellCount=5", "FreecellFilled=1",
				"ReserveCount=2", "ReserveType=1", "ReserveSize=3", "ReserveClosed=1"};
		// The name, author and comment carry XML escapes, a newline and non-ASCII letters, so a
		// round trip checks both escaping and UTF-8.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<Solitaire Version=\"6\" Name=\"Spades &amp; &lt;Hearts&gt; ♠\" Author=\"Ann &quot;A&quot; Ö\" Type=\"2\" PublishId=\"77\">"
				+ "<Comment>Two lines:\nx &lt; y &amp; z</Comment><Rules");
		for (String rule : rules)
			xml.append(' ').append(rule.replace("=", "=\"")).append('"');
		// The demo is a real one in the text form of BitStack.toString, so the loader must accept
		// it and store it unchanged.
		String demo = activity.getBuiltinGames().getGameById(AppHost.FREECELL).getDemoStack(activity).toString(); // a demo the app plays
		xml.append(" /><Demo>").append(demo).append("</Demo></Solitaire>");

		// Loads from outside the app, saves into app storage, then reloads by the saved file name,
		// so the second load reads what the app wrote.
		CustomGame game = CustomGameLoader.load(activity, AppHost.writeFile(folder.getRoot(), "in.250sol", xml.toString()));
		assertTrue(game.saveAsNew(activity.customGames));
		CustomGame back = CustomGameLoader.load(activity, game.getFileName());

		for (String rule : rules) {
			String[] field = rule.split("=");
			assertEquals(rule, Integer.parseInt(field[1]), back.getField(field[0], -1));
		}
		assertEquals("Spades & <Hearts> ♠", back.getName());
		assertEquals("Ann \"A\" Ö", back.getAuthor());
		assertEquals("Two lines:\nx < y & z", back.getComment());
		assertEquals(demo, back.getDemo());
		// Comparing the writer output of both games also covers fields not asserted one by one.
		assertEquals(new String(game.prepareWriter().getData(), StandardCharsets.UTF_8),
				new String(back.prepareWriter().getData(), StandardCharsets.UTF_8)); // PublishId and every other field
	}

	@Test
	public void malformedFileIsRefusedWithTheAppsError() throws Exception {
		MainActivity activity = AppHost.start(null).get();
		// Three kinds of failure: text that is not XML, the wrong root element, and an unknown
		// game Type of 99.
		String[] files = {"not a game", "<?xml version=\"1.0\"?><Game Name=\"x\" Type=\"2\" />",
				solitaire("x", "Desk=\"0\"").replace("Type=\"2\"", "Type=\"99\"")};
		for (String text : files) {
			try {
				CustomGameLoader.load(activity, text.getBytes(StandardCharsets.UTF_8));
				// Not reached when the loader throws; fail's AssertionError is not a
				// CustomGameException, so it escapes the catch.
				fail(text);
			} catch (CustomGameException e) {
				assertEquals(activity.getString(R.string.custom_invalid_file), e.getMessage());
			}
		}
	}

	@Test
	public void ownGamesAreListedToFilePickers() throws Exception {
		// The non-game notes.txt sits beside the game, so the child count of 1 below shows that it
		// is left out of the listing.
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		String game = solitaire("Two Cells", "FreecellCount=\"2\"");
		AppHost.writeFile(files, "two.250sol", game);
		AppHost.writeFile(files, "notes.txt", "not a game");
		String authority = "com.telsafen.android.freecell.documents";
		// Resolving the authority from the manifest checks that it is registered to
		// GameFileProvider before the provider is created with that info.
		ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(authority, 0); // the manifest's
		assertEquals(GameFileProvider.class.getName(), info.name);
		Robolectric.buildContentProvider(GameFileProvider.class).create(info);
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

		String rootDocument;
		// The single root's document id is then queried as a directory and for its children.
		try (Cursor roots = resolver.query(DocumentsContract.buildRootsUri(authority), null, (Bundle) null, null)) {
			assertEquals(1, roots.getCount());
			roots.moveToFirst();
			assertEquals("My games", roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_TITLE)));
			rootDocument = roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID));
		}
		try (Cursor root = resolver.query(DocumentsContract.buildDocumentUri(authority, rootDocument), null, (Bundle) null, null)) {
			root.moveToFirst();
			assertEquals(Document.MIME_TYPE_DIR, root.getString(root.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)));
		}
		String document;
		try (Cursor children = resolver.query(DocumentsContract.buildChildDocumentsUri(authority, rootDocument), null, (Bundle) null, null)) {
			assertEquals(1, children.getCount());
			children.moveToFirst();
			// The display name comes from the game's Name attribute, not from the file name "two".
			assertEquals("Two Cells", children.getString(children.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME)));
			document = children.getString(children.getColumnIndexOrThrow(Document.COLUMN_DOCUMENT_ID));
		}
		try (InputStream in = resolver.openInputStream(DocumentsContract.buildDocumentUri(authority, document))) {
			// The document opened through the provider must match the written file byte for byte.
			assertEquals(game, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
