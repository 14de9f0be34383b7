/*
 * Supplies face-card pictures, suit symbols and the joker from built-in drawable resources, scaled
 * to the sizes callers ask for. The static factory returns a low-resolution implementation for
 * Russian cards when the display's shortest side is at most 240, and this class otherwise. When
 * the shortest side is exactly 320, face pictures and their maximum height come from one strip
 * bitmap per size class, which is loaded lazily and cut by offsets from mHvgaData. In every other
 * case each face card is loaded from its own resource and scaled to the requested width.
 */
package com.telsafen.android.cards;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.GameActivity;

public class BuiltinCardDataResources extends CardDataResources {
    private final GameActivity mActivity;
    private final BuiltinCards mCardIds ;
    /**
     * Index 0 is the strip for widths up to 32 and index 1 is for wider cards. Each strip holds
     * four rows, one per suit. getPicture and getMaxPictureHeight share this cache, so each strip
     * is decoded once.
     */
    private final Bitmap[] mHvgaPicture = new Bitmap[2];
    /**
     * These rects and paint are reused by every getPicture call instead of being allocated each
     * time.
     */
    private final Rect src_rect = new Rect();
    private final Rect dst_rect = new Rect();
    private final Paint paint = new Paint();

    private BuiltinCardDataResources(GameActivity activity, BuiltinCards cards) {
        mActivity = activity;
        mCardIds = cards;
    }

    public static CardDataResources create(GameActivity activity, BuiltinCards cards) {
        final int screenSize = Utils.getMinDisplaySide(activity);

        if (cards == BuiltinCards.Russian && screenSize <= 240) {
            return new LoResCardData(activity, true);
        } else {
            return new BuiltinCardDataResources(activity, cards);
        }
    }

    @Override
    public Bitmap getPicture(int rank, int suit, int width, int corner_angle) {
        // Ranks 10 to 12 are the face cards, matching pictureIds[rank - 10] below.
        if (Utils.getMinDisplaySide(mActivity) == 320 && rank >= 10 && rank <= 12) {
            int size_index = (width <= 32) ? 0 : 1;
            if (mHvgaPicture[size_index] == null) {
                mHvgaPicture[size_index] = Utils.loadBitmap(mActivity.getResources(), mCardIds.mHvgaPictureIds[size_index]);
            }
            if (mHvgaPicture[size_index] != null) {
                int height = mHvgaPicture[size_index].getHeight() / 4;
                // mHvgaData stores a pair per rank: the x offset at rank*2 and the width at
                // rank*2+1. For example, rank 11 reads entries 22 and 23, and suit 2 takes the
                // rows from 2*height to 3*height.
                int picture_width = mCardIds.mHvgaData[size_index][rank * 2 + 1];
                src_rect.left = mCardIds.mHvgaData[size_index][rank * 2];
                src_rect.right = src_rect.left + picture_width;
                src_rect.top = suit * height;
                src_rect.bottom = (suit + 1) * height;

                dst_rect.top = dst_rect.left = 0;
                dst_rect.right = picture_width;
                dst_rect.bottom = height;

                // If the strip or this bitmap cannot be created, control falls through to the
                // per-card path below.
                Bitmap result = Utils.createBitmap(picture_width, height);
                if (result != null) {
                    Canvas canvas = new Canvas(result);
                    canvas.drawBitmap(mHvgaPicture[size_index], src_rect, dst_rect, paint);
                    return result;
                }
            }
        }

        if (rank >= 10 && rank <= 12) {
            Bitmap result = Utils.loadBitmap(mActivity.getResources(), mCardIds.pictureIds[rank - 10][suit]);
            if (result != null) {
                Bitmap newbm = null;
                if (result.getWidth() != width) {
                    // The aspect ratio is kept: a 100x150 image requested at width 50 becomes
                    // 50x75.
                    int height = result.getHeight() * width / result.getWidth();
                    newbm = Utils.createScaledBitmap(result, width, height);
                } else {
                    // At matching width a copy is still made, so the corners can be cut on it and
                    // the decoded original can be recycled.
                    newbm = Utils.createBitmap(result.getWidth(), result.getHeight());
                    if (newbm != null) {
                        Canvas canvas = new Canvas(newbm);
                        canvas.drawBitmap(result, 0f, 0f, new Paint());
                    }
                }

                if (newbm != null) {
                    makeTransparentAngle(newbm, corner_angle);
                    result.recycle();
                    return newbm;
                }

                // If no copy could be made, the decoded image is returned uncut.
                return result;
            }
            return null;
        }
        return null;
    }

    @Override
    public int getMaxPictureHeight(int width) {
        Resources res = mActivity.getResources();
        if (Utils.getMinDisplaySide(mActivity) == 320) {
            int size_index = (width <= 32) ? 0 : 1;
            if (mHvgaPicture[size_index] == null) {
                mHvgaPicture[size_index] = Utils.loadBitmap(res, mCardIds.mHvgaPictureIds[size_index]);
            }
            if (mHvgaPicture[size_index] != null) {
                return mHvgaPicture[size_index].getHeight() / 4;
            }
        }

        // Only the bounds of the first face image are decoded, and its proportions stand for all
        // faces: an 80x120 image at width 40 gives 60. A failed decode leaves outWidth at zero, so
        // 0 is returned.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, mCardIds.pictureIds[0][0], opts);
        if (opts.outWidth > 0) {
            return width * opts.outHeight / opts.outWidth;
        } else {
            return 0;
        }
    }

    @Override
    public Bitmap getSuit(int suit_id, int width, int height) {
        Resources resources = mActivity.getResources();
        // Widths up to 20 use the 20-pixel suit set, wider ones the 40-pixel set.
        Bitmap result = BitmapFactory.decodeResource(resources, width <= 20 ? mCardIds.mSuit20Ids[suit_id] : mCardIds.mSuit40Ids[suit_id]);

        // The result fits inside width by height with the aspect ratio kept: a 40x40 symbol asked
        // for 20x15 gives new_height 20, which exceeds 15, so the result is 15x15.
        if (result.getWidth() != width || result.getHeight() > height) {
            int new_height = result.getHeight() * width / result.getWidth();
            if (new_height > height) {
                width = result.getWidth() * height / result.getHeight();
            } else {
                height = new_height;
            }

            Bitmap bitmap = Utils.createBitmap(width, height);
            if (bitmap != null) {
                // The bitmap is cleared to transparent so areas outside the drawn symbol stay
                // see-through.
                bitmap.eraseColor(0);
                Canvas canvas = new Canvas(bitmap);
                Rect src = new Rect(0, 0, result.getWidth(), result.getHeight());
                Rect dst = new Rect(0, 0, width, height);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                canvas.drawBitmap(result, src, dst, paint);
                result = bitmap;
            }
        }

        return result;
    }

    @Override
    public Bitmap getJoker(int width, int old_height) {
        Resources resources = mActivity.getResources();
        Bitmap result = Utils.loadBitmap(resources, mCardIds.jokerId);
        if (result == null)
            return null;
        int card_width = result.getWidth();
        int card_height = result.getHeight();
        if (card_height > old_height || card_width > width) {
            // Here height is the width the joker would have at old_height. A 200x300 joker with
            // width 100 and old_height 120 gives 80, which is within 100, so it is scaled to
            // 80x120.
            int height = old_height * card_width / card_height;
            if (height > width) {
                card_height = width * card_height / card_width;
                card_width = width;
            } else {
                card_width = height;
                card_height = old_height;
            }

            result = Utils.createScaledBitmap(result, card_width,
                    card_height);
        }
        return result;
    }

    @Override
    public int getSubstrateColor() {
        // White is the background drawn behind these card images.
        return Color.WHITE;
    }
}
