package com.altero.pugpig.net.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.altero.pugpigbolt.domain.BoltConfig;

/**
 * A LoginProvider that signs in on a web page in the browser. The page ends by redirecting to
 * the configured callback (callback_scheme://callback_host/callback_path), which comes back to
 * the app; the subclass turns that callback URL into an access token.
 */
public abstract class WebLoginProvider extends LoginProvider {
    protected final BoltConfig.WebAuthConfig config;
    protected Uri signInUri;
    protected Uri registerUri;

    /**
     * Set by each login call and taken by the callback, so a callback is used only once.
     */
    private LoginProvider.CompletionHandler pendingCompletion;

    public WebLoginProvider(BoltConfig.WebAuthConfig config) {
        this.config = config;
        this.signInUri = Uri.parse(config.signInURL.toString());
        // The register page is optional. Without it, a create-user login falls back to the sign-in
        // page.
        this.registerUri = config.registerURL != null ? Uri.parse(config.registerURL.toString()) : null;
    }

    protected boolean hasValidRegisterUri() {
        return registerUri != null;
    }

    /**
     * Opens the register page when a user is to be created and one is configured, otherwise the
     * sign-in page.
     */
    @Override
    public Intent loginWithCompletionHandler(Context context, boolean createUser, LoginProvider.CompletionHandler completion) {
        // This replaces any earlier pending handler, so only the latest login call is completed by
        // the callback.
        pendingCompletion = completion;
        Uri uri = createUser && hasValidRegisterUri() ? registerUri : signInUri;
        Intent intent = new Intent(context, WebLoginProviderManagementActivity.class);
        intent.putExtra(WebLoginProviderManagementActivity.PARAM_URL, uri.toString());
        return intent;
    }

    /**
     * True when the URL has the callback's scheme, and its host and path where those are
     * configured.
     */
    public boolean isCallbackUrl(Uri url) {
        // The scheme must always match. An empty configured host or path matches anything. The
        // host is compared ignoring case, the path exactly.
        return config.callbackScheme.equalsIgnoreCase(url.getScheme())
                && (TextUtils.isEmpty(config.callbackHost) || config.callbackHost.equalsIgnoreCase(url.getHost()))
                && (TextUtils.isEmpty(config.callbackPath) || config.callbackPath.equals(url.getPath()));
    }

    /**
     * Completes the pending login with the callback URL; false when the URL is no callback or no
     * login is waiting.
     */
    public boolean handleCallbackUrl(Uri url) {
        if (!isCallbackUrl(url) || pendingCompletion == null) {
            return false;
        }
        // The handler is taken and cleared before continuing, so a repeated redirect returns false
        // instead of completing the same login twice.
        LoginProvider.CompletionHandler completion = pendingCompletion;
        pendingCompletion = null;
        continueWithCallbackUrl(url.toString(), completion);
        return true;
    }

    /**
     * Receives the handler taken from the pending login. This class no longer holds it, so it must
     * be completed here.
     */
    protected abstract void continueWithCallbackUrl(String uri, LoginProvider.CompletionHandler completion);
}
