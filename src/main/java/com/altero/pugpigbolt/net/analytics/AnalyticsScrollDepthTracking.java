package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.graphics.Point;
import android.util.Size;

/**
 * Implemented by analytics providers that record how far a reader scrolls through a story.
 */
public interface AnalyticsScrollDepthTracking {
    /**
     * scrollPosition is the current scroll offset and scrollSize the full size of the content.
     */
    void didScroll(Activity activity, Point scrollPosition, Size scrollSize);
}
