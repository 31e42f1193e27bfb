package com.altero.pugpig.net.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.LoginActivity;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Client of the own-server auth endpoints (sign_in, renew_token, verify_subscription and the
 * store receipt registration). Keeps the access token and the subscription state the server
 * reports, per provider name, in the user defaults.
 *
 * Answers are XML: sign_in and renew_token give {@code <token>..</token>}; verify_subscription
 * and the receipt postback give {@code <subscription state="active|inactive|suspended"
 * message="..">} with optional {@code <issues><issue>id</issue>..</issues>} (an explicit
 * allow-list) and {@code <userinfo><category scheme=".." term=".."/>..</userinfo>}; a refusal is
 * {@code <error message=".."/>}.
 */
public class PugpigAuthorisation implements Authorisation {

    /**
     * Gets the outcome of a login: null when signed in with an active subscription.
     */
    public interface PugpigAuthorisationLoginCompletionHandler {
        void run(AuthError error);
    }

    private interface ResponseHandler {
        void run(XMLDOMParser response, AuthError error);
    }

    /**
     * Per-provider keys are this prefix followed by the name. The bare key is the old
     * single-provider slot.
     */
    private static final String TOKEN_KEY = "KGPPAuthToken";
    // A background verification that failed is not tried again within this time.
    private static final long RETRY_INTERVAL_MS = 60 * 1000;

    public String name;
    public LoginProvider loginProvider;
    public String registerReceiptEndpoint;

    protected Dictionary subscriberData;
    protected PugpigAuthorisationLoginCompletionHandler pendingLoginCompletion;

    private String loginEndpoint;
    private String renewTokenEndpoint;
    private String verifySubscriptionEndpoint;
    /**
     * Never null, so it can be appended to a URL without a check.
     */
    private String defaultParams = "";

    private String token;
    private boolean subscriptionActive;
    /**
     * null means the server sent no issues element. An empty list allows no issue at all.
     */
    private ArrayList<String> allowedIssues;
    private String subscriptionMessage;
    private Dictionary userInfo;

    private AuthError loginError;
    /**
     * 0 lifts the retry hold-off. Every login resets it, so a user's own action always gets a
     * check.
     */
    private long lastUpdateFailedTimestamp;
    /**
     * Stops background checks from overlapping. It is cleared only in the check's completion.
     */
    private boolean updatingSubscriptionState;

    /**
     * Earlier releases kept a single provider's token under the bare key. It moves to the first
     * provider that asks, without replacing a token that provider already has.
     */
    public static void migratePublishAuthorisation(String name) {
        UserDefaults userDefaults = new UserDefaults();
        String legacyToken = userDefaults.stringForKey(TOKEN_KEY);
        if (legacyToken != null) {
            // A token the provider already holds wins over the legacy one.
            if (userDefaults.stringForKey(TOKEN_KEY + name) == null) {
                userDefaults.setObject(legacyToken, TOKEN_KEY + name);
            }
            // Removed in every case, so a second provider never receives the same token.
            userDefaults.remove(TOKEN_KEY);
            userDefaults.synchronize();
        }
    }

    /**
     * The endpoints hold one %s: the form query for sign-in, the token for renew and verify.
     * The secret is not used.
     */
    public void initWithName(String name, String loginEndpoint, String renewTokenEndpoint, String verifySubscriptionEndpoint, String secret, String registerReceiptEndpoint) {
        this.name = name;
        this.loginEndpoint = loginEndpoint;
        this.renewTokenEndpoint = renewTokenEndpoint;
        this.verifySubscriptionEndpoint = verifySubscriptionEndpoint;
        this.registerReceiptEndpoint = registerReceiptEndpoint;

        // load persistent state
        UserDefaults userDefaults = new UserDefaults();
        // Every key carries the provider name, so providers never overwrite each other's state.
        this.token = userDefaults.stringForKey(TOKEN_KEY + name);
        this.subscriptionActive = userDefaults.boolForKey(String.format("KGPPSubscriptionActive%s", name));
        this.allowedIssues = userDefaults.stringsForKey(String.format("KGPPAllowedIssues%s", name));
        this.subscriptionMessage = userDefaults.stringForKey(String.format("KGPPSubscriptionMessage%s", name));
        this.userInfo = userDefaults.dictionaryForKey(String.format("KGPPUserInfo%s", name));
    }

    @Override
    public void setDefaultParams(String defaultParams) {
        // query parameters appended to every request, starting with "&"
        this.defaultParams = defaultParams != null ? defaultParams : "";
    }

    public BoltConfig.AuthConfig getAuthConfig() {
        return App.getConfig().getAuthConfigForKey(name);
    }

    //region State
    public boolean hasLoggedIn() {
        // An empty token counts as signed out, the same as null.
        return !TextUtils.isEmpty(token);
    }

    public String activeToken() {
        return token;
    }

    @Override
    public boolean hasPurchasedSubscription() {
        // The stored subscription state counts only while a token exists.
        return hasLoggedIn() && subscriptionActive;
    }

    /**
     * Without an allow-list from the server, every product comes with an active subscription.
     */
    @Override
    public boolean hasPurchasedProductIdentifier(String identifier) {
        // Example: with the allow-list ["a","b"], "a" is granted even with an inactive
        // subscription, and "c" is refused with an active one.
        return hasLoggedIn() && (allowedIssues == null ? subscriptionActive : allowedIssues.contains(identifier));
    }

    public Dictionary userInfo() {
        return userInfo;
    }

    public String subscriptionMessage() {
        return subscriptionMessage;
    }

    private void setToken(String token) {
        this.token = token;
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setObject(token, TOKEN_KEY + name);
        userDefaults.synchronize();
    }

    private void setSubscription(boolean active, ArrayList<String> issues, String message, Dictionary info) {
        this.subscriptionActive = active;
        this.allowedIssues = issues;
        this.subscriptionMessage = message;
        this.userInfo = info;
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setBool(active, String.format("KGPPSubscriptionActive%s", name));
        userDefaults.setObject(issues, String.format("KGPPAllowedIssues%s", name));
        userDefaults.setObject(message, String.format("KGPPSubscriptionMessage%s", name));
        userDefaults.setObject(info, String.format("KGPPUserInfo%s", name));
        userDefaults.synchronize();
    }

    protected void setLastUpdateFailedTimestamp(long timestamp) {
        this.lastUpdateFailedTimestamp = timestamp;
    }
    //endregion

    //region Login
    /**
     * A web provider's own screen, or the sign-in form for the configured fields. createUser asks
     * a web provider for its register page.
     */
    public Intent loginIntent(Context context, boolean createUser, boolean forceLogin, PugpigAuthorisationLoginCompletionHandler completion) {
        if (loginProvider == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            // This path keeps no pending completion; the completion argument goes unused.
            intent.putExtra(Auth.PARAM_FORCE_LOGIN, forceLogin);
            return intent;
        }
        // Held until finishLogin, which delivers it once and clears it.
        pendingLoginCompletion = completion;
        return loginProvider.loginWithCompletionHandler(context, createUser, (accessToken, error) -> {
            if (accessToken == null) {
                // -1, with the provider's exception kept as the cause.
                finishLogin(errorForErrorCode(-1, null, error));
            } else {
                setLastUpdateFailedTimestamp(0);
                setToken(accessToken);
                // false: a brand-new token that is refused is not renewed; the refusal signs the
                // user out.
                verifySubscription(false, this::finishLogin);
            }
        });
    }

    public void loginWithSubscriberData(Dictionary subscriberData, PugpigAuthorisationLoginCompletionHandler completion) {
        this.subscriberData = subscriberData;
        this.pendingLoginCompletion = completion;
        setLastUpdateFailedTimestamp(0);
        getAuthToken();
    }

    /**
     * Sends the subscriber data to sign_in, then verifies the new token's subscription.
     */
    protected void getAuthToken() {
        StringBuilder query = new StringBuilder();
        // Example: {user: u, pin: 1} becomes user=u&pin=1, with each key and value URL-encoded, in
        // the order allKeys gives.
        for (String key : subscriberData.allKeys()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(DeprecatedUtils.urlEncode(key)).append('=').append(DeprecatedUtils.urlEncode(String.valueOf(subscriberData.objectForKey(key))));
        }
        // The query fills the endpoint's %s, and defaultParams, which start with &, follow it.
        send(String.format(loginEndpoint, query) + defaultParams, null, (response, error) -> {
            if (error == null) {
                // A reply without a token becomes -7 with the server's message, or -1 for an
                // unexpected answer.
                error = takeToken(response);
            }
            if (error != null) {
                finishLogin(error);
            } else {
                verifySubscription(false, this::finishLogin);
            }
        });
    }

    private void finishLogin(AuthError error) {
        loginError = error;
        // Broadcast only while a token remains. A login that ended signed out has nothing new to
        // report.
        if (hasLoggedIn()) {
            broadcastAuthorisationUpdated();
        }
        sendPendingLoginNotification();
    }

    /**
     * Tells the waiting login its outcome, once; ending without a token counts as a refused
     * sign-in.
     */
    protected void sendPendingLoginNotification() {
        final PugpigAuthorisationLoginCompletionHandler completion = pendingLoginCompletion;
        // Example: no loginError and no token gives -7; no loginError but a token gives null, the
        // success case.
        final AuthError error = loginError != null || hasLoggedIn() ? loginError : errorForErrorCode(-7, null, null);
        // Cleared before posting, so a second call cannot deliver the same completion twice.
        pendingLoginCompletion = null;
        loginError = null;
        if (completion != null) {
            // completions update screens
            new Handler(Looper.getMainLooper()).post(() -> completion.run(error));
        }
    }

    public void logout() {
        setToken(null);
        // The stored state is cleared too, so a restart does not bring the old subscription back.
        setSubscription(false, null, null, null);
    }

    public boolean isRedirectUrl(Uri url) {
        return loginProvider instanceof WebLoginProvider && ((WebLoginProvider) loginProvider).isCallbackUrl(url);
    }

    public boolean handleAuthorisationRedirectUrl(Context context, Uri url) {
        return loginProvider instanceof WebLoginProvider && ((WebLoginProvider) loginProvider).handleCallbackUrl(url);
    }
    //endregion

    //region Subscription
    /**
     * Re-checks the subscription of a signed-in user, unless a check is running or one failed
     * within the last minute; a change of state is broadcast.
     */
    public void updateSubscriptionStateIfPossible() {
        // Example: a failure at time t blocks further checks until t + 60 000 ms.
        if (!hasLoggedIn() || updatingSubscriptionState || System.currentTimeMillis() - lastUpdateFailedTimestamp < RETRY_INTERVAL_MS) {
            return;
        }
        updatingSubscriptionState = true;
        // Captured before the check so the completion can compare.
        final boolean wasActive = hasPurchasedSubscription();
        final ArrayList<String> issuesBefore = allowedIssues;
        verifySubscription(true, error -> {
            updatingSubscriptionState = false;
            // !hasLoggedIn catches a sign-out caused by a refused renewal. The allow-lists are
            // compared by content.
            if (hasPurchasedSubscription() != wasActive || !hasLoggedIn() || !Objects.equals(allowedIssues, issuesBefore)) {
                broadcastAuthorisationUpdated();
            }
        });
    }

    /**
     * Asks verify_subscription about the token. A refused token is renewed once when allowed and
     * checked again; a refused renewal signs the user out. The completion gets null for an active
     * subscription and -4 with the server's message for an inactive one.
     */
    private void verifySubscription(boolean mayRenew, IRunnableWith<AuthError> completion) {
        send(String.format(verifySubscriptionEndpoint, DeprecatedUtils.urlEncode(token)) + defaultParams, null, (response, error) -> {
            // Any of the three states counts as an answer; inactive and suspended reach the
            // completion as -4.
            if (error == null && takeSubscription(response)) {
                setLastUpdateFailedTimestamp(0);
                completion.run(subscriptionActive ? null : errorForErrorCode(-4, subscriptionMessage, null));
            } else if (error == null && response.stringFromQuery("/error") != null) {
                if (mayRenew) {
                    renewToken(renewError -> {
                        if (renewError == null) {
                            // false: at most one renewal, so a refused new token cannot loop.
                            verifySubscription(false, completion);
                        } else {
                            failVerification(renewError, completion);
                        }
                    });
                } else {
                    // -7, which makes failVerification sign the user out.
                    failVerification(refusal(response), completion);
                }
            } else {
                // A -2 connection failure or a -1 unexpected reply keeps the user signed in.
                failVerification(error != null ? error : refusal(response), completion);
            }
        });
    }

    /**
     * A connection failure keeps the user signed in and holds off retries; a refusal signs out.
     */
    private void failVerification(AuthError error, IRunnableWith<AuthError> completion) {
        // Only -7 signs out. Every other code starts the one-minute hold-off.
        if (error.code() == -7) {
            logout();
        } else {
            setLastUpdateFailedTimestamp(System.currentTimeMillis());
        }
        completion.run(error);
    }

    /**
     * A login provider that renews itself is asked first; otherwise renew_token.
     */
    private void renewToken(IRunnableWith<AuthError> completion) {
        if (loginProvider instanceof RenewProvider) {
            ((RenewProvider) loginProvider).renewTokenWithCompletionHandler(token, (accessToken, message, error) -> {
                if (accessToken != null) {
                    setToken(accessToken);
                    completion.run(null);
                } else {
                    // No token and no exception means the provider refused: -7, which signs out.
                    completion.run(errorForErrorCode(error != null ? -1 : -7, message, error));
                }
            });
        } else {
            send(String.format(renewTokenEndpoint, DeprecatedUtils.urlEncode(token)) + defaultParams, null,
                    (response, error) -> completion.run(error != null ? error : takeToken(response)));
        }
    }

    /**
     * Posts the store receipt with the token to the receipt endpoint, which links the purchases
     * to the account and answers the account's subscription.
     */
    public void linkTokenAndReceiptWithServer(String receipt, IRunnableWith<Exception> completion) {
        // Base64 without line breaks keeps the value on one form line. A null receipt is sent as
        // empty.
        String receiptData = Base64.encodeToString(StringUtils.stringDataUsingEncoding(receipt != null ? receipt : "", "UTF-8"), Base64.NO_WRAP);
        // Base64 can contain +, / and =, so it is URL-encoded before going into the form.
        String body = "token=" + DeprecatedUtils.urlEncode(token != null ? token : "") + "&receipt=" + DeprecatedUtils.urlEncode(receiptData) + defaultParams;
        send(registerReceiptEndpoint, body, (response, error) -> {
            Exception result = null;
            if (error != null) {
                // A failed or empty download passes on only its exception, with no AuthError code.
                result = error.originalError();
            } else if (takeSubscription(response)) {
                // Any of the three states is stored and broadcast, an inactive one too; the
                // completion then gets null.
                broadcastAuthorisationUpdated();
            } else {
                AuthError refusal = refusal(response);
                // The server's own message comes first; otherwise the unexpected-answer exception
                // is passed on.
                result = refusal.customMessage() != null ? new Exception(refusal.customMessage()) : refusal.originalError();
            }
            final Exception linkError = result;
            // Runs on the main thread, like the login completions.
            new Handler(Looper.getMainLooper()).post(() -> completion.run(linkError));
        });
    }
    //endregion

    //region Server answers
    private boolean takeSubscription(XMLDOMParser response) {
        String state = response.stringFromQuery("/subscription/@state");
        // Any other state, or none at all, means this is not a subscription answer, so nothing is
        // stored.
        if (state == null || !Arrays.asList("active", "inactive", "suspended").contains(state)) {
            return false;
        }
        ArrayList<String> issues = null;
        // An issues element, even an empty one, turns the allow-list on. Without it the list stays
        // null.
        if (response.stringFromQuery("/subscription/issues") != null) {
            issues = new ArrayList<>();
            for (org.w3c.dom.Node node : response.nodesFromQuery("/subscription/issues/issue")) {
                // Trimmed so that whitespace around an id in the XML does not break matching.
                issues.add(node.getTextContent().trim());
            }
        }
        // No userinfo element gives null info.
        Dictionary info = response.stringFromQuery("/subscription/userinfo") != null ? response.categoriesFromQuery("/subscription/userinfo/category") : null;
        // The message replaces the earlier one even when absent, and is kept whatever the state.
        setSubscription(state.equals("active"), issues, response.stringFromQuery("/subscription/@message"), info);
        return true;
    }

    private AuthError takeToken(XMLDOMParser response) {
        String newToken = response.stringFromQuery("/token");
        if (TextUtils.isEmpty(newToken)) {
            return refusal(response);
        }
        // Whitespace around the token in the XML is not part of it.
        setToken(newToken.trim());
        return null;
    }

    /**
     * -7 with the server's message for an error answer, -1 for anything else.
     */
    private AuthError refusal(XMLDOMParser response) {
        if (response.stringFromQuery("/error") != null) {
            return errorForErrorCode(-7, response.stringFromQuery("/error/@message"), null);
        }
        return errorForErrorCode(-1, null, new Exception("Unexpected answer from the auth server"));
    }

    /**
     * Every error here is built through this one method.
     */
    protected AuthError errorForErrorCode(int code, String customMessage, Exception originalError) {
        return new AuthError(code, customMessage, originalError);
    }

    /**
     * GET, or a form POST when there is a body. The handler gets the parsed answer, or -2 for a
     * failed connection and -1 for an empty answer.
     */
    private void send(String url, String body, ResponseHandler handler) {
        URLRequest request = new URLRequest(URLUtils.URLWithString(url));
        // A body switches to POST, sent form-encoded because no Content-Type is set.
        request.setHTTPMethod(body == null ? "GET" : "POST");
        if (body != null) {
            request.setHTTPBody(StringUtils.stringDataUsingEncoding(body, "UTF-8"));
        }
        new AsynchronousDownloader().initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse urlResponse, byte[] data, Exception error) {
                if (error != null) {
                    handler.run(null, errorForErrorCode(-2, null, error));
                } else if (data == null) {
                    handler.run(null, errorForErrorCode(-1, null, new Exception("No data")));
                } else {
                    // HTTP error statuses arrive here too, and their body is parsed like any other
                    // answer.
                    handler.run(new XMLDOMParser().initWithData(data), null);
                }
            }
        });
    }

    private void broadcastAuthorisationUpdated() {
        Bundle param = new Bundle();
        param.putString("provider", name);
        // Always login, whatever changed, and no identifier is sent.
        param.putSerializable("type", ChangeType.login);
        AppBroadcastReceiver.sendBroadcast(
                LocalBroadcastManager.getInstance(App.getContext()),
                AppBroadcastReceiver.Action.AuthorisationUpdated,
                param);
    }
    //endregion
}
