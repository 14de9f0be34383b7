/*
 * Creates and restores a zip backup of game statistics, settings, the user's own custom games and
 * some private app files. createNow builds the archive in the folder from getFolder. It can be
 * called directly, or on a "Backup" thread through start or backupBySchedule. It writes a
 * statistics XML entry, a settings XML entry, then whatever each owned custom game adds, then
 * copies of private files. Restoring goes through restore(Uri) or restore(File), which ask for
 * confirmation before restoreNow walks the entries and sends each by name to restoreStatistics,
 * restoreSettings or a plain private-file copy. restoreFromDownloads finds .250bak files in
 * Downloads and lets the user choose one.
 */
package com.telsafen.android.storage;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.custom.CustomGameFileList;
import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.IntKey;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.XmlFile;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Backup implements Runnable {
    /**
     * Request code passed to requestPermissions when listing Downloads needs read access, so the
     * permission result can be matched to this request.
     */
    public static final int DOWNLOADS_PERMISSION_REQUEST = 4101;

    /**
     * Preference key holding the absolute path of a user-chosen backup folder, written by
     * setFolder and read by getFolder below API 29.
     */
    private final static String FOLDER_KEY = "BACKUP_FOLDER";
    private final static String BACKUP_FILE = "backup.250bak";

    private final GameActivity activity;
    private final Settings settings;

    /**
     * Last byte of BACKUP_HEADER; restore compares only the first five header bytes and accepts
     * any version byte from 1 to 3, so this value is not required to match.
     */
    private final static byte VERSION = 3;
    /**
     * Only used on restore to recognise the older binary statistics layout: five marker bytes
     * followed by one version byte, six bytes in all.
     */
    private final static byte[] BACKUP_HEADER = new byte[]{'s', 't', 'a', 't', 's', VERSION};

    private final static String SETTINGS_TAG = "Settings";
    private final static String GAME_TAG = "Game";

    /**
     * The statistics root element uses the same tag text as the settings root, and
     * restoreStatistics checks the root against this constant.
     */
    private final static  String STATISTICS_TAG = "Settings";

    private static final String STATISTICS_BACKUP_FILE = "statistics.backup";
    private static final String SETTINGS_BACKUP_FILE = "settings.backup";

    /**
     * Preference keys stored as strings; their values are XML-escaped on save and written back
     * with setString on restore.
     */
    private final static String[] STRING_KEYS = new String[] {
            "SELECT_VICTORY_SOUND", "THEME_FILE", "LANGUAGE", "CUSTOMIZATION",
            "GESTURES", "BACKGROUND_PATH", "Favorites" };

    public Backup(@NonNull GameActivity context) {
        activity = context;
        settings = context.settings;
    }

    public void requestPermission(int requestCode) {
        // Runtime permission requests exist only from API 23; below that, nothing is requested
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    @Override
    public void run() {
        // The boolean result of createNow is dropped when run on a thread.
        createNow();
    }

    public void start() {
        // Each call starts a new thread, so calling start twice can run two backups at once.
        final Thread thread = new Thread(this, "Backup");
        thread.start();
    }

    public File getFolder() {
        // From API 29 the saved folder is ignored and the app-specific external files directory is
        // always used.
        if(Build.VERSION.SDK_INT < 29) {
            String folder = settings.getString(FOLDER_KEY);
            if (folder != null) {
                File file = new File(folder);
                // A saved path that exists but is a plain file, or that cannot be created, falls
                // through to the app-specific external directory.
                if (file.exists()) {
                    if (file.isDirectory())
                        return file;
                } else if (file.mkdir()) {
                    return file;
                }
            }
        }
        // getExternalFilesDir can return null when shared storage is unavailable; callers such as
        // getBackupFile check for that.
        return activity.getExternalFilesDir(null);
    }

    @Nullable
    public File getGamesFolder() {
        final File folder = getFolder();
        if(folder != null) {
            // Games go in a "Games" subfolder; if that name is taken by a file or mkdir fails, the
            // backup folder itself is returned instead.
            final File gamesFolder = new File(folder, "Games");
            if (gamesFolder.exists()) {
                if (gamesFolder.isDirectory()) {
                    return gamesFolder;
                }
            } else if (gamesFolder.mkdir()) {
                return gamesFolder;
            }
            return folder;
        }
        return null;
    }

    public void setFolder(@NonNull File folder) {
        // Takes effect only below API 29, since getFolder ignores this key from API 29 on.
        settings.setString(FOLDER_KEY, folder.getAbsolutePath());
    }

    public boolean isExists() {
        File file = getBackupFile();
        return (file != null) && file.exists();
    }

    public void backupBySchedule() {
        if (settings.get(Flag.BACKUP_STATISTICS)) {
            // Backups run at most about once a day: with a last backup at time T ms, a new one
            // starts only once now reaches T + 86,400,000.
            long lastBackup = settings.getLastBackupTime() + 24 * 60 * 60 * 1000L;
            long now = System.currentTimeMillis();
            if (now >= lastBackup) {
                start();
            }
        }
    }

    @Nullable
    public File getBackupFile() {
        File folder = getFolder();
        if(folder == null)
            return null;

        return new File(folder, BACKUP_FILE);
    }

    /**
     * Runs on the calling thread and returns true only after the whole archive is written and the
     * backup time is saved; any exception is printed and yields false.
     */
    public boolean createNow() {
        File file = getBackupFile();
        if (file == null)
            return false;

        // The old archive is removed first; if it cannot be deleted, no new backup is attempted.
        if(file.exists()) {
            if(!file.delete())
                return false;
        }

        try (FileOutputStream out = new FileOutputStream(file);
             ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(out))) {

            // The statistics entry is always created, but it stays empty when storage holds no
            // statistics.
            ZipEntry entry = new ZipEntry(STATISTICS_BACKUP_FILE);
            zip.putNextEntry(entry);

            saveStatistics(zip);

            entry = new ZipEntry(SETTINGS_BACKUP_FILE);
            zip.putNextEntry(entry);

            createSettingsBackup(zip);

            List<CustomGameFile> games = activity.getCustomGames().getGames();
            for(CustomGameFile game : games) {
                // Only games that report isMyGame are added; each game writes into the open zip
                // stream itself.
                if(game.isMyGame()) {
                    game.createBackupFile(activity, zip);
                }
            }

            String[] files = activity.fileList();
            for(String fileName : files) {
                // Private files matching lost*.data or *.theme are copied as entries named after
                // the file, so restoreNow recreates them under the same name.
                if((fileName.startsWith("lost") && fileName.endsWith(".data")) ||
                        fileName.endsWith(".theme")) {
                    try (InputStream stream = activity.openFileInput(fileName)) {
                        // The entry is sized from available(), and the file is added only if one
                        // read fills the whole array; otherwise it is skipped without error.
                        int count = stream.available();
                        byte[] data = new byte[count];
                        if (stream.read(data) == count) {
                            entry = new ZipEntry(fileName);
                            zip.putNextEntry(entry);
                            zip.write(data);
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            zip.close();

            // The timestamp is updated only after the zip is closed, so a failed backup makes
            // backupBySchedule try again on its next call.
            settings.setLastBackupTime(System.currentTimeMillis());
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Writes one Game element per stored record under a root element, with numbers in uppercase
     * hex. For example, 26 wins becomes "1A;" in the semicolon-separated statistics attribute.
     */
    private void saveStatistics(@NonNull ZipOutputStream zip) throws IOException {
        Storage storage = activity.getStorage();
        StatisticsAndState[] statistics = storage.getAllStatistics();
        if(statistics.length > 0) {
            StringBuilder data = new StringBuilder();
            data.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<");
            data.append(STATISTICS_TAG);
            data.append('>');
            data.append('\n');
            for (StatisticsAndState item : statistics) {
                data.append('\t');
                data.append('<');
                data.append(GAME_TAG);
                data.append(String.format(" id=\"%X\"", item.mGameID));
                data.append(" statistics=\"");
                data.append(String.format("%X;", item.mBestTime));
                data.append(String.format("%X;", item.mCurrentSeries));
                data.append(String.format("%X;", item.mBestSeries));
                data.append(String.format("%X;", item.mAverageTime));
                data.append(String.format("%X;", item.mAverageCount));
                data.append(String.format("%X;", item.mWins));
                data.append(String.format("%X;", item.mLosses));
                data.append(String.format("%X", item.mStoredVersion));
                // The state attribute is left out when the state is null or empty; restore treats
                // a missing or empty state as null.
                if (item.mState != null && !item.mState.isEmpty()) {
                    data.append("\" state=\"");
                    data.append(item.mState);
                }
                data.append("\" />\n");
            }
            data.append("</");
            data.append(STATISTICS_TAG);
            data.append('>');

            // Encoded with the platform default charset, unlike the settings entry, which is
            // written as UTF-8.
            zip.write(data.toString().getBytes());
        }
    }

    /**
     * Writes key="value" as a decimal integer line only when the key exists. A key stored with a
     * non-int type throws ClassCastException, which is logged and the key skipped.
     */
    private void appendIntKey(@NonNull SharedPreferences pref, @NonNull StringBuilder data, @NonNull String key) {
        if (pref.contains(key)) {
            try {
                int value = pref.getInt(key, 0);
                data.append('\t').append(key).append("=\"").append(value).append("\"\n");
            } catch (ClassCastException ex) {
                Log.d("Backup.createSettings", "ClassCastException: getInt(\"" + key + "\")");
            }
        }
    }

    // "&" comes first so that the entities added for the other characters are not escaped again
    private final static String[] XML_CHARS = new String[]{"&", "<", ">", "'", "\""};
    private final static String[] XML_REPLACE = new String[]{"&amp;", "&lt;", "&gt;", "&apos;", "&quot;"};


    /**
     * Builds a single root element whose settings are all attributes, each on its own tab-indented
     * line, closed with "/>". restoreSettings reads them back as attributes of that root.
     */
    private void createSettingsBackup(@NonNull final OutputStream out) throws IOException {
        final SharedPreferences pref = settings.preferences;
        final StringBuilder data = new StringBuilder();
        data.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<");
        data.append(SETTINGS_TAG);
        // No '>' here: the root tag stays open so the following key="value" lines become its
        // attributes.
        data.append('\n');

        for (EnumKey key : EnumKey.values()) {
            appendIntKey(pref, data, key.key);
        }

        for(IntKey key : IntKey.values()) {
            appendIntKey(pref, data, key.key);
        }

        for (ColorKey key : ColorKey.values()) {
            appendIntKey(pref, data, key.key);
        }

        for (Flag key : Flag.values()) {
            // Only flags with a non-zero nameId are saved, and restoreSettings applies the same
            // filter, so flags without one are never backed up or restored.
            if ((key.nameId != 0) && pref.contains(key.key)) {
                try {
                    // The default is never used, because contains was checked first; a stored
                    // value is written as "1" or "0".
                    boolean value = pref.getBoolean(key.key, key.defaultValue.get(activity));
                    if(value) {
                        data.append('\t').append(key.key).append("=\"1\"\n");
                    } else {
                        data.append('\t').append(key.key).append("=\"0\"\n");
                    }
                } catch (ClassCastException ex) {
                    Log.d("Backup.createSettings", "ClassCastException: getBoolean(\"" + key.key + "\")");
                }
            }
        }

        for (String key : STRING_KEYS) {
            if (pref.contains(key)) {
                try {
                    String value = pref.getString(key, null);
                    if (value != null) {
                        for (int i = 0; i < XML_CHARS.length; i++) {
                            if (value.contains(XML_CHARS[i])) {
                                // Escapes XML-special characters so the value can sit inside a
                                // double-quoted attribute; for example a<b becomes a&lt;b.
                                value = value.replaceAll(XML_CHARS[i], XML_REPLACE[i]);
                            }
                        }
                        data.append('\t').append(key).append("=\"").append(value).append("\"\n");
                    }
                } catch (ClassCastException ex) {
                    Log.d("Backup.createSettings", "ClassCastException: getString(\"" + key + "\")");
                }
            }
        }

        // Custom game ids are saved as one CUSTOM_IDS attribute, only when the returned text is
        // non-empty.
        String customIds = CustomGameFileList.createBackup(activity);
        if (!customIds.isEmpty()) {
            data.append('\t').append("CUSTOM_IDS").append("=\"").append(customIds).append("\"\n");
        }

        data.append("\t/>");

        // The settings XML is encoded explicitly as UTF-8.
        out.write(data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Processes entries in archive order. A null stream makes the ZipInputStream constructor throw
     * NullPointerException, which the restore callers catch and print.
     */
    private void restoreNow(@Nullable InputStream stream) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(stream)) {
            byte[] buffer = new byte[4096];

            ZipEntry entry;
            while((entry = zip.getNextEntry()) != null) {
                if(!entry.isDirectory()) {
                    String fileName = entry.getName();
                    // Entry names pick the handler; any name other than the statistics and
                    // settings entries is treated as a private app file.
                    if (STATISTICS_BACKUP_FILE.equals(fileName)) {
                        restoreStatistics(zip);
                    } else if (SETTINGS_BACKUP_FILE.equals(fileName)) {
                        restoreSettings(zip);
                    } else {
                        // Deletes the existing private file before rewriting it, then copies the
                        // entry in 4 KiB chunks until read reports the entry's end.
                        activity.deleteFile(fileName);
                        try (OutputStream out = activity.openFileOutput(fileName, GameActivity.MODE_PRIVATE)) {
                            int count;
                            while ((count = zip.read(buffer)) > 0) {
                                out.write(buffer, 0, count);
                            }
                        }
                    }
                }
                // Closing each entry advances the stream so that getNextEntry starts at the next
                // entry.
                zip.closeEntry();
            }
        }
    }

    /**
     * Uris with the file scheme and a path go through the File overload; any other Uri is opened
     * through the content resolver. Either way the user is asked first.
     */
    public void restore(final Uri uri) {
        final String scheme = uri.getScheme();
        final String path = uri.getPath();
        if((path != null) && "file".equals(scheme)) {
            restore(new File(path));
        } else {
            // The question dialog is posted to the activity, and only the answer with index 0
            // starts the restore.
            activity.post(() -> {
                Dialog.showQuestion(activity, R.string.restore_question, which -> {
                    if (which == 0) {
                        try {
                            restoreNow(activity.getContentResolver().openInputStream(uri));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            });
        }
    }

    /**
     * Asks for confirmation first; the file is opened only after the user answers with index 0,
     * and any failure is printed.
     */
    public void restore(final File file) {
        activity.post(() -> {
            Dialog.showQuestion(activity, R.string.restore_question, which -> {
                if(which == 0) {
                    try {
                        restoreNow(new FileInputStream(file));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        });
    }

    /**
     * Reads four bytes big-endian starting at index, throwing EOFException if they run past the
     * end. For example, bytes 00 00 01 02 give 258.
     */
    private int readInt(byte[] data, int index) throws IOException {
        index += 4;
        if(index > data.length)
            throw new EOFException();

        int result = 0;
        for(int i = index - 4; i < index; i++) {
            result = (result << 8) | (data[i] & 0xFF);
        }
        return result;
    }

    /**
     * Reads the whole entry into memory. Data starting with "<?xml" is parsed as the XML layout;
     * anything else is tried as the binary layout with the six-byte header.
     */
    private void restoreStatistics(@NonNull ZipInputStream zip) throws IOException {
        Storage storage = activity.getStorage();
        byte[] data = readZip(zip);

        if((data.length >= 5) && (data[0] == '<') && (data[1] == '?') && (data[2] == 'x') && (data[3] == 'm') && (data[4] == 'l')) {
            try {
                XmlFile.Node xml = XmlFile.load(data);
                // One StatisticsAndState object is reused for every Game node, and each parsed
                // record overwrites its fields before storage.store.
                StatisticsAndState statistics = new StatisticsAndState();
                if (xml != null) {
                    if (STATISTICS_TAG.equals(xml.Tag)) {
                        for (XmlFile.Node node : xml.getNodes()) {
                            if (node == null) {
                                continue;
                            }

                            if (GAME_TAG.equals(node.Tag)) {
                                try {
                                    String value = node.getAttribute("statistics");
                                    if (value != null) {
                                        String[] values = value.split(";");
                                        // Nodes with fewer than eight values are skipped; a bad
                                        // hex number drops only that node, because the
                                        // NumberFormatException is caught inside the loop.
                                        if (values.length >= 8) {

                                            int id = Integer.parseInt(node.getAttribute("id"), 16);
                                            statistics.mBestTime = Integer.parseInt(values[0], 16);
                                            statistics.mCurrentSeries = Integer.parseInt(values[1], 16);
                                            statistics.mBestSeries = Integer.parseInt(values[2], 16);
                                            statistics.mAverageTime = Integer.parseInt(values[3], 16);
                                            statistics.mAverageCount = Integer.parseInt(values[4], 16);
                                            statistics.mWins = Integer.parseInt(values[5], 16);
                                            statistics.mLosses = Integer.parseInt(values[6], 16);
                                            statistics.mStoredVersion = Integer.parseInt(values[7], 16);
                                            String state = node.getAttribute("state");
                                            if (state != null) {
                                                if (state.isEmpty()) {
                                                    state = null;
                                                }
                                            }
                                            storage.store(id, statistics, state);
                                        }
                                    }
                                } catch (NumberFormatException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (XmlFile.InvalidFormat ex) {
                ex.printStackTrace();
            }
            // XML data never falls through to the binary parser, even when parsing fails.
            return;
        }

        try {
            // Legacy binary format: the header is at the start of the already read entry data
            byte[] head = new byte[BACKUP_HEADER.length];
            // An empty statistics entry ends here with an EOFException that is caught and printed,
            // so nothing is stored.
            if(data.length < head.length)
                throw new EOFException();
            System.arraycopy(data, 0, head, 0, head.length);

            for(int i = 0; i < head.length - 1; i++) {
                if(head[i] != BACKUP_HEADER[i]) {
                    return;
                }
            }

            byte version = head[head.length - 1];
            // Only version bytes 1 to 3 are accepted; any other version returns without storing
            // anything.
            if((version < 1) || (version > 3)) {
                return;
            }

            int index = head.length;
            StatisticsAndState statistics = new StatisticsAndState();

            // Each binary record holds id, wins, losses, best time, current series, best series,
            // the two average fields for version 3, stored version, state length and the state
            // bytes. Every number is four bytes, so a version 3 record with no state is 40 bytes
            // and an older one 32.
            while(index < data.length) {
                int id = readInt(data, index);
                index += 4;

                statistics.mWins = readInt(data, index);
                index += 4;

                statistics.mLosses = readInt(data, index);
                index += 4;

                statistics.mBestTime = readInt(data, index);
                index += 4;

                statistics.mCurrentSeries = readInt(data, index);
                index += 4;

                statistics.mBestSeries = readInt(data, index);
                index += 4;

                if(version >= 3) {
                    statistics.mAverageTime = readInt(data, index);
                    index += 4;

                    statistics.mAverageCount = readInt(data, index);
                    index += 4;
                }

                statistics.mStoredVersion = readInt(data, index);
                index += 4;

                String state = null;
                int size = readInt(data, index);
                index += 4;
                // A zero or negative length means no state; a length reaching past the data throws
                // EOFException.
                if(size > 0) {
                    if((index + size) > data.length)
                        throw new EOFException();

                    // State bytes are decoded with the platform default charset.
                    state = new String(data, index, size);
                    index += size;
                }

                // Records already stored stay stored if a later truncated record throws
                // EOFException, which is caught below.
                storage.store(id, statistics, state);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects the rest of the current entry by growing the result for each chunk read. For
     * example, reads of 65536 and 100 bytes give a 65636-byte array.
     */
    private byte[] readZip(@NonNull ZipInputStream zip) throws IOException {
        byte[] buffer = new byte[0x10000];
        byte[] result = new byte[0];
        int count = zip.read(buffer);
        while (count > 0) {
            byte[] data = new byte[result.length + count];
            if (result.length > 0)
                System.arraycopy(result, 0, data, 0, result.length);
            System.arraycopy(buffer, 0, data, result.length, count);
            result = data;
            count = zip.read(buffer);
        }
        return result;
    }

    private void restoreSettings(@NonNull ZipInputStream zip) throws IOException {
        byte[] data = readZip(zip);

        try {
            XmlFile.Node xml = XmlFile.load(data);
            // Only a root whose tag matches SETTINGS_TAG is applied; settings are read from that
            // root's attributes, as createSettingsBackup wrote them.
            if ((xml != null) && xml.Tag.equals(SETTINGS_TAG)) {
                for(EnumKey key : EnumKey.values()) {
                    String value = xml.getAttribute(key.key);
                    if (value != null) {
                        try {
                            // Integer values were written in decimal, so they are parsed in
                            // decimal; an unparsable value skips that key only.
                            settings.set(key, Integer.parseInt(value));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                for(IntKey key : IntKey.values()) {
                    String value = xml.getAttribute(key.key);
                    if (value != null) {
                        try {
                            settings.set(key, Integer.parseInt(value));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                for (ColorKey key : ColorKey.values()) {
                    String value = xml.getAttribute(key.key);
                    if (value != null) {
                        try {
                            settings.set(key, Integer.parseInt(value));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                for (Flag flag : Flag.values()) {
                    if (flag.nameId != 0) {
                        String value = xml.getAttribute(flag.key);
                        if (value != null) {
                            // Only "0" and "1" change a flag; any other text leaves the current
                            // value unchanged.
                            if (value.equals("0")) {
                                settings.set(flag, false);
                            } else if (value.equals("1")) {
                                settings.set(flag, true);
                            }
                        }
                    }
                }

                for (String key : STRING_KEYS) {
                    String value = xml.getAttribute(key);
                    if (value != null) {
                        // String values are passed to setString as getAttribute returns them.
                        settings.setString(key, value);
                    }
                }

                String value = xml.getAttribute("CUSTOM_IDS");
                if(value != null) {
                    // Custom game ids are restored last, after all other settings.
                    CustomGameFileList.restoreBackup(activity, value);
                }
            }
        } catch (XmlFile.InvalidFormat ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects .250bak files from Downloads, matching names case-insensitively. If there are none,
     * it does nothing; if there is one, it restores it directly; if there are several, it shows a
     * list to pick from. Every path still asks for confirmation inside restore.
     */
    public void restoreFromDownloads() {
        Vector<FileInfo> files = new Vector<>();
        String name;
        Uri uri;
        // From API 29 Downloads is read through MediaStore, and each match gets a content Uri
        // built from its _ID, so no storage permission is checked.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver resolver = activity.getContentResolver();
            String[] projection = new String[]{
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.DATE_MODIFIED
            };
            String sortOrder = null;
            Cursor cursor = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    projection, null, null, sortOrder);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                        int displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);

                        do {
                            name = cursor.getString(displayNameColumn);
                            if((name != null) && name.toLowerCase().endsWith(".250bak")) {
                                long id = cursor.getLong(idColumn);
                                uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                                files.add(new FileInfo(name, uri));
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            // Below API 29, without read permission on API 23 and later, the method requests
            // permission and returns without listing anything.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                    (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                requestPermission(DOWNLOADS_PERMISSION_REQUEST);
                return;
            }
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // listFiles returns null when the directory cannot be read, which leaves the list
            // empty.
            File[] backupFiles = folder.listFiles((dir, fileName) -> (fileName.toLowerCase()).endsWith(".250bak"));
            if (backupFiles != null) {
                for (File file : backupFiles) {
                    files.add(new FileInfo(file.getName(), Uri.fromFile(file)));
                }
            }
        }

        int count = files.size();
        if(count == 0) {
            return;
        }

        if(count == 1) {
            FileInfo file = files.get(0);
            if(file != null) {
                restore(file.uri);
            }
            return;
        }

        String[] fileNames = new String[count];
        for(int i = 0; i < count; i++) {
            fileNames[i] = files.get(i).name;
        }

        // The callback key is used as the index into files, in the same order as fileNames.
        Dialog.showList(activity, "Select file", fileNames, key ->{
            FileInfo file = files.get(key);
            if(file != null) {
                restore(file.uri);
            }
        });
    }

    public BaseGameActivity getContext() {
        return activity;
    }

    /**
     * Pairs the display name shown in the picker with the Uri passed to restore.
     */
    record FileInfo(String name, Uri uri) {
    }
}
