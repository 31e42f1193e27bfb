/*
 * Handles voucher-based authorisation. loginIntent returns an intent for RedeemVoucherActivity
 * once initWithName has run, and null before that. loginWithSubscriberData keeps the subscriber
 * data and completion on the instance, then either requests a token or, when the data is empty,
 * sends the pending login notification. With no network it fails at once with error code -9 and
 * leaves the stored state unchanged.
 */
package com.altero.pugpig.net.auth;

import android.content.Context;
import android.content.Intent;

import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.ui.RedeemVoucherActivity;

public class PugpigVoucherAuthorisation extends PugpigAuthorisation {

    private boolean initialised = false;

    @Override
    public void initWithName(final String name, final String tokenEndpoint, final String renewEndpoint, final String secret, final String captchaKey, String androidCaptchaKey) {
        initialised = true;
        super.initWithName(name, tokenEndpoint, renewEndpoint, secret, captchaKey, androidCaptchaKey);
    }

    @Override
    public void loginWithSubscriberData(Dictionary subscriberData, PugpigAuthorisationLoginCompletionHandler completion) {
        if (NetworkReachability.isNetworkReachable()) {
            // Stored on the instance because getAuthToken and sendPendingLoginNotification take no
            // arguments and read these fields.
            this.subscriberData = subscriberData;
            this.pendingLoginCompletion = completion;
            setLastUpdateFailedTimestamp(0);
            if (this.subscriberData.count() != 0) {
                getAuthToken();
            } else {
                sendPendingLoginNotification();
            }
        } else {
            completion.run(errorForErrorCode(-9, null, null));
        }
    }

    @Override
    public Intent loginIntent(final Context context, final boolean createUser, boolean allowsOIDC, final PugpigAuthorisationLoginCompletionHandler completion) {
        if (initialised) {
            Intent voucherIntent = new Intent(context, RedeemVoucherActivity.class);
            return voucherIntent;
        } else {
            return null;
        }
    }

}
