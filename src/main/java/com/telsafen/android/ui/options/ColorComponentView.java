/*
 * Draws a horizontal slider for one channel of an ARGB color and lets the user drag it. init
 * selects the channel and the listener, and for alpha it also loads a tiled image that is drawn
 * under the bar. onSizeChanged and setColor build a gradient across the inset bar, and onDraw
 * paints that bar plus two arrow markers placed at the channel's value. A touch-down or move maps
 * x to 0–255, writes that channel into the color and notifies the listener. init should run before
 * the view is shown, since it sets the channel that indexes COMPONENT_SHIFT.
 */
package com.telsafen.android.ui.options;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.BaseView;

public class ColorComponentView extends BaseView {

    public static final int RED = 0;
    public static final int GREEN = 1;
    public static final int BLUE = 2;
    public static final int ALPHA = 3;

    /**
     * These are the bit offsets of each channel in an ARGB int, indexed by RED..ALPHA. For
     * example, GREEN (1) uses shift 8.
     */
    private static final int[] COMPONENT_SHIFT = {16, 8, 0, 24};

    /**
     * This inset is in unscaled units and is multiplied by getScale for both the bar margin and
     * the marker size.
     */
    private static final int PADDING = 6;

    interface OnColorListener {
        void onColorChanged(int color);
    }

    private final Paint paint = new Paint();
    private final Rect rect = new Rect();
    private final Path path = new Path();
    private int mType;
    private int mColor;
    private LinearGradient mGradient;
    private BitmapShader mBitmapShader;
    private OnColorListener mListener;

    public ColorComponentView(Context context) {
        super(context);
    }

    public ColorComponentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorComponentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(int type, int color, OnColorListener listener) {
        mType = type;
        mColor = color;

        mListener = listener;

        // Only the alpha bar gets a tiled image, drawn beneath the gradient so that transparency
        // shows.
        if (type == ALPHA) {
            Resources res = getContext().getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.image_sample);
            mBitmapShader = new BitmapShader(bitmap, TileMode.REPEAT, TileMode.REPEAT);
        } else
            mBitmapShader = null;
    }

    public void setColor(int color) {
        if (color != mColor) {
            mColor = color;
            // The red, green and blue gradients are fixed black-to-channel ramps. Only the alpha
            // gradient depends on the current color, so only alpha is rebuilt here.
            if (mType == ALPHA)
                updateGradient(getWidth());
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        updateGradient(width);
    }

    private void updateGradient(int width) {
        // Skipped until the view has a width. onSizeChanged builds the gradient once the view is
        // measured.
        if (width > 0) {
            int size = (int) (PADDING * getScale());

            int color0, color1;
            switch (mType) {
                case RED:
                    color0 = 0xFF000000;
                    color1 = 0xFFFF0000;
                    break;
                case GREEN:
                    color0 = 0xFF000000;
                    color1 = 0xFF00FF00;
                    break;
                case BLUE:
                    color0 = 0xFF000000;
                    color1 = 0xFF0000FF;
                    break;
                // For alpha, the ramp runs from a fully transparent copy of the current color to a
                // fully opaque copy.
                default:
                    color0 = 0x00FFFFFF & mColor;
                    color1 = 0xFF000000 | mColor;
                    break;
            }
            // The gradient spans the same inset as the rect drawn in onDraw.
            mGradient = new LinearGradient(size, 0, width - size, 0, color0, color1, TileMode.MIRROR);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float scale = getScale();

        int size = (int) (PADDING * scale);
        int height = getHeight();

        rect.top = size;
        rect.left = size;
        rect.right = getWidth() - size;
        rect.bottom = height - size;

        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL);

        // The tiled image is drawn first, so the semi-transparent gradient blends over it.
        if (mType == ALPHA && mBitmapShader != null) {
            paint.setShader(mBitmapShader);
            canvas.drawRect(rect, paint);
        }

        if (mGradient != null) {
            paint.setShader(mGradient);
            canvas.drawRect(rect, paint);
        }

        // Extracts this slider's channel value. For example, with mColor 0x80FF4020 and type BLUE
        // (shift 0), the value is 0x20 = 32.
        int component = ((mColor >> COMPONENT_SHIFT[mType]) & 0xFF);

        // The marker's position is proportional to value/256 across the bar. For example, on a 200
        // px bar a value of 128 puts it at size + 100.
        float x = size + (float) ((rect.right - rect.left) * component) / 256f;
        // Half the marker width, trimmed by half the stroke width set below.
        float dx = size - scale / 2;
        paint.setShader(null);

        paint.setStrokeWidth(scale);

        // The top marker hangs from the top edge and points down to a tip at 2*size.
        path.reset();
        path.moveTo(x - dx, scale);
        path.lineTo(x + dx, scale);
        path.lineTo(x + dx, size);
        path.lineTo(x, 2 * size);
        path.lineTo(x - dx, size);
        path.close();
        paint.setStyle(Style.FILL);
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(path, paint);
        paint.setStyle(Style.STROKE);
        paint.setColor(0xFF000000);
        canvas.drawPath(path, paint);

        // The bottom marker mirrors the top one and points up from the bottom edge.
        path.reset();
        path.moveTo(x - dx, height - 1 - scale);
        path.lineTo(x + dx, height - 1 - scale);
        path.lineTo(x + dx, rect.bottom);
        path.lineTo(x, height - 2 * size);
        path.lineTo(x - dx, rect.bottom);
        path.close();
        paint.setStyle(Style.FILL);
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(path, paint);
        paint.setStyle(Style.STROKE);
        paint.setColor(0xFF000000);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int size = (int) (PADDING * getScale());
                // This inverts the mapping in onDraw, then clamps the result to 0–255. For
                // example, with size 6 and width 268 the bar is 256 px wide, and x = 134 gives
                // (128 * 256) / 256 = 128.
                int component = (int) (event.getX() - size) * 256 / (getWidth() - 2 * size);
                if (component < 0)
                    component = 0;
                else if (component > 255)
                    component = 255;

                int old = mColor;
                int shift = COMPONENT_SHIFT[mType];

                // Clears only this channel's eight bits and inserts the new value, leaving the
                // other channels intact. For example, shift 8 clears 0x0000FF00.
                mColor = (mColor & ~(255 << shift)) | (component << shift);
                // The view redraws and notifies the listener only when the value actually changed.
                if (mColor != old) {
                    invalidate();
                    if (mListener != null)
                        mListener.onColorChanged(mColor);
                }
                break;
            default:
                return super.onTouchEvent(event);
        }
        // Down and move events are consumed, so the view keeps receiving moves during a drag.
        return true;
    }
}
