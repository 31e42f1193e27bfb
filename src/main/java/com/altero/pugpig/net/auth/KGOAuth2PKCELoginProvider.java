/*
 * Runs a PKCE authorization-code login and a refresh-token renewal against a configured token
 * endpoint. loginWithCompletionHandler makes a fresh random verifier, keeps it in codeVerifier,
 * and puts its SHA-256 challenge on the sign-in or register URI before the superclass starts the
 * web flow. continueWithCallbackUrl later sends that verifier with the returned code, so both
 * calls must run in that order on the same instance. Both token requests are form-encoded POSTs
 * built from the configured default parameters. Each successful response's refresh_token goes into
 * a lazily opened encrypted preference store, which renewTokenWithCompletionHandler reads.
 */
package com.altero.pugpig.net.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.JSONUtils;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A LoginProvider which gets a code from the web interface and then exchanges it for an
 * auth token.
 */
public class KGOAuth2PKCELoginProvider extends WebLoginProvider implements RenewProvider {
    /**
     * Supplies the 32 random bytes of each code verifier.
     */
    private final SecureRandom secureRandom;
    private final URL tokenExchangeURL;
    /**
     * Extra form fields from the config; formBuilderWithDefaults puts them first in every token
     * request body.
     */
    private final Map<String, String> tokenExchangeQueryParams;
    /**
     * Null until the first login, and each login replaces it, so a callback is matched only with
     * the verifier of the latest login.
     */
    private String codeVerifier = null;

    /**
     * Opened on first use by getSharedPreferences and reused for the life of the instance.
     */
    private SharedPreferences _sharedPreferences;

    public KGOAuth2PKCELoginProvider(BoltConfig.PKCEAuthConfig config) {
        super(config);
        this.tokenExchangeURL = config.tokenExchangeEndpoint;
        this.tokenExchangeQueryParams = config.tokenExchangePostParams;
        this.secureRandom = new SecureRandom();
    }

    /**
     * Opens the encrypted "oidc_store" preferences with a master key from MasterKeys. The first
     * time the encrypted store has no refresh_token, any refresh_token in the app's plain
     * preferences is copied into it. The plain copy is then removed even when the encrypted store
     * already held a token. If creating the encrypted store throws, the removal is never reached,
     * and the plain preferences, token included, are used instead.
     */
    private SharedPreferences getSharedPreferences() {
        if (_sharedPreferences == null) {
            try {
                String fileName = "oidc_store";
                _sharedPreferences = EncryptedSharedPreferences.create(
                        fileName,
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                        App.getContext(),
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );

                // If the EncryptedSharedPreferences is empty, migrate the token from the plain preferences
                String syncTest = _sharedPreferences.getString("refresh_token", null);
                if (syncTest == null) {
                    String currentRefreshToken = App.getSharedPreferences().getString("refresh_token", null);
                    if (currentRefreshToken != null) {
                        // commit writes synchronously, so the copy is stored before the plain
                        // entry is removed below.
                        _sharedPreferences.edit().putString("refresh_token", currentRefreshToken).commit();
                    }
                }
                // Clean the old SharedPreferences
                App.getSharedPreferences().edit().remove("refresh_token").commit();
            } catch (GeneralSecurityException | IOException e) {
                // Fall back to the plain SharedPreferences and track the Exception
                App.trackNonFatalException(e);
                _sharedPreferences = App.getSharedPreferences();
            }
        }
        return _sharedPreferences;
    }

    @Override
    public Intent loginWithCompletionHandler(final Context context, final boolean createUser, final LoginProvider.CompletionHandler completion) {
        // generate PKCE code challenge and append to sign-in or register URI.
        byte[] bytes = new byte[32];
        // Base64url-encoding 32 bytes without padding or line breaks gives a 43-character
        // verifier: ten 3-byte groups make 40 characters, and the last 2 bytes make 3 more.
        secureRandom.nextBytes(bytes);
        codeVerifier = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        // The challenge is the SHA-256 of the verifier text, again 32 bytes, so it is also 43
        // characters.
        byte[] hashed = DataUtils.SHA256Digest(codeVerifier.getBytes());
        String codeChallenge = Base64.encodeToString(hashed, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        // The challenge goes on the register URI only when a user is being created and a register
        // URI is valid; otherwise the sign-in URI gets it, so the URI the superclass opens carries
        // the current challenge.
        if (createUser && hasValidRegisterUri()) {
            registerUri = appendCodeChallenge(registerUri, codeChallenge);
        } else {
            signInUri = appendCodeChallenge(signInUri, codeChallenge);
        }

        return super.loginWithCompletionHandler(context, createUser, completion);
    }

    /**
     * Rebuilds the query without any earlier code_challenge and appends the new one last, so
     * repeated logins replace the challenge rather than stack it: "?a=1&code_challenge=old"
     * becomes "?a=1&code_challenge=new". Names come from a set and getQueryParameter returns the
     * first value, so a name repeated in the query keeps only its first value.
     */
    private Uri appendCodeChallenge(Uri uri, String code) {
        Uri.Builder builder = uri.buildUpon();

        // Overwrite an existing code_challenge.
        builder.clearQuery();

        Set<String> params = uri.getQueryParameterNames();
        for (String param : params) {
            if (!param.equals("code_challenge")) {
                builder.appendQueryParameter(param, uri.getQueryParameter(param));
            }
        }

        builder.appendQueryParameter("code_challenge", code);
        return builder.build();
    }

    @Override
    protected void continueWithCallbackUrl(String uri, final LoginProvider.CompletionHandler completion) {
        Uri url = Uri.parse(uri);
        String code = url.getQueryParameter("code");

        URLRequest request = new URLRequest(tokenExchangeURL);
        request.setHTTPMethod("POST");

        Uri.Builder builder = formBuilderWithDefaults();

        builder.appendQueryParameter("grant_type", "authorization_code");
        builder.appendQueryParameter("code", code);
        builder.appendQueryParameter("code_verifier", codeVerifier);

        // getEncodedQuery on a builder that holds only query parameters yields a form body such as
        // "k=v&grant_type=authorization_code&code=...&code_verifier=...", with the config fields
        // first.
        request.setHTTPBody(StringUtils.stringDataUsingEncoding(builder.build().getEncodedQuery(), "UTF-8"));

        AsynchronousDownloader downloader = new AsynchronousDownloader();
        downloader.initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
            public void run(URLResponse response, byte[] data, Exception error) {
                String accessToken = null;
                String refreshToken = null;
                // Starts as the transport error, so after a successful parse it stays null and
                // completion gets the token with no error.
                Exception parseError = error;
                if (error != null) {
                    Log.log("PKCE login error: ", error.getLocalizedMessage());
                    completion.run(null, error);
                } else if (data == null) {
                    Log.log("PKCE login error: empty response");
                    completion.run(null, new Exception("No data"));
                } else {
                    try {
                        JSONObject json = new JSONObject(new String(data));
                        // getString throws when access_token is missing, which skips storing the
                        // refresh token and reports the JSONException with a null token;
                        // refresh_token is optional.
                        accessToken = json.getString("access_token");
                        refreshToken = JSONUtils.string(json, "refresh_token");
                        if (refreshToken != null) {
                            // The new refresh token is saved before completion runs, so a renewal
                            // started from the completion already sees it.
                            getSharedPreferences().edit().putString("refresh_token", refreshToken).commit();
                        }
                    } catch (JSONException e) {
                        accessToken = null;
                        parseError = e;
                    }

                    completion.run(accessToken, parseError);
                }
            }
        });

    }

    @Override
    public void renewTokenWithCompletionHandler(String currentToken, final RenewProvider.CompletionHandler completion) {
        // When the stored token is missing or empty, completion is called at once with the message
        // "No refresh_token" and no request is made.
        String refreshToken = getSharedPreferences().getString("refresh_token", null);
        if (refreshToken != null && refreshToken.length() != 0) {
            URLRequest request = new URLRequest(tokenExchangeURL);
            request.setHTTPMethod("POST");

            Uri.Builder builder = formBuilderWithDefaults();

            builder.appendQueryParameter("grant_type", "refresh_token");
            builder.appendQueryParameter("refresh_token", refreshToken);

            request.setHTTPBody(StringUtils.stringDataUsingEncoding(builder.build().getEncodedQuery(), "UTF-8"));

            AsynchronousDownloader downloader = new AsynchronousDownloader();
            downloader.initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
                @Override
                public void run(URLResponse response, byte[] data, Exception error) {
                    String accessToken = null;
                    String refreshToken = null;
                    Exception parseError = error;
                    if (error != null) {
                        Log.log("PKCE renew error: ", error.getLocalizedMessage());
                        completion.run(null, null, error);
                    } else if (data == null) {
                        Log.log("PKCE renew error: empty response");
                        completion.run(null, null, new Exception("No data"));
                    } else {
                        try {
                            JSONObject json = new JSONObject(new String(data));
                            accessToken = json.getString("access_token");
                            // When the response omits refresh_token, the stored one is kept; when
                            // it sends one, that one replaces the old.
                            refreshToken = JSONUtils.string(json, "refresh_token");
                            if (refreshToken != null) {
                                getSharedPreferences().edit().putString("refresh_token", refreshToken).commit();
                            }
                        } catch (JSONException e) {
                            accessToken = null;
                            parseError = e;
                        }

                        // The middle argument is null on every network path; only the no-token
                        // branch passes a message there.
                        completion.run(accessToken, null, parseError);
                    }

                }
            });
        } else {
            // No refresh token
            completion.run(null, "No refresh_token", null);
        }
    }

    /**
     * Returns a fresh builder seeded with the configured parameters, so every request body starts
     * from the same defaults and callers append their grant-specific fields after them.
     */
    private Uri.Builder formBuilderWithDefaults() {
        Uri.Builder builder = new Uri.Builder();

        for (Map.Entry<String, String> entry : this.tokenExchangeQueryParams.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder;
    }

}
