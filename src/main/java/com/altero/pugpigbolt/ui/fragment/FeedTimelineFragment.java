/*
 * Shows a timeline for a single feed and keeps it in sync with downloads of that feed's content.
 * The feed id from the arguments picks the timeline in onCreate, and asyncDownload asks it for
 * content, which returns on the main thread to handleResponse. Each response refreshes the
 * timeline, stores the response time for the page's JavaScript bridge, and the first response
 * decides between showing the timeline or an error. Broadcast handlers and pull-to-refresh start
 * further downloads, and a resume timer marks the feed as viewed.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedTimeline;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class FeedTimelineFragment extends TimelineFragment {

    public static final String TIMELINE_FEED_ID = "TIMELINE_FEED_ID";

    /**
     * Running only while the fragment is resumed; null when no countdown is pending.
     */
    private CountDownTimer setReadTimer;
    private DateFormat dateFormat;
    /**
     * Set once, by the first response after content has loaded, and never reset, so later
     * responses only update the timeline.
     */
    private boolean isContentReady = false;
    /**
     * Shared with the JavaScript bridge: handleResponse writes the time of the latest response
     * here and updateTime returns it.
     */
    private JSONObject updateTimeInfo = new JSONObject();
    /**
     * Gates the broadcast handlers so they act only while a view exists; set in onCreateView and
     * cleared in onDestroyView.
     */
    private boolean hasCreatedView = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        String feedId = (getArguments() != null) ? getArguments().getString(TIMELINE_FEED_ID) : null;
        // The timeline must be assigned before asyncDownload below, which returns early when it is
        // null.
        this.timeline = (getArguments() != null) ? App.getTimelineByFeedIdSynchronously(feedId) : null;

        asyncDownload(true);

        // Returning to the foreground re-fetches content, but only when a view exists to show the
        // result.
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.ApplicationForegrounded, new IRunnableWith<Bundle>() {
            @Override
            public void run(Bundle bundle) {
                if (hasCreatedView) {
                    asyncDownload(true);
                }
            }
        });

        broadcastReceiverActions.put(AppBroadcastReceiver.Action.SessionExpired, new IRunnableWith<Bundle>() {
            @Override
            public void run(Bundle bundle) {
                if (hasCreatedView) {
                    reloadWebView();
                }
            }
        });

        // Formats dates as UTC timestamps, so a Date at epoch 0 becomes "1970-01-01T00:00:00Z".
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Seeds the bridge value with the creation time so the page has something to read before
        // the first response arrives.
        JSONUtils.put(updateTimeInfo, "dateTime", new Date());

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        swipeRefresh.setColorSchemeColors(App.getTheme().getTimeline_pull_to_refresh_icon_colour());
        swipeRefresh.setProgressBackgroundColorSchemeColor(App.getTheme().getTimeline_pull_to_refresh_background_colour());
        // A pull refreshes both the edition library and the feed content, bypassing cached
        // content; the spinner stays on until handleResponse clears it.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                String feedId = timeline.getFeedId();
                App.getAnalytics().trackTimelinePullToRefresh(feedId);
                App.getEditionLibrary().download(feedId);
                asyncDownload(false);
            }
        });

        hasCreatedView = true;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mark the feed as viewed once it has been on screen for a few seconds
        if (timeline != null && !FeedReference.hasViewedFeed(timeline.getFeedId())) {
            // Fires once after 3000 ms on screen; ticks are ignored. Pausing earlier cancels it,
            // so shorter visits never count as viewed.
            setReadTimer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) { }

                @Override
                public void onFinish() {
                    FeedReference.setFeedViewed(timeline.getFeedId());
                }
            };
            setReadTimer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (setReadTimer != null) {
            setReadTimer.cancel();
            setReadTimer = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        swipeRefresh.setOnRefreshListener(null);
        hasCreatedView = false;
    }

    @Override
    protected void onRetryButtonClicked() {
        // Retries the content download and also starts a library download only if the library
        // reports one is needed.
        asyncDownload(true);

        String feedId = timeline.getFeedId();
        EditionLibrary editionLibrary = App.getEditionLibrary();
        if (editionLibrary.shouldDownload(feedId)) {
            editionLibrary.download(feedId);
        }

        super.onRetryButtonClicked();
    }

    @Override
    protected void showTimeline() {
        // Both the content (set here) and the base timeline must be ready; whichever becomes ready
        // last makes the call that succeeds.
        if (isContentReady && isTimelineReady) {
            super.showTimeline();
            swipeRefresh.setEnabled(true);
        }
    }

    private void asyncDownload(boolean allowCacheContent) {

        if (this.timeline == null) { return; }
        // With cache allowed the wait is bounded by new Timeout(2); otherwise it waits with
        // Timeout.distantFuture.
        Timeout timeout = allowCacheContent ? new Timeout(2) : Timeout.distantFuture;
        ((FeedTimeline) this.timeline).downloadContent(timeout, bundle -> handleResponse(bundle));
    }

    private void handleResponse(Bundle bundle) {

        // Handling touches views and fragment state, so a response from any other thread is
        // treated as a programming error.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new AssertionError("Error: FeedTimeline response not handled on main thread.");
        }

        String feedId = bundle.getString("FeedTimeline.FEED_ID");
        boolean downloadContentChanged = bundle.getBoolean("FeedTimeline.DOWNLOAD_CONTENT_CHANGE");
        // A missing timestamp defaults to 0, which formats as "1970-01-01T00:00:00Z".
        Date date = new Date(bundle.getLong("FeedTimeline.RESPONSE_TIMESTAMP", 0));

        App.getLog().i("Timeline updated: feedId:%s sent-%s changed-%s ()", feedId, isContentReady, downloadContentChanged, dateFormat.format(date));

        JSONUtils.put(updateTimeInfo, "dateTime", dateFormat.format(date));
        // A spinner still running is the only sign the download came from pull-to-refresh; that
        // decides the tag passed to updateTimeline.
        boolean wasPullToRefresh = (swipeRefresh != null && swipeRefresh.isRefreshing());
        if (wasPullToRefresh) {
            swipeRefresh.setRefreshing(false);
        }
        // Tells a loaded page to call updateTime again; before the page is ready it reads the
        // stored value itself.
        if (isPageReady) {
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor(FeedTimelineBridge.SCRIPT_UPDATE_TIME), null);
        }

        updateTimeline(wasPullToRefresh ? "PullToRefresh" : null);

        if (!isContentReady) {
            if (this.timeline.hasLoadedContent()) {
                isContentReady = true;
                showTimeline();
            }
            else {
                showError();
            }
        }
    }

    @Override
    protected TimelineBridge getTimelineBridge() {
        return new FeedTimelineBridge();
    }

    /**
     * Extends the page bridge with updateTime, which returns updateTimeInfo as a JSON string such
     * as {"dateTime":"1970-01-01T00:00:00Z"}.
     */
    class FeedTimelineBridge extends TimelineBridge {

        final protected static String SCRIPT_UPDATE_TIME = "updateTime";

        FeedTimelineBridge() { super(); }

        @JavascriptInterface
        public String updateTime() {
            return updateTimeInfo.toString();
        }
    }
}
