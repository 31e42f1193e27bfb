/*
 * Drives the app's Amazon store path by calling the appstore listener callbacks directly with
 * built responses. Bundle 3 is installed with its google_store object replaced by an amazon_store
 * entry, then the app is started and the AmazonAuthorisation held by Auth is read by reflection.
 * The test feeds in, in this order: the user data, the product data, a failed and then a
 * successful one-off purchase, and a purchase-updates list carrying a subscription. After each
 * step it checks entitlements, store status and the bridge's authorisation state.
 */
package com.altero.pugpigbolt.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.net.auth.AmazonAuthorisation;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A downloaded config bundle with Amazon products and no Google Play store: the real Amazon
 * appstore SDK is loaded, and the test gives the answers the appstore would.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest {

    @Test
    public void appstoreAnswersDecideTheEntitlement() throws Exception {
        // The pattern stops at the first closing brace, so the google_store object must hold no
        // nested object; amazon_store names altero.subs as the subscription parent and monthly as
        // its term.
        Bundles.editConfig(Bundles.install(3), "\"google_store\": *\\{[^}]*\\}", "\"amazon_store\": {\"subs_parent\": \"altero.subs\", \"subs\": [\"monthly\"]}");
        // Must follow the install, since the bundle is read during the start.
        AppHost.startProcess();
        AppHost.awaitReady();
        Auth auth = App.getAuth();
        // Reads Auth's private amazonAuthorisation field by name, so renaming that field breaks
        // the test.
        Field field = Auth.class.getDeclaredField("amazonAuthorisation");
        field.setAccessible(true);
        AmazonAuthorisation amazon = (AmazonAuthorisation) field.get(auth);
        // Counts auth changes: the count should reach 1 after the successful one-off purchase and
        // 2 after the purchase updates.
        AtomicInteger changes = new AtomicInteger();
        auth.addOnAuthChanged(hashCode(), message -> changes.incrementAndGet());
        UserData user = new UserDataBuilder().setUserId("amzn-user-1").setMarketplace("US").build();

        amazon.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user).build());
        assertEquals("amazon", auth.activeStoreName());
        amazon.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(Collections.singletonMap("monthly", new ProductBuilder().setSku("monthly").setProductType(ProductType.SUBSCRIPTION)
                        .setTitle("Monthly").setDescription("Every story").setSmallIconUrl("").build())).build());
        // Index 0 is the monthly product, the only one that the config and the product data name.
        assertEquals("Monthly", auth.storeSubscriptionTitle(0));

        // an in-app purchase the appstore answers with FAILED entitles to nothing
        amazon.buy("weekly-1");
        amazon.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(PurchaseResponse.RequestStatus.FAILED).setUserData(user).build());
        // The FAILED response carries no receipt, and weekly-1 stays unentitled.
        assertFalse(auth.isAuthorisedForFeed("weekly-1"));
        // ENTITLED receipt for sku weekly-1; the test then asks about feed weekly-1, so the sku
        // doubles as the feed id.
        Receipt single = new ReceiptBuilder().setReceiptId("amzn-receipt-1").setSku("weekly-1").setProductType(ProductType.ENTITLED).build();
        amazon.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setUserData(user).setReceipt(single).build());
        assertTrue(AppHost.idleUntil(() -> changes.get() == 1));
        assertTrue(auth.isAuthorisedForFeed("weekly-1"));
        // A one-off entitlement covers its own feed only: general access stays off and the bridge
        // reports inactive.
        assertFalse(auth.hasAccess());
        assertEquals("inactive", new JSONObject(new PugpigBridgeService().authorisationStatus()).getString("state"));

        Receipt subscription = new ReceiptBuilder().setReceiptId("amzn-receipt-2").setSku("altero.subs").setTermSku("monthly")
                .setProductType(ProductType.SUBSCRIPTION).setPurchaseDate(new Date()).build();
        // Carries the earlier one-off receipt together with the subscription, and hasMore false
        // marks the list as complete.
        amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                .setUserData(user).setReceipts(Arrays.asList(single, subscription)).setHasMore(false).build());
        assertTrue(AppHost.idleUntil(() -> changes.get() == 2));
        assertTrue(auth.isAuthorisedByStore());
        assertEquals(Auth.VagueAuthState.AmazonSubscriber, auth.subscriberStatus());
        assertEquals("active", new JSONObject(new PugpigBridgeService().authorisationStatus()).getString("state"));
    }
}
