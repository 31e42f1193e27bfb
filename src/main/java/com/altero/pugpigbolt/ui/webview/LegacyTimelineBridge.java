/*
 * Exposes seven methods that page JavaScript can call, each taking a JSON string. Every body is
 * empty, so each call returns with no effect.
 */
package com.altero.pugpigbolt.ui.webview;

import android.webkit.JavascriptInterface;

@SuppressWarnings("unused")
public class LegacyTimelineBridge {
    @JavascriptInterface
    public void timelineIsReady(String json) {

    }

    @JavascriptInterface
    public void viewArticle(String json) {

    }

    @JavascriptInterface
    public void shareStory(String json) {

    }

    @JavascriptInterface
    public void setRead(String json) {

    }

    @JavascriptInterface
    public void setSaved(String json) {

    }

    @JavascriptInterface
    public void trackAnalyticsEvent(String json) {

    }

    @JavascriptInterface
    public void addToCalendar(String json) {

    }
}
