/*
 * Exposes game files from the app's private files directory through the Storage Access Framework,
 * as one root whose single directory document lists them. queryRoots advertises the root.
 * queryDocument and queryChildDocuments describe documents as fixed-column cursor rows, and
 * openDocument hands out a read-only descriptor. Document ids are plain file names relative to
 * getFilesDir(), except the reserved id "games" for the directory. The same id therefore flows
 * from the listing into queryDocument and openDocument.
 */
package com.telsafen.android.custom;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;

import com.telsafen.android.solitairelib.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GameFileProvider extends DocumentsProvider {
  /**
   * Root id reported by queryRoots. The root's top document id is the separate literal "games",
   * which queryDocument checks for.
   */
  private static final String    ROOT_ID = "MyGames";
  /**
   * Newline-separated MIME types that the root advertises. Listed game documents report the second
   * one.
   */
  private static final String CHILD_MIME_TYPES = "application/250sol\ntext/250sol";

  @Override
  public boolean onCreate() {
    Log.d("GameFileProvider", "onCreate");

    // Returning true marks the provider as loaded. Nothing is set up here, because each query
    // reads getContext() itself.
    return true;
  }

  /**
   * Columns that every root cursor carries. The caller's projection is not consulted.
   */
  private final static String[] DEFAULT_ROOT_PROJECTION = new String[] {
      Root.COLUMN_ROOT_ID,
      Root.COLUMN_FLAGS,
      Root.COLUMN_ICON,
      Root.COLUMN_TITLE,
      Root.COLUMN_DOCUMENT_ID,
      Root.COLUMN_MIME_TYPES
    };

  @Override
  public Cursor queryRoots(String[] projection) throws FileNotFoundException {
    Log.d("GameFileProvider", "queryRoots");

    Context context = getContext();
    // A null context leaves no files directory to read, so it is reported as
    // FileNotFoundException.
    if (context == null)
      throw new FileNotFoundException();

    MatrixCursor result = new MatrixCursor(DEFAULT_ROOT_PROJECTION);
    MatrixCursor.RowBuilder row = result.newRow();
    row.add(Root.COLUMN_ROOT_ID, ROOT_ID);
    row.add(Root.COLUMN_FLAGS, 0);
    row.add(Root.COLUMN_ICON, R.drawable.icon_game);
    row.add(Root.COLUMN_TITLE, context.getString(R.string.my_games));
    // Points pickers at the directory document that the "games" branch of queryDocument answers.
    row.add(Root.COLUMN_DOCUMENT_ID, "games");
    row.add(Root.COLUMN_MIME_TYPES, CHILD_MIME_TYPES);
    row.add(Root.COLUMN_AVAILABLE_BYTES, getContext().getFilesDir().getFreeSpace());

    return result;
  }

  private final static String[] DEFAULT_DOCUMENT_PROJECTION = new String[] {
      Document.COLUMN_DOCUMENT_ID,
      Document.COLUMN_MIME_TYPE,
      Document.COLUMN_DISPLAY_NAME,
      Document.COLUMN_LAST_MODIFIED,
      Document.COLUMN_FLAGS,
      Document.COLUMN_SIZE,
    };

  @Override
  public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
    Log.d("GameFileProvider", "queryDocument");

    Context context = getContext();
    if (context == null)
      throw new FileNotFoundException();

    // Uses the same fixed columns as queryChildDocuments, so a file's row looks the same whether
    // it is listed or queried alone.
    MatrixCursor result = new MatrixCursor(DEFAULT_DOCUMENT_PROJECTION);

    if ("games".equals(documentId)) { // the root's document (queryRoots), which a picker opens first
      MatrixCursor.RowBuilder row = result.newRow();
      row.add(Document.COLUMN_DOCUMENT_ID, documentId);
      row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
      row.add(Document.COLUMN_DISPLAY_NAME, context.getString(R.string.my_games));
      row.add(Document.COLUMN_FLAGS, 0);
      return result;
    }

    CustomGameFile game_file;
    // An id that CustomGameFile cannot load turns its IOException into FileNotFoundException, so
    // the framework treats it as an unknown document.
    try {
      game_file = new CustomGameFile(context, documentId, 0);
    } catch (IOException e) {
      throw new FileNotFoundException();
    }

    // Size and modification time come from the raw file, while the display name comes from the
    // parsed game.
    File file = new File(context.getFilesDir(), documentId);

    MatrixCursor.RowBuilder row = result.newRow();
    row.add(Document.COLUMN_DOCUMENT_ID, documentId);
    row.add(Document.COLUMN_MIME_TYPE, "text/250sol");
    row.add(Document.COLUMN_DISPLAY_NAME, game_file.getName());
    row.add(Document.COLUMN_FLAGS, 0);
    row.add(Document.COLUMN_SIZE, file.length());
    row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());

    return result;
  }

  @Override
  public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
    Log.d("GameFileProvider", "queryDocuments");

    Context context = getContext();
    if (context == null)
      throw new FileNotFoundException();

    MatrixCursor result = new MatrixCursor(DEFAULT_DOCUMENT_PROJECTION);

    // Lists every file in the private files directory regardless of parentDocumentId. Only names
    // ending in CustomGame.GAME_EXTENSION become rows.
    String files[] = context.fileList();
    if (files != null) {
      for (String file_name : files) {
        if (!file_name.endsWith(CustomGame.GAME_EXTENSION))
          continue;

        // A file that fails to load is logged and left out, so one bad file does not empty the
        // whole listing.
        try {
          CustomGameFile game_file = new CustomGameFile(context, file_name, 0);
          File file = new File(context.getFilesDir(), file_name);

          MatrixCursor.RowBuilder row = result.newRow();
          row.add(Document.COLUMN_DOCUMENT_ID, file_name);
          row.add(Document.COLUMN_MIME_TYPE, "text/250sol");
          row.add(Document.COLUMN_DISPLAY_NAME, game_file.getName());
          row.add(Document.COLUMN_FLAGS, 0);
          row.add(Document.COLUMN_SIZE, file.length());
          row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return result;
  }

  @Override
  public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
    Log.d("GameFileProvider", "openDocument");

    Context context = getContext();
    if (context == null)
      throw new FileNotFoundException();

    // The requested mode is not consulted, and the returned descriptor is always read-only.
    File file = new File(context.getFilesDir(), documentId);
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }
}
