/*
 * LoResCardData supplies card face artwork, suit glyphs and jokers by cutting regions out of
 * bitmaps decoded from drawable resources. The constructor decodes two picture sheets and two suit
 * strips, a smaller and a larger one, and picks the QVGA or HVGA set. Each request maps the
 * requested width to index 0 or 1 and crops from that sheet into a new transparent ARGB bitmap.
 * The two crop rectangles and the paint are shared by getPicture and getSuit, and each call sets
 * every edge before drawing.
 */
package com.telsafen.android.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.telsafen.android.solitairelib.R;

public class LoResCardData extends CardDataResources {

	/**
	 * Each table holds 13 (left x, width) pixel pairs, one per card index, so a card index outside
	 * 0 to 12 reads past the end.
	 */
	private static final int [] SMALL_QVGA_PICTURE_DATA = {
		0,9, 9,5, 34,5, 9,15, 19,15, 34,15,
		44,15, 54,15, 69,12, 77,12, 89,22,
		111,22, 133,22
	};

	private static final int [] NORMAL_QVGA_PICTURE_DATA = {
		199,11, 0,7, 35,7, 0,21, 14,21, 35,21,
		49,21, 63,21, 84,15, 94,15, 110,28,
		170,28, 140,28
	};

	private static final int [] SMALL_HVGA_PICTURE_DATA = {
		199,11, 0,7, 35,7, 0,21, 14,21, 35,21,
		49,21, 63,21, 84,15, 94,15, 109,30,
		169,30, 139,30
	};

	private static final int [] NORMAL_HVGA_PICTURE_DATA = {
		257,13, 0,9, 45,9, 0,27, 18,27, 45,27,
		63,27, 81,27, 108,21, 122,21, 143,38,
		181,38, 219,38
	};

	/**
	 * Slot 0 holds the smaller sheet and slot 1 the larger one; the same index selects the
	 * matching table in mPictureData.
	 */
	private final Bitmap []mPictures = new Bitmap[2];
	private final int[][] mPictureData;
	private final Bitmap [] mSuits = new Bitmap[2];

	private final Paint paint = new Paint();
	private final Rect src_rect = new Rect();
	private final Rect dst_rect = new Rect();

	private final Context mContext;
	private final int[] mJokerIds;
	private final boolean mQVGA;
	private final int mNormalSuitWidth;
	private final int mNormalSuitHeight;

	LoResCardData(Context context, boolean qvga) {
		mContext = context;
		mQVGA = qvga;

		int [] sp;
		Resources r = context.getResources();
		int []mSuitIds;

		// In QVGA mode the larger slot reuses the HVGA small assets, so each mode spans two
		// adjacent sizes.
		if (qvga) {
			sp = new int[] {R.drawable.rus_pictures_qvga_small, R.drawable.rus_pictures_hvga_small};
			mPictureData = new int[][] {SMALL_QVGA_PICTURE_DATA, NORMAL_QVGA_PICTURE_DATA};
			mSuitIds = new int[] {R.drawable.rus_suit_qvga_small, R.drawable.rus_suit_hvga_small};
			mJokerIds = new int[] {R.drawable.rus_joker_qvga_small, R.drawable.rus_joker_hvga_small};
		} else {
			sp = new int[] {R.drawable.rus_pictures_hvga_small, R.drawable.rus_pictures_hvga_normal};
			mPictureData = new int[][] {SMALL_HVGA_PICTURE_DATA, NORMAL_HVGA_PICTURE_DATA};
			mSuitIds = new int[] {R.drawable.rus_suit_hvga_small, R.drawable.rus_suit_hvga_normal};
			mJokerIds = new int[] {R.drawable.rus_joker_hvga_small, R.drawable.rus_joker_hvga_normal};
		}

		mPictures[0] = BitmapFactory.decodeResource(r, sp[0]);
		mPictures[1] = BitmapFactory.decodeResource(r, sp[1]);

		mSuits[0] = BitmapFactory.decodeResource(r, mSuitIds[0]);
		mSuits[1] = BitmapFactory.decodeResource(r, mSuitIds[1]);

		// The larger suit strip holds four suits side by side, so one glyph is a quarter of its
		// width; getSuit uses this size as its switch threshold.
		mNormalSuitWidth = mSuits[1].getWidth() / 4;
		mNormalSuitHeight = mSuits[1].getHeight();
	}

	/**
	 * In QVGA mode a width of 24 or less picks the small assets, otherwise 32 is the cut-off; for
	 * example, width 30 gives 1 in QVGA mode and 0 in HVGA mode.
	 */
	private int getIndexFromWidth(int width) {
		if (mQVGA)
			return (width <= 24) ? 0 : 1;

		return (width <= 32) ? 0 : 1;
	}

	@Override
	public Bitmap getPicture(final int card, final int suit, final int width, final int angle) {
		int index = getIndexFromWidth(width);
		Bitmap pic = mPictures[index];
		int []data = mPictureData[index];
		int width_ = data[card*2 + 1];
		// Each sheet stacks four rows of equal height, one per suit, so the suit index picks the
		// row.
		int heigth = pic.getHeight()/4;

		dst_rect.top = 0;
		dst_rect.left = 0;
		dst_rect.right = width_;
		dst_rect.bottom = heigth;
		// The column comes from the table and the row from the suit, so for card 1 on the small
		// QVGA sheet the crop starts at x 9 and is 5 pixels wide.
		src_rect.left = data[card*2];
		src_rect.top = suit*heigth;
		src_rect.right = src_rect.left + width_;
		src_rect.bottom = src_rect.top + heigth;

		Bitmap bitmap = Bitmap.createBitmap(width_, heigth, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.TRANSPARENT);
		new Canvas(bitmap).drawBitmap(pic, src_rect, dst_rect, paint);
		return bitmap;
	}

	@Override
	public int getMaxPictureHeight(int width) {
		// This is the same row height that getPicture crops, so it bounds any picture returned for
		// this width.
		return mPictures[getIndexFromWidth(width)].getHeight() / 4;
	}

	@Override
	public Bitmap getSuit(int suit, int width, int height) {

		// The larger strip is used as soon as either requested dimension reaches its glyph size;
		// only a request smaller in both dimensions gets the small strip.
		Bitmap suits = mSuits[((mNormalSuitWidth <= width)||(mNormalSuitHeight <= height)) ? 1 : 0];

		int width_ = suits.getWidth()/4;
		int heigth = suits.getHeight();

		dst_rect.top = 0;
		dst_rect.left = 0;
		dst_rect.right = width_;
		dst_rect.bottom = heigth;

		// Suits sit left to right in the strip, so suit index 2 starts at twice the glyph width.
		src_rect.left = suit*width_;
		src_rect.top = 0;
		src_rect.right = src_rect.left + width_;
		src_rect.bottom = src_rect.top + heigth;

		Bitmap bitmap = Bitmap.createBitmap(width_, heigth, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(suits, src_rect, dst_rect, paint);
		return bitmap;
	}

	@Override
	public Bitmap getJoker(int width, int height) {
		// A new bitmap is decoded from resources on every call, and the choice rests on width
		// alone.
		return BitmapFactory.decodeResource(mContext.getResources(), mJokerIds[getIndexFromWidth(width)]);
	}

	@Override
	public int getSubstrateColor() {
		// Opaque white in ARGB.
		return 0xFFFFFFFF;
	}

}
