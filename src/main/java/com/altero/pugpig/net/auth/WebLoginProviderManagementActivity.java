package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpigbolt.App;

/**
 * Holds a web login: opens the sign-in page in the browser and receives the callback redirect
 * (its manifest entry carries the callback's intent filter), which it hands to Auth. Coming back
 * without a callback means the user left the page, and the screen closes.
 */
public class WebLoginProviderManagementActivity extends Activity {
    public static final String PARAM_URL = "WebLoginProviderManagementActivity.PARAM_URL";
    private static final String STATE_BROWSER_OPENED = "browserOpened";

    private boolean browserOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored so that recreating the activity, e.g. after rotation, does not open the browser
        // a second time.
        browserOpened = savedInstanceState != null && savedInstanceState.getBoolean(STATE_BROWSER_OPENED);
        handleCallback(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleCallback(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // handleCallback may already have finished the screen in onCreate or onNewIntent. The
        // browser must not open then.
        if (isFinishing()) {
            return;
        }
        String url = getIntent().getStringExtra(PARAM_URL);
        // Resuming after the browser was opened, with no callback in between, means the user came
        // back without signing in. No URL means there is nothing to open.
        if (browserOpened || url == null) {
            finish();
        } else {
            browserOpened = true;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_BROWSER_OPENED, browserOpened);
    }

    private void handleCallback(Intent intent) {
        Uri url = intent.getData();
        // Only a callback redirect is handed to Auth and closes the screen. Other intents leave
        // the screen as it is.
        if (App.getAuth().isRedirectUrl(url)) {
            App.getAuth().handleAuthorisationRedirectUrl(this, url);
            finish();
        }
    }
}
