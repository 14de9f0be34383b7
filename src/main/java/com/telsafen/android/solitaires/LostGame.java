/*
 * Keeps, for each series number, a last-in-first-out stack of records in an app-private file, each
 * record pairing a start pack byte array with a previous series number. store pushes a record onto
 * the front of the file and load pops it off, writing the remainder back; both read the whole file
 * at once through loadData. createBackup and restoreBackup copy these files between internal
 * storage and a lost_games folder under the Backup object's folder.
 */
package com.telsafen.android.solitaires;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Holds one popped record; only load builds instances.
 */
class LostGame {

    private static final String BACKUP_FOLDER = "lost_games";

    final byte[] mStartPack;
    final int mPrevSeries;

    private LostGame(int prevSeries, byte[] startPack) {
        mPrevSeries = prevSeries;
        mStartPack = startPack;
    }

    private static String getFilename(int series) {
        return String.format(Locale.getDefault(), "lost%d.data", series);
    }

    /**
     * Sizes the buffer with available() and reads once, returning null when the file is missing,
     * the read comes up short or another IOException occurs.
     */
    private static byte[] loadData(Context context, int series) {
        try {
            FileInputStream stream = context.openFileInput(getFilename(series));
            try {
                int size = stream.available();
                byte[] buff = new byte[size];
                if (stream.read(buff) == size)
                    return buff;
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            Log.d("LostGame.store", e.getMessage());
        }
        return null;
    }

    static void store(Context context, int series, byte[] startPack, int prevSeries) {
        byte[] oldData = loadData(context, series);
        // Record header: length of the rest of the record, then prevSeries as 8 little-endian bytes
        byte[] buff = new byte[9];
        // The length byte counts the pack plus the eight prevSeries bytes, so the pack must stay
        // at or below 247 bytes or the value wraps; a 52-byte pack stores 60.
        buff[0] = (byte) (startPack.length + 8);
        for (int i = 1; i < 9; i++) {
            // Writes the low byte first, so 300 becomes 0x2C, 0x01 and then zeros; the arithmetic
            // shift fills the upper bytes with 0xFF when prevSeries is negative.
            buff[i] = (byte) (prevSeries & 0xFF);
            prevSeries >>= 8;
        }

        String filename = getFilename(series);
        // Replacing the file puts the new record in front of the older data read above, so load
        // returns the newest record first.
        context.deleteFile(filename);

        try (FileOutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            output.write(buff);
            output.write(startPack);
            if (oldData != null)
                output.write(oldData);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static LostGame load(Context context, int series) {
        byte[] data = loadData(context, series);
        if (data == null)
            return null;

        String filename = getFilename(series);
        // The file is written again below only if records remain after this one.
        context.deleteFile(filename);

        int size = data[0] & 0xFF;
        if (size > data.length - 1)
            return null;

        int prevSeries = 0;
        // Walks from byte 8 down to byte 1; an int keeps only the last 32 bits shifted in, so
        // bytes 4 to 1 rebuild the stored value.
        for (int i = 8; i >= 1; i--) {
            prevSeries = (prevSeries << 8) | (data[i] & 0xFF);
        }

        byte[] startPack = new byte[size - 8];
        System.arraycopy(data, 9, startPack, 0, size - 8);

        // A record spans its length byte plus size bytes, so with a length of 60 the next record
        // starts at offset 61.
        int offset = size + 1;
        if (offset < data.length) {
            try (FileOutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                output.write(data, offset, data.length - offset);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new LostGame(prevSeries, startPack);
    }

    /**
     * Copies each internal lost*.data file into lost_games, overwriting same-named copies; an
     * IOException on one file is printed and the loop continues.
     */
    static void createBackup(Backup backup) {
        File folder = new File(backup.getFolder(), BACKUP_FOLDER);
        if (!folder.exists())
            folder.mkdirs();

        Context context = backup.getContext();
        for (String filename: context.fileList()) {
            if (filename.startsWith("lost") && filename.endsWith(".data")) {
                try {
                    InputStream input = context.openFileInput(filename);
                    try {
                        byte[] buff = new byte[input.available()];
                        input.read(buff);
                        FileOutputStream output = new FileOutputStream(new File(folder, filename), false);
                        try {
                            output.write(buff);
                        } finally {
                            output.close();
                        }
                    } finally {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces each internal file with its backup copy; internal files without one are left alone,
     * and a missing or empty folder makes this a no-op.
     */
    static void restoreBackup(Backup backup) {
        File folder = new File(backup.getFolder(), BACKUP_FOLDER);
        File[] list = folder.listFiles((file, name) ->
                            name.startsWith("lost") && name.endsWith(".data"));

        if ((list == null) || (list.length == 0))
            return;

        Context context = backup.getContext();
        for (File file: list) {
            try {
                FileInputStream input = new FileInputStream(file);
                try {
                    byte[] buff = new byte[input.available()];
                    input.read(buff);
                    context.deleteFile(file.getName());

                    OutputStream output = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
                    try {
                        output.write(buff);
                    } finally {
                        output.close();
                    }
                } finally {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
