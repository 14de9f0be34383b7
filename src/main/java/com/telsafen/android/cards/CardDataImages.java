/*
 * Builds and frees the bitmaps used to draw cards: a border, a joker, a picture for each of 4
 * suits by 13 ranks, and suit symbols at three sizes. All sizes come from the dimensions held by
 * cardData, and pictures and suit drawables come from the activity's card resources. The
 * constructor calls reload, which first calls recycle so the old bitmaps are released before the
 * fields are replaced. Any bitmap taken from these fields before a reload or recycle is recycled
 * by it and must not be drawn afterwards.
 */
package com.telsafen.android.cards;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;

public class CardDataImages {
	final Bitmap[] suitImage = new Bitmap[4];
	/**
	 * The 3h and 4h variants are scaled so that three or four stacked rows fit the text height,
	 * with each row also capped at nine tenths of the tallest small suit.
	 */
	final Bitmap[] suit3hImage = new Bitmap[4];
	final Bitmap[] suit4hImage = new Bitmap[4];
	/**
	 * Indexed [suit][rank]; an entry stays null when the resources return no picture for it.
	 */
	final Bitmap[][] pictureImage = new Bitmap[4][13];
	public Bitmap jokerImage;
	Bitmap borderImage;

	private final CardData cardData;

	public CardDataImages(CardData cardData) {
		this.cardData = cardData;
		reload();
	}

	public void reload() {
		recycle();
		CardDataResources resources = cardData.activity.getCardResources();
		// The picture area is the card inside the border on both sides, and below yOffset at the
		// top.
		final int pictureWidth = cardData.width - 2 * cardData.border;
		final int pictureHeight = cardData.height - cardData.yOffset - cardData.border ;
		final int suitWidth = cardData.rank.width;
		final int suitHeight = cardData.rank.height - cardData.rank.bottom;

		borderImage = Utils.loadBitmap(cardData.activity.getResources(), R.drawable.border);

		int jokerWidth = cardData.width - 2 * (cardData.border + cardData.yTextOffset);
		int jokerHeight = cardData.height - 2 * (cardData.border + cardData.yTextOffset);
		jokerImage = resources.getJoker(jokerWidth, jokerHeight);

		int maxPictureHeight = 0 ;
		for(int suit = 0; suit < 4; suit++)
			for(int rank = 0; rank < 13; rank++) {
				pictureImage[suit][rank] = resources.getPicture(rank, suit, pictureWidth, pictureHeight, cardData.angle);
				if(pictureImage[suit][rank] != null)
					maxPictureHeight = Math.max(maxPictureHeight, pictureImage[suit][rank].getHeight());
			}

		// Example: with pictureHeight 100, tallest picture 80 and yTextOffset 5, 100 > 85 gives
		// 95; if the pictures fill the area, the full 100 is kept.
		final int maxTextHeight = (pictureHeight > maxPictureHeight + cardData.yTextOffset) ? pictureHeight - cardData.yTextOffset : pictureHeight;

		final Bitmap[] bigSuit = new Bitmap[4];
		for(int suit = 0; suit < 4; suit++) {
			Drawable suitImage = resources.getSuit(suit);
			if(suitImage != null) {
				int w = suitImage.getIntrinsicWidth();
				int h = suitImage.getIntrinsicHeight();
				bigSuit[suit] = Utils.createBitmap(w, h);
				if (bigSuit[suit] != null) {
					bigSuit[suit].eraseColor(Color.TRANSPARENT);
					suitImage.setBounds(0, 0, w, h);
					suitImage.draw(new Canvas(bigSuit[suit]));
				}
				// Renders the suit at 1.5 times the rank box, so the smaller sizes below are
				// downscaled from this bitmap rather than from the drawable.
				bigSuit[suit] = createSuit(resources.getSuit(suit), 3 * suitWidth / 2, 3 * suitHeight / 2);
			}
		}

		int maxSuitHeight = 0;
		for(int suit = 0; suit < 4; suit++) {
			this.suitImage[suit] = createSuit(bigSuit[suit], suitWidth, suitHeight);

			if(this.suitImage[suit] != null)
				maxSuitHeight = Math.max(maxSuitHeight, this.suitImage[suit].getHeight());
		}

		// The suit columns are one third of the joker width, less yTextOffset on each side.
		jokerWidth = jokerWidth/3;

		int scaleHeight = maxSuitHeight*9/10;
		int w = jokerWidth - cardData.yTextOffset * 2;
		int h = Math.min(scaleHeight, maxTextHeight/3 - cardData.yTextOffset);
		for(int suit = 0; suit < 4; suit++)
			suit3hImage[suit] = createSuit(bigSuit[suit], w, h);

		h = Math.min(scaleHeight, maxTextHeight/4 - cardData.yTextOffset);
		for(int suit = 0; suit < 4; suit++)
			suit4hImage[suit] = createSuit(bigSuit[suit], w, h);
	}

	private Bitmap createSuit(Drawable image, int width, int height) {

		if(image == null)
			return null;

		int bmWidth = width;
		// Fits within width and height while keeping the aspect ratio. Example: a 100x150 source
		// into 20x24 gives height 30, which is over 24, so the result is 16x24.
		int bmHeight = image.getIntrinsicHeight()*width/image.getIntrinsicWidth();
		if(bmHeight > height) {
			bmHeight = height;
			bmWidth = height*image.getIntrinsicWidth()/image.getIntrinsicHeight();
		}
		// Returns null if the bitmap cannot be created, and callers store that null as a missing
		// suit.
		Bitmap bm = Utils.createBitmap(bmWidth, bmHeight);
		if(bm == null)
			return null;
		bm.eraseColor(Color.TRANSPARENT);

		image.setFilterBitmap(true);
		image.setBounds(0, 0, bmWidth, bmHeight);
		image.draw(new Canvas(bm));
		return bm;
	}

	private Bitmap createSuit(Bitmap image, int width, int height) {

		if(image == null)
			return null;

		int bmWidth = width;
		// Same fit as the Drawable overload, but it scales an existing bitmap with anti-aliasing
		// and filtering.
		int bmHeight = image.getHeight()*width/image.getWidth();
		if(bmHeight > height) {
			bmHeight = height;
			bmWidth = height* image.getWidth()/ image.getHeight();
		}
		Bitmap bm = Utils.createBitmap(bmWidth, bmHeight);
		if(bm == null)
			return null;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		new Canvas(bm).drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), new Rect(0, 0, bmWidth, bmHeight), paint);
		return bm;
	}

	private void recycleImages(Bitmap[] images) {
		for(int i = 0; i < images.length; i++)
			if(images[i] != null) {
				images[i].recycle();
				// Nulling the slot makes a repeated recycle skip it instead of recycling it again.
				images[i] = null;
			}
	}

	void recycle() {
		if(jokerImage != null) {
			jokerImage.recycle();
			jokerImage = null;
		}

		recycleImages(suitImage);
		recycleImages(suit3hImage);
		recycleImages(suit4hImage);

		for(Bitmap[] images: pictureImage)
			recycleImages(images);

		if(borderImage != null) {
			borderImage.recycle();
			borderImage = null;
		}
	}
} //CardDataImages
