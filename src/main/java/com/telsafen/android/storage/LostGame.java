/*
 * Keeps a per-game file of lost games, each record holding the series count before the loss and a
 * byte pack describing the starting deal. Records are laid out back to back as one size byte,
 * equal to the pack length plus 8, then the series as 8 little-endian bytes, then the pack. Both
 * store methods write on a new thread and replace the file, with the newest record first for a
 * single store. isTwoOrMore and loadAll read the file sequentially; load removes one record and
 * rewrites the rest on the calling thread.
 */
package com.telsafen.android.storage;

import android.content.Context;

import com.telsafen.android.ui.GameActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

public class LostGame {

    public final int prevSeries;
    public final byte[] startPack;

    private LostGame(int series, byte[] pack) {
        prevSeries = series;
        startPack = pack;
    }

    /**
     * Cap on records kept by store and read by loadAll.
     */
    private static final int MAX_COUNT = 100;

    private static String getFilename(int gameID) {
        return String.format(Locale.getDefault(),  "lost%d.data", gameID);
    }

    /**
     * Reads the whole file in one call, sizing the buffer by available(); a missing file, a short
     * read or lack of memory gives null.
     */
    private static byte[] loadData(GameActivity activity, int gameID) {
        try {
            FileInputStream in = activity.openFileInput(getFilename(gameID));
            try {
                int length = in.available();
                byte[] data = new byte[length];
                int read = in.read(data);
                if (read == length) {
                    return data;
                }
            } finally {
                if (in != null)
                    in.close();
            }
        } catch (IOException | OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the header of one record; for example series 300, which is 0x12C, gives byte 1 =
     * 0x2C, byte 2 = 0x01 and bytes 3 to 8 = 0.
     */
    private static void copySizeAndSeriesToArray(int size, int series, byte[] array) {
        array[0] = (byte) size;

        for (int i = 1; i <= 8; i++) {
            array[i] = (byte) (series & 0xFF);
            series >>= 8;
        }
    }

    /**
     * Adds a record in front of the existing file; the old bytes are cut to (MAX_COUNT - 1)
     * records of this record's length, so a 40-byte pack keeps at most 99 * 49 = 4851 old bytes.
     */
    public static void store(GameActivity activity, int gameID, byte[] startPack, int prevSeries) {
        new Thread(() -> {
            byte[] data = loadData(activity, gameID);
            byte[] header = new byte[9];
            copySizeAndSeriesToArray(startPack.length + 8, prevSeries, header);
            String filename = getFilename(gameID);
            // The old content is already in memory, so the file can be deleted and written anew.
            activity.deleteFile(filename);
            try (FileOutputStream out = activity.openFileOutput(filename, Context.MODE_PRIVATE)) {
                 out.write(header);
                 out.write(startPack);
                 if (data != null) {
                     if (data.length < (MAX_COUNT - 1) * (9 + startPack.length))
                         out.write(data);
                     else
                         out.write(data, 0, (MAX_COUNT - 1) * (9 + startPack.length));
                 }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }).start();
    }

    /**
     * Replaces the file with exactly the given records in their order; an empty vector leaves an
     * empty file.
     */
    public static void store(GameActivity activity, int gameID, Vector<LostGame> games) {
        new Thread(() -> {
            byte[] header = new byte[9];
            String filename = getFilename(gameID);
            activity.deleteFile(filename);
            try (FileOutputStream out = activity.openFileOutput(filename, Context.MODE_PRIVATE)) {
                for (LostGame game : games) {
                    copySizeAndSeriesToArray(game.startPack.length + 8, game.prevSeries, header);
                    out.write(header);
                    out.write(game.startPack);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }).start();
    }

    /**
     * Walks the records until a second complete one is found; a record reaching past the end of
     * the data stops the walk with false.
     */
    public static boolean isTwoOrMore(GameActivity activity, int gameID) {
        byte[] data = loadData(activity, gameID);
        if (data == null) {
            return false;
        }

        int count = 0;
        int start = 0;
        while (start < data.length) {
            // the size byte covers the 8 series bytes and the pack, but not itself
            int size = (data[start] & 0xFF) + 1;
            if (start + size > data.length) {
                return false;
            }
            count++;
            if (count >= 2) {
                return true;
            }

            start += size;
        }
        return false;
    }

    /**
     * Decodes up to MAX_COUNT complete records in file order and stops silently at a truncated
     * one, returning an empty vector when the file cannot be read.
     */
    public static Vector<LostGame> loadAll(GameActivity activity, int gameID) {
        Vector<LostGame> result = new Vector<>();
        byte[] data = loadData(activity, gameID);
        if (data == null) {
            return result;
        }

        int start = 0;
        while ((start < data.length) && (result.size() < MAX_COUNT)) {
            int storedSize = data[start] & 0xFF;
            int size = storedSize + 1;
            if (start + size > data.length)
                break;

            int series = 0;
            // Bytes are combined from high to low; shifting an int drops bytes 5 to 8, so the low
            // four bytes rebuild the stored series.
            for (int i=8; i>=1; i--) {
                series = (series<<8) | (data[start+i] & 0xFF);
            }

            byte[] pack = new byte[storedSize - 8];
            System.arraycopy(data, start + 9, pack, 0, storedSize - 8);
            start += size;

            result.add(new LostGame(series, pack));
        }

        return result;
    }

    /**
     * Takes out the record at index and deletes the file first, so the file stays gone when no
     * other record remains.
     */
    public static LostGame load(GameActivity activity, int gameID, int index) {
        byte[] data = loadData(activity, gameID);
        if (data == null) {
            return null;
        }

        String filename = getFilename(gameID);
        activity.deleteFile(filename);

        int size = (data[0] & 0xFF) + 1;
        if (size > data.length) {
            return null;
        }
        // Record positions are computed from the first record's size.
        int offset = index * size;
        int series = 0;
        for (int i=8; i>=1; i--) {
            series = (series<<8) | (data[offset + i] & 0xFF);
        }

        byte[] pack = new byte[size - 9];
        if (index > 0) {
            System.arraycopy(data, offset + 9, pack, 0, size - 9);
            // The first record's header and pack overwrite the slot that was taken, so dropping
            // the first size bytes below removes the chosen record and moves the former first
            // record into its place.
            System.arraycopy(data, 1, data, offset + 1, size - 1);
        } else {
            System.arraycopy(data, 9, pack, 0, size - 9);
        }

        if (size < data.length)
            try (FileOutputStream out = activity.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data, size, data.length - size);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        return new LostGame(series, pack);
    }
}
