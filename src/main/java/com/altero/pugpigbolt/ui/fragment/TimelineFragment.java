/*
 * A Fragment that shows a story timeline rendered by a web page in a WebView, with a loading mask,
 * an error view with a retry button and an optional banner advert underneath. onCreateView builds
 * the views and calls initTimeline, which, only when timeline is set, exposes two JavaScript
 * interfaces to the page and loads the timeline HTML. The page pulls its data through
 * TimelineBridge methods and reports timelineIsReady, which stops the loading mask; a 10 second
 * watchdog or a main-page load error shows the error view instead. App broadcasts and auth changes
 * push update scripts into the page through evaluateJavascript. The flags isPageReady,
 * isTimelineReady and didAddBridge are shared by the WebView client callbacks and the bridges, and
 * reloadWebView resets them for each load.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.ShareStory;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.Timeline;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.ui.util.ScreenType;
import com.altero.pugpigbolt.ui.util.TimelineLoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.webview.LegacyTimelineBridge;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimelineFragment extends Fragment  {

    /**
     * Argument keys read in onCreate; the group feeds the analytics screen name and the story id
     * becomes the fragment of sourceURL in timelineInfo.
     */
    public static final String TIMELINE_GROUP = "TIMELINE_GROUP";
    public static final String TIMELINE_STORY_ID = "TIMELINE_STORY_ID";

    /**
     * When null, initTimeline returns without configuring the WebView, and getTitle and
     * getSourceUrl return empty strings.
     */
    protected Timeline timeline = null;
    protected String timelineGroup = null;
    protected String timelineStoryId = null;
    private ViewGroup adContainerView = null;
    private AdView adView = null;
    protected WebView webView = null;
    protected SwipeRefreshLayout swipeRefresh;
    private LoadingErrorViewHelper errorViewHelper = null;
    private TimelineLoadingMaskHelper loadingMaskHelper;
    /**
     * isPageReady is set on the first onPageFinished of a load, and isTimelineReady is set when
     * the page calls timelineIsReady; both gate the watchdog and the error view.
     */
    protected boolean isPageReady = false;
    protected boolean isTimelineReady = false;
    /**
     * True once the postMessage forwarding listener has been injected into the current page load.
     */
    private boolean didAddBridge = false;
    private ShareStory shareHelper = new ShareStory();
    private AppBroadcastReceiver broadcastReceiver;
    private LegacyTimelineBridge legacyBridge;
    /**
     * Filled in onCreate before the receiver is registered, so the receiver is built with both
     * handlers in place.
     */
    protected HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> broadcastReceiverActions = new HashMap<>();
    /**
     * Delay in milliseconds between the first page finish and the watchdog check of
     * isTimelineReady.
     */
    private final static int timelineGuardTimeout = 10000; // 10s before we complain

    /**
     * Registers the broadcast receiver here, not in onCreateView, so it lives until onDestroy; its
     * handlers check webView for null because they can fire before the view exists.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        this.timelineGroup = bundle != null ? bundle.getString(TIMELINE_GROUP) : null;
        this.timelineStoryId = bundle != null ? bundle.getString(TIMELINE_STORY_ID) : null;

        broadcastReceiverActions.put(AppBroadcastReceiver.Action.StoryMarkedRead, (bundle1 -> updateTimelineReadStories()));
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.SavedTimelineUpdated, (bundle1 -> updateTimelineSavedStories()));
        broadcastReceiver = AppBroadcastReceiver.register(App.getContext(), broadcastReceiverActions);

        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, styles the error view from the app theme, starts the loading mask and
     * then calls initTimeline, which needs webView and errorViewHelper already assigned.
     */
    @Nullable @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_timeline, container, false);

        webView = view.findViewById(R.id.timeline_webview);

        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        // Pull-to-refresh is kept off; the layout is used only as a container here.
        swipeRefresh.setEnabled(false);

        adContainerView = view.findViewById(R.id.timeline_advert_container);

        errorViewHelper = new LoadingErrorViewHelper(view.findViewById((R.id.timeline_error)));
        errorViewHelper.title.setTextColor(App.getTheme().getTimeline_error_intro_text_colour());
        errorViewHelper.title.setTypeface(App.getTheme().getTimeline_error_intro_font());
        errorViewHelper.title.setText(StringUtils.getLocalisableString(R.string.timeline_loading_error_title));
        errorViewHelper.message.setTextColor(App.getTheme().getTimeline_error_description_text_colour());
        errorViewHelper.message.setTypeface(App.getTheme().getTimeline_error_description_font());
        errorViewHelper.retryButton.setTextColor(App.getTheme().getTimeline_error_retry_button_tint_colour());
        errorViewHelper.retryButton.setBackgroundTintList(ColorStateList.valueOf(App.getTheme().getTimeline_error_retry_button_background_colour()));
        errorViewHelper.retryButton.setOnClickListener(v -> onRetryButtonClicked());
        errorViewHelper.retryButton.setText(StringUtils.getLocalisableString(R.string.timeline_loading_error_retry));
        errorViewHelper.retryButton.setTypeface(App.getTheme().getTimeline_error_retry_button_font());

        loadingMaskHelper = new TimelineLoadingMaskHelper(view.findViewById(R.id.loading_indicator), App.getTheme().getTimeline_backgroundColour());
        // The mask animates until showTimeline or showError stops it.
        loadingMaskHelper.startAnimating();

        initTimeline();

        // Keyed by this fragment's hashCode so onDestroy can remove the same listener; on any auth
        // change the page is told to re-read both authorisation statuses.
        App.getAuth().addOnAuthChanged(this.hashCode(), account -> {
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("authorisationStatus"), null);
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("issueAuthorisationStatus"), null);
        });

        return view;
    }

    /**
     * Pausing the WebView and the mask animation stops page work while the fragment is not
     * visible; onResume restarts both.
     */
    @Override public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
        if (loadingMaskHelper != null) {
            loadingMaskHelper.pause();
        }
    }

    @Override public void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(getActivity(), getAnalyticsScreenName(), timeline != null ? timeline.getFeedId() : null, null);

        if (webView != null) {
            webView.onResume();
        }
        if (loadingMaskHelper != null) {
            loadingMaskHelper.resume();
        }
    }

    /**
     * Tears down in the reverse of setup: receiver, mask, advert and auth listener are released
     * before the superclass call.
     */
    @Override public void onDestroy() {
        if (broadcastReceiver != null) {
            broadcastReceiver.unregister();
        }

        if (loadingMaskHelper != null) {
            loadingMaskHelper.destroy();
            loadingMaskHelper = null;
        }

        // The listener is cleared before destroy so no ad callback reaches a destroyed fragment,
        // and the container is emptied.
        if (adView != null && adContainerView != null) {
            adView.setAdListener(null);
            adView.destroy();
            adContainerView.removeAllViews();
            adView = null;
        }

        App.getAuth().removeOnAuthChanged(this.hashCode());

        super.onDestroy();
    }

    protected String getTitle() {
        return timeline != null ? timeline.getTitle() : "";
    }

    /**
     * For feed id "news" this asks the rewriter for the source URL of "/t/news".
     */
    private String getSourceUrl() {
        return timeline != null ? timeline.getUrlRewriter().sourceURL(String.format("/t/%s", timeline.getFeedId())) : "";
    }

    protected String getType() {
        return ScreenType.Timeline.name();
    }

    /**
     * For the base class this yields "/Timeline"; subclasses that override getType change it.
     */
    private String getScreenName() {
        return "/"+getType();
    }

    protected String getAnalyticsScreenName() {
        return getAnalyticsScreenName(timelineGroup, timeline != null ? timeline.getFeedId() : null);
    }

    /**
     * Blank parts become "UNKNOWN", so group null and feed "abc" give "/t/UNKNOWN/abc"; Locale.US
     * keeps the formatting independent of the device locale.
     */
    protected static String getAnalyticsScreenName(String timelineGroup, String feedId) {
        if (TextUtils.isEmpty(timelineGroup)) {
            timelineGroup = "UNKNOWN";
        }
        if (TextUtils.isEmpty(feedId)) {
            feedId = "UNKNOWN";
        }
        return String.format(Locale.US, "/t/%s/%s", timelineGroup, feedId);
    }

    /**
     * Unlike getScrollYPosition this needs webView to be non-null.
     */
    public void scrollToTop() {
        webView.scrollTo(0,0);
    }

    /**
     * Returns -1 when no view has been created yet.
     */
    public int getScrollYPosition() {
        return webView != null ? webView.getScrollY() : -1;
    }

    /**
     * Resets all three flags so the next onPageFinished injects the message listener again and
     * re-arms the watchdog; needs timeline to be non-null for the URL rewriter.
     */
    protected void reloadWebView() {
        isPageReady = false;
        isTimelineReady = false;
        didAddBridge = false;
        errorViewHelper.hide();
        if (loadingMaskHelper != null) {
            loadingMaskHelper.startAnimating();
        }
        webView.loadUrl(timeline.getUrlRewriter().noxyURL(App.getBoltTimelineHtmlUrl()));
    }

    /**
     * Interfaces are added and the client set before reloadWebView, because JavaScript interfaces
     * only appear in the page on the next load.
     */
    private void initTimeline() {
        if (timeline == null) {
            return;
        }
        WebViewHelper.configureWebView(getActivity(), webView, getTitle(), false);
        initLegacyBridge();
        // The page sees TimelineBridge as window.pugpigBridgeService and the legacy bridge as
        // window.bridge.
        webView.addJavascriptInterface(getTimelineBridge(), "pugpigBridgeService");
        webView.addJavascriptInterface(legacyBridge, "bridge");
        webView.setWebViewClient(new WebViewHelperClient() {
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The injected listener accepts postMessage events only from the page's own origin
                // whose data has bolt set to 'up', and calls window.bridge[action] with the
                // payload serialised to JSON, so framed content can reach legacy bridge methods by
                // name.
                if (!didAddBridge) {
                    webView.evaluateJavascript(
                            "window.addEventListener('message', function (event) { " +
                                    "if (event.origin !== window.location.origin) { return } " +
                                    "if (!event.data || event.data.bolt !== 'up') { return } " +
                                    "console.log([event.data.action, event.data.payload]); " +
                                    "window.bridge[event.data.action](JSON.stringify(event.data.payload)); " +
                                    "});",
                            null
                    );
                    didAddBridge = true;
                }

                // onPageFinished can run more than once per load, including for the about:blank
                // that showError loads; the flag arms the watchdog only on the first call.
                if (!isPageReady && timeline != null) {
                    isPageReady = true;
                    // watch-dog for the timeline loading icon
                    if (!isTimelineReady) {
                        // The watchdog is not cancelled; it rechecks isTimelineReady when it fires
                        // and shows the error only if the page never reported ready.
                        webView.postDelayed(new Runnable() {
                            @Override public void run() {
                                if(!isTimelineReady) {
                                    App.getLog().d("Timeline %s failed to load content (watchdog) - should reset timelines?", timeline.getFeedId());
                                    showError();
                                }
                            }
                        }, timelineGuardTimeout);
                    }
                }
            }

            @Override
            public boolean onWebViewUrlLoading(WebView view, String url) {
                // The base client gets the first chance; otherwise launchUrl tries to open the URL
                // outside the timeline, and only a launched URL is logged and tracked as an
                // external link.
                boolean handled = super.onWebViewUrlLoading(view, url);
                if(!handled) {
                    handled = WebViewHelperClient.launchUrl(getActivity(), view, url);
                    if (handled) {
                        App.getAnalytics().trackExternalLinkOpened(url, getType(), null, null);
                        App.getLog().i("Timeline external open %s", url);
                    }
                }
                return handled;
            }

            @Override
            public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onWebViewReceivedError(view, errorCode, description, failingUrl);
                App.getLog().i("Timeline load error %d %s / %s", errorCode, description, failingUrl);
                String viewUrl = view.getUrl();
                // Only a failure of the page's own URL before the timeline is ready shows the
                // error; subresource failures and errors after ready are just logged.
                if (!isTimelineReady && viewUrl != null && viewUrl.equals(failingUrl)) {
                    showError();
                }
            }
        });

        reloadWebView();
        setAdvert();
    }

    /**
     * Stops any in-flight load before reloading so it cannot finish over the new one.
     */
    protected void onRetryButtonClicked() {
        webView.stopLoading();
        reloadWebView();
    }

    /**
     * A null action requests a plain stories refresh; otherwise an options object is passed, e.g.
     * "refresh" gives { 'updateAction': "refresh" }, with JSONObject.quote escaping the value.
     */
    protected void updateTimeline(String updateAction) {
        if (webView == null) {
            return;
        }
        String javascript = null;
        if (updateAction == null) {
            javascript = PugpigBridgeService.getUpdateScriptFor(TimelineBridge.SCRIPT_STORIES);
        }
        else {
            javascript = PugpigBridgeService.getUpdateScriptFor(TimelineBridge.SCRIPT_STORIES, "{ 'updateAction': " + JSONObject.quote(updateAction) + " }");
        }
        webView.evaluateJavascript(javascript, null);
    }

    private void updateTimelineReadStories() {
        if (webView != null) {
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("readStories"), null);
        }
    }

    private void updateTimelineSavedStories() {
        if (webView != null) {
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("savedStories"), null);
        }
    }

    /**
     * The ad unit id is the term of the feed category with the dfpadunitid scheme; if the feed,
     * category or term is missing, no advert is shown and the container stays as laid out.
     */
    private void setAdvert() {
        if (timeline == null || adContainerView == null) {
            return;
        }

        String feedId = timeline.getFeedId();
        if (TextUtils.isEmpty(feedId)) {
            return;
        }

        App.getCatalogFeed().getFeedByFeedId(feedId, feed -> {
            if (feed == null) {
                return;
            }
            Category dfpAdUnit = feed.categoryWithScheme("http://schema.pugpig.com/dfpadunitid");
            if (dfpAdUnit == null) {
                return;
            }
            String adUnitId = dfpAdUnit.term;
            if (TextUtils.isEmpty(adUnitId)) {
                return;
            }

            FragmentActivity activity = getActivity();
            // Skips creating an AdView when the fragment has no activity or is already destroyed
            // by the time the callback runs.
            if (activity == null || getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                return;
            }
            adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(adUnitId);
            Bundle extras = new Bundle();
            extras.putString("platform", "app");
            extras.putString("site", "mobile");
            extras.putString("position", "bottom_leaderboard");
            // The extras are passed to the AdMob adapter as network extras for targeting.
            AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            adView.loadAd(adRequest);
            adContainerView.addView(adView);
            adContainerView.setVisibility(View.VISIBLE);
        });
    }

    protected void showTimeline() {
        if (loadingMaskHelper != null) {
            loadingMaskHelper.stopAnimating();
        }
    }

    /**
     * Returns early while the error is already visible, so the watchdog and a load error cannot
     * show it twice.
     */
    protected void showError() {
        if (errorViewHelper.isVisible()) {
            return;
        }
        if (loadingMaskHelper != null) {
            loadingMaskHelper.stopAnimating();
        }
        // The message depends on connectivity: the timeout text when online, the offline text
        // otherwise.
        errorViewHelper.message.setText(StringUtils.getLocalisableString(App.getDevice().isConnected() ? R.string.timeline_loading_error_readytimeout : R.string.not_online_message));
        errorViewHelper.fadeIn();
        webView.stopLoading();
        // Loading about:blank clears the page behind the error; the retry button's reloadWebView
        // hides the error and loads the timeline again.
        webView.loadUrl("about:blank");
    }

    /**
     * Rewrites a configured CSS URL with the timeline's URL rewriter so the page can load it.
     */
    private String localizeURLForTimeline(URL url) {
        return timeline.getUrlRewriter().noxyURL(url.toExternalForm());
    }

    /**
     * Subclasses can override this to return their own bridge; it is called once per initTimeline.
     */
    protected TimelineBridge getTimelineBridge() {
        return new TimelineBridge();
    }

    /**
     * Methods marked JavascriptInterface are called by the page on a WebView background thread,
     * not the UI thread, so UI work is posted to the main looper.
     */
    protected class TimelineBridge extends PugpigBridgeService {
        protected static final String SCRIPT_STORIES = "stories";

        /**
         * Builds the info JSON by string concatenation: two CSS URLs give ["a","b"], and a story
         * id "s1" turns sourceURL into "...#s1"; the feed reference's raw entry is inserted as is
         * and left out when no feed is found.
         */
        @JavascriptInterface public String timelineInfo() {
            StringBuilder timelineCSS = new StringBuilder().append('[');
            {
                String join = "";
                for (URL u : App.getConfig().timelineCSSURLs) {
                    timelineCSS.append(join).append('"').append(localizeURLForTimeline(u)).append('"');
                    join = ",";
                }
            }
            timelineCSS.append(']');

            String sourceUrl = getSourceUrl();
            if (timeline != null && timelineStoryId != null) {
                sourceUrl = String.format("%s#%s", sourceUrl, timelineStoryId);
            }

            FeedReference feedReference = null;
            if (timeline != null) {
                // A synchronous lookup is used because the interface method must return its value
                // directly to the page.
                feedReference = App.getCatalogFeed().getFeedByFeedIdSynchronously(timeline.getFeedId());
            }

            return "{" +
                    (feedReference == null ? "" : "  \"feedReference\": " + feedReference.rawEntry + ", ") +
                    "  \"themeURL\": " + timelineCSS.toString() + ", " +
                    "  \"sourceURL\": \"" + sourceUrl + "\"," +
                    "  \"timelineType\": \"" + getType() + "\"" +
                    "}";
        }

        /**
         * Needs timeline to be non-null; the bridge is only exposed after initTimeline has checked
         * that.
         */
        @JavascriptInterface public String stories() {
            return "{\"stories\": " + timeline.getJSON() + "}";
        }

        /**
         * Each saved story becomes a [feedId, id] pair, e.g. {"savedStories": [["f1","s9"]]}.
         */
        @JavascriptInterface public String savedStories() {
            JSONArray savedStories = new JSONArray();
            for (Story story : App.getSavedTimeline().getStories()) {
                JSONArray entry = new JSONArray();
                entry.put(story.getFeedId());
                entry.put(story.getId());
                savedStories.put(entry);
            }
            return "{\"savedStories\": " + savedStories.toString() + "}";
        }

        @JavascriptInterface public String readStories() {
            return "{\"readStories\": " + Timeline.getReadArrayString() + "}";
        }

        /**
         * Delegates to the legacy bridge so both entry points share one ready handler.
         */
        @JavascriptInterface public void timelineIsReady(String params) {
            legacyBridge.timelineIsReady(params);
        }

        /**
         * Records the read with the paywall manager and returns "true" for an unlocked story; a
         * locked one opens the paywall on the main thread, and it, a null payload and an empty id
         * all return "false".
         */
        @JavascriptInterface public String shouldViewWidget(String payload) {
            if (payload != null) {
                Story story = new Story(payload);
                if (!TextUtils.isEmpty(story.getId())) {
                    App.getPaywallManager().read(story);
                    if (!App.getPaywallManager().isLocked(story)) {
                        return "true";
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            FragmentActivity activity = TimelineFragment.this.getActivity();
                            if (activity != null) {
                                PaywallActivity.start(activity, story);
                            }
                        });
                    }
                }
            }
            return "false";
        }

        @JavascriptInterface @Override public void trackAnalyticsEvent(String payload) {
            legacyBridge.trackAnalyticsEvent(payload);
        }

        /**
         * Ignores payloads without a url or calls made while detached; an embedded story object is
         * passed along when present.
         */
        @JavascriptInterface @Override public void playAudio(String json) {
            if (TextUtils.isEmpty(json)) { return; }
            JSONObject audio = JSONUtils.parse(json);
            if (TextUtils.isEmpty(audio.optString("url"))) {
                return;
            }
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity == null) { return; }
            JSONObject story = audio.optJSONObject("story");
            AudioUtil.handleAudioPlayload(fragmentActivity,
                    story != null ? new Story(story) : null,
                    audio
            );
        }

        @JavascriptInterface @Override public void openAudioPlayer() {
            AudioUtil.openAudioPlayer(getContext());
        }
    }

    /**
     * Builds the object exposed as window.bridge; the page calls it directly or through the
     * postMessage listener injected in onPageFinished.
     */
    private void initLegacyBridge() {
        legacyBridge = new LegacyTimelineBridge() {

            @JavascriptInterface public void viewArticle(String payload) {
                if (payload != null) {
                    Story story = new Story(payload);
                    // The paywall opens only for a locked story without its own URL; otherwise
                    // ContentActivity gets the raw payload.
                    if (App.getPaywallManager().isLocked(story) && TextUtils.isEmpty(story.getUrl())) {
                        PaywallActivity.start(getActivity(), story);
                    } else {
                        ContentActivity.start(getActivity(), getScreenName(), payload);
                    }
                }
            }

            @JavascriptInterface public void setSaved(String params) {
                if (params == null) { return; }
                JSONObject payload = JSONUtils.parse(params);
                Story story = new Story(payload.optJSONObject("story"));

                // Toggles saved state keyed by the story's XId: saved stories are removed, others
                // added.
                if (App.getSavedTimeline().isSaved(story.getXId())) {
                    App.getSavedTimeline().remove(story);
                } else {
                    App.getSavedTimeline().add(story);
                }
            }

            @JavascriptInterface public void trackAnalyticsEvent(String json) {
                App.getAnalytics().trackSendTimelineAnalyticsEvent(getScreenName(), json);
            }

            @JavascriptInterface public void shareStory(String payload) {
                if (payload != null && shareHelper != null) {
                    shareHelper.shareItem(new Story(payload));
                }
            }

            @JavascriptInterface public void addToCalendar(String payload) {
                if (payload != null && shareHelper != null) {
                    shareHelper.addToCalendar(new Story(payload));
                }
            }

            // Runs on the UI thread because it touches views; setting isTimelineReady stops the
            // watchdog and onWebViewReceivedError from showing the error, and the page's version
            // is stored app-wide.
            @JavascriptInterface public void timelineIsReady(final String params) {
                if (params != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override public void run() {
                            JSONObject payload = JSONUtils.parse(params);
                            App.setBoltWebVersion(payload.optString("version"));
                            App.getLog().d("Timeline %s successfully loaded content", timeline.getFeedId());
                            isTimelineReady = true;
                            showTimeline();
                        }
                    });
                }
            }
        };
    }
}
