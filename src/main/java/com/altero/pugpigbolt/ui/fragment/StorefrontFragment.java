/*
 * Shows a storefront web page in a WebView and supplies it with data through a JavaScript bridge.
 * The create factory packs a tab name, a filter name, a string filter map and JSON params into the
 * fragment arguments, and onCreate unpacks them and subscribes to edition update broadcasts. Those
 * broadcasts are forwarded to the page as timeline progress scripts, but only once onCreateView
 * has built the WebView; any that arrive earlier are ignored. The bridge answers two page calls:
 * timelinesInfo returns the params with the base URL, resolved css URLs and the fragment's filter,
 * and timelines returns catalog feed entries that match a filter the page passes in.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.JSONUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorefrontFragment extends Fragment {

    protected WebView webView = null;
    /**
     * Filled from the arguments in onCreate and read by timelinesInfo; the local map of the same
     * name in timelines shadows it.
     */
    private final Map<String, String> filterMap = new HashMap<>();

    private static final String TAB_NAME = "TAB_NAME";
    private static final String FILTER = "FILTER";
    private static final String FILTER_NAME = "FILTER_NAME";
    private static final String PARAMS = "PARAMS";

    private String tabName;
    private String filterName;
    private JSONObject params;
    private AppBroadcastReceiver localBroadcastReceiver;

    public StorefrontFragment() {}

    /**
     * The params argument must not be null because toString is called on it. Params travel as JSON
     * text and are parsed back in onCreate, while the filter map is copied into a nested Bundle
     * one string at a time.
     */
    public static StorefrontFragment create(String tabName, String filterName, Map<String, String> filterMap, JSONObject params) {
        StorefrontFragment fragment = new StorefrontFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TAB_NAME, tabName);
        Bundle filter = new Bundle();
        for (String key : filterMap.keySet()) {
            filter.putString(key, filterMap.get(key));
        }
        bundle.putBundle(FILTER, filter);
        bundle.putString(FILTER_NAME, filterName);
        bundle.putString(PARAMS, params.toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (null != args) {
            tabName = args.getString(TAB_NAME);
            Bundle filter = args.getBundle(FILTER);
            if (null != filter) {
                for (String key : filter.keySet()) {
                    filterMap.put(key, filter.getString(key));
                }
            }
            filterName = args.getString(FILTER_NAME);
            params = JSONUtils.parse(args.getString(PARAMS));

            // The receiver is only registered when arguments exist, and onDestroy releases it.
            localBroadcastReceiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.EditionUpdate, (bundle) -> {
                if (webView != null) {
                    boolean downloading = bundle.getBoolean("downloading");
                    double progress = bundle.getDouble("progress");
                    String editionId = bundle.getString("editionId");

                    JSONObject progressObject = new JSONObject();
                    JSONUtils.put(progressObject, "editionId", editionId);
                    JSONUtils.put(progressObject, "progress", progress);
                    // For example, an edition "e1" that is half downloaded is sent as
                    // {"editionId":"e1","progress":0.5,"state":"downloading"}.
                    JSONUtils.put(progressObject, "state", downloading ? "downloading" : "idle");

                    webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("timeline", progressObject.toString()), null);
                }
            });
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // This is null when the fragment was created without arguments, so no receiver was
        // registered.
        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_storefront, container, false);
        webView = root.findViewById(R.id.storefront_webview);

        WebViewHelper.configureWebView(getActivity(), webView, "Storefront", false);
        webView.addJavascriptInterface(new StorefrontBridge(), "pugpigBridgeService");
        webView.setWebViewClient(new WebViewHelperClient() {
            @Override
            public boolean onWebViewUrlLoading(WebView view, String url) {
                // The base client gets the first chance to handle the URL, and only URLs it leaves
                // unhandled go to launchUrl.
                boolean handled = super.onWebViewUrlLoading(view, url);
                if (!handled) {
                    handled = WebViewHelperClient.launchUrl(StorefrontFragment.this.getActivity(), view, url);
                }

                return handled;
            }
        });

        webView.loadUrl(App.getURLWriter().noxyURL(App.getBoltStorefrontHtmlUrl()));

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The path is built from the non-empty parts. A tab "news" with filter "sport" gives
        // "/t/news/sport", and with both parts empty it stays "/t".
        String trackingPath = "/t";
        if (!TextUtils.isEmpty(tabName)) {
            trackingPath += String.format(Locale.US, "/%s", tabName);
        }
        if (!TextUtils.isEmpty(filterName)) {
            trackingPath += String.format(Locale.US, "/%s", filterName);
        }
        App.getAnalytics().setScreen(
                getActivity(),
                trackingPath,
                null,
                null
        );

        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Scroll WebView to top
     */
    public void scrollToTop() {
        webView.scrollTo(0, 0);
    }

    public int getScrollYPosition() {
        // A value of -1 means no WebView has been created yet.
        return webView != null ? webView.getScrollY() : -1;
    }

    protected class StorefrontBridge extends PugpigBridgeService {
        @JavascriptInterface
        public String timelinesInfo() {
            // Each call rebuilds the reply from the stored params and sets or overwrites its
            // baseurl, css and filter keys.
            JSONObject params = JSONUtils.clone(StorefrontFragment.this.params);
            JSONUtils.put(params, "baseurl", App.getURLWriter().noxyURL(App.getConfig().timeLinesURL.toExternalForm()));

            // Css entries may be relative, so each one is resolved against configBaseUrl and then
            // passed through noxyURL. Empty entries are dropped, so ["", "a.css"] yields a single
            // URL.
            JSONArray css = params.optJSONArray("css");
            if (null != css) {
                JSONArray cssUrls = new JSONArray();
                for (int i = 0; i < css.length(); i++) {
                    String cssStr = css.optString(i);
                    if (!TextUtils.isEmpty(cssStr)) {
                        URL cssUrl = URLUtils.URLWithString(cssStr, App.getConfig().configBaseUrl);
                        cssUrls.put(App.getURLWriter().noxyURL(cssUrl.toExternalForm()));
                    }
                }
                JSONUtils.put(params, "css", cssUrls);
            }

            // The filter is the fixed one from the fragment arguments and does not change with
            // calls to timelines.
            JSONObject filter = new JSONObject();
            for (String key : filterMap.keySet()) {
                JSONUtils.put(filter, key, filterMap.get(key));
            }
            JSONUtils.put(params, "filter", filter);

            return params.toString();
        }

        @JavascriptInterface
        public String timelines(String filterJSONStr) {
            // The page's filter JSON is flattened into string values by optString, which falls
            // back to "" for each key.
            JSONObject filterObject = JSONUtils.parse(filterJSONStr);
            Map<String, String> filterMap = new HashMap<>();
            for (Iterator<String> it = filterObject.keys(); it.hasNext();) {
                String key = it.next();
                filterMap.put(key, filterObject.optString(key, ""));
            }

            // Only authorised feeds are considered, and the raw entry of each match is returned in
            // feed order. If the catalog state holds an error, the page receives an empty JSON
            // array.
            return App.getCatalogFeed().getSynchronousState().filteredByAuthorisedFeeds().fold(feedReferences -> {
                JSONArray result = new JSONArray();
                for (FeedReference feedReference : feedReferences) {
                    if (feedReference.matchesFilter(filterMap)) {
                        result.put(feedReference.rawEntry);
                    }
                }
                return result.toString();
            }, error -> "[]");
        }
    }
}
