/*
 * Opens a themed web view on the receipt endpoint that auth supplies and loads it with an HTTP
 * POST. The form body carries the active third-party token and the Base64-encoded store receipt,
 * each only when present. Links that the base web view client does not handle are passed to
 * launchUrl, and each one it opens is tracked and logged. Leaving the screen asks auth to update
 * the store status.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityLinkSubscriptionBinding;
import com.altero.pugpigbolt.ui.util.GooglePlayServicesUpdateBaseActivity;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

public class LinkSubscriptionActivity extends GooglePlayServicesUpdateBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Data binding inflates the layout and sets it as the content view in one call, and
        // setTheme gives the layout's expressions the app theme.
        ActivityLinkSubscriptionBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_link_subscription);
        binding.setTheme(App.getTheme());

        // Set up the app toolbar
        setSupportActionBar(binding.toolbar);
        ThemeUtils.themeStatusBar(getWindow(), App.getTheme().getSettings_backgroundColour());
        getSupportActionBar().setTitle(StringUtils.getLocalisableString(R.string.link_subscription_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation icon is read only after home-as-up has been enabled, so the up arrow is
        // there to be tinted with the settings toolbar colour.
        binding.toolbar.setNavigationIcon(App.getTheme().getTintedDrawable(binding.toolbar.getNavigationIcon(), App.getTheme().getSettings_toolbar_tintColour()));

        String receiptUrl = App.getAuth().registerReceiptEndpoint();

        // The last argument is the isBridgeSafeUrl result for this receipt URL, so that setting
        // depends on the endpoint rather than being fixed.
        WebViewHelper.configureWebView(this, binding.webview, "link_subscription", WebViewHelper.isBridgeSafeUrl(receiptUrl));
        binding.webview.setWebViewClient(new WebViewHelperClient() {
            @Override
            public boolean onWebViewUrlLoading(final WebView view, final String url) {
                // The base client gets the first chance at the URL. Only a URL it declines is
                // tried externally, and analytics and the log record it only when launchUrl
                // reports that it opened it.
                boolean handled = super.onWebViewUrlLoading(view, url);
                if (!handled) {
                    handled = WebViewHelperClient.launchUrl(LinkSubscriptionActivity.this, view, url);
                    if (handled) {
                        App.getAnalytics().trackExternalLinkOpened(url, "LinkSubscription", null, null);
                        App.getLog().i("LinkSubscription external open %s", url);
                    }
                }
                return handled;
            }
        });

        App.getLog().d("Receipt postback to %s", receiptUrl);

        // The body is form-encoded pairs: a token alone gives "token=…", both values give
        // "token=…&receipt=…", and neither gives an empty body.
        StringBuilder postData = new StringBuilder();

        String thirdPartyToken = App.getAuth().activeThirdPartyToken();
        if (!TextUtils.isEmpty(thirdPartyToken)) {
            App.getLog().d("Receipt postback token present");
            postData.append("token=").append(DeprecatedUtils.urlEncode(thirdPartyToken));
        }

        // Append the active store receipt, Base64 encoded
        String activeStoreReceipt = App.getAuth().activeStoreReceipt();
        if (!TextUtils.isEmpty(activeStoreReceipt)) {
            App.getLog().d("Receipt postback purchase list present");
            // The ampersand is added only when a token pair already precedes the receipt.
            if (postData.length() > 0) {
                postData.append('&');
            }
            // The receipt becomes UTF-8 bytes and is Base64-encoded with NO_WRAP, so no newlines
            // appear. It is then URL-encoded because Base64 output can contain '+', '/' and '='.
            String receiptData = Base64.encodeToString(com.altero.pugpig.util.StringUtils.stringDataUsingEncoding(activeStoreReceipt, "UTF-8"), Base64.NO_WRAP);
            postData.append("receipt=").append(DeprecatedUtils.urlEncode(receiptData));
        }

        // After URL encoding the body is all ASCII, so getBytes with the default charset gives the
        // same bytes as any ASCII-compatible encoding.
        binding.webview.postUrl(receiptUrl, postData.toString().getBytes());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ensure that any remaining new purchases for the app get dealt with
        App.getAuth().updateStoreStatus();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts exactly like the back button.
        onBackPressed();
        return true;
    }
}
