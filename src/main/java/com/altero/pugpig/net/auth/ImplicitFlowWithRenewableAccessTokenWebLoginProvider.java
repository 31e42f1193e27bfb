package com.altero.pugpig.net.auth;

import android.net.Uri;
import android.text.TextUtils;

import com.altero.pugpigbolt.domain.BoltConfig;

/**
 * A LoginProvider whose web page hands the access token straight back in the callback URL, in
 * the configured callback parameter. The token is renewed through the own-server renew_token
 * endpoint.
 */
public class ImplicitFlowWithRenewableAccessTokenWebLoginProvider extends WebLoginProvider {

    public ImplicitFlowWithRenewableAccessTokenWebLoginProvider(BoltConfig.WebAuthConfig config) {
        super(config);
    }

    @Override
    protected void continueWithCallbackUrl(String uri, LoginProvider.CompletionHandler completion) {
        // getQueryParameter decodes the value. A missing parameter and an empty one both count as
        // no token.
        String accessToken = Uri.parse(uri).getQueryParameter(config.callbackParamName);
        if (TextUtils.isEmpty(accessToken)) {
            // The message names the parameter that was looked for.
            completion.run(null, new Exception("No " + config.callbackParamName + " in the sign-in callback"));
        } else {
            completion.run(accessToken, null);
        }
    }
}
