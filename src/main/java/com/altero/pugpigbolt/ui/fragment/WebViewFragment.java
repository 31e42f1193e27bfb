package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentWebviewBinding;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;

import java.util.Locale;

/**
 * Custom web tab: shows the page configured for the tab in a WebView. Links away from it are
 * handed to the app's URL handling.
 */
public class WebViewFragment extends Fragment {

    private static final String TAB_NAME = "TAB_NAME";
    private static final String URL = "URL";
    private static final String DISABLE_SCROLLING = "DISABLE_SCROLLING";

    private FragmentWebviewBinding binding;
    private String tabName;
    private Runnable onShown;

    /**
     * The listener is kept on the instance and not in the arguments, so it is lost if the system
     * recreates the fragment.
     */
    public static WebViewFragment create(String tabName, String url, boolean disableScrolling, Runnable onShown) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle arguments = new Bundle();
        arguments.putString(TAB_NAME, tabName);
        arguments.putString(URL, url);
        arguments.putBoolean(DISABLE_SCROLLING, disableScrolling);
        fragment.setArguments(arguments);
        fragment.onShown = onShown;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_webview, container, false);

        // This runs each time the view is created, so it can fire more than once for one fragment.
        if (onShown != null) {
            onShown.run();
        }

        Bundle arguments = getArguments();
        tabName = arguments != null ? arguments.getString(TAB_NAME) : null;
        String url = arguments != null ? arguments.getString(URL) : null;
        // Missing arguments or a missing flag both mean scrolling is disabled.
        boolean disableScrolling = arguments == null || arguments.getBoolean(DISABLE_SCROLLING, true);

        if (disableScrolling) {
            // Drags are swallowed, so the page stays where it is; taps still reach it.
            binding.webview.setOnTouchListener((view, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
        }

        // With no URL configured for the tab the web view stays empty.
        if (!TextUtils.isEmpty(url)) {
            // The settings key names the tab, e.g. "custom_tab_about"; a null tab name gives
            // "custom_tab_null". The bridge check uses the URL as configured, before config query
            // parameters are added.
            WebViewHelper.configureWebView(getActivity(), binding.webview, "custom_tab_" + tabName, WebViewHelper.isBridgeSafeUrl(url));
            binding.webview.setWebViewClient(new WebViewHelperClient() {
                @Override
                public boolean onWebViewUrlLoading(WebView webView, String url) {
                    boolean handled = super.onWebViewUrlLoading(webView, url);
                    // Only links followed from the page are handed on, not the initial load.
                    if (!handled && webView.getOriginalUrl() != null) {
                        handled = WebViewHelperClient.launchUrl(getActivity(), webView, url);
                    }
                    return handled;
                }
            });
            binding.webview.loadUrl(WebViewHelper.injectConfigQueryParamsForUrl(url));
        }

        return binding.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();
        // binding is null until onCreateView has run, so a pause or resume before then leaves the
        // web view alone.
        if (binding != null) {
            binding.webview.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Screen path is "/t/<tab name>", e.g. "/t/about"; an empty name becomes "UNKNOWN".
        App.getAnalytics().setScreen(getActivity(), String.format(Locale.US, "/t/%s", TextUtils.isEmpty(tabName) ? "UNKNOWN" : tabName), null, null);

        if (binding != null) {
            binding.webview.onResume();
        }
    }

    public void scrollToTop() {
        // Call only once the view exists; binding is set in onCreateView.
        binding.webview.scrollTo(0, 0);
    }
}
