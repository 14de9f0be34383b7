/*
 * Presents backup settings and actions, and forwards each choice to the activity's Backup object:
 * picking a folder, creating a backup, restoring, and sharing the backup file. Key strings
 * identify which custom item the user tapped, and onOptionKeyChanged dispatches on them. Folder
 * selection may first need the storage permission; the answer returns through onPermissionResult,
 * which refreshes the displayed state and then resumes the action matching its request code. After
 * a backup is created, the last-backup text and the restore item's enabled state are refreshed
 * before the list is redrawn.
 */
package com.telsafen.android.ui.options;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.storage.Backup;
import com.telsafen.android.ui.GameActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;

class BackupPage extends OptionsListPage implements SelectFolderDialog.Listener {

  /**
   * Request codes passed with permission requests; onPermissionResult uses them to decide which
   * action to continue once access is granted.
   */
  private final static int FOLDER_PERMISSION_REQUEST = 0x1001;
  private final static int FLAG_PERMISSION_REQUEST = 0x1002;
  private final static int BACKUP_NOW_PERMISSION_REQUEST = 0x1003;
  private final static int RESTORE_PERMISSION_REQUEST = 0x1004;

  /**
   * Keys the custom items report back through onOptionKeyChanged, where a switch matches them.
   */
  private final static String BACKUP_FOLDER_KEY = "BACKUP_FOLDER";
  private final static String BACKUP_NOW_KEY = "BACKUP_NOW";
  private final static String BACKUP_RESTORE_KEY = "RESTORE";
  private final static String BACKUP_TRANSFER_KEY = "TRANSFER";
  private final static String BACKUP_RESTORE_FROM_DOWNLOADS_KEY = "RESTORE_FROM_DOWNLOADS";

  private OptionsItemCustom mBackupFolderItem;
  private OptionsItemCustom mBackupNowItem;
  private OptionsItemCustom mRestoreItem;

  BackupPage(GameActivity activity) {
    super(activity, R.string.backup_options_group, R.drawable.icon_backup);
  }

  @Override
  protected void createOptionsList() {
    addItem(mBackupFolderItem = new OptionsItemCustom(adapter, BACKUP_FOLDER_KEY, R.string.backup_folder));
    addItem(Flag.BACKUP_STATISTICS);
    addItem(mBackupNowItem = new OptionsItemCustom(adapter, BACKUP_NOW_KEY, R.string.backup_statistics_now));
    addItem(mRestoreItem = new OptionsItemCustom(adapter, BACKUP_RESTORE_KEY, R.string.restore_statistics));
    addItem(new OptionsItemCustom(adapter, BACKUP_TRANSFER_KEY, R.string.backup_transfer,
            Utils.loadIcon(activity, R.drawable.icon_share, -1)));

    // Initial state comes from the Backup object: the chosen folder path, if any, becomes the
    // second text, and restore is disabled when no backup file exists.
    Backup backup = activity.getBackup();
    File folder = backup.getFolder();
    if(folder != null)
      mBackupFolderItem.setSecondText(Utils.getPath(folder));

    if(!backup.isExists())
      mRestoreItem.setEnable(false);

    updateLastBackupTime();
  }


  @Override
  public void onOptionKeyChanged(String key, Object value) {
    Backup backup = activity.getBackup();
    switch(key) {
      case BACKUP_FOLDER_KEY:
        selectBackupFolder();
        break;
      case BACKUP_NOW_KEY:
        // Only a successful backup updates the time text and enables restore; on failure the page
        // stays as it was.
        if(backup.createNow()) {
          updateLastBackupTime();
          mRestoreItem.setEnable(true);
          adapter.updateListView();
        }
        break;
      case BACKUP_RESTORE_KEY:
        backup.restore(backup.getBackupFile());
        break;
      case BACKUP_TRANSFER_KEY:
        // Sharing first writes a fresh backup so the shared file holds current data; nothing is
        // shared if that step fails.
        if(backup.createNow()) {
          updateLastBackupTime();
          mRestoreItem.setEnable(true);
          adapter.updateListView();
          backupTransfer(backup);
        }
        break;
      case BACKUP_RESTORE_FROM_DOWNLOADS_KEY:
        backup.restoreFromDownloads();
        break;
    }
  }

  private void backupTransfer(Backup backup) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.backup_options_group));
    intent.putExtra(Intent.EXTRA_TEXT, "Save the \"backup.250bak\" to \"Downloads\" folder. Then start a file " +
            "manager on the new phone (I recommend \"Total commander\") -> select the \"backup.250bak\" file -> select " +
            "\"Open with ...\" item in the file menu -> select the \"250+ Solitaire Collection\" app");
    // FileProvider needs a provider registered under the package name plus ".provider" that covers
    // the backup file's location, otherwise getUriForFile throws.
    Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", backup.getBackupFile());
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.backup_transfer)));
  }

  private void selectBackupFolder() {
    // On Android 10 and later the folder item does nothing.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      return;

    Backup backup = activity.getBackup();

    if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
            (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)) {
      boolean darkTheme = activity.getUiTheme().isDarkTheme();
      AlertDialog.Builder alert = new AlertDialog.Builder(activity, darkTheme ? android.R.style.Theme_DeviceDefault_Dialog_Alert :
              android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

      // The flag records that permission was requested before; if the system now gives no
      // rationale, the user has declined for good, so the dialog only offers the app's system
      // settings page instead of asking again.
      if(activity.get(Flag.PERMISSION_REQUEST) &&
              !activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        alert.setMessage(activity.getString(R.string.backup_folder_info) + "\n\n" + activity.getString(R.string.backup_permission_dont_ask));
        alert.setPositiveButton(R.string.system_settings, (dialog, which) -> {
          Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                  Uri.parse("package:" + activity.getPackageName()));
          activity.startActivity(intent);
        });

        alert.setCancelable(true);
        alert.setNegativeButton(R.string.cancel_button, null);
      }
      else {
        alert.setMessage(R.string.backup_folder_info);
        alert.setPositiveButton(R.string.ok_button, (dialog, which) -> {
          // The flag is set before requesting so that a later refusal can be told apart from a
          // first-time request.
          activity.settings.set(Flag.PERMISSION_REQUEST, true);
          backup.requestPermission(FOLDER_PERMISSION_REQUEST);
        });
      }
      alert.show();
      return;
    }

    File folder = backup.getFolder();
    // Without a saved folder, browsing starts at the external storage root.
    if(folder == null)
      folder = Environment.getExternalStorageDirectory();

    if(folder != null)
      SelectFolderDialog.show(activity, this, folder);
  }


  private void updateLastBackupTime() {
    long backupTime = activity.settings.getLastBackupTime();
    // A zero stored time falls back to the backup file's modification time, if the file exists.
    if(backupTime == 0) {
      File backup = activity.getBackup().getBackupFile();
      if((backup != null) && backup.exists())
        backupTime = backup.lastModified();
    }

    // Null is passed to both items when no time is known.
    String text = null;

    if(backupTime > 0L) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(backupTime);
      text = activity.getString(R.string.last_backup) + " " +
              DateFormat.getDateTimeInstance().format(calendar.getTime());
    }

    mBackupNowItem.setSecondText(text);
    mRestoreItem.setSecondText(text);
  }

  @Override
  public void onFolderSelected(File folder) {
    // A null folder leaves the saved folder and the display unchanged.
    if(folder != null) {
      activity.getBackup().setFolder(folder);
      mBackupFolderItem.setSecondText(Utils.getPath(folder));
      adapter.updateListView();
    }
  }

  @Override
  public void onPermissionResult(int requestCode, String permission, boolean granted) {
    // A refused permission leaves everything as it was.
    if(!granted)
      return;

    Backup backup = activity.getBackup();

    // The displayed folder, restore state and time are reloaded before the pending action
    // continues.
    File folder = backup.getFolder();
    if(folder != null)
      mBackupFolderItem.setSecondText(Utils.getPath(folder));

    if(!backup.isExists())
      mRestoreItem.setEnable(false);

    updateLastBackupTime();
    adapter.updateListView();

    switch(requestCode) {
      case FLAG_PERMISSION_REQUEST:
        activity.settings.set(Flag.BACKUP_STATISTICS, true);
        adapter.updateListView();
        break;

      case FOLDER_PERMISSION_REQUEST:
        // Same start-folder rule as in selectBackupFolder.
        if(folder == null)
          folder = Environment.getExternalStorageDirectory();

        if(folder != null)
          SelectFolderDialog.show(activity, this, folder);
        break;

      case BACKUP_NOW_PERMISSION_REQUEST: {
        if(backup.createNow()) {
          updateLastBackupTime();
          mRestoreItem.setEnable(true);
          adapter.updateListView();
        }
        break;
      }
      case RESTORE_PERMISSION_REQUEST: {
        // Restore runs only if a backup file exists.
        if(backup.isExists())
          backup.restore(backup.getBackupFile());
        break;
      }
      case Backup.DOWNLOADS_PERMISSION_REQUEST: {
        backup.restoreFromDownloads();
        break;
      }
    }
  }
}
