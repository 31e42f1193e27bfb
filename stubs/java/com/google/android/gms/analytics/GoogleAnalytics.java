/*
 * Stand-in for Google Analytics v4 for Android (com.google.android.gms.analytics.GoogleAnalytics,
 * play-services-analytics), which can't be used from the registry. It hands out trackers that keep
 * and log their hits and send nothing. Only the members the app calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /**
     * One instance per process, as in the library.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
