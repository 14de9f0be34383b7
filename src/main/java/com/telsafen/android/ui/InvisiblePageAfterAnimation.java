/*
 * An Animation listener that hides a page as soon as its animation begins; the end and repeat
 * callbacks do nothing.
 */
package com.telsafen.android.ui;

import android.view.View;
import android.view.animation.Animation;

public class InvisiblePageAfterAnimation implements Animation.AnimationListener {
    private final BaseActivityPage page;

    InvisiblePageAfterAnimation(BaseActivityPage page) {
        this.page = page;
    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Visibility changes at the start of the animation, not at its end.
        page.setVisibility(View.INVISIBLE);
    }
}
