/*
 * Builds the bitmap shown on the back of a card, sized to a CardData. The image comes either from
 * a user file named in settings or from a built-in resource picked by index. createBitmap
 * optionally fills the whole card with a frame colour, then fills an inset rounded rect with the
 * image through a repeating BitmapShader (tiled, stretched, or stretched and centre-cropped), and
 * finally strokes the frame and outer border. If a custom image cannot be loaded, it falls back to
 * the first built-in back.
 */
package com.telsafen.android.cards;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.GameActivity;

public class CardBack {
	public static final String IMAGE_FILE_KEY = "CARDBACK_IMAGE_FILE";

	/**
	 * Values of type: TILE repeats the image at its own size, STRETCH scales it to the substrate
	 * rect, and STRETCH_AND_CUT scales it after cropping the centre to the substrate's aspect
	 * ratio.
	 */
	static final int TILE = 0;
	static final int STRETCH = 1;
	static final int STRETCH_AND_CUT = 2;

	/**
	 * imageId marker meaning the picture is loaded from imageFile rather than decoded from a
	 * resource id.
	 */
	private static final int CUSTOM_BITMAP = -2;

	/**
	 * Outer border stroke width in unscaled units; createBitmap multiplies it by the activity
	 * scale.
	 */
	private static final float BORDER_WIDTH = 1.0f;

	private String imageFile;
	private final int imageId;
	private final int type;
	private final int borderColor;
	private final int frameColor;
	private final boolean hasFrame;

	/**
	 * imageFile may be null when the setting is absent; createBitmap then falls back to built-in
	 * back 0.
	 */
	public CardBack(GameActivity activity) {
		final Settings settings = activity.settings;

		imageId = CUSTOM_BITMAP;
		imageFile = settings.getString(IMAGE_FILE_KEY, null);
		type = settings.get(EnumKey.CARDBACK_IMAGE_TYPE);
		borderColor = settings.get(ColorKey.CARDBACK_BORDER);
		hasFrame = settings.get(Flag.CARDBACK_FRAME);
		frameColor = settings.get(ColorKey.CARDBACK_FRAME);
	}

	/**
	 * Any number outside the built-in range, negative or too large, selects index 0; imageFile
	 * stays null.
	 */
	public CardBack(int number) {
		final BuiltinCardBack[] cards = BuiltinCardBack.values();
		int index;
		if ((number < 0) || (number >= cards.length))
			index = 0;
		else index = number;

		final BuiltinCardBack cardBack = cards[index];
		imageId = cardBack.imageId;
		type = cardBack.type;
		borderColor = cardBack.borderColor;
		frameColor = cardBack.frameColor;
		hasFrame = cardBack.hasFrame;
	}

	/**
	 * Returns a new cardData.width by cardData.height bitmap, or null if decoding or allocation
	 * fails. A custom file is loaded at two pixels less than the card in each dimension.
	 */
	public Bitmap createBitmap(GameActivity activity, final CardData cardData) {
		// Only used on the resource path; the custom path either has an image or recurses before
		// reaching the decode.
		int id = BuiltinCardBack.BACK0.imageId;
		final float scale = activity.getScale();

		Bitmap image = null;
		if (imageId == CUSTOM_BITMAP) {
			if (imageFile != null)
				image = Utils.loadBitmap(imageFile, cardData.width - 2, cardData.height - 2);

			if (image == null)
				return new CardBack(0).createBitmap(activity, cardData);
		} else id = imageId;

		if (image == null) {
			try {
				image = BitmapFactory.decodeResource(activity.getResources(), id);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
				try {
					image = BitmapFactory.decodeResource(activity.getResources(), id);
				} catch (OutOfMemoryError e2) {
					e2.printStackTrace();
					return null;
				}
			}
		}

		final Bitmap bitmap = Utils.createBitmap(cardData.width, cardData.height);
		if (bitmap == null)
			return null;

		// Clearing keeps the area outside the rounded corners transparent.
		bitmap.eraseColor(Color.TRANSPARENT);
		final Canvas canvas = new Canvas(bitmap);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setStyle(Paint.Style.FILL);

		float radius = cardData.getBorderRadius();

		// The border rect is inset by half the scaled width, so a stroke of width delta centred on
		// it stays inside the bitmap.
		final float delta = BORDER_WIDTH * scale;
		final RectF border = new RectF(delta / 2, delta / 2, cardData.width - delta / 2, cardData.height - delta / 2);
		final RectF substrate;
		if (hasFrame) {
			paint.setColor(frameColor);
			canvas.drawRoundRect(border, radius, radius, paint);

			final float framePos = delta + cardData.getBorderWidth();
			substrate = new RectF(framePos, framePos, cardData.width - framePos, cardData.height - framePos);
			// The inner radius shrinks by the frame width but never below 1; for example, radius 8
			// with border 2 gives 6.
			radius -= cardData.getBorderWidth();
			if (radius < 1.0f)
				radius = 1.0f;
		} else if (type != TILE) substrate = new RectF(delta, delta, cardData.width - delta, cardData.height - delta);
		else substrate = border;

		Bitmap substrateBitmap = null;
		// TILE uses the decoded image directly as the shader source; the other modes draw it into
		// a full-card bitmap at substrate coordinates and recycle the source. If that bitmap
		// cannot be created, nothing is filled.
		if (image != null) {
			if (type == TILE) substrateBitmap = image;
			else if (type == STRETCH) {
				substrateBitmap = Utils.createBitmap(cardData.width, cardData.height);
				if (substrateBitmap != null) {
					final Canvas tempCanvas = new Canvas(substrateBitmap);
					tempCanvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), substrate, paint);
				}
				image.recycle();
			} else if (type == STRETCH_AND_CUT) {
				substrateBitmap = Utils.createBitmap(cardData.width, cardData.height);
				if (substrateBitmap != null) {
					final int imageWidth = image.getWidth();
					final int imageHeight = image.getHeight();
					int srcWidth;
					int srcHeight;

					// w is the image height whose aspect ratio matches the substrate at full image
					// width. For a 60x90 substrate and a 100x100 image, w = 150 > 100, so the
					// source becomes 66x100 with xPos 17 and yPos 0.
					int w = (int) substrate.height() * imageWidth / (int) substrate.width();

					if (w > imageHeight) {
						srcWidth = (int) substrate.width() * imageHeight / (int) substrate.height();
						srcHeight = imageHeight;
					} else {
						srcWidth = imageWidth;
						srcHeight = w;
					}
					final int xPos = (imageWidth - srcWidth) / 2;
					final int yPos = (imageHeight - srcHeight) / 2;
					final Canvas tempCanvas = new Canvas(substrateBitmap);
					tempCanvas.drawBitmap(image, new Rect(xPos, yPos, srcWidth + xPos, srcHeight + yPos), substrate, paint);
				}
				image.recycle();
			}
		}

		if (substrateBitmap != null) {
			// The previous shader is kept and restored after the fill.
			final Shader s = paint.setShader(new BitmapShader(substrateBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			canvas.drawRoundRect(substrate, radius, radius, paint);
			paint.setShader(s);
		}

		// The reset drops the shader and filtering, so the strokes below are plain colour.
		paint.reset();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);

		// Strokes the frame ring again on top, so its inner edge overlaps the image edge.
		if (hasFrame) {
			final float framePos = BORDER_WIDTH + cardData.getBorderWidth() / 2.0f;
			substrate.set(framePos, framePos, cardData.width - framePos, cardData.height - framePos);
			paint.setStrokeWidth(cardData.getBorderWidth());
			paint.setColor(frameColor);
			canvas.drawRoundRect(substrate, cardData.getBorderRadius() - framePos, cardData.getBorderRadius() - framePos, paint);
		}

		// The outer border is drawn last, at full radius, over everything else.
		paint.setStrokeWidth(delta);
		paint.setColor(borderColor);
		canvas.drawRoundRect(border, cardData.getBorderRadius(), cardData.getBorderRadius(), paint);

		return bitmap;
	}

	public int getType() {
		return type;
	}
}
