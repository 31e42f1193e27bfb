/*
 * Stand-in for Google Analytics v4 for Android (com.google.android.gms.analytics.Tracker,
 * play-services-analytics), which can't be used from the registry. A plain tracker: each hit it is
 * given gets the tracker's own fields (tracking id, app version, screen name) added, is kept in
 * memory and written to the log; nothing is sent anywhere. Only the members the app calls.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";

    // Parameters set on the tracker and added to every hit it sends, keyed as the Measurement
    // Protocol names them ("&tid" tracking id, "&av" app version, "&cd" screen name)
    private final Map<String, String> fields = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();
    private boolean advertisingIdCollection = false;

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void setAppVersion(String version) {
        fields.put("&av", version);
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        synchronized (hits) {
            hits.add(hit);
        }
        Log.i(TAG, "hit (not sent" + (advertisingIdCollection ? ", with advertising id" : "") + "): " + hit);
    }
}
