/*
 * Extends the support ViewPager with a switch that blocks both user swiping and programmatic
 * scrollTo, and reports page changes that follow a finger swipe in a matching direction. The touch
 * callbacks record the X of the press and of the latest move or release. The page-change listener
 * compares these two values when a page is selected and calls the swipe listener only for a
 * one-page step whose direction agrees with the finger. currentPosition is updated on every
 * selection, whether or not a listener is set.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

public class ViewPager extends androidx.viewpager.widget.ViewPager {

    /**
     * When false, touch handling reports events as unconsumed and scrollTo is ignored;
     * onSizeChanged lifts this only for the duration of the resize.
     */
    private boolean scrollingEnabled = true;
    private float startSwipeX;
    private float endSwipeX;
    /**
     * Last selected page, starting at 0; it is the "from" value handed to the swipe listener.
     */
    private int currentPosition;

    public interface SwipeListener {
        /**
         * @param from Position the reader swiped from
         * @param to Position the reader swiped to
         */
        void onPageSwipeLeft(int from, int to);

        /**
         * @param from Position the reader swiped from
         * @param to Position the reader swiped to
         */
        void onPageSwipeRight(int from, int to);
    }

    private SwipeListener swipeListener = null;

    public ViewPager(Context context) {
        super(context);
        init();
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (swipeListener != null) {
                    // A positive value means the finger moved leftwards. For example, start 300
                    // and end 100 give 200, which counts as a swipe left only if the new page is
                    // currentPosition + 1.
                    float totalSwipe = startSwipeX - endSwipeX;
                    // Clearing both values makes a later programmatic page change with no new
                    // touches produce 0, which fires neither callback.
                    endSwipeX = 0;
                    startSwipeX = 0;
                    // Swipe left
                    if (totalSwipe > 0 && currentPosition == position - 1) {
                        swipeListener.onPageSwipeLeft(currentPosition, position);
                    } else if (totalSwipe < 0 && currentPosition == position + 1) { // swipe right
                        swipeListener.onPageSwipeRight(currentPosition, position);
                    }
                }
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        trackSwipe(ev);
        // Swipe coordinates are recorded even while scrolling is disabled, so the values stay
        // current when it is re-enabled.
        return scrollingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackSwipe(ev);
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    private void trackSwipe(@NonNull MotionEvent ev) {
        // getAction is not masked, so extra fingers' pointer-down and pointer-up events fall
        // through and change neither coordinate.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startSwipeX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                endSwipeX = ev.getX();
                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Scrolling is temporarily enabled so the pager can reposition itself while resizing
        boolean scrollingEnabledTemp = scrollingEnabled;
        scrollingEnabled = true;
        super.onSizeChanged(w, h, oldw, oldh);
        scrollingEnabled = scrollingEnabledTemp;
    }

    @Override
    public void scrollTo(int x, int y) {
        if (scrollingEnabled) {
            super.scrollTo(x, y);
        }
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }
}
