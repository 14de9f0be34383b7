/*
 * Shows one PopupContent at a time as a balloon over a dimmed, full-size overlay, and passes
 * drawing and touches to it. show() sets the content and calls resize(), which sizes the content,
 * chooses a position beside its anchor (or the center) and builds the outline path; onDraw then
 * fills and strokes that path, draws the optional title and close cross, and lets the content draw
 * below the title. ACTION_DOWN decides whether later move, up and cancel events go to the content.
 * Hiding fades out, and the content is cleared only when the fade ends.
 */
package com.telsafen.android.ui.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.BaseView;

public class PopupLayer extends BaseView {

    /**
     * Fade-in and fade-out length in milliseconds.
     */
    private static final int ANIMATION_DURATION = 100;

    /**
     * Popup box in layer coordinates, set by resize(); drawing, the outline path and touch hit
     * tests all use it.
     */
    private final Rect mContentRect = new Rect();
    /**
     * mTitleHeight is 0 when there is no title, so the content offsets below it need no special
     * case.
     */
    private int mTitleBaseline, mTitleHeight;
    private PopupContent mContent;
    /**
     * True when the popup is centered without a callout; both path builders then skip every
     * callout branch.
     */
    private boolean mCenter = true;

    private final AlphaAnimation mShowAnimation = new AlphaAnimation(0f, 1f);
    private final AlphaAnimation mHideAnimation = new AlphaAnimation(1f, 0f);

    /**
     * Preview mode ignores touches and the back key and shows without fading; mCapture records
     * whether the content accepted the last ACTION_DOWN.
     */
    private boolean mPreviewMode = false, mCapture;

    public PopupLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PopupLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PopupLayer(Context context) {
        super(context);
        init();
    }

    private void init() {
        mShowAnimation.setDuration(ANIMATION_DURATION);
        mHideAnimation.setDuration(ANIMATION_DURATION);

        mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the content only here keeps the popup drawn and touchable for the whole
                // fade.
                mContent = null;
                setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });

        // Stays invisible until show() gives it content.
        setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // resize() returns false when there is no content or a zero size, so only a real relayout
        // redraws.
        if (resize(width, height))
            invalidate();
    }

    private void makePath(int anchorX, int anchorY) {
        float round = getRound(),
                borderWidth = getBorderWidth() / 2f;

        // Insets by half the border so the stroke, which is centered on the path, stays inside
        // mContentRect; a 4 px border gives a 2 px inset.
        makePath(mContentRect.left + borderWidth, mContentRect.top + borderWidth,
                mContentRect.right - borderWidth, mContentRect.bottom - borderWidth,
                anchorX, anchorY, round, getCalloutSize(), mPath);
    }

    /**
     * Traces clockwise from the top-left corner, where each corner is an arc in a box twice the
     * radius wide. On the edge that the anchor lies beyond, a triangle with a base of `callout`
     * and its tip at the anchor is inserted into that edge.
     */
    private void makePath(float left, float top, float right, float bottom,
                          int anchorX, int anchorY, float round, int callout, Path path) {
        // A radius under one pixel uses straight corners.
        if (round < 1f) {
            makePathWithoutRadius(left, top, right, bottom, anchorX, anchorY, callout, path);
            return;
        }

        round *= 2f;

        path.reset();

        mRectF.set(left, top, left + round, top + round);
        path.arcTo(mRectF, 180f, 90f);

        float pos = 0f;

        // Anchor above: the base starts at anchorX - callout / 2, so anchorX 200 and callout 20
        // give a base from 190 to 210 with the tip at (200, anchorY).
        if (!mCenter && anchorY < top) {
            pos = anchorX - callout / 2;
            // The straight piece is added only when the base starts past the corner arc; otherwise
            // the arc's end joins the tip directly.
            if (pos > (left + round / 2f))
                path.lineTo(pos, top);
            path.lineTo(anchorX, anchorY);
            path.lineTo(pos + callout, top);
        }

        // When the base's right end reaches into the top-right corner, that corner shrinks to an
        // arc sized to the remaining gap, or becomes a straight line. With right 300 and the base
        // ending at 295, the arc box is 10 wide.
        if (!mCenter && anchorY < top && pos + callout > right - round / 2f) {
            if (pos + callout < right) {
                float d = (right - pos - callout) * 2f;
                mRectF.set(right - d, top, right, top + d);
                path.arcTo(mRectF, 270f, 90f);
            } else if (pos + callout != right)
                path.lineTo(right, top);
        } else {
            mRectF.set(right - round, top, right, top + round);
            path.arcTo(mRectF, 270f, 90f);
        }

        // Anchor to the right: the base runs downward, centered on anchorY.
        if (!mCenter && anchorX > right) {
            pos = anchorY - callout / 2;
            if (pos > (top + round / 2f))
                path.lineTo(right, pos);
            path.lineTo(anchorX, anchorY);
            path.lineTo(right, pos + callout);
        }

        mRectF.set(right - round, bottom - round, right, bottom);
        path.arcTo(mRectF, 0f, 90f);

        // The bottom edge is traced right to left, so the base starts at anchorX + callout / 2.
        if (!mCenter && anchorY > bottom) {
            pos = anchorX + callout / 2;
            if (pos < (right - round / 2f))
                path.lineTo(pos, bottom);
            path.lineTo(anchorX, anchorY);
            path.lineTo(pos - callout, bottom);
        }

        mRectF.set(left, bottom - round, left + round, bottom);
        path.arcTo(mRectF, 90f, 90f);

        // The left edge is traced upward, so the base starts below the anchor.
        if (!mCenter && anchorX < left) {
            pos = anchorY + callout / 2;
            if (pos < (bottom - round / 2f))
                path.lineTo(left, pos);
            path.lineTo(anchorX, anchorY);
            path.lineTo(left, pos - callout);
        }
        path.close();
    }

    /**
     * The same clockwise outline and callout rules as the rounded version, with straight lines at
     * the corners.
     */
    private void makePathWithoutRadius(float left, float top, float right, float bottom,
                                       int anchorX, int anchorY, int callout, Path path) {
        path.reset();

        float pos;
        if (!mCenter && anchorY < top) {
            pos = anchorX - callout / 2;
            if (pos > left)
                path.lineTo(pos, top);
            path.lineTo(anchorX, anchorY);
            path.lineTo(pos + callout, top);
        }
        path.lineTo(right, top);

        if (!mCenter && anchorX > right) {
            pos = anchorY - callout / 2;
            if (pos > top)
                path.lineTo(right, pos);
            path.lineTo(anchorX, anchorY);
            path.lineTo(right, pos + callout);
        }
        path.lineTo(right, bottom);

        if (!mCenter && anchorY > bottom) {
            pos = anchorX + callout / 2;
            if (pos < right)
                path.lineTo(pos, bottom);
            path.lineTo(anchorX, anchorY);
            path.lineTo(pos - callout, bottom);
        }
        path.lineTo(left, bottom);

        if (!mCenter && anchorX < left) {
            pos = anchorY + callout / 2;
            if (pos < bottom)
                path.lineTo(left, pos);
            path.lineTo(anchorX, anchorY);
            path.lineTo(left, pos - callout);
        }
        path.close();
    }

    private final Paint mPaint = new Paint();
    private final RectF mRectF = new RectF();
    private final Path mPath = new Path();

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn without content or while hidden.
        if (mContent == null || getVisibility() != View.VISIBLE)
            return;

        // semi-transparent black over the whole layer
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0x80000000);
        mPaint.setStyle(Paint.Style.FILL);

        mRectF.set(0, 0, getWidth(), getHeight());
        canvas.drawRect(mRectF, mPaint);

        // Single-side insets: the full padding, or only the border width when the content wants no
        // vertical padding; resize() uses twice these values.
        int paddings = getContentPadding(),
                vPaddings = mContent.hasVerticalPadding() ? paddings : (int) getBorderWidth();
        float border = getBorderWidth();

        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Theme.POPUP_COLOR.getColor());
        mPaint.setStyle(Paint.Style.FILL);
        // Set before the fill so that the later stroke pass draws the border at this width.
        mPaint.setStrokeWidth(border);

        canvas.drawPath(mPath, mPaint);

        mPaint.setColor(Theme.POPUP_BORDER_COLOR.getColor());
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(mPath, mPaint);

        String title = mContent.getTitle();
        if (title != null) {
            makeTitlePaint();

            // A quarter of the title height is the side margin, and the cross is half the title
            // height: a height of 40 gives a margin of 10, a cross of 20, and leaves the rect
            // width minus 40 for text.
            int side = mTitleHeight / 4;
            int crossSize = mContent.isCancelable() ? mTitleHeight - side * 2 : 0;
            int width = mContentRect.width() - crossSize - side * 2;
            // Removes characters until the prefix fits the width minus the width of the ellipsis,
            // drops a trailing space, then appends the ellipsis.
            if (mPaint.measureText(title) > width) {
                int len = (int) (width - mPaint.measureText("…"));
                int n = title.length() - 1;
                while ((n > 1) && mPaint.measureText(title, 0, n) > len)
                    n--;

                if (title.charAt(n - 1) == ' ')
                    n--;

                title = title.substring(0, n) + "…";
            }

            boolean isRTL = Utils.isRTL(getContext());

            // In RTL the title is right-aligned and the cross moves to the left end.
            int x = isRTL ? mContentRect.right - side - (int) mPaint.measureText(title) : mContentRect.left + side;

            canvas.drawText(title, x, mContentRect.top + mTitleBaseline, mPaint);

            // Draws the cross as two diagonals of a crossSize square at the end opposite the title
            // start.
            if (mContent.isCancelable()) {
                mPaint.setStrokeWidth(2f * getScale());
                x = isRTL ? mContentRect.left + side : mContentRect.right - crossSize - side;
                float y = mContentRect.top + side;
                canvas.drawLine(x, y, x + crossSize, y + crossSize, mPaint);
                canvas.drawLine(x + crossSize, y, x, y + crossSize, mPaint);
            }

            // Separator under the title; the 0.5 offset puts the 1 px line on a pixel center.
            mPaint.setStrokeWidth(1f);
            canvas.drawLine(mContentRect.left + side, mContentRect.top + mTitleHeight + 0.5f,
                    mContentRect.right - side, mContentRect.top + mTitleHeight + 0.5f, mPaint);
        }

        // The content origin sits inside the padding and below the title.
        mContent.draw(canvas, mContentRect.left + paddings,
                mContentRect.top + vPaddings + mTitleHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are not consumed without content or in preview mode.
        if ((mContent == null) || mPreviewMode)
            return false;

        int x = (int) event.getX(),
                y = (int) event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mContentRect.contains(x, y)) {
                boolean isRTL = Utils.isRTL(getContext());
                // The close hit zone is a square of mTitleHeight at the title's far end, larger
                // than the drawn cross.
                int left = isRTL ? mContentRect.left : mContentRect.right  - mTitleHeight;
                if ((mTitleHeight > 0) && mContent.isCancelable()) {
                    if ((x >= left) && (x < left + mTitleHeight) &&
                            (y >= mContentRect.top) && (y < mContentRect.top + mTitleHeight)) {
                        // onCancel() returning true means the content dealt with the cancel
                        // itself, so the layer stays.
                        if (!mContent.onCancel())
                            hide(mContent, true);
                        return true;
                    }
                }
                // Content receives coordinates relative to the rect's left edge and to the line
                // under the title.
                x -= mContentRect.left;
                y -= mContentRect.top + mTitleHeight;
                mCapture = mContent.touchDown(x, y);
            } else if (mContent.outsideTouchDown(x, y)) {
                mCapture = false;
            } else {
                if (mContent.isCancelable()) {
                    if (!mContent.onCancel())
                        hide(mContent, true);
                }
            }
            // Every ACTION_DOWN is consumed while content is shown, so views below never see it.
            return true;
        } else if (mCapture) {
            x -= mContentRect.left;
            y -= mContentRect.top + mTitleHeight;
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    mContent.touchUp(x, y);
                    mCapture = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    mContent.touchMove(x, y);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    mContent.touchCancel();
                    mCapture = false;
                    return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Null clears the content without changing visibility, and onDraw then draws nothing. resize()
     * runs before the view becomes visible so the first frame has its rect and path; if the layer
     * has no size yet, onSizeChanged does the layout later.
     */
    public void show(PopupContent content) {
        mContent = content;

        if (mContent != null) {
            resize(getWidth(), getHeight());
            setVisibility(View.VISIBLE);
            if (!mPreviewMode) {
                setAnimation(mShowAnimation);
                mShowAnimation.start();
            }
        }
    }

    public void hide(PopupContent content, boolean animation) {
        // Ignores requests for content that is no longer shown, so an old popup cannot close a
        // newer one.
        if (mContent == content) {
            if (animation) {
                setAnimation(mHideAnimation);
                mHideAnimation.start();
            } else {
                setVisibility(View.INVISIBLE);
                mContent = null;
            }
        }
    }

    /**
     * Shared by resize() and onDraw so the measured title matches the drawn title.
     */
    private void makeTitlePaint() {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(18f * getScale());
        mPaint.setTypeface(Typeface.DEFAULT);
        mPaint.setColor(Theme.POPUP_TEXT_COLOR.getColor());
    }

    private boolean resize(int layerWidth, int layerHeight) {

        if ((mContent == null) || (layerWidth <= 0) || (layerHeight <= 0))
            return false;


        // Both-side totals, matching the single-side offsets in onDraw.
        int paddings = getContentPadding() * 2,
                vPaddings = mContent.hasVerticalPadding() ? paddings : (int) (getBorderWidth() * 2);
        String title = mContent.getTitle();
        int titleWidth = 0;
        mTitleHeight = 0;

        if (title != null) {
            makeTitlePaint();

            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // Ascent is negative, so height = descent + 2·|ascent| and baseline = height/4 +
            // |ascent|; ascent -16 and descent 4 give a height of 36 and a baseline of 25.
            mTitleHeight = (int) (fm.descent - fm.ascent * 2f);
            mTitleBaseline = (int) (mTitleHeight / 4 - fm.ascent);
            // Text plus two quarter-height margins, plus a title-height square for the close zone
            // when cancelable, capped at the layer width.
            titleWidth = (int) mPaint.measureText(title) + mTitleHeight / 2;
            if (mContent.isCancelable())
                titleWidth += mTitleHeight;

            if (titleWidth > layerWidth)
                titleWidth = layerWidth;
        }

        // The title width becomes the content's minimum width; the layer, less paddings and title,
        // sets the maximums.
        mContent.resize(titleWidth - paddings, layerWidth - paddings, layerHeight - vPaddings - mTitleHeight);

        int width = Math.max(titleWidth, mContent.getWidth() + paddings);
        int height = mContent.getHeight() + mTitleHeight + vPaddings;
        int callout = getCalloutSize(),
                x = mContent.getAnchorX(),
                y = mContent.getAnchorY(),
                pref = mContent.getPreferredCallout(),
                right = layerWidth - x, bottom = layerHeight - y;
        int posX = Integer.MAX_VALUE, posY = Integer.MAX_VALUE;
        // Centered with no callout when there is no anchor (negative coordinates), when NO_CALLOUT
        // is requested, or when the popup plus callout fits on none of the four sides of the
        // anchor.
        if ((x < 0) || (y < 0) || (pref == PopupContent.NO_CALLOUT) ||
                ((x - callout < width) && (right - callout < width) &&
                (y - callout < height) && (bottom - callout < height))) {
            mCenter = true;
            posX = (layerWidth - width) / 2;
            posY = (layerHeight - height) / 2;
        } else {
            mCenter = false;

            // LEFT_CALLOUT puts the popup right of the anchor with the callout pointing left, and
            // RIGHT_CALLOUT the reverse. If it does not fit, posX keeps Integer.MAX_VALUE as its
            // unplaced marker.
            if ((pref == PopupContent.LEFT_CALLOUT) && (right - callout >= width))
                posX = x + callout;
            else if ((pref == PopupContent.RIGHT_CALLOUT) && (x - width >= callout))
                posX = x - width - callout;

            // TOP, ANY, or a side preference that failed sideways first tries below the anchor.
            // BOTTOM and those fallbacks then try above, so TOP never goes above and BOTTOM never
            // goes below.
            if (((pref == PopupContent.TOP_CALLOUT) || (pref == PopupContent.ANY_CALLOUT) ||
                    ((pref == PopupContent.LEFT_CALLOUT) && (posX == Integer.MAX_VALUE)) ||
                    ((pref == PopupContent.RIGHT_CALLOUT) && (posX == Integer.MAX_VALUE))) &&
                    ((bottom - callout >= height))) {
                posY = y + callout;
            } else if ((pref == PopupContent.BOTTOM_CALLOUT) || (pref == PopupContent.ANY_CALLOUT)
                    || ((pref == PopupContent.LEFT_CALLOUT) && (posX == Integer.MAX_VALUE))
                    || ((pref == PopupContent.RIGHT_CALLOUT) && (posX == Integer.MAX_VALUE))) {
                if ((y - callout >= height))
                    posY = y - height - callout;
            }

            // TOP, BOTTOM or ANY that fit neither above nor below fall back to the side, with the
            // right side tried first.
            if ((posY == Integer.MAX_VALUE) && ((pref == PopupContent.TOP_CALLOUT) ||
                    (pref == PopupContent.BOTTOM_CALLOUT) || (pref == PopupContent.ANY_CALLOUT))) {
                if ((right - callout >= width))
                    posX = x + callout;
                else if ((x - width >= callout))
                    posX = x - width - callout;
            }

            // Neither axis placed means center. One placed axis centers the other on the anchor,
            // clamped to the layer: anchorX 50 and width 200 give -50, clamped to 0.
            if (posX == Integer.MAX_VALUE) {
                if (posY == Integer.MAX_VALUE) {
                    mCenter = true;
                    posX = (layerWidth - width) / 2;
                    posY = (layerHeight - height) / 2;
                } else {
                    posX = x - width / 2;
                    if (posX < 0)
                        posX = 0;
                    else if (posX + width > layerWidth)
                        posX = layerWidth - width;
                }
            }

            if (posY == Integer.MAX_VALUE) {
                posY = y - height / 2;
                if (posY < 0)
                    posY = 0;
                else if (posY + height > layerHeight)
                    posY = layerHeight - height;
            }
        }

        // The rect must be set before makePath, which reads it and puts the callout tip at the
        // anchor.
        mContentRect.set(posX, posY, posX + width, posY + height);

        makePath(x, y);

        return true;
    }

    public int getContentPadding() {
        // Includes the border so content clears the stroke; all sizes scale with getScale().
        return (int) ((Theme.POPUP_PADDING.getSize() + Theme.POPUP_BORDER.getSize()) * getScale());
    }

    public int getCalloutSize() {
        return (int) (Theme.POPUP_CALLOUT.getSize() * getScale());
    }

    public float getRound() {
        return Theme.POPUP_RADIUS.getSize() * getScale();
    }

    public float getBorderWidth() {
        return Theme.POPUP_BORDER.getSize() * getScale();
    }

    /**
     * Consumes the back key whenever content is shown outside preview mode, even when it cannot be
     * cancelled.
     */
    public boolean onBackKey() {
        if ((mContent == null) || mPreviewMode)
            return false;

        if (mContent.isCancelable() && !mContent.onCancel())
            hide(mContent, true);

        return true;
    }

    /**
     * For content whose size or data changed while shown, such as a pile switch; recomputes layout
     * and path, then redraws.
     */
    public void updateContent() {
        resize(getWidth(), getHeight());
        invalidate();
    }

    public PopupContent getContent() {
        return mContent;
    }

    public void setPreviewMode() {
        mPreviewMode = true;
    }
}
