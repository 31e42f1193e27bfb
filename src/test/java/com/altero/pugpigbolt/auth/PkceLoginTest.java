package com.altero.pugpigbolt.auth;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.StandInServer;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.Auth;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Web sign-in with OAuth2 PKCE (KGOAuth2PKCELoginProvider) against the stand-in server's /oauth/.
 * The stock config has no such provider, so its "account" provider is swapped for one in the
 * config App is given here, and joined to Auth as App joins the config's providers.
 */
@RunWith(RobolectricTestRunner.class)
public class PkceLoginTest {
    private static final String SERVER = "https://localhost:" + StandInServer.PORT;

    @Test
    public void pkceProviderExchangesCodeForToken() throws Exception {
        AppHost.startProcess();
        AppHost.awaitReady();
        // This is the stock bundle, version 0. Only config.json is rewritten; other files are read
        // as they are.
        BoltConfig.AuthConfig pkce = new BoltConfig(new BoltBundle(0) {
            @Override
            public String getFileAsString(String filename) {
                String text = super.getFileAsString(filename);
                return filename.equals("config.json") ? withPkceAccount(text) : text;
            }
        }).authProviders.get(0);
        Auth auth = App.getAuth();
        // This is the same call App makes for each of the config's providers.
        auth.addPugpigAuth(pkce.key, pkce.type, pkce.url, pkce.allowRegistration, pkce.getLoginProvider());

        // the browser: the user signs in on the page the login intent names, which redirects
        String signInPage = auth.getLoginIntent(App.getContext()).getStringExtra(WebLoginProviderManagementActivity.PARAM_URL);
        HttpURLConnection browser = (HttpURLConnection) new URL(signInPage).openConnection();
        // Redirects are not followed, so the Location header, the custom-scheme callback, can be
        // read.
        browser.setInstanceFollowRedirects(false);
        browser.setDoOutput(true);
        // The body is form-encoded: %40 is "@".
        browser.getOutputStream().write("username=alice%40example.com&password=alice-pass".getBytes(StandardCharsets.UTF_8));
        Uri callback = Uri.parse(browser.getHeaderField("Location"));

        // Android hands the callback to the activity whose intent filter names it
        Robolectric.buildActivity(WebLoginProviderManagementActivity.class, new Intent(Intent.ACTION_VIEW, callback)).create();
        assertTrue(AppHost.idleUntil(auth::hasAccess));
        assertTrue(auth.isAuthorisedByThirdParty());
        // the refresh token went to the encrypted store (plain preferences are only its fallback)
        assertNull(App.getSharedPreferences().getString("refresh_token", null));
    }

    private static String withPkceAccount(String configJson) {
        try {
            JSONObject config = new JSONObject(configJson);
            config.getJSONArray("auth").put(0, new JSONObject()
                    .put("name", "account")
                    .put("type", "PKCE")
                    .put("base_url", SERVER + "/auth/")
                    .put("params", new JSONObject()
                            .put("sign_in_url", SERVER + "/oauth/authorize?response_type=code&client_id=reader-app"
                                    + "&redirect_uri=altero-reader%3A%2F%2Fauth%2Fcallback&code_challenge_method=S256")
                            .put("callback_scheme", "altero-reader")
                            .put("callback_host", "auth")
                            .put("callback_path", "/callback")
                            .put("token_exchange_url", SERVER + "/oauth/token")
                            .put("token_exchange_post_params", new JSONObject().put("client_id", "reader-app"))));
            return config.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
