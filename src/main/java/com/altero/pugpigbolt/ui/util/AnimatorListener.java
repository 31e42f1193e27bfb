package com.altero.pugpigbolt.ui.util;

import android.animation.Animator;

/**
 * Listener for callers that only need to know when an animation is over.
 */
public abstract class AnimatorListener implements Animator.AnimatorListener {

    /**
     * Called once when the animation ends, whether it ran to completion or was cancelled (a
     * cancelled animation also ends).
     */
    public abstract void onAnimationFinish();

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Cancel needs no call of its own, because Animator follows onAnimationCancel with
        // onAnimationEnd. onAnimationFinish therefore runs once either way.
        onAnimationFinish();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
