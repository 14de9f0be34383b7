/*
 * Pre-renders the rank labels and the joker label into bitmaps once, then blits them when cards
 * are drawn. The constructor renders each glyph at double the text size, trims its transparent
 * margins, squeezes labels of several characters to fit one cell, and scales everything into a
 * sheet of 13 columns by 5 colour rows. drawRank copies one cell out of that sheet. The Paint and
 * the two Rects are shared by the constructor and both draw methods.
 */
package com.telsafen.android.cards;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.GameActivity;

public class CardRankData {
	/**
	 * width is one sheet cell, height one label including the room below the baseline, and bottom
	 * that room (height - textSize).
	 */
	public final int width;
	public final int height;
	public final int bottom;
	private final Bitmap jokerImage;
	private final Bitmap rankImages;

	private final Paint paint = new Paint();
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();

	CardRankData(GameActivity activity, int textSize, int maxWidth) {

		Typeface typeface = activity.rankFonts.getCurrent();
		String[] text = getRankText(activity);

		paint.reset();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(textSize*2);
		paint.setTypeface(typeface);

		int topHeight = 0;
		int bottomHeight = 0;
		int maxTextWidth = 0;

		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		RankSource[] rankImage = new RankSource[text.length];
		RankSource[][] splitImages = new RankSource[text.length][];

		int minWidth = 0;
		// Single-character ranks set the reference: topHeight and bottomHeight are the largest ink
		// extents above and below the baseline, measured in the double-size rendering.
		for(int i = 1; i <= 13; i++)
			if(text[i].length() == 1) {
				rankImage[i] = new RankSource(text[i], paint, fm);
				topHeight = Math.max(topHeight, rankImage[i].top());
				bottomHeight = Math.max(bottomHeight, rankImage[i].bottom());
				minWidth = maxTextWidth = Math.max(maxTextWidth, rankImage[i].rect.width());
			}

		// Labels of several characters are built glyph by glyph with a 1-pixel gap, so their width
		// is the sum of the glyph widths plus len - 1.
		for(int i = 1; i <= 13; i++) {
			int len = text[i].length();
			if(len > 1) {
				int textWidth = -1;
				splitImages[i] = new RankSource[len];
				for(int j = 0; j < len; j++) {
					splitImages[i][j] = new RankSource(text[i].substring(j, j+1), paint, fm);
					topHeight = Math.max(topHeight, splitImages[i][j].top());
					bottomHeight = Math.max(bottomHeight, splitImages[i][j].bottom());
					textWidth += splitImages[i][j].rect.width()+1;
				}
				maxTextWidth = Math.max(maxTextWidth, textWidth);
			}
		}

		// Multi-character labels may be at most 20% wider than the widest single glyph: widest
		// glyph 50 and "10" measuring 95 give minWidth = min(95, 60) = 60.
		minWidth = Math.min(maxTextWidth, minWidth*6/5);

		// Scales the source width by textSize/topHeight so the tallest ascent maps to textSize
		// pixels, capped at maxWidth.
		width = Math.min(minWidth * textSize / topHeight, maxWidth);

		for(int i = 1; i <= 13; i++) {
			if (splitImages[i] != null) {
				int textWidth = -1;
				for(RankSource image: splitImages[i])
					textWidth += (image.rect.width()+1);

				// Too-wide labels are re-rendered with a horizontal text scale of
				// minWidth/textWidth; scaleX stays set until it is reset after this loop.
				if(textWidth > minWidth) {
					float scale = (float)minWidth/textWidth;
					paint.setTextScaleX(scale);
					textWidth = -1;
					for(int j = 0; j < splitImages[i].length; j++) {
						splitImages[i][j] = new RankSource(text[i].substring(j, j+1), paint, fm);
						topHeight = Math.max(topHeight, splitImages[i][j].top());
						bottomHeight = Math.max(bottomHeight, splitImages[i][j].bottom());
						textWidth += splitImages[i][j].rect.width()+1;
					}
				}

				// Glyphs are pasted side by side onto a blank line-high bitmap at their trimmed
				// vertical positions, which keeps their shared baseline, and the result is trimmed
				// again.
				rankImage[i] = new RankSource(textWidth, fm);
				if(rankImage[i].image != null) {
					Canvas canvas = new Canvas(rankImage[i].image);
					int x = 0;
					for(RankSource source: splitImages[i]) {
						dstRect.left = x;
						dstRect.right = x + source.rect.width();
						dstRect.top = source.rect.top;
						dstRect.bottom = source.rect.bottom;
						if (source.image != null)
							canvas.drawBitmap(source.image, source.rect, dstRect, paint);
						x += source.rect.width() + 1;
					}
					rankImage[i].setImageRect();
				}
			}
		}

		// Descent grows in proportion to the ascent: topHeight 80, bottomHeight 20 and textSize 16
		// give height 20 and bottom 4.
		height = textSize * (topHeight + bottomHeight) / topHeight;
		bottom = height - textSize;

		paint.setTextScaleX(1.0f);

		// One column per rank, one row per suit colour
		Bitmap images = Utils.createBitmap(width*13, height*5);
		if (images != null) {
			Canvas canvas = new Canvas(images);

			// The fifth slot stays null, so sheet row 4 keeps the plain white text.
			ColorMatrixColorFilter[] colorFilter = new ColorMatrixColorFilter[5];
			for (int suit = 0; suit < 4; suit++)
				colorFilter[suit] = Utils.createColorFilter(activity.settings.getSuitColor(suit));

			int extBottom = height - textSize;
			for (int i = 1; i <= 13; i++) {
				if ((rankImage[i] == null) || (rankImage[i].image == null))
					continue;

				final Rect srcRect = rankImage[i].rect;
				dstRect.top = 0;

				final int imageBottom = rankImage[i].bottom();
				// A label whose ink below the baseline exceeds half of extBottom keeps that part
				// below textSize, scaled by extBottom/bottomHeight; otherwise the whole trimmed
				// label is fitted into rows 0..textSize.
				if (imageBottom > extBottom / 2)
					dstRect.bottom = textSize + imageBottom * extBottom / bottomHeight;
				else
					dstRect.bottom = textSize;

				// Keeps the label's aspect ratio at the chosen height, capped at the cell width,
				// and centres it in column i - 1.
				int dstWidth = Math.min(width, srcRect.width() * dstRect.bottom / srcRect.height());

				dstRect.left = (i - 1) * width + (width - dstWidth) / 2;
				dstRect.right = dstRect.left + dstWidth;

				// Draws the same label once per row, moving down one cell height and switching the
				// colour filter each time.
				for (int suit = 0; suit < 5; suit++) {
					paint.setColorFilter(colorFilter[suit]);
					canvas.drawBitmap(rankImage[i].image, srcRect, dstRect, paint);
					dstRect.top += height;
					dstRect.bottom += height;
				}
			}
		}
		rankImages = images;
		paint.setTextScaleX(1.0f);

		final String joker = text[0];
		final int jokerLen = joker.length();
		// Starts at len - 1 for the 1-pixel gaps between the joker's characters, which are drawn
		// at full size without any squeeze.
		int jokerWidth = jokerLen-1;
		int jokerHeight = 0;
		int baseLine = 0;

		for(int i = 0; i < jokerLen; i++) {
			final Rect r = getTextBounds(paint, joker, i);
			jokerWidth += r.width();
			jokerHeight = Math.max(jokerHeight, r.height());
			baseLine = Math.max(baseLine, -r.top);
		}

		final Bitmap jokerImage = Utils.createBitmap(jokerWidth, jokerHeight);
		if (jokerImage != null) {
			jokerImage.eraseColor(Color.TRANSPARENT);
			Canvas canvas = new Canvas(jokerImage);
			int x = 0;
			for (int i = 0; i < jokerLen; i++) {
				final Rect r = getTextBounds(paint, joker, i);
				canvas.drawText(joker.substring(i, i + 1), x-r.left, baseLine, paint);
				x += r.width()+1;
			}

			// The drawn joker text is trimmed to its ink, then scaled to label height keeping its
			// aspect ratio, at most twice maxWidth wide.
			Rect rect = getImageRect(jokerImage, jokerWidth, jokerHeight);

			jokerWidth = Math.min(maxWidth*2, height*rect.width()/rect.height());

			dstRect.set(0, 0, jokerWidth, height);

			Bitmap bitmap = Utils.createBitmap(jokerWidth, height);
			if(bitmap != null)
				new Canvas(bitmap).drawBitmap(jokerImage, rect, dstRect, paint);
			this.jokerImage = bitmap;
		}
		else
			this.jokerImage = null;
	}


	private static Rect getTextBounds(Paint paint, String str, int i)
	{
		Rect r = new Rect();
		paint.getTextBounds(str, i, i+1, r);
		return r;
	}

	/**
	 * Scans rows inward from the top and bottom and columns from the left and right until a
	 * non-transparent pixel is met. A fully transparent image gives an inverted rect (left =
	 * width, top = height, right = bottom = 0).
	 */
	private static Rect getImageRect(Bitmap image, final int width, final int height) {
		int top = 0;
		topLoop:
		for(int i = 0; i < height; i++) {
			for(int j = 0; j < width; j++)
				if(image.getPixel(j, i)!= Color.TRANSPARENT)
					break topLoop;
			top++;
		}

		int bottom = height;
		bottomLoop:
		for(int i = height-1; i >= 0; i--) {
			for(int j = 0; j < width; j++)
				if(image.getPixel(j, i)!= Color.TRANSPARENT)
					break bottomLoop;
			bottom--;
		}

		int left = 0;
		leftLoop:
		for(int i = 0; i < width; i++) {
			for(int j = 0; j < height; j++)
				if(image.getPixel(i, j)!= Color.TRANSPARENT)
					break leftLoop;
			left++;
		}

		int right = width;
		rightLoop:
		for(int i = width-1; i >= 0; i--) {
			for(int j = 0; j < height; j++)
				if(image.getPixel(i, j)!= Color.TRANSPARENT)
					break rightLoop;
			right--;
		}

		return new Rect(left, top, right, bottom);
	}

	/**
	 * Index 0 is the joker and 1..13 the ranks; without USE_AJQK the joker, ace and face letters
	 * come from string resources.
	 */
	private static String[] getRankText(GameActivity activity) {
		String[] text = {"Joker", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
		if(!activity.get(Flag.USE_AJQK)) {
			text[0] = activity.getString(R.string.Joker);
			text[1] = activity.getString(R.string.A);
			text[11] = activity.getString(R.string.J);
			text[12] = activity.getString(R.string.Q);
			text[13] = activity.getString(R.string.K);
		}
		return text;
	}

	/**
	 * rank is 1..13, and suit picks one of the 5 sheet rows, row 4 being uncoloured; the cell is
	 * copied at its own size to x, y.
	 */
	void drawRank(Canvas canvas, int rank, int suit, int x, int y) {
		if(rankImages == null)
			return;

		srcRect.top = suit*height;

		final int wdt = rankImages.getWidth() / 13;
		srcRect.left = (rank - 1) * wdt;
		srcRect.bottom = srcRect.top + height;
		srcRect.right = srcRect.left + wdt;

		dstRect.set(x, y, x+wdt, y+height);
		canvas.drawBitmap(rankImages, srcRect, dstRect, paint);
	}

	void drawJoker(Canvas canvas, int x, int y) {
		if(jokerImage != null) {
			// Resets the shared paint, clearing any colour filter or text scale, before drawing
			// the joker at x, y.
			paint.reset();
			canvas.drawBitmap(jokerImage, x, y, paint);
		}
	}

	/**
	 * One rendered glyph or composed label; rect becomes the bounds of its ink inside image once
	 * trimmed.
	 */
	private static class RankSource {
		final Rect rect = new Rect();
		final Bitmap image;
		private final int baseLine;

		/**
		 * Blank transparent canvas, width wide and one font line high, onto which several glyphs
		 * are pasted.
		 */
		RankSource(int width, Paint.FontMetricsInt fontMetrics) {
			baseLine = -fontMetrics.top;
			final int height = baseLine + fontMetrics.bottom;
			image = Utils.createBitmap(width, height);
			if(image != null)
				image.eraseColor(Color.TRANSPARENT);
			rect.set(0, 0, width, height);
		}

		/**
		 * Draws the character with its ink's left edge at x = 0 and the baseline at
		 * -fontMetrics.top, then trims.
		 */
		RankSource(String text, Paint paint, Paint.FontMetricsInt fontMetrics) {
			baseLine = -fontMetrics.top;
			paint.getTextBounds(text, 0, 1, rect);
			final int width = rect.width();
			final int height = baseLine + fontMetrics.bottom;
			image = Utils.createBitmap(width, height);
			if(image != null) {
				image.eraseColor(Color.TRANSPARENT);
				Canvas canvas = new Canvas(image);
				canvas.drawText(text, -rect.left, -fontMetrics.top, paint);
			}
			rect.set(0, 0, width, height);
			setImageRect();
		}

		/**
		 * Ink height above the baseline; bottom() is the ink below it, or 0 when the glyph stays
		 * above the baseline.
		 */
		int top() {
			return baseLine - rect.top;
		}

		int bottom() {
			return Math.max(0, rect.bottom - baseLine);
		}

		/**
		 * Shrinks rect in place to the non-transparent pixels; the scans use the untrimmed size
		 * taken before any edge moves.
		 */
		private void setImageRect() {
			if(image == null)
				return;

			final int width = rect.width();
			final int height = rect.height();

			topLoop:
			for(int i = 0; i < height; i++) {
				for(int j = 0; j < width; j++)
					if(image.getPixel(j, i)!= Color.TRANSPARENT)
						break topLoop;
				rect.top++;
			}

			bottomLoop:
			for(int i = height-1; i >= 0; i--) {
				for(int j = 0; j < width; j++)
					if(image.getPixel(j, i)!= Color.TRANSPARENT)
						break bottomLoop;
				rect.bottom--;
			}

			leftLoop:
			for(int i = 0; i < width; i++) {
				for(int j = 0; j < height; j++)
					if(image.getPixel(i, j)!= Color.TRANSPARENT)
						break leftLoop;
				rect.left++;
			}

			rightLoop:
			for(int i = width-1; i >= 0; i--) {
				for(int j = 0; j < height; j++)
					if(image.getPixel(i, j)!= Color.TRANSPARENT)
						break rightLoop;
				rect.right--;
			}
		}
	} //RankSource
} //CardRankData
