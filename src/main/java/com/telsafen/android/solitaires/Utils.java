/*
 * Static helpers for the solitaire screens: package metadata, display sizes, bitmap creation and
 * decoding, color filters and gradients, thumbnails, storage paths, URL reads and number
 * formatting. Most bitmap helpers share one pattern: try the allocation, on OutOfMemoryError
 * request a garbage collection and try once more, then return null or 0 instead of throwing, so
 * callers must check results. createThumbnail chains several of these, preferring the media
 * store's thumbnail, falling back to a sampled file decode, then center-cropping into a new
 * bitmap.
 */
package com.telsafen.android.solitaires;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.telsafen.android.solitairelib.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

final public class Utils {
    /**
     * Each color row weights red, green and blue by 0.30, 0.59 and 0.11, so all three outputs get
     * the same luminance; the last row passes alpha through.
     */
    private static final float[] GRAYSCALE_MATRIX = {
            0.30f, 0.59f, 0.11f, 0, 0,
            0.30f, 0.59f, 0.11f, 0, 0,
            0.30f, 0.59f, 0.11f, 0, 0,
            0, 0, 0, 1, 0};
    /**
     * Lower bound used by getCurrentYear, so a device clock set too early cannot produce an
     * earlier year.
     */
    private static final int CURRENT_YEAR = 2016;

    public static void toast(Context context, int resourceId, String arg0) {
        // The resource string is formatted with arg0 as its only argument.
        Toast.makeText(context, context.getString(resourceId, arg0), Toast.LENGTH_LONG).show();
    }

    public static String getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Reached only when the app's own package lookup fails; callers get an empty string rather
        // than null.
        return "";
    }

    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pm.getApplicationLabel(pi.applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }

    @SuppressWarnings("SameReturnValue")
    public static float getScale(Context context) {
        // scaledDensity includes the user's font-size setting on top of display density.
        return context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static float getDisplayDiagonal(Context context) {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        // Pixels divided by dots per inch give inches per side; e.g. 1080 px at 400 dpi is 2.7 in,
        // and with 2400 px at 400 dpi (6 in) the diagonal is sqrt(2.7² + 6²) ≈ 6.58 in.
        float width = dm.widthPixels / dm.xdpi;
        float height = dm.heightPixels / dm.ydpi;
        return (float) Math.sqrt(width * width + height * height);
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getMinDisplaySide(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // In portrait the width is the shorter side and is returned unchanged.
        if (metrics.widthPixels < metrics.heightPixels)
            return metrics.widthPixels;

        int min = metrics.heightPixels;
        // In landscape the height is raised to a listed short side for known widths; e.g. width
        // 1280 with height 752 is not above 800 or 768 but is above 720, so 768 is returned, while
        // a height above the largest listed value is returned as is.
        switch (metrics.widthPixels) {
            case 320:
                if (min > 240) return min;
                return 240;
            case 480:
                if (min > 320) return min;
                return 320;
            case 800:
            case 854:
                if (min > 480) return min;
                return 480;
            case 960:
                if (min > 640) return min;
                if (min > 540) return 640;
                return 540;
            case 1024:
                if (min > 768) return min;
                if (min > 600) return 768;
                if (min > 480) return 600;
                return 480;
            case 1280:
                if (min > 800) return min;
                if (min > 768) return 800;
                if (min > 720) return 768;
                return 720;
            case 1920:
                if (min > 1200) return min;
                if (min > 1080) return 1200;
                return 1080;
            case 2560:
                if (min > 1600) return min;
                return 1600;
        }
        // Widths not listed return the height unchanged.
        return min;
    }

    public static int getMaxDisplaySide(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Mirror of getMinDisplaySide: in landscape the width is the longer side and is returned
        // unchanged.
        if (metrics.widthPixels > metrics.heightPixels)
            return metrics.widthPixels;

        int max = metrics.heightPixels;
        // In portrait the height is raised to a listed long side for known widths; e.g. width 480
        // with height 782 gives 800, and height 830 gives 854.
        switch (metrics.widthPixels) {
            case 240:
                if (max > 320) return max;
                return 320;
            case 320:
                if (max > 480) return max;
                return 480;
            case 480:
                if (max > 1024) return max;
                if (max > 854) return 1024;
                if (max > 800) return 854;
                return 800;
            case 600:
                if (max > 1024) return max;
                return 1024;
            case 540:
                if (max > 960) return max;
                return 960;
            case 720:
            case 800:
                if (max > 1280) return max;
                return 1280;
            case 768:
                if (max > 1280) return max;
                if (max > 1024) return 1280;
                return 1024;
            case 1080:
            case 1200:
                if (max > 1920) return max;
                return 1920;
            case 1600:
                if (max > 2560) return max;
                return 2560;
        }
        // Widths not listed return the height unchanged.
        return max;
    }

    /**
     * Returns null instead of throwing when memory runs out twice or the size is rejected, e.g. a
     * zero or negative dimension.
     */
    public static Bitmap createBitmap(int width, int height) {
        try {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            // System.gc only requests a collection, so the retry can still fail.
            System.gc();
            try {
                return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError | IllegalArgumentException e1) {
                e1.printStackTrace();
                return null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height) {
        try {
            // Filtered scaling; null only after two OutOfMemoryErrors.
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                return Bitmap.createScaledBitmap(bitmap, width, height, true);
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
                return null;
            }
        }
    }

    public static Bitmap loadBitmap(Resources res, int resId) {
        try {
            // decodeResource also returns null when the resource cannot be decoded, so null does
            // not always mean memory ran out.
            return BitmapFactory.decodeResource(res, resId);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                return BitmapFactory.decodeResource(res, resId);
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
                return null;
            }
        }
    }

    public static Bitmap loadBitmap(String imagePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass decodes only the header, filling outWidth and outHeight without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(imagePath, options);
        } catch (OutOfMemoryError e) {
            System.gc();
            BitmapFactory.decodeFile(imagePath, options);
        }

        // The smaller of the two whole-number ratios keeps both sides at or above the requested
        // size; e.g. a 4000x3000 image for 1000x1000 gives min(3, 4) = 3, which the decoder may
        // round down to a power of two, giving 2000x1500.
        options.inSampleSize = Math.min(Math.max(1, options.outHeight / height), Math.max(1, options.outWidth / width));
        // Must be cleared, or the second decode would again return only bounds and no pixels.
        options.inJustDecodeBounds = false;

        try {
            return BitmapFactory.decodeFile(imagePath, options);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                return BitmapFactory.decodeFile(imagePath, options);
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
                return null;
            }
        }
    }

    public static int getBitmapWidth(Resources res, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode reads the width without allocating pixel memory; 0 is returned after
        // two OutOfMemoryErrors.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeResource(res, resId, options);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                BitmapFactory.decodeResource(res, resId, options);
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
                return 0;
            }
        }
        return options.outWidth;
    }

    public static Bitmap loadBitmap(String imagePath) {
        try {
            // Full-size decode with no sampling; null after a second OutOfMemoryError.
            return BitmapFactory.decodeFile(imagePath);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            try {
                return BitmapFactory.decodeFile(imagePath);
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
                return null;
            }
        }
    }

    public static Bitmap loadBitmap(URL url) {
        try {
            URLConnection connection = url.openConnection();
            connection.connect();
            // Both streams are closed by try-with-resources whether decoding succeeds or throws.
            try (InputStream is = connection.getInputStream();
                 BufferedInputStream bis = new BufferedInputStream(is, 8192)) {
                return BitmapFactory.decodeStream(bis);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ColorMatrixColorFilter createColorFilter(int color) {
        // Diagonal 4x5 matrix that multiplies each channel by the matching channel of color scaled
        // to 0..1; e.g. 0xFF808080 scales R, G and B by about 0.502 and keeps alpha, tinting white
        // sources to that color.
        float[] matrix = {
                ((color >> 16) & 0xFF) / 255f, 0, 0, 0, 0,
                0, ((color >> 8) & 0xFF) / 255f, 0, 0, 0,
                0, 0, (color & 0xFF) / 255f, 0, 0,
                0, 0, 0, ((color >> 24) & 0xFF) / 255f, 0};

        return new ColorMatrixColorFilter(matrix);
    }

    public static Drawable loadIcon(Context context, int iconId, int color) {
        Resources res = context.getResources();
        VectorDrawableCompat drawable = VectorDrawableCompat.create(res, iconId, null);
        if (drawable != null) {
            drawable.setFilterBitmap(true);
            // White would multiply every channel by 1 and change nothing, so no filter is set.
            if (color != Color.WHITE)
                drawable.setColorFilter(createColorFilter(color));
        }
        // May be null when the vector resource cannot be created; drawIcon needs a non-null icon.
        return drawable;
    }

    public static void drawIcon(Canvas canvas, Drawable icon, int x, int y) {
        // Drawn at intrinsic size with its top-left corner at (x, y), without scaling.
        icon.setBounds(x, y, x + icon.getIntrinsicWidth(), y + icon.getIntrinsicHeight());
        icon.draw(canvas);
    }

    public static ColorFilter createGrayscaleFilter() {
        return new ColorMatrixColorFilter(GRAYSCALE_MATRIX);
    }

    public static int[] getGradientColors(int start, int stop) {
        // Four stops: the two ends plus two interior colors about 47% and 53% of the way from
        // start to stop; e.g. red 0 to 255 gives interior reds (int)(255 × 0.47) = 119 and
        // (int)(255 × 0.53) = 135.
        int[] res = new int[4];
        res[0] = start;

        int red0 = Color.red(start);
        int red1 = Color.red(stop);
        int green0 = Color.green(start);
        int green1 = Color.green(stop);
        int blue0 = Color.blue(start);
        int blue1 = Color.blue(stop);
        // Only the interior stops use the averaged alpha; the end stops keep their own.
        int alpha = (Color.alpha(start) + Color.alpha(stop)) / 2;

        res[1] = Color.argb(alpha, (int) (red0 * 0.53f + red1 * 0.47f),
                (int) (green0 * 0.53f + green1 * 0.47f),
                (int) (blue0 * 0.53f + blue1 * 0.47f));

        res[2] = Color.argb(alpha, (int) (red0 * 0.47f + red1 * 0.53f),
                (int) (green0 * 0.47f + green1 * 0.53f),
                (int) (blue0 * 0.47f + blue1 * 0.53f));

        res[3] = stop;

        return res;
    }

    public static int rgbToGrayscale(int rgb) {
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = (rgb) & 0xFF;
        // Integer form of the grayscale weights; e.g. pure green 0x00FF00 gives 255 × 59 / 100 =
        // 150, and the weights sum to 100, so 255 is the most any input yields.
        return Math.min((red * 30 + green * 59 + blue * 11) / 100, 255);
    }

    public static int getCurrentYear() {
        return Math.max(Calendar.getInstance().get(Calendar.YEAR), CURRENT_YEAR);
    }

    public static String getCopyright(Context context) {
        // The start year of the range depends on is250Plus; the end year comes from
        // getCurrentYear.
        return is250Plus(context) ?
                "© 2010-" + getCurrentYear() + ", " + context.getString(R.string.author) :
                "© 2020-" + getCurrentYear() + ", " + context.getString(R.string.author);
    }

    public static boolean is250Plus(Context context) {
        // Read from the application context, so any Context of the app gives the same answer.
        String packageName = context.getApplicationContext().getPackageName();
        return packageName.equals("com.telsafen.android.solitaires") ||
                packageName.equals("com.telsafen.android.solitaires_hw");
    }

    public static boolean isFavoriteSolitaires(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        return packageName.equals("com.telsafen.android.fav_solitaires") ||
                packageName.equals("com.telsafen.android.fav_solitaires_hw");
    }

    public static Bitmap createThumbnail(@NonNull Context context, @NonNull String imagePath, int width, int height) {
        // Non-positive sizes return null before anything is allocated.
        if ((width <= 0) || (height <= 0)) return null;

        Bitmap bitmap;
        Bitmap thumbnail = Utils.createBitmap(width, height);
        // Null when the target cannot be allocated; otherwise a width x height bitmap is always
        // returned, left as allocated if no image loads.
        if (thumbnail == null) return null;
        Paint paint;
        ContentResolver cr = context.getContentResolver();
        try {
            // Finds the media store row whose DATA column equals the path; id stays -1 when there
            // is no match or the _ID column is missing.
            String selection = MediaStore.Images.Media.DATA + "=?";
            String[] selectionArgs = {imagePath};
            String[] projection = {MediaStore.Images.Media._ID};
            long id = -1;

            try (Cursor cur = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null)) {
                if ((cur != null) && cur.moveToFirst()) {
                    try {
                        id = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }

            bitmap = null;
            if (id >= 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                try {
                    // Asks the media store for its MICRO_KIND thumbnail of that row.
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, options);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    try {
                        bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, options);
                    } catch (OutOfMemoryError e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the query or thumbnail calls is treated as having no thumbnail,
            // so the file fallback runs.
            bitmap = null;
            e.printStackTrace();
        }

        if (bitmap == null)
            bitmap = Utils.loadBitmap(imagePath, width, height);

        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // Center-crop: the source rectangle takes the target's aspect ratio, using the full
            // width if the matching height fits, else the full height; e.g. a 200x100 bitmap into
            // 100x100 gives newHeight 200 > 100, so the crop is 100x100 at x = 50, y = 0.
            int newHeight = bitmapWidth * height / width;
            int newWidth;
            if (newHeight > bitmapHeight) {
                newHeight = bitmapHeight;
                newWidth = bitmapHeight * width / height;
            } else
                newWidth = bitmapWidth;

            int x = (bitmapWidth - newWidth) / 2;
            int y = (bitmapHeight - newHeight) / 2;

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            Canvas canvas = new Canvas(thumbnail);
            // The crop is scaled to fill the whole thumbnail with filtering.
            canvas.drawBitmap(bitmap, new Rect(x, y, x + newWidth, y + newHeight), new Rect(0, 0, width, height), paint);
        }
        return thumbnail;
    }

    public static boolean isAppInstalled(Context context, String bundle) {
        try {
            PackageManager pm = context.getPackageManager();
            // Only whether the lookup throws matters; the returned info is ignored.
            pm.getApplicationInfo(bundle, 0);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getPath(File file, File rootDir) {
        String path = file.getAbsolutePath();
        if (rootDir != null)
            if (file.equals(rootDir))
                path = "storage://";
            else
                path = path.replaceFirst(rootDir.getAbsolutePath(), "storage:/");
        return path;
    }

    @SuppressWarnings("deprecation")
    public static String getPath(File file) {
        //noinspection deprecation
        return getPath(file, Environment.getExternalStorageDirectory());
    }

    /**
     * Reads the whole resource into one array sized exactly to the bytes read, growing it by each
     * chunk; returns null rather than an empty array when nothing is read.
     */
    public static byte[] readURL(URL url) throws IOException {
        URLConnection conn = url.openConnection();
        conn.connect();
        byte[] buffer = new byte[16384];
        byte[] data = null;

        try (BufferedInputStream in = new BufferedInputStream(url.openStream(), 16384)) {
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop.
            while ((bytesRead = in.read(buffer)) > 0) {
                if (data == null) {
                    data = new byte[bytesRead];
                    System.arraycopy(buffer, 0, data, 0, bytesRead);
                } else {
                    byte[] newData = new byte[data.length + bytesRead];
                    System.arraycopy(data, 0, newData, 0, data.length);
                    System.arraycopy(buffer, 0, newData, data.length, bytesRead);
                    data = newData;
                }
            }
        }
        return data;
    }

    public static String utf8ToString(byte[] data) {
        // Malformed UTF-8 sequences are replaced rather than raising an error.
        return new String(data, StandardCharsets.UTF_8);
    }

    public static boolean isRTL(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Layout direction comes from the current configuration, so it follows the active locale.
        return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * E.g. 3725 s gives 1 h, 2 min, 5 s, formatted "1:02:05"; 125 s gives "2:05" with unpadded
     * minutes.
     */
    public static String secondsToString(int seconds) {
        int hours = seconds / 3600;
        seconds = seconds % 3600;
        int minutes = seconds / 60;
        seconds = seconds % 60;

        return (hours > 0) ?
                String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds) :
                String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
    }

    public static String intToString(int value) {
        // Formatting with the default locale lets digits follow that locale's numbering system.
        return String.format(Locale.getDefault(), "%d", value);
    }

    public static Pile[] pileVectorToArray(Vector<Pile> list) {
        // Sized exactly to the vector, so toArray fills this array in place.
        Pile[] array = new Pile[list.size()];
        list.toArray(array);
        return array;
    }
}
