/*
 * Loads card artwork by the resource ids in BuiltinCards and shapes it for drawing. Face pictures
 * are scaled, cut to a height and given transparent bottom corners, suit symbols become vector
 * drawables tinted with the suit colour from settings, and the joker is shrunk to fit a box.
 */
package com.telsafen.android.cards;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.GameActivity;

public class CardDataResources {
    private final GameActivity activity;
    private final BuiltinCards cardIds;

    public CardDataResources(GameActivity activity, BuiltinCards cardIds) {
        this.activity = activity;
        this.cardIds = cardIds;
    }

    /**
     * Only ranks 10 to 12 have pictures, indexed as rank - 10; other ranks give null.
     */
    public Bitmap getPicture(int rank, int suit, int width, int maxHeight, int angle) {
        if ((rank < 10) || (rank > 12))
            return null;

        Bitmap src = Utils.loadBitmap(activity.getResources(), cardIds.pictureIds[rank - 10][suit]);

        if (src != null) {
            Bitmap image = null;
            // Scales keeping the aspect ratio, e.g. 200x300 to width 100 gives 100x150, then keeps
            // only the top maxHeight rows; if that copy cannot be made, the picture stays uncut.
            if (src.getWidth() != width) {
                int height = src.getHeight() * width / src.getWidth();
                image = Utils.createScaledBitmap(src, width, height);
                if ((image != null) && (height > maxHeight)) {
                    Bitmap bm = Utils.createBitmap(image.getWidth(), maxHeight);
                    if (bm != null) {
                        bm.eraseColor(Color.TRANSPARENT);
                        new Canvas(bm).drawBitmap(image, 0, 0, new Paint());
                        image.recycle();
                        image = bm;
                    }
                }
            } else {
                image = Utils.createBitmap(src.getWidth(), Math.min(src.getHeight(), maxHeight));
                if (image != null) {
                    image.eraseColor(Color.TRANSPARENT);
                    new Canvas(image).drawBitmap(src, 0, 0, new Paint());
                }
            }
            // If no new bitmap could be made, the loaded source is returned as is, with its
            // corners uncut.
            if (image != null) {
                makeTransparentAngle(image, angle);
                src.recycle();
                src = image;
            }
        }
        return src;
    }

    public Drawable getSuit(int suit) {
        Drawable draw = VectorDrawableCompat
                .create(activity.getResources(), cardIds.vectorSuit[suit], null);
        if(draw != null)
            draw.setColorFilter(Utils.createColorFilter(activity.settings.getSuitColor(suit)));
        return draw;
    }

    public Bitmap getJoker(int width, int maxHeight) {
        Bitmap src = Utils.loadBitmap(activity.getResources(), cardIds.jokerId);
        if (src == null)
            return null;
        int origWidth = src.getWidth();
        int origHeight = src.getHeight();

        Bitmap image;
        if ((origHeight <= maxHeight) && (origWidth <= width))
            image = src;
        else {
            // imageHeight first holds the width at full maxHeight: 100x200 into 80x120 gives 60,
            // which fits, so the result is 60x120; if that width is too wide, the picture is
            // fitted to the width instead.
            int imageHeight = maxHeight * origWidth / origHeight;
            if (imageHeight > width) {
                imageHeight = width * origHeight / origWidth;
                image = Utils.createScaledBitmap(src, width, imageHeight);
            } else {
                image = Utils.createScaledBitmap(src, imageHeight, maxHeight);
            }
        }

        return image;
    }

    /**
     * Clears a triangle at each bottom corner, one pixel wide in the band's first row and angle
     * pixels wide in its last; angle must not exceed the bitmap's height or width.
     */
    void makeTransparentAngle(Bitmap bitmap, int angle) {
        if ((bitmap == null) || (angle <= 0))
            return;

        final int height = bitmap.getHeight();
        final int width = bitmap.getWidth();

        for (int y = 0; y < angle; y++)
            for (int x = 0; x <= y; x++) {
                bitmap.setPixel(x, height - angle + y, Color.TRANSPARENT);
                bitmap.setPixel(width - 1 - x, height - angle + y, Color.TRANSPARENT);
            }
    }
}
