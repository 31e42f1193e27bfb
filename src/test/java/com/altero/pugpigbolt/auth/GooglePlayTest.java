package com.altero.pugpigbolt.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.net.Auth;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Google Play store as the stock config selects it ("google_store", product "monthly"):
 * receipts from the billing stand-in, verified by the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {

    @Test
    public void storeAnswersUnpaidUntilAnAddedPurchaseIsVerified() throws Exception {
        AppHost.startProcess();
        AppHost.awaitReady();
        Auth auth = App.getAuth();
        // The store becomes available asynchronously after the start.
        assertTrue(AppHost.idleUntil(auth::isGoogleStoreAvailable));
        // the first store check (no purchases) has about two seconds to come back
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertFalse(auth.isAuthorisedByStore());
        assertFalse(auth.isAuthorised());

        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, new Purchase(
                "{\"productId\":\"monthly\",\"purchaseToken\":\"gp-monthly-1\",\"orderId\":\"GPA.1\",\"purchaseState\":0,\"acknowledged\":true}",
                "signature"));
        // The store is asked again here, so the added purchase is seen.
        auth.updateStoreStatus();
        assertTrue(AppHost.idleUntil(auth::isAuthorisedByStore));
        assertEquals(Auth.VagueAuthState.GooglePlaySubscriber, auth.subscriberStatus());
    }
}
