package com.altero.pugpigbolt.ui.util;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.annotation.ColorInt;

/**
 * Covers the timeline with a pulsing mask in the background colour while it loads.
 */
public class TimelineLoadingMaskHelper {

    private final View loadingIndicator;
    private final ObjectAnimator animator;

    public TimelineLoadingMaskHelper(View loadingIndicator, @ColorInt int backgroundColour) {
        this.loadingIndicator = loadingIndicator;
        loadingIndicator.setBackgroundColor(backgroundColour);

        // Pulses between full and 60% opacity, 800 ms each way, reversing until it is cancelled.
        animator = ObjectAnimator.ofFloat(loadingIndicator, View.ALPHA, 1.0f, 0.6f);
        animator.setDuration(800);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
    }

    /**
     * Shows the mask; calling it while the mask is already animating changes nothing.
     */
    public void startAnimating() {
        loadingIndicator.setVisibility(View.VISIBLE);
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    /**
     * Stops the pulse and hides the mask.
     */
    public void stopAnimating() {
        animator.cancel();
        // Cancelling leaves alpha wherever the pulse stopped, so it is reset to show an opaque
        // mask next time.
        loadingIndicator.setAlpha(1.0f);
        loadingIndicator.setVisibility(View.GONE);
    }

    public void pause() {
        // Pausing keeps the pulse where it is, and resume carries on from there.
        animator.pause();
    }

    public void resume() {
        animator.resume();
    }

    public void destroy() {
        animator.cancel();
    }
}
