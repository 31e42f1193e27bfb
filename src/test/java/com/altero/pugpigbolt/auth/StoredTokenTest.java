package com.altero.pugpigbolt.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.net.Auth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tokens an earlier run stored, checked again as the app does when it comes to the foreground
 * (Auth.verifySubscriptions), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredTokenTest {

    @Test
    public void storedTokensAreRenewedAndVerifiedOrSignedOut() throws Exception {
        // "account": bob's expired token; "voucher": the expired token of a voucher that has
        // itself expired; both last known active
        RuntimeEnvironment.getApplication().getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE).edit()
                .putString("KGPPAuthTokenaccount", "bob-expired-token")
                .putBoolean("KGPPSubscriptionActiveaccount", true)
                .putString("KGPPAuthTokenvoucher", "voucher-expired-token")
                .putBoolean("KGPPSubscriptionActivevoucher", true)
                .commit();
        // The preferences are written before the process starts, so the app reads them at startup
        // as what a previous run stored.
        AppHost.startProcess();
        AppHost.awaitReady();
        Auth auth = App.getAuth();
        // Before any check with the server, only the stored "active" flags decide: the account
        // counts as an existing subscriber and the voucher as authorising.
        assertEquals(Auth.VagueAuthState.ExistingSubscriber, auth.subscriberStatus());
        assertTrue(auth.isAuthorisedByVoucher());

        auth.verifySubscriptions();

        // account: the token is renewed and verified; the server's "inactive" ends the entitlement
        AppHost.idleUntil(() -> auth.subscriberStatus() == Auth.VagueAuthState.InactiveSubscriber);
        // The wait's result is not asserted. This assertion is what fails if the state never
        // reaches inactive.
        assertEquals(Auth.VagueAuthState.InactiveSubscriber, auth.subscriberStatus());
        // Renewal replaces the stored token, so the expired one must no longer be the active one.
        assertNotEquals("bob-expired-token", auth.activeThirdPartyToken());
        assertEquals("Your subscription has ended.", auth.subscriptionMessage());
        // voucher: the token is refused and so is its renewal, which signs out
        assertTrue(AppHost.idleUntil(() -> !auth.isAuthorisedByVoucher()));
    }
}
