/*
 * Derives card geometry for one card size and draws card faces and empty slots from it. The
 * constructor fits a 2:3 card into a share of the available area, then derives the corner radius,
 * border, text offsets, rank text metrics and the offsets where the picture area starts. It also
 * raises the height so the picture area fits. Suit and picture bitmaps live in images and the back
 * in backImage: loadImages releases old images and rebuilds the back, and updateCardBack recycles
 * the previous back first. The draw methods take a card's left/top, position rank text, suit
 * bitmaps or pip grids relative to it, and share one Paint that each of them resets.
 */
package com.telsafen.android.cards;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.telsafen.android.settings.IntKey;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.GameActivity;

final public class CardData {
    /**
     * Pip layout kinds. SCHEME_3 places suit3hImage on rows 0 to 4 in quarter steps, SCHEME_4
     * places suit4hImage on rows 0 to 6 in sixth steps, and ACE draws one suit image.
     */
    private static final int PICTURE_SCHEME_3 = 0;
    private static final int PICTURE_SCHEME_4 = 1;
    private static final int PICTURE_SCHEME_ACE = 2;

    /**
     * Indexed by rank minus one: the ace and J, Q, K use ACE (used for faces only when no picture
     * bitmap exists), 2 to 8 use SCHEME_3, and 9 and 10 use SCHEME_4.
     */
    private static final int[] PICTURE_SCHEME = {
        PICTURE_SCHEME_ACE,
        PICTURE_SCHEME_3, PICTURE_SCHEME_3, PICTURE_SCHEME_3, PICTURE_SCHEME_3,
        PICTURE_SCHEME_3, PICTURE_SCHEME_3, PICTURE_SCHEME_3,
        PICTURE_SCHEME_4, PICTURE_SCHEME_4, PICTURE_SCHEME_ACE,
        PICTURE_SCHEME_ACE, PICTURE_SCHEME_ACE
    };

    // Suit positions per rank: high nibble is the column, low nibble the row
    private final static int[][] PICTURE_DATA = {
        {0}, //A
        {16, 20}, //2
        {16, 18, 20}, //3
        {0, 4, 32, 36}, //4
        {0, 4, 32, 36, 18}, //5
        {0, 2, 4, 32, 34, 36}, //6
        {0, 2, 4, 32, 34, 36, 17}, //7
        {0, 2, 4, 32, 34, 36, 17, 19}, //8
        {0, 2, 4, 6, 32, 34, 36, 38, 19}, //9
        {0, 2, 4, 6, 32, 34, 36, 38, 17, 21}, //10
        {0}, //J
        {0}, //Q
        {0} //K
    };

    /**
     * Reference width for scaling. At w = 60, angle = 60*4*8/480 = 4 and a text offset of
     * 60*2*8/480 = 2.
     */
    private final static int BASE_DIMENSION = 480;
    private final static int BASE_ANGLE = 4;
    private final static int BASE_TEXT_OFFSET = 2;

    public final static int MIN_CARD_RANK_SIZE = 15;

    public final GameActivity activity;

    public final int width, height;
    /**
     * Width and height of the top-left rank area; yOffset is where the picture area starts.
     */
    public final int xOffset, yOffset;
    public final int border;
    public final int baseColor, highlightColor;
    public final int angle;

    /**
     * Null when suit images were not requested or supplied; the face-drawing methods then draw
     * nothing.
     */
    public CardDataImages images;

    /**
     * Built by updateCardBack; null if CardBack.createBitmap failed.
     */
    public Bitmap backImage = null;

    private int backType = CardBack.TILE;
    private int backNumber = 0;

    final CardRankData rank;
    final int yTextOffset;
    private final int textOffset;

    public final Rect tempRect1 = new Rect();
    public final Rect tempRect2 = new Rect();

    public final RectF tempRectF = new RectF();

    /**
     * Shared by all draw methods and reset before each use.
     */
    private final Paint paint = new Paint();

    /**
     * The card is maxWidth/minWidth wide and 1.5 times that tall, unless that height exceeds
     * maxHeight/minHeight, in which case the height is capped and the width becomes two thirds of
     * it. For example, 1080x1920 with 8 and 5 gives w 135, h 202, angle 9, border 2 and textOffset
     * 4.
     */
    public CardData(GameActivity activity, int maxWidth, int maxHeight, int minWidth, int minHeight, boolean needSuitImages) {
        this.activity = activity;

        final Settings settings = activity.settings;

        int w = maxWidth / minWidth;
        int h = w * 3 / 2;
        int hh = maxHeight / minHeight;

        if (h > hh) {
            h = hh;
            w = h * 2 / 3;
        }

        angle = w * BASE_ANGLE * 8 / BASE_DIMENSION;

        // A thicker border is used from 60 pixels of width upward.
        border = (8 * w >= BASE_DIMENSION) ? BASE_TEXT_OFFSET : 1;

        if (w <= 30) textOffset = yTextOffset = 1;
        else if (w <= 40) {
            yTextOffset = BASE_TEXT_OFFSET;
            textOffset = 1;
        } else textOffset = yTextOffset = w * BASE_TEXT_OFFSET * 8 / BASE_DIMENSION;

        // The rank text size is a settings percentage of the card height, and its width is limited
        // to under half the card.
        final int textSize = activity.settings.getCardRankSize() * h / 100;
        rank = new CardRankData(activity, textSize, w / 2 - textOffset - border - 1);

        xOffset = rank.width + textOffset * 2 + border;

        // One yTextOffset is added if the rank's bottom metric exceeds it, otherwise two.
        yOffset = rank.height + border + ((rank.bottom > yTextOffset) ? yTextOffset : 2 * yTextOffset);

        width = w;
        // The height is raised if needed so a picture area of width*11/13 fits below the corner.
        height = Math.max(h, width * 11 / 13 + yOffset + border);

        // Without suit images, no bitmaps are made here and only the back settings are recorded.
        if (needSuitImages) loadImages(null);
        else {
            backType = settings.get(EnumKey.CARDBACK_TYPE);
            backNumber = settings.get(IntKey.CARD_BACK);
        }

        if (settings.get(Flag.CUSTOM_CARD_COLORS)) {
            baseColor = settings.get(ColorKey.CARD_BACKGROUND);
            highlightColor = settings.get(ColorKey.CARD_HIGHLIGHT);
        } else {
            baseColor = Theme.CARDS_COLOR.getColor();
            highlightColor = Theme.CARDS_HIGHLIGHT.getColor();
        }

    }

    public CardData(GameActivity activity, boolean needSuitImages) {
        // Sizes cards to the display, divided into 8 columns and 5 rows.
        this(activity, Utils.getDisplayWidth(activity), Utils.getDisplayHeight(activity), 8, 5, needSuitImages);
    }

    public CardData(GameActivity activity, CardDataImages cardsImages) {
        this(activity, false);
        // images is still null here, so loadImages recycles nothing before adopting cardsImages.
        loadImages(cardsImages);
    }

    private void loadImages(CardDataImages cardsImages) {
        release();
        images = (cardsImages == null) ? new CardDataImages(this) : cardsImages;
        updateCardBack();
    }

    public void release() {
        if (images != null) {
            images.recycle();
            images = null;
        }
    }

    public void setSubstratePaint(Paint paint, int color) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    public void setBorderPaint(Paint paint) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        // Stroke width is border minus one, but at least 1.
        paint.setStrokeWidth((border > 1) ? (border - 1) : 1);
    }

    public void setBorder2Paint(Paint paint) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0xFFA0A0A0);
    }

    public static int getNormalWidth(Context context) {
        return Utils.getMinDisplaySide(context) / 8;
    }

    /**
     * CARDBACK_TYPE 1 selects the settings-based custom back; otherwise the built-in number is
     * read from settings into backNumber, overriding any value from setBackNumber.
     */
    private void updateCardBack() {
        final Settings settings = activity.settings;

        if (backImage != null) {
            backImage.recycle();
            backImage = null;
        }

        final CardBack backData;
        if ((backType = settings.get(EnumKey.CARDBACK_TYPE)) == 1) backData = new CardBack(activity);
        else backData = new CardBack(backNumber = settings.get(IntKey.CARD_BACK));

        backImage = backData.createBitmap(activity, this);
    }

    public void drawTopLeftRank(Canvas canvas, int left, int top, int rank, int colorIndex) {
        this.rank.drawRank(canvas, rank, colorIndex, left + textOffset + border, top + yTextOffset + border);
    }

    public void drawBottomRightRank(Canvas canvas, int right, int bottom, int rank, int colorIndex) {
        // Width and height are added to right and bottom, so callers pass the card's left and top
        // here.
        this.rank.drawRank(canvas, rank, colorIndex, right + width - this.rank.width - textOffset - border, bottom + height - this.rank.height - yTextOffset - border);
    }

    public void drawTopRightSuit(Canvas canvas, int right, int top, int colorIndex) {
        if (images == null) return;
        final Bitmap bitmap = images.suitImage[colorIndex];
        if (bitmap != null) {
            paint.reset();
            paint.setAntiAlias(true);
            canvas.drawBitmap(bitmap, right + width - border - textOffset - bitmap.getWidth(), top + border + yTextOffset, paint);
        }
    }

    public void drawBottomLeftSuit(Canvas canvas, int left, int bottom, int colorIndex) {
        if (images == null) return;
        final Bitmap bitmap = images.suitImage[colorIndex];
        if (bitmap != null) {
            paint.reset();
            paint.setAntiAlias(true);
            canvas.drawBitmap(bitmap, left + border + textOffset, bottom + height - border - yTextOffset - bitmap.getHeight(), paint);
        }
    }

    /**
     * rank is 1-based. A picture bitmap, when present, is drawn bottom-centred; otherwise the
     * rank's scheme and positions from PICTURE_DATA are drawn.
     */
    public void drawPicture(Canvas canvas, int left, int top, int colorIndex, int rank) {
        if (images == null) return;

        rank--;
        final Bitmap bitmap = images.pictureImage[colorIndex][rank];
        paint.reset();
        paint.setAntiAlias(true);
        Bitmap suitBitmap;

        if (bitmap != null)
            canvas.drawBitmap(bitmap, left + (width - bitmap.getWidth()) / 2, top + height - border - bitmap.getHeight(), paint);
        else {
            final int[] data = PICTURE_DATA[rank];
            final int dataSize = data.length;

            switch (PICTURE_SCHEME[rank]) {
                case PICTURE_SCHEME_ACE:
                    suitBitmap = images.suitImage[colorIndex];
                    if (suitBitmap != null) {
                        // A single suit is placed a third of the way down the area below yOffset.
                        final int y = (height - yOffset - suitBitmap.getHeight()) / 3 + yOffset;
                        canvas.drawBitmap(suitBitmap, left + (width - suitBitmap.getWidth()) / 2, top + y, paint);
                    }
                    break;
                case PICTURE_SCHEME_3:
                    suitBitmap = images.suit3hImage[colorIndex];
                    if (suitBitmap != null) {
                        final int suitWidth = suitBitmap.getWidth();
                        final int suitHeight = suitBitmap.getHeight();

                        final int leftPos = left + (width - suitWidth) / 2;
                        final int bottomPos = top + height - border - yTextOffset - suitHeight;
                        // Free height is split into four steps, so row 0 is four steps above the
                        // bottom and row 4 sits at the bottom.
                        final int yDelta = (height - yOffset - border - yTextOffset - suitHeight) / 4;

                        for (int k = 0; k < dataSize; k++) {
                            final int position = data[k];
                            // Example: 18 is column 1, row 2, so x = 0 (centred) and y = 2 steps
                            // up. Column 0 shifts one suit width left and column 2 one to the
                            // right.
                            final int x = (position >> 4) - 1;
                            final int y = 4 - (position & 0xF);
                            canvas.drawBitmap(suitBitmap, leftPos + x * suitWidth, bottomPos - y * yDelta, paint);
                        }
                    }
                    break;
                case PICTURE_SCHEME_4:
                    suitBitmap = images.suit4hImage[colorIndex];
                    if (suitBitmap != null) {
                        final int suitWidth = suitBitmap.getWidth();
                        final int suitHeight = suitBitmap.getHeight();

                        final int leftPos = left + (width - suitWidth) / 2;
                        final int bottomPos = top + height - border - yTextOffset - suitHeight;
                        // Same decoding with six steps; in SCHEME_4 columns are also spaced by
                        // textOffset.
                        final int yDelta = (height - yOffset - border - yTextOffset - suitHeight) / 6;

                        for (int k = 0; k < dataSize; k++) {
                            final int position = data[k];
                            final int x = (position >> 4) - 1;
                            final int y = 6 - (position & 0xF);
                            canvas.drawBitmap(suitBitmap, leftPos + x * (suitWidth + textOffset), bottomPos - y * yDelta, paint);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Outlines an empty pile, inset by half the border so the stroke stays inside the card. It
     * uses borderImage as a shader when present. Ranks 1 to 13 draw that rank with colour index 4,
     * rank 0 a joker, and other values only the outline.
     */
    public void drawEmpty(Canvas canvas, int left, int top, int rank) {
        final float radius = getBorderRadius();
        final float delta = border / 2.0f;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        if (images != null && images.borderImage != null) paint.setShader(new BitmapShader(images.borderImage, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        paint.setStrokeWidth(border);

        tempRectF.set(left + delta, top + delta, width + left - delta, height + top - delta);
        canvas.drawRoundRect(tempRectF, radius, radius, paint);

        if ((rank >= 1) && (rank <= 13)) drawTopLeftRank(canvas, left, top, rank, 4);
        else if (rank == 0) {
            final int x = left + border + textOffset;
            final int y = top + border + yTextOffset;
            this.rank.drawJoker(canvas, x, y);
        }
    }

    public int getBackNumber() {
        return backNumber;
    }

    public float getBorderRadius() {
        // The corner radius is twice angle; for example, angle 9 gives 18.
        return 2 * angle;
    }

    int getBorderWidth() {
        return border;
    }

    /**
     * Only stores the value; it does not rebuild backImage.
     */
    public void setBackNumber(int back) {
        backNumber = back;
    }
}
