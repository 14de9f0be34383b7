/*
 * Shows an overlapping row of cards inside a dialog, where tapping a card switches it between open
 * and closed. The game field named fieldName holds an int bitmask: bit i set means card i is
 * closed. Each tap flips one card, updates the mask and writes it straight back to the game.
 * Closing the dialog rebuilds the adapter's field list.
 */
package com.telsafen.android.custom;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.Dialog;

public class ClosedCardSelect extends View implements Dialog.OnCloseListener {
  private final CardData cardData;
  private final Card[] cards;
  private final CustomGameListAdapter list;
  private final String fieldName;

  private int mask;

  private ClosedCardSelect(CustomGameListAdapter adapter, String name, int count) {
    super(adapter.activity);

    list = adapter;
    fieldName = name;
    cardData = new CardData(adapter.activity, Utils.getDisplayWidth(adapter.activity),
        Utils.getDisplayHeight(adapter.activity), count / 2 + 1, 4, true);
    cards = new Card[count];
    mask = adapter.game.getField(name);

    // Cards run rank 1 to 13 within a suit, starting from suit 0, and card i maps to bit 1 << i;
    // for example, i = 13 gives suit 1, rank 1 and bit 8192.
    int rank = 1;
    int suit = 0;
    int bit = 1;
    for (int i = 0; i < count; i++) {
      cards[i] = new Card(suit, rank);
      cards[i].isOpened = (mask & bit) == 0;
      cards[i].nextOffset = 0;
      bit <<= 1;
      rank++;
      if (rank > 13) {
        rank = 1;
        suit++;
      }
    }
  }

  static void show(CustomGameListAdapter adapter, String name, int count, String title) {
    ClosedCardSelect view = new ClosedCardSelect(adapter, name, count);
    Dialog.showView(adapter.activity, title, view, view);
  }

  private int getPadding() {
    return (int) (12 * Utils.getScale(list.activity));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int padding = getPadding() * 2;
    int count = cards.length;
    int width = cardData.width;
    // The preferred width overlaps cards by half a card, with at most 13 steps. For 5 cards of
    // width 60 that is 2 * padding + 60 + 4 * 30; for 52 cards it is capped at 2 * padding + width
    // + 13 * width / 2.
    if (count < 14) {
      count--;
    } else {
      count = 13;
    }
    int dx = padding + width + count * (width / 2);
    setMeasuredDimension(MeasureSpec.makeMeasureSpec(dx, MeasureSpec.UNSPECIFIED),
        MeasureSpec.makeMeasureSpec(padding + cardData.height, MeasureSpec.UNSPECIFIED));
  }

  @Override
  protected void onSizeChanged(int w, int h, int ow, int oh) {
    int count = cards.length;
    int padding = getPadding();

    int delta = 0;
    if (count > 1) {
      // The actual step spreads the cards over the width the view was given, so the last card ends
      // at w - padding; a single card has no step.
      delta = (w - padding * 2 - cardData.width) / (count - 1);
    }

    int xPos = padding;
    for (Card card : cards) {
      card.xPos = xPos;
      card.yPos = padding;
      xPos += delta;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    for (Card card : cards) {
      card.draw(canvas, cardData);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() != MotionEvent.ACTION_DOWN) {
      return super.onTouchEvent(event);
    }

    int x = (int) event.getX();
    int y = (int) event.getY();
    // Cards are searched from last to first because onDraw paints them in array order, so the
    // topmost card under the touch is found first.
    for (int i = cards.length - 1; i >= 0; i--) {
      Card card = cards[i];
      if (card.isBelong(x, y, cardData)) {
        int bit = 1 << i;
        // An open card becomes closed, which sets its bit; a closed card becomes open, which
        // clears it.
        if (card.isOpened) {
          mask = mask | bit;
        } else {
          mask = mask & ~bit;
        }
        card.isOpened = !card.isOpened;
        list.game.setField(fieldName, mask);
        invalidate();
        break;
      }
    }
    // A down event is consumed even when no card is hit.
    return true;
  }

  @Override
  public void onDialogClosed() {
    // Rebuilds the list so that it shows the mask written while the dialog was open.
    list.rebuildFieldList();
  }
}
