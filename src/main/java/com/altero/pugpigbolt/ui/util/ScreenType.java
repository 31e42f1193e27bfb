package com.altero.pugpigbolt.ui.util;

/**
 * Kinds of timeline screen; the name is handed to the timeline page and analytics.
 */
public enum ScreenType {
    /**
     * Renaming a constant changes the name sent to the timeline page and to analytics.
     */
    Timeline,
    SavedTimeline
}
