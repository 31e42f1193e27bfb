/*
 * Downloads the feed at the timeline's source URL through the app downloader and turns every
 * outcome (success, HTTP error or no response) into a Bundle delivered to the caller on the main
 * thread. downloadContent adapts the downloader callback, and handleResponse loads any body text
 * into the timeline and fills the Bundle using the key constants declared here.
 */
package com.altero.pugpigbolt.domain;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.DownloaderUtils;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.IRunnableWith2;

import java.io.IOException;

import okhttp3.Response;

public class FeedTimeline extends Timeline {

    /**
     * These are Bundle keys; FEED_ID and RESPONSE_TIMESTAMP are always present, while the change
     * and error keys appear only in the cases handleResponse checks.
     */
    public static final String DOWNLOAD_CONTENT_CHANGE = "FeedTimeline.DOWNLOAD_CONTENT_CHANGE";
    public static final String DOWNLOAD_ERROR = "FeedTimeline.DOWNLOAD_ERROR";
    public static final String FEED_ID = "FeedTimeline.FEED_ID";
    public static final String RESPONSE_TIMESTAMP = "FeedTimeline.RESPONSE_TIMESTAMP";
    public static final String DOWNLOAD_ERROR_MESSAGE = "FeedTimeline.DOWNLOAD_ERROR_MESSAGE";


    public FeedTimeline(TextStore textStore, FeedReference feedReference, URLRewriter urlRewriter, String defaultTab, String displayMode) {
        super(textStore, feedReference, urlRewriter, defaultTab, displayMode);
    }


    public void downloadContent(Timeout timeout, final IRunnableWith<Bundle> completion) {

        // One callback fills both downloader slots, so it must handle a response, an exception or
        // both.
        IRunnableWith2<Response, Exception> handleResponse = new IRunnableWith2<Response, Exception>() {
            @Override
            public void run(Response response, Exception exception) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        try {
                            String feed = DownloaderUtils.getBodyFromResponse(response);
                            handleResponse(feed, response.receivedResponseAtMillis(), exception, completion);
                        } catch (Throwable e) {
                            handleResponse(null, response.receivedResponseAtMillis(), e, completion);
                        }
                    } else {
                        // A non-2xx response is reported as an IOException carrying the status
                        // code, and the response is closed here because its body is never read.
                        IOException exceptionHttp = new IOException("Unexpected HTTP " + response.code());
                        handleResponse(null, response.receivedResponseAtMillis(), exceptionHttp, completion);
                        response.close();
                    }
                } else {
                    // Without a response there is no receive time, so the timestamp is 0.
                    handleResponse(null, 0L, exception, completion);
                }
            }
        };

        App.getDownloader().download(
                getSourceFeedURL(),
                CachePolicy.HTTP_STANDARD_STALE_FALLBACK,
                timeout,
                handleResponse,
                handleResponse);
    }

    private void handleResponse(final String feed, final Long responseTimestamp, final Throwable throwable, final IRunnableWith<Bundle> completion) {

        // Use handler posts to the main thread looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posting here means load and the completion always run on the main thread, whatever
        // thread the downloader calls back on.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString(FEED_ID, getFeedId());
                bundle.putLong(RESPONSE_TIMESTAMP, responseTimestamp != null ? responseTimestamp.longValue() : 0);
                boolean contentChanged = false;
                boolean isValid = false;
                int loadStatusCode;
                if (!TextUtils.isEmpty(feed)) {
                    // Example: a load status of 304 reports no change, 404 marks the result
                    // unsuccessful in the log only, and any other code counts as changed.
                    loadStatusCode = load(feed);
                    isValid = loadStatusCode != 404;

                    contentChanged = (loadStatusCode != 304);
                    bundle.putBoolean(DOWNLOAD_CONTENT_CHANGE, contentChanged);
                }

                // The error keys are set whenever a throwable arrived, even if feed text was
                // loaded above.
                if (throwable != null) {
                    bundle.putString(DOWNLOAD_ERROR_MESSAGE, throwable.getMessage());
                    bundle.putBoolean(DOWNLOAD_ERROR, true);
                }

                App.getLog().d("Async timeline response %s  %s %s changed", getFeedId(), isValid ? "successful" : "unsuccessful", contentChanged ? "has" : "hasn't");

                if (completion != null) {
                    completion.run(bundle);
                }
            }
        });
    }

}
