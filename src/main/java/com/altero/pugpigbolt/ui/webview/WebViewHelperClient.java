/*
 * A WebViewClient base that funnels both the request-based callbacks and the deprecated
 * string-based ones into two overridable hooks, one for URL loading and one for errors, so
 * subclasses handle each case once. launchUrl is a separate static path that opens a URL outside
 * the WebView, either externally or as an app deep link.
 */
package com.altero.pugpigbolt.ui.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.UriUtils;

import java.net.URL;

public class WebViewHelperClient extends WebViewClient {
    /**
     * The default of false lets the WebView load the URL itself; subclasses return true when they
     * have handled the URL.
     */
    public boolean onWebViewUrlLoading(final WebView webView, final String url) {
        return false;
    }

    public void onWebViewReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request-based overload is forwarded as a string, so subclasses see one form.
        return onWebViewUrlLoading(view, request.getUrl().toString());
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        onWebViewReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP failures reuse the error hook, with the status code as errorCode and the reason
        // phrase as description. A subclass therefore sees codes such as 404 beside WebView's
        // negative network error codes.
        super.onReceivedHttpError(view, request, errorResponse);
        if(request != null && errorResponse != null && request.getUrl() != null) {
            onWebViewReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
        return onWebViewUrlLoading(webView, url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
        onWebViewReceivedError(webView, errorCode, description, failingUrl);
    }

    /**
     * Returns false for a null activity or URL, and adds the configured query parameters first. A
     * forced-external URL is resolved against the WebView's current page, so relative links work,
     * and is launched outside the app; a URL under App.getNoxyBaseUrl(), compared ignoring case,
     * first goes through sourceURL. If nothing was launched, the sourceURL form is offered to the
     * deep-link handler, whose result is returned.
     */
    public static boolean launchUrl(Activity context, @Nullable WebView webView, String url){
        if(context == null || url == null){
            return false;
        }
        String injectedUrl = WebViewHelper.injectConfigQueryParamsForUrl(url);
        boolean handled = false;
        if(App.getConfig().isForcedExternalUrl(injectedUrl)){
            URL parsed;
            if(webView != null) {
                parsed = URLUtils.URLWithString(injectedUrl, URLUtils.URLWithString(webView.getUrl()));
            }else{
                parsed = URLUtils.URLWithString(injectedUrl);
            }
            if(parsed != null){
                final String absUrl = parsed.toExternalForm();
                if(absUrl.toLowerCase().startsWith(App.getNoxyBaseUrl().toLowerCase())) {
                    handled = UriUtils.launchUri(context, Uri.parse(App.getURLWriter().sourceURL(absUrl)), true);
                }else{
                    handled = UriUtils.launchUri(context, Uri.parse(absUrl), true);
                }
            }
        }
        if(!handled){
            handled = App.handleDeepLink(context, Uri.parse(App.getURLWriter().sourceURL(injectedUrl)), false);
        }
        return handled;
    }

}
