/*
 * Paints the game background as a solid color, as one of five gradient layouts, or as a bitmap
 * that is either tiled or center-cropped to the view. load reads the settings, or migrates a
 * legacy semicolon-separated value once. update rebuilds the shaders and the sized image for a
 * width and height, and draw repaints a dirty rect, calling update first whenever the size passed
 * in differs from the last one. Changes are persisted through store into Settings. The static
 * drawGradientSample previews a gradient in any rect without touching instance state.
 */
package com.telsafen.android.theme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;

import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.IntKey;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.BaseGameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Scanner;

public class Background {
    public final static String IMAGE_PATH_KEY = "BACKGROUND_PATH";
    /**
     * Legacy single-string setting. load reads it at most once and removes it.
     */
    private static final String BACKGROUND_V1_KEY = "Background";

    public final static int GRADIENT_VERTICAL = 0;
    private final static int GRADIENT_HORIZONTAL = 1;
    private final static int GRADIENT_DIAGONAL = 2;
    private final static int GRADIENT_DIAGONAL2 = 3;
    public final static int GRADIENT_CENTER = 4;

    private boolean gradient = true;
    private int gradientType = GRADIENT_VERTICAL;
    private int color1 = 0xFF007F00;
    private int color2 = 0xFF000000;
    private Bitmap image = null;
    private String imagePath = null;
    private boolean tiledImage = false;

    /**
     * Gradient shaders for the current size. Only GRADIENT_CENTER fills all four slots; the other
     * layouts use slot 0, and all slots stay null when both colors are equal.
     */
    private final Shader[] shaders = new Shader[4];
    /**
     * Scratch objects reused by update and draw; draw sets both rects freshly on each use.
     */
    private final Paint paint = new Paint();
    private final Rect rect = new Rect();
    private final Rect srcRect = new Rect();

    private BaseGameActivity activity;
    /**
     * Last size accepted by update. They stay 0 until then, so setGradient and setImage skip
     * rebuilding before the first real size.
     */
    private int width, height;

    /**
     * activity must be assigned before loadBackground_v1, which reads activity.settings. On the
     * first load width and height are still 0, so the closing update does nothing.
     */
    public void load(BaseGameActivity activity) {
        this.activity = activity;

        Settings settings = activity.settings;

        // A present legacy value takes precedence, and the separate settings keys are not read on
        // this load.
        if (!loadBackground_v1()) {
            gradient = settings.get(Flag.BACKGROUND_TYPE);
            gradientType = settings.get(IntKey.GRADIENT_TYPE);
            color1 = settings.get(ColorKey.BACKGROUND_COLOR1);
            color2 = settings.get(ColorKey.BACKGROUND_COLOR2);
            imagePath = settings.getString(IMAGE_PATH_KEY);
            tiledImage = settings.get(Flag.TILED_IMAGE);
        }

        update(width, height);
    }

    /**
     * Recycling the image first makes the following update load the bitmap again from imagePath.
     */
    public void reload() {
        if (image != null) {
            image.recycle();
            image = null;
        }
        load(activity);
    }

    /**
     * Parses "type;item;...": type 0 means item is the gradient type followed by two int colors,
     * and type 3 means item is an image path. Other types, or too few fields, change nothing. It
     * returns true whenever the key existed, even if parsing threw.
     */
    private boolean loadBackground_v1() {
        Settings settings = activity.settings;

        String data = settings.getString(BACKGROUND_V1_KEY);
        if (data == null)
            return false;

        // Removed before parsing, so a malformed value is attempted only once.
        settings.remove(BACKGROUND_V1_KEY);

        try {
            Scanner scan = new Scanner(data);
            scan.useDelimiter(";");
            if (scan.hasNext()) {
                int type = Integer.parseInt(scan.next());
                if (scan.hasNext()) {
                    String item = scan.next();
                    switch (type) {
                        case 0:
                            int grType = Integer.parseInt(item);
                            if (scan.hasNext()) {
                                int color1 = Integer.parseInt(scan.next());
                                if (scan.hasNext()) {
                                    int color2 = Integer.parseInt(scan.next());
                                    setGradient(grType, color1, color2);
                                }
                            }
                            break;

                        case 3:
                            setImage(item, false);
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    public int getColor1() {
        return color1;
    }

    public boolean isGradient() {
        return gradient;
    }

    /**
     * Switches to gradient mode, drops any loaded bitmap, persists the choice, and rebuilds the
     * shaders if a size is already known.
     */
    private void setGradient(int grType, int color1, int color2) {
        gradient = true;
        this.gradientType = grType;
        this.color1 = color1;
        this.color2 = color2;
        if (image != null) {
            image.recycle();
            image = null;
        }

        store();

        if ((width > 0) && (height > 0))
            update(width, height);
    }

    private void setImage(String path, boolean tiled) {
        gradient = false;
        this.imagePath = path;
        tiledImage = tiled;
        if (image != null) {
            image.recycle();
            image = null;
        }

        // A non-tiled image is downscaled to the largest display side and written as a JPEG at
        // quality 95 to "background.jpg" in the app's external files directory. imagePath is then
        // pointed at that copy; if the file cannot be created, the original path is kept. Tiled
        // images keep their original path.
        if(!tiled) {
            int size = Utils.getMaxDisplaySide(activity);
            Bitmap bm = Utils.loadBitmap(imagePath, size, size);
            if(bm != null) {
                try {
                    File file = new File(activity.getExternalFilesDir(null), "background.jpg");
                    // A failed delete is only logged; createNewFile then returns false and
                    // imagePath stays unchanged.
                    if(file.exists() && !file.delete()) {
                        Log.e("Background", "File deleting error: " + file.getAbsolutePath());
                    }

                    if(file.createNewFile()) {
                        try(FileOutputStream out = new FileOutputStream(file)) {
                            bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
                        }
                        imagePath = file.getAbsolutePath();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // The downscaled bitmap is released here; update later loads the image again from
                // imagePath.
                bm.recycle();
            }
        }

        store();

        if ((width > 0) && (height > 0))
            update(width, height);
    }
    public void store() {
        activity.settings.setBackground(gradient, gradientType, color1, color2, imagePath, tiledImage);
    }

    /**
     * Sizes of zero or less are ignored and keep the previous state. Otherwise it rebuilds the
     * shaders and, in image mode, makes sure the bitmap fits the new size.
     */
    public void update(int width, int height) {
        if ((width > 0) && (height > 0)) {
            this.width = width;
            this.height = height;

            Arrays.fill(shaders, null);
            // With equal colors no shader is built, and draw fills with color1 instead.
            if (color1 != color2) {
                switch (gradientType) {
                    case GRADIENT_HORIZONTAL:
                        shaders[0] = new LinearGradient(0f, 0f, width, 0f, color1, color2, Shader.TileMode.CLAMP);
                        break;

                    case GRADIENT_DIAGONAL:
                        shaders[0] = new LinearGradient(0f, 0f, width, height, color1, color2, Shader.TileMode.CLAMP);
                        break;

                    case GRADIENT_DIAGONAL2:
                        shaders[0] = new LinearGradient(width, 0f, 0f, height, color1, color2, Shader.TileMode.CLAMP);
                        break;

                    // Four gradients run from each corner toward the center, with color2 at the
                    // corners and color1 at the middle.
                    case GRADIENT_CENTER: {
                        int x = width / 2;
                        int y = height / 2;
                        shaders[0] = new LinearGradient(0f, 0f, x, y, color2, color1, Shader.TileMode.CLAMP);
                        shaders[1] = new LinearGradient(width, 0f, x, y, color2, color1, Shader.TileMode.CLAMP);
                        shaders[2] = new LinearGradient(0f, height, x, y, color2, color1, Shader.TileMode.CLAMP);
                        shaders[3] = new LinearGradient(width, height, x, y, color2, color1, Shader.TileMode.CLAMP);
                    }
                    break;

                    default:
                        shaders[0] = new LinearGradient(0f, 0f, 0f, height, color1, color2, Shader.TileMode.CLAMP);
                }
            }

            // In gradient mode any bitmap is released, so draw never shows a stale image.
            if (gradient) {
                if (image != null) {
                    image.recycle();
                    image = null;
                }
            } else {
                try {
                    if (image != null) {
                        // An existing bitmap is kept when it is tiled or already exactly the view
                        // size, which skips reloading on repeated calls.
                        if (tiledImage || ((width == image.getWidth()) && (height == image.getHeight())))
                            return;

                        image.recycle();
                        image = null;
                    }

                    Bitmap src = Utils.loadBitmap(imagePath);
                    if (src != null) {
                        // The source is used as is when it is tiled, or when one side already
                        // matches and the other covers the view. draw then centers it through its
                        // offset.
                        if (tiledImage
                                || ((width == src.getWidth()) && (height <= src.getHeight()))
                                || ((width <= src.getWidth()) && (height == src.getHeight())))
                            image = src;
                        else if ((image = Utils.createBitmap(width, height)) == null)
                            image = src;
                        else {
                            // Center-crops the source to the view's aspect ratio and scales it
                            // into a new view-sized bitmap. If createBitmap returned null above,
                            // the uncropped source is kept instead.
                            Rect destRect = new Rect(0, 0, width, height);
                            Rect srcRect = new Rect();

                            int sw = src.getWidth();
                            int sh = src.getHeight();

                            // Source height that would match the view's aspect ratio. For a
                            // 1000x800 source in a 500x500 view, dst_h is 1000, which is more than
                            // 800, so dst_w is 800, x is 100, and srcRect becomes (100,0,900,800).
                            // An 800x1000 source gives dst_h 800, y 100, and srcRect
                            // (0,100,800,900).
                            int dst_h = sw * height / width;
                            if (dst_h < sh) {
                                int y = (sh - dst_h) / 2;
                                srcRect.set(0, y, sw, y + dst_h);
                            }
                            else if (dst_h > sh) {
                                int dst_w = width * sh / height;
                                int x = (sw - dst_w) / 2;
                                srcRect.set(x, 0, x + dst_w, sh);
                            }
                            else
                                srcRect.set(0, 0, sw, sh);

                            paint.reset();
                            paint.setAntiAlias(true);
                            paint.setFilterBitmap(true);

                            Canvas canvas = new Canvas(image);
                            canvas.drawBitmap(src, srcRect, destRect, paint);
                            // Only this branch recycles the source; in the other branches it
                            // became image.
                            src.recycle();
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * rect is the dirty area in view coordinates; only that area is painted.
     */
    public void draw(Canvas canvas, Rect rect, int width, int height) {
        if ((this.width != width) || (this.height != height))
            update(width, height);

        paint.reset();

        if (!gradient && (image != null)) {
            if (tiledImage) {
                int image_h = image.getHeight();
                int image_w = image.getWidth();

                // Snaps the start to the tile grid, so a left of 130 with 64-pixel tiles begins at
                // 128 and steps 64 until it reaches rect.right.
                int left = (rect.left / image_w) * image_w;
                int top = (rect.top / image_h) * image_h;

                for (int y = top; y < rect.bottom; y += image_h) {
                    for (int x = left; x < rect.right; x += image_w) {
                        this.rect.set(x, y, x + image_w, y + image_h);
                        // intersect clips the tile to the dirty area, and srcRect maps the same
                        // clipped region into tile coordinates.
                        if (this.rect.intersect(rect)) {
                            srcRect.left = this.rect.left - x;
                            srcRect.right = this.rect.right - x;

                            srcRect.top = this.rect.top - y;
                            srcRect.bottom = this.rect.bottom - y;

                            canvas.drawBitmap(image, srcRect, this.rect, paint);
                        }
                    }
                }
            } else {
                srcRect.set(rect);
                // Shifts the dirty area so the view sits centered on a larger bitmap: a
                // 600-pixel-high image in a 500-pixel view is offset by 50.
                srcRect.offset((image.getWidth() - this.width) / 2, (image.getHeight() - this.height) / 2);

                canvas.drawBitmap(image, srcRect, rect, paint);
            }
        } else {
            paint.setStyle(Paint.Style.FILL);
            if (color1 == color2) {
                paint.setColor(color1);
                canvas.drawRect(rect, paint);
            } else if (gradientType == GRADIENT_CENTER) {
                // Each quadrant gets its own shader and is drawn only where it overlaps the dirty
                // area.
                int x = this.width / 2;
                int y = this.height / 2;

                this.rect.set(0, 0, x, y);
                if (this.rect.intersect(rect)) {
                    paint.setShader(shaders[0]);
                    canvas.drawRect(this.rect, paint);
                }

                this.rect.set(x, 0, this.width, y);
                if (this.rect.intersect(rect)) {
                    paint.setShader(shaders[1]);
                    canvas.drawRect(this.rect, paint);
                }

                this.rect.set(0, y, x, this.height);
                if (this.rect.intersect(rect)) {
                    paint.setShader(shaders[2]);
                    canvas.drawRect(this.rect, paint);
                }

                this.rect.set(x, y, this.width, this.height);
                if (this.rect.intersect(rect)) {
                    paint.setShader(shaders[3]);
                    canvas.drawRect(this.rect, paint);
                }

                paint.setShader(null);
            }
            else {
                paint.setShader(shaders[0]);
                canvas.drawRect(rect, paint);
                paint.setShader(null);
            }
        }
    }

    /**
     * Convenience form that allocates a fresh Paint and Rect on each call.
     */
    public static void drawGradientSample(Canvas canvas, Rect rect, int color1, int color2, int type) {
        drawGradientSample(canvas, rect, color1, color2, type, new Paint(), new Rect());
    }

    /**
     * Gradient endpoints are taken from rect's own bounds rather than from the view size, using
     * the same layouts as update. paint is reset first, and tempRect is needed only for
     * GRADIENT_CENTER.
     */
    public static void drawGradientSample(Canvas canvas, Rect rect,  int color1, int color2, int type, Paint paint, Rect tempRect) {
        paint.reset();
        if (color1 == color2) {
            paint.setColor(color1);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, paint);
        } else {
            Shader shader = null;
            switch (type) {
                case GRADIENT_VERTICAL:
                // Any unknown type falls back to vertical.
                default:
                    shader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, color1, color2, Shader.TileMode.CLAMP);
                    break;

                case GRADIENT_HORIZONTAL:
                    shader = new LinearGradient(rect.left, rect.top, rect.right, rect.top, color1, color2, Shader.TileMode.CLAMP);
                    break;

                case GRADIENT_DIAGONAL:
                    shader = new LinearGradient(rect.left, rect.top, rect.right, rect.bottom, color1, color2, Shader.TileMode.CLAMP);
                    break;

                case GRADIENT_DIAGONAL2:
                    shader = new LinearGradient(rect.right, rect.top, rect.left, rect.bottom, color1, color2, Shader.TileMode.CLAMP);
                    break;

                case GRADIENT_CENTER: {
                    // Uses the rect's midpoint, so the sample matches the four-corner layout even
                    // when the rect is offset.
                    int centerX = (rect.left + rect.right) / 2;
                    int centerY = (rect.top + rect.bottom) / 2;

                    tempRect.set(rect.left, rect.top, centerX, centerY);
                    paint.setShader(new LinearGradient(rect.left, rect.top, centerX, centerY, color2, color1, Shader.TileMode.CLAMP));
                    canvas.drawRect(tempRect, paint);

                    tempRect.set(centerX, rect.top, rect.right, centerY);
                    paint.setShader(new LinearGradient(rect.right, rect.top, centerX, centerY, color2, color1, Shader.TileMode.CLAMP));
                    canvas.drawRect(tempRect, paint);

                    tempRect.set(rect.left, centerY, centerX, rect.bottom);
                    paint.setShader(new LinearGradient(rect.left, rect.bottom, centerX, centerY, color2, color1, Shader.TileMode.CLAMP));
                    canvas.drawRect(tempRect, paint);

                    tempRect.set(centerX, centerY, rect.right, rect.bottom);
                    paint.setShader(new LinearGradient(rect.right, rect.bottom, centerX, centerY, color2, color1, Shader.TileMode.CLAMP));
                    canvas.drawRect(tempRect, paint);
                }

                // The center layout has already drawn its four quadrants, so it returns here; the
                // other layouts fall through to the single full-rect fill below.
                return;
            }

            paint.setShader(shader);
            canvas.drawRect(rect, paint);
        }
    }
}
