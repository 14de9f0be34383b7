/*
 * Holds one playing card: its suit, its rank, bit masks built from them, its face-up, locked and
 * marked flags, and where it lies on the table. draw paints either the back bitmap or a rounded
 * face with rank, suit and picture, using the sizes and paints in CardData. nextOffset says how
 * much of the card the next card covers. getVisibleRect turns that into the uncovered strip, and
 * the centre and overlap helpers measure that strip. Those helpers work in CardData's shared
 * temporary rectangles, so each call overwrites the result of the one before.
 */
package com.telsafen.android.solitaires;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.telsafen.android.cards.CardData;

public class Card {
	/**
	 * Shared by every card; each drawing step resets or reconfigures it before use.
	 */
	private static final Paint paint = new Paint();

	public final int suit, rank;
	final int mask, suitMask, rankMask;

	public boolean isOpened, isLocked, isMarked;

	public int xPos, yPos;
	// -1 not drawn, 0 whole card visible, 1..4 the next card lies lower/higher/right/left, 5 dragged card
	public int nextOffset;

	public Card(int suit, int rank) {
		this.suit = suit;
		this.rank = rank;
		// Suit bits start at bit 16 and rank bits at bit 0, so ranks below 16 keep the two halves
		// apart; for suit 2 and rank 12 the mask is 0x40000 | 0x1000 = 0x41000.
		suitMask = 1 << (16 + suit);
		rankMask = 1 << rank;
		mask = suitMask | rankMask;
	}

	/**
	 * The masks are rebuilt by the other constructor rather than copied.
	 */
	public Card(Card c) {
		this(c.suit, c.rank);
		isOpened = c.isOpened;
		isLocked = c.isLocked;
		isMarked = c.isMarked;
		xPos = c.xPos;
		yPos = c.yPos;
		nextOffset = c.nextOffset;
	}

	public void draw(Canvas canvas, CardData data) {
		if (nextOffset == -1)
			return;

		// A face-down card shows only the back bitmap, or nothing if CardData has none.
		if (!isOpened) {
			if (data.backImage != null) {
				paint.reset();
				canvas.drawBitmap(data.backImage, xPos, yPos, paint);
			}
			return;
		}

		final float radius = data.getBorderRadius();
		final float d = data.border / 2.0f;
		final RectF rect = data.tempRectF;
		rect.set(xPos + d, yPos + d, xPos + data.width - d, yPos + data.height - d);

		data.setSubstratePaint(paint, isMarked ? data.highlightColor : data.baseColor);
		canvas.drawRoundRect(rect, radius, radius, paint);
		data.setBorderPaint(paint);
		canvas.drawRoundRect(rect, radius, radius, paint);
		// The inner outline moves in by d + 1, and its radius shrinks by the same amount with a
		// floor of 1; a radius of 8 and a border of 4 give d = 2 and an inner radius of 5.
		rect.inset(d + 1, d + 1);
		data.setBorder2Paint(paint);
		canvas.drawRoundRect(rect, Math.max(radius - d - 1, 1), Math.max(radius - d - 1, 1), paint);

		// Ranks 1 to 13 get corner marks and a picture, rank 0 gets the centred joker image, and
		// any other rank leaves a blank face.
		if ((rank >= 1) && (rank <= 13)) {
			data.drawTopLeftRank(canvas, xPos, yPos, rank, suit);
			data.drawTopRightSuit(canvas, xPos, yPos, suit);
			data.drawBottomRightRank(canvas, xPos, yPos, rank, suit);
			data.drawBottomLeftSuit(canvas, xPos, yPos, suit);
			data.drawPicture(canvas, xPos, yPos, suit, rank);
		} else if ((rank == 0) && (data.images != null)) {
			final Bitmap joker = data.images.jokerImage;
			if (joker != null) {
				paint.reset();
				paint.setAntiAlias(true);
				// Integer centring: a card 100 wide with a joker 60 wide puts the joker at xPos +
				// 20.
				canvas.drawBitmap(joker, xPos + (data.width - joker.getWidth()) / 2, yPos + (data.height - joker.getHeight()) / 2, paint);
			}
		}
	}

	/**
	 * Starts from the full card and keeps only the strip the next card leaves uncovered. With
	 * height 140, yOffset 30 and yPos 200, case 1 keeps rows 200 to 230. Values 0 and 5 keep the
	 * whole card.
	 */
	private void getVisibleRect(Rect r, CardData data) {
		r.set(xPos, yPos, xPos + data.width, yPos + data.height);
		switch (nextOffset) {
			case 1: r.bottom = yPos + data.yOffset; break;
			case 2: r.top = r.bottom - data.yOffset; break;
			case 3: r.right = xPos + data.xOffset; break;
			case 4: r.left = r.right - data.xOffset; break;
		}
	}

	int getVisibleCenterX(CardData data) {
		getVisibleRect(data.tempRect1, data);
		return data.tempRect1.centerX();
	}

	int getVisibleCenterY(CardData data) {
		getVisibleRect(data.tempRect1, data);
		return data.tempRect1.centerY();
	}

	/**
	 * The test is half-open and uses the full card even when the next card covers part of it.
	 */
	public boolean isBelong(int x, int y, CardData data) {
		return (xPos <= x) && (x < xPos + data.width) && (yPos <= y) && (y < yPos + data.height);
	}

	/**
	 * Gives the area where this card's visible strip meets another card's full rectangle. A card
	 * that is not drawn, or one that does not touch, gives 0. For a 100 by 30 strip and a card
	 * shifted 50 to the right, the result is 50 × 30 = 1500.
	 */
	int getOverlapping(Card card, CardData data) {
		if (nextOffset == -1)
			return 0;
		getVisibleRect(data.tempRect1, data);
		data.tempRect2.set(card.xPos, card.yPos, card.xPos + data.width, card.yPos + data.height);
		if (!data.tempRect1.intersect(data.tempRect2))
			return 0;
		return data.tempRect1.width() * data.tempRect1.height();
	}
}
