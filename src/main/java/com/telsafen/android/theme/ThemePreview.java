/*
 * Builds a small, non-interactive game screen for previewing a theme. It shows a background, a
 * title bar with a fixed timer, a horizontal toolbar, a popup layer with the toolbar menu open,
 * and six sample cards. init adds the child views, onLayout places them and recomputes the card
 * positions, and the inner BackgroundView paints the background, cards, a pack label, three empty
 * slots and arrows. Only setCardDataImages fills cardData and the cards, and updateCards reads
 * both whenever the view has a non-zero size, so that call is expected before the first real
 * layout.
 */
package com.telsafen.android.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.cards.CardDataImages;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.ArrowDrawer;
import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.PackLabelDrawer;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.BaseView;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.Title;
import com.telsafen.android.ui.Toolbar;
import com.telsafen.android.ui.popup.PopupLayer;
import com.telsafen.android.ui.popup.ToolbarMenuPreviewPopup;

public class ThemePreview extends ViewGroup {
    private PackLabelDrawer packLabelDrawer;
    private ArrowDrawer arrowDrawer;

    private final Background background = new Background();

    /**
     * Six sample cards, null until setCardDataImages runs; the drawing loop skips null entries.
     */
    private final Card[] cards = new Card[6];

    /**
     * Display scale from Utils.getScale; it sizes both drawers and the pack offset in updateCards.
     */
    private float scale = 1;

    private BackgroundView backgroundView;
    private Title title;
    private Toolbar toolbar;
    private PopupLayer popupLayer;

    private CardData cardData;

    public ThemePreview(Context context) {
        super(context);
        init(context);
    }

    public ThemePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ThemePreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The context must be a GameActivity, because it is cast for loading the background and for
     * the menu popup. Children are added as background, toolbar, title, popup layer, so each later
     * child draws over the earlier ones.
     */
    private void init(Context context) {
        scale = Utils.getScale(context);
        packLabelDrawer = new PackLabelDrawer(scale);
        arrowDrawer = new ArrowDrawer(scale);

        background.load((GameActivity)context);

        backgroundView = new BackgroundView(context);
        addView(backgroundView);

        toolbar = new Toolbar(context);
        toolbar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        toolbar.setToolbarButtons(new Command[][]{{Command.UNDO, Command.REDO, Command.GAME_MENU}});
        toolbar.setVertical(false);
        toolbar.setPreviewMode(true);
        addView(toolbar);

        title = new Title(context);
        title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        title.setTimer(86, "[ " + Utils.intToString(0) + " ]");
        title.setTitle(R.string.editor_game_name);
        addView(title);

        popupLayer = new PopupLayer(context);
        popupLayer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        popupLayer.setPreviewMode();
        addView(popupLayer);

        // The menu popup is shown at once, so the preview opens with the toolbar menu visible
        // until hidePopupLayer hides the layer.
        ToolbarMenuPreviewPopup menuPopup = new ToolbarMenuPreviewPopup((GameActivity)context, toolbar, popupLayer);
        popupLayer.show(menuPopup);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The toolbar is pinned to the bottom at its horizontal height and the title to the top at
        // its minimum height; the background and popup layer fill the whole view.
        int width = r - l, height = b - t;
        backgroundView.layout(0, 0, width, height);
        toolbar.layout(0, height - toolbar.getHorizontalHeight(), width, height);
        title.layout(0, 0, width, title.getMinHeight());
        popupLayer.layout(0, 0, width, height);
        // Card positions depend on the view size, so they are recomputed on every layout.
        updateCards(width, height);
    }

    public void hidePopupLayer() {
        popupLayer.setVisibility(INVISIBLE);
    }

    public void hideTitle() {
        title.setVisibility(INVISIBLE);
    }

    public void hideToolbar() {
        toolbar.setVisibility(INVISIBLE);
    }

    /**
     * Does nothing unless the context is a GameActivity. The first two cards are face down and
     * stacked as a pack, the next three are face up in a row with the last one marked, and the
     * sixth is face up on its own.
     */
    public void setCardDataImages(CardDataImages data) {
        Context context = getContext();
        if (context instanceof GameActivity) {
            GameActivity activity = (GameActivity)context;
            cardData = new CardData(activity, data);
            cards[0] = new Card(1, 0);
            cards[0].isOpened = false;
            cards[0].nextOffset = 0;

            cards[1] = new Card(1, 1);
            cards[1].isOpened = false;
            cards[1].nextOffset = 0;

            cards[2] = new Card(2, 3);
            cards[2].isOpened = true;
            cards[2].nextOffset = 3;

            cards[3] = new Card(1, 10);
            cards[3].isOpened = true;
            cards[3].nextOffset = 3;

            cards[4] = new Card(2, 1);
            cards[4].isOpened = true;
            cards[4].nextOffset = 0;
            cards[4].isMarked = true;

            cards[5] = new Card(0, 2);
            cards[5].isOpened = true;
            cards[5].nextOffset = 0;

            // Before the first layout getWidth() may be 0; updateCards then skips, and onLayout
            // sets the positions later.
            updateCards(getWidth(), getHeight());
        }
    }

    /**
     * Positions are measured against the area above a visible toolbar. Example: scale 1.5 gives d
     * = 3; with width 480 and card width 60, cards[0] sits at x 417 and cards[1] at x 420.
     * cards[1] is drawn later, so cards[0] peeks out d pixels up and to the left.
     */
    private void updateCards(int width, int height) {
        if (width > 0 && height > 0) {
            int d = (int)(2 * scale);

            if (toolbar.getVisibility() == VISIBLE)
                height -= toolbar.getHeight();

            cards[0].xPos = width - cardData.width - d;
            cards[0].yPos = height - cardData.height - d;

            cards[1].xPos = width - cardData.width;
            cards[1].yPos = height - cardData.height;

            cards[2].xPos = 0;
            cards[2].yPos = height - cardData.height;

            // The face-up row fans right by cardData.xOffset for each card, and all three share
            // the bottom row's y.
            cards[3].xPos = cardData.xOffset;
            cards[3].yPos = cards[2].yPos;

            cards[4].xPos = cardData.xOffset * 2;
            cards[4].yPos = cards[2].yPos;

            cards[5].xPos = 0;
            // The lone card sits just below the title when the title is visible, otherwise at the
            // top edge.
            cards[5].yPos = title.getVisibility() == VISIBLE ? title.getHeight() : 0;
        }
    }

    /**
     * When asked, CardData is rebuilt from the same activity and images so it is recomputed for
     * the current theme. requestLayout then re-runs onLayout, which also repositions the cards.
     */
    public void update(boolean updateCardData) {
        if (updateCardData) {
            if (cardData != null && cardData.images != null)
                cardData = new CardData(cardData.activity, cardData.images);
        }

        requestLayout();
        backgroundView.invalidate();

        popupLayer.invalidate();
        toolbar.invalidate();
        title.invalidate();
    }

    /**
     * Draws the outer class's own Background instance rather than the activity's.
     */
    private class BackgroundView extends BaseView {
        private final RectF drawRect= new RectF();
        private final Rect clipRect = new Rect();
        private final Paint paint = new Paint();
        public BackgroundView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int width, int height, int wasWidth, int wasHeight) {
            background.update(width, height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            // The three empty slots are spaced a quarter of the width apart, at x = d, 2d and 3d
            // along the top.
            int d = w / 4;

            int top = title.getVisibility() == VISIBLE ? title.getHeight() : 0;

            canvas.getClipBounds(clipRect);
            background.draw(canvas, clipRect, w, getHeight());

            for (Card card : cards)
                if (card != null)
                    card.draw(canvas, cardData);

            // The pack label is drawn over the top card of the pack.
            if (cards[1] != null)
                packLabelDrawer.draw(canvas, "12/0", cards[1].xPos, cards[1].yPos, cardData.width, cardData.height);

            // Arrows start at the centre of the marked card and end at the centre of each empty
            // slot; only the first arrow gets the true flag.
            if (cards[4] != null) {
                int fromX = cards[4].xPos + cardData.width / 2;
                int fromY = cards[4].yPos + cardData.height / 2;
                for (int i = 1; i < 4; i++)
                    cardData.drawEmpty(canvas, d * i, top, 1);

                // The stroke is centred on the path, so the rectangle is inset by half the stroke
                // width to keep the border inside the card bounds. Example: a width of 3 becomes
                // 1.5, so the rectangle spans d + 1.5 to d + cardWidth - 1.5.
                float width = Theme.CARDS_BORDER.getSize() * getScale();

                paint.reset();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Theme.CARDS_BORDER_COLOR.getColor());
                paint.setStrokeWidth(width);

                width /= 2F;
                // Only the first empty slot, at x = d, gets the extra border.
                drawRect.left = d + width;
                drawRect.top = top + width;
                drawRect.right = d + cardData.width - width;
                drawRect.bottom = top + cardData.height - width;

                // The corner radius shrinks by the same half-stroke to follow the outer curve, and
                // is kept at no less than 2.
                float radius = cardData.getBorderRadius() - width;
                if (radius < 2)
                    radius = 2;

                canvas.drawRoundRect(drawRect, radius, radius, paint);

                int halfCardWidth = cardData.width/2;
                int halfCardHeight = cardData.height/2;

                int x = d + halfCardWidth;
                arrowDrawer.draw(canvas, fromX, fromY, x, top + halfCardHeight, true);

                x += d;
                arrowDrawer.draw(canvas, fromX, fromY, x, top + halfCardHeight, false);

                x += d;
                arrowDrawer.draw(canvas, fromX, fromY, x, top + halfCardHeight, false);
            }
        }
    }
}
