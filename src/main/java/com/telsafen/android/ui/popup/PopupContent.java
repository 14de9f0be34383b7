package com.telsafen.android.ui.popup;

import android.graphics.Canvas;

import com.telsafen.android.ui.GameActivity;

/**
 * The base class of all pop-up dialogs
 */
public abstract class PopupContent {

    static final int NO_CALLOUT = -1;
    static final int ANY_CALLOUT = 0;
    static final int LEFT_CALLOUT = 1;
    static final int RIGHT_CALLOUT = 2;
    static final int TOP_CALLOUT = 3;
    static final int BOTTOM_CALLOUT = 4;

    int anchorX = -1;
    int anchorY = -1;
    int callout;
    int height;
    int width;

    private String title;

    protected final GameActivity activity;
    final float scale;

    PopupContent(GameActivity activity) {
        this.activity = activity;
        this.scale = activity.getScale();
    }

    PopupContent(GameActivity activity, int title_id) {
        this(activity);

        title = activity.getString(title_id);

    }

    public void setTitle(int title_id) {
        title = activity.getString(title_id);
    }

    /**
     * @return true if the content has vertical padding
     */
    public boolean hasVerticalPadding() {
        return true;
    }

    /**
     * Resize content
     *
     * @param minWidth  min width in pixel
     * @param maxWidth  max width in pixel
     * @param maxHeight max height in pixel
     */
    public abstract void resize(int minWidth, int maxWidth, int maxHeight);

    /**
     * Draw content
     *
     * @param canvas the canvas to draw on
     * @param x      left bound in pixel
     * @param y      top bound in pixel
     */
    public abstract void draw(Canvas canvas, int x, int y);

    /**
     * Mark content as cancelable.
     *
     * @return true if the popup can be canceled
     */
    boolean isCancelable() {
        return true;
    }

    /**
     * Notify that the popup will be canceled
     */
    boolean onCancel() {
        return false;
    }

    /**
     * Notify that user begin touch screen
     *
     * @param x the X coordinate of the touch point in pixel
     * @param y the Y coordinate of the touch point in pixel
     * @return true if the touch event is consumed
     */
    public boolean touchDown(int x, int y) {
        return false;
    }

    /**
     * Notify that user end touch screen
     *
     * @param x the X coordinate of the touch point in pixel
     * @param y the Y coordinate of the touch point in pixel
     */
    public void touchUp(int x, int y) {
    }

    /**
     * Notify that user moves his finger along the screen
     *
     * @param x the x-coordinate of the move touch point
     * @param y the y-coordinate of the move touch point
     */
    public void touchMove(int x, int y) {
    }

    /**
     * Notify that touch action was canceled
     */
    public void touchCancel() {
    }

    /**
     * Notify that user begin touch screen outside of popup content
     *
     * @param x the X coordinate of the touch point in pixel
     * @param y the Y coordinate of the touch point in pixel
     * @return true if the touch event is consumed
     */
    public boolean outsideTouchDown(int x, int y) {
        return false;
    }

    /**
     * @return title of popup if it is set
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    int getAnchorX() {
        return anchorX;
    }

    int getAnchorY() {
        return anchorY;
    }

    int getPreferredCallout() {
        return callout;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
