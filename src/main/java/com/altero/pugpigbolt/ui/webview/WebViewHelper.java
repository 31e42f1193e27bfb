/*
 * Sets up WebViews for the app: configureWebView applies the shared settings, installs the Chrome
 * client for console logging and fullscreen video, and optionally adds the JavaScript bridge. The
 * helpers build the app's user-agent string, test whether a URL is a local file or on localhost or
 * the live domain, append configured query parameters to outgoing URLs, and check WebView support
 * for forced dark mode. The only shared state is the cached user agent, built on first use.
 */
package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;

public class WebViewHelper {
    @Nullable
    private static String userAgent;

    public static String getUserAgent(){
        if(userAgent == null) {
            // Only the foreground form is cached; the background form is rebuilt on each call.
            userAgent = getUserAgent(false);
        }
        return userAgent;
    }

    public static String getUserAgent(boolean isBackground){
        Context ctx = App.getContext();
        // The brand is used when present, and the manufacturer is the fallback when the brand is
        // null or empty.
        String deviceId = Build.BRAND;
        if(deviceId == null || deviceId.isEmpty()){
            deviceId = Build.MANUFACTURER;
        }
        // Locale.US keeps the digits unlocalised. With isBackground false the text starts with
        // PugpigBolt, then a space and the version; with true, BackgroundDownloader is inserted
        // straight after PugpigBolt.
        return String.format(Locale.US, "PugpigBolt%s %s (%s, Android %s) on %s (model %s)",
                isBackground ? "BackgroundDownloader" : "",
                "3.6.3",
                deviceId,
                android.os.Build.VERSION.RELEASE,
                ctx.getString(R.string.device_type),
                Build.MODEL);
    }

    public static String getWebVersion(final Context context) {
        if (context != null) {
            try {
                // A new WebView is created only to read its default user agent; any exception, or
                // a null context, yields n/a.
                final WebView webView = new WebView(context);
                return webView.getSettings().getUserAgentString();
            } catch (final Exception e) {
                return "n/a";
            }
        }
        return "n/a";
    }

    public static void configureWebView(final Activity activity, final WebView webView, final String tag, boolean javascriptSupport) {
        // The cache directory is created before its path is passed to setAppCachePath.
        String cachePath = App.getCacheFile("app_cache").getAbsolutePath();
        FileUtils.createDirectoryAtPath(cachePath, true);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // JavaScript is enabled whatever javascriptSupport says; that flag only controls whether
        // the bridge is added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString(WebViewHelper.getUserAgent());

        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setAllowFileAccess(true);
        webSettings.setAppCachePath(cachePath);
        webSettings.setAppCacheEnabled(true);
        webSettings.setTextZoom(100);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webSettings.setOffscreenPreRaster(true);

        // New app dark mode?  Then force WebView darkness
        if (App.getConfig().darkModeIsAvailable()) {
            // Only apply the page's own dark theme, then switch force dark to match the app's UI mode
            WebSettingsCompat.setForceDarkStrategy(webSettings, WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
            // The app's dark mode is read once, when the view is configured.
            if (AppUtils.isAppInDarkmode()) {
                WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_ON);
            } else {
                WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_OFF);
            }
        }

        webView.setWebChromeClient(new WebViewHelperWebChromeClient(activity, webView, tag));
        // A transparent background lets the hosting layout show through until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT);

        if(javascriptSupport) {
            // Registered under the name pugpigBridgeService, which page script uses as a global
            // object. The subclass overrides openAudioPlayer, which does nothing in the base
            // class, to open the audio player for the given activity when there is one.
            webView.addJavascriptInterface(new PugpigBridgeService(){
                @Override
                @JavascriptInterface
                public void openAudioPlayer() {
                    if(activity != null) {
                        AudioUtil.openAudioPlayer(activity);
                    }
                }
            }, "pugpigBridgeService");
        }
    }

    public static boolean isBridgeSafeUrl(String url) {
        Uri uri = Uri.parse(url);
        // True for a file-scheme URL, or when the host is localhost or the configured live domain.
        // The host comparison is an exact string match, so subdomains do not match.
        return uri != null && ("file".equals(uri.getScheme()) || "localhost".equals(uri.getHost())|| App.getConfig().liveDomain.equals(uri.getHost()));
    }

    public static String injectConfigQueryParamsForUrl(String url) {
        // With no configured params the URL is returned unchanged. Otherwise each key is appended
        // as a query parameter whose value is its template after substitution: an access_token
        // placeholder becomes the active third-party token, or an empty string when there is none,
        // and any other placeholder is given back its own key.
        HashMap<String,String> params = App.getConfig().getInjectedQueryParamsForUrl(url);
        if(!params.isEmpty()) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (String key : params.keySet()) {
                final String urlTemplate = params.get(key);
                String urlPatched = StringUtils.stringWithSubstitutions(urlTemplate, substitutionKey -> {
                    if("access_token".equals(substitutionKey)) {
                        String value = App.getAuth().activeThirdPartyToken();
                        return value != null ? value : "";
                    }
                    return substitutionKey;
                });
                builder.appendQueryParameter(key, urlPatched);
            }
            return builder.build().toString();
        }
        return url;
    }

    /**
     * Checks the availability of WebView support for the native Force Dark functionality
     */
    public static boolean darkModeIsFeasible() {
        try {
            // Both FORCE_DARK and FORCE_DARK_STRATEGY must be supported; any exception from the
            // feature check counts as unsupported.
            return (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY));
        } catch (Exception ignore) {}
        return false;
    }
}
