/*
 * An Animation listener that calls the page's onVisible once its animation ends; the start and
 * repeat callbacks do nothing.
 */
package com.telsafen.android.ui;

import android.view.animation.Animation;

public class PageOnVisibleAfterAnimation implements Animation.AnimationListener {
    private final BaseActivityPage page;

    PageOnVisibleAfterAnimation(BaseActivityPage page) {
        this.page = page;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // With a null page, the end callback does nothing.
        if (page != null)
            page.onVisible();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
