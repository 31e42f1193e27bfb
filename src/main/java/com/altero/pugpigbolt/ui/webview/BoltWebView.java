/*
 * A WebView that reports over-scroll events to one optional listener, so code outside the view can
 * react when content is scrolled past its edge. The three constructors only pass their arguments
 * to WebView. After the base over-scroll handling runs, the same position and clamping flags go to
 * whichever listener was set last.
 */
package com.altero.pugpigbolt.ui.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class BoltWebView extends WebView {

    public interface OnOverScrolledListener {
        void onOverScrolled(int scrollX, int scrollY,
                            boolean clampedX, boolean clampedY);
    }

    private OnOverScrolledListener onOverScrolledListener;

    public BoltWebView(Context context) {
        super(context);
    }

    public BoltWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoltWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (onOverScrolledListener != null) {
            onOverScrolledListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the forwarding.
     */
    public void setOnOverScrolledListener(final OnOverScrolledListener onOverScrolledListener) {
        this.onOverScrolledListener = onOverScrolledListener;
    }
}
