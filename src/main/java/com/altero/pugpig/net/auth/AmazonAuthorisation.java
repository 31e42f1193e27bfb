/*
 * Talks to the Amazon in-app purchasing service. The constructor registers this object as the
 * listener and asks for user data. A successful answer marks the store available and starts a full
 * purchase update. Its receipt pages are gathered until the last one, and only then are the
 * subscription flag and entitlements replaced and an access change broadcast. Single purchases
 * adjust that state in place, and each reports fulfillment to the store. A product catalogue,
 * filled on demand by updateProducts and onProductDataResponse, answers title, description and
 * price.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.altero.pugpig.util.Log;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Amazon Appstore implementation of Authorisation protocol. The store is available once it has
 * answered the user data request; the purchases are read back from it on every start.
 */
public class AmazonAuthorisation implements Authorisation, PurchasingListener {

    //region Defines
    public static final String StoreName = "amazon";
    //endregion

    //region Variables
    // Parent SKU of the subscription terms
    private final String subscriptionSku;
    /**
     * Stays false until the store answers the user data request successfully. A later failed
     * answer sets it back to false.
     */
    private boolean storeAvailable = false;

    // Catalog of products loaded from the store
    private final Map<String, Product> productCache = new ConcurrentHashMap<>();

    // Receipts read back while a purchase update runs, and the state they gave
    private final Set<Receipt> updatedReceipts = new HashSet<>();
    private boolean subscriptionActive;
    /**
     * entitlements() returns this list itself. Once an update run replaces it, a caller still
     * holding the old list no longer sees purchases added later.
     */
    private ArrayList<String> entitlements = new ArrayList<>();
    //endregion

    public AmazonAuthorisation(String amazonKey) {
        this.subscriptionSku = amazonKey;
        // The listener is registered before any PurchasingService request, because every answer
        // comes back through it.
        PurchasingService.registerListener(App.getContext(), this);
        PurchasingService.getUserData();
    }

    public boolean isStoreAvailable() {
        return storeAvailable;
    }

    @Override
    public boolean hasPurchasedSubscription() {
        return subscriptionActive;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String identifier) {
        // An active subscription counts as owning every product. Without one, the SKU must be a
        // single purchase: with entitlements [x], only x gives true.
        return subscriptionActive || entitlements.contains(identifier);
    }

    /**
     * SKUs of the entitled (single) purchases the user owns.
     */
    public ArrayList<String> entitlements() {
        return entitlements;
    }

    @Override
    public void setDefaultParams(String defaultParams) {
        // Amazon receipts go to no server of ours, so there is no request to add these to
    }

    //region Product catalogue
    public String title(String sku) {
        Product product = productCache.get(sku);
        return product != null ? product.getTitle() : null;
    }

    public String description(String sku) {
        Product product = productCache.get(sku);
        return product != null ? product.getDescription() : null;
    }

    public String price(String sku) {
        Product product = productCache.get(sku);
        return product != null ? product.getPrice() : null;
    }

    /**
     * Asks the store for the products not yet in the catalogue.
     */
    public void updateProducts(Set<String> skus) {
        // Only SKUs with no cached product are requested, so an all-cached set sends no request at
        // all.
        Set<String> missing = new HashSet<>();
        for (String sku : skus) {
            if (!productCache.containsKey(sku)) {
                missing.add(sku);
            }
        }
        if (!missing.isEmpty()) {
            PurchasingService.getProductData(missing);
        }
    }
    //endregion

    public void buy(String sku) {
        PurchasingService.purchase(sku);
    }

    public void subscribe(Activity activity, String sku) {
        // Same store call as buy, and the activity goes unused. Whether this becomes a
        // subscription is decided by the receipt's product type in onPurchaseResponse.
        PurchasingService.purchase(sku);
    }

    //region PurchasingListener
    @Override
    public void onUserDataResponse(UserDataResponse response) {
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            Log.log("Amazon - Store ready");
            storeAvailable = true;
            // true asks for all receipts from the start rather than only new ones, which the full
            // rebuild in onPurchaseUpdatesResponse depends on.
            PurchasingService.getPurchaseUpdates(true);
        } else {
            Log.log("Amazon - Store unavailable (%s)", response.getRequestStatus().toString());
            storeAvailable = false;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            // putAll replaces any older entry for the same SKU, so a later request refreshes the
            // catalogue.
            productCache.putAll(response.getProductData());
            Log.log("Amazon - Updated details for %s", response.getProductData().keySet().toString());
        } else {
            Log.log("Amazon - failed to get product data (%s)", response.getRequestStatus().toString());
        }
    }

    /**
     * Collects the receipts page by page; the state changes once the last page is in.
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            Log.log("Amazon - failed to update purchases (%s)", response.getRequestStatus().toString());
            // Dropping the pages gathered so far leaves the previous subscription and entitlement
            // state in force until a later full run succeeds.
            updatedReceipts.clear();
            return;
        }
        updatedReceipts.addAll(response.getReceipts());
        if (response.hasMore()) {
            // false continues from the last page, and the state is rebuilt only once the final
            // page arrives.
            PurchasingService.getPurchaseUpdates(false);
            return;
        }
        boolean active = false;
        ArrayList<String> owned = new ArrayList<>();
        for (Receipt receipt : updatedReceipts) {
            // Canceled receipts grant nothing. For example, an active receipt for the parent SKU
            // plus a canceled single purchase x gives active true and owned empty.
            if (receipt.isCanceled()) {
                continue;
            }
            // a subscription receipt names the parent SKU; its term is getTermSku()
            if (receipt.getProductType() == ProductType.SUBSCRIPTION) {
                // Once any receipt names the parent SKU, the flag stays true. Subscriptions to
                // other parent SKUs are ignored.
                active |= receipt.getSku().equals(subscriptionSku);
            } else {
                owned.add(receipt.getSku());
            }
        }
        // Cleared before the next run can start, so pages from separate runs never mix.
        updatedReceipts.clear();
        subscriptionActive = active;
        entitlements = owned;
        // Sent after every completed run even when nothing changed, and it carries no identifier.
        broadcastAuthorisationUpdated(ChangeType.access, null);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        PurchaseResponse.RequestStatus status = response.getRequestStatus();
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            Receipt receipt = response.getReceipt();
            boolean subscription = receipt.getProductType() == ProductType.SUBSCRIPTION;
            if (subscription) {
                // This can only switch the subscription on. Only a full purchase update can turn
                // it off.
                subscriptionActive |= receipt.getSku().equals(subscriptionSku);
            } else if (!entitlements.contains(receipt.getSku())) {
                // The contains check keeps a repeat purchase of the same SKU from adding it twice.
                entitlements.add(receipt.getSku());
            }
            // Reports to the store that a successful receipt of either kind has been delivered,
            // before listeners are told.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            broadcastAuthorisationUpdated(subscription ? ChangeType.subscribe : ChangeType.purchase, receipt.getSku());
        } else if (status == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
            // re-read the purchases the store already holds
            PurchasingService.getPurchaseUpdates(true);
        } else {
            // Any other status is only logged, so no broadcast goes out and the state stays
            // unchanged.
            Log.log("Amazon - purchase failed (%s)", status.toString());
        }
    }
    //endregion

    private static void broadcastAuthorisationUpdated(ChangeType changeType, String productIdentifier) {
        // Listeners know Amazon changes by the "amazon" provider value. The identifier is present
        // only for subscribe and purchase changes.
        Bundle param = new Bundle();
        param.putString("provider", StoreName);
        param.putSerializable("type", changeType);
        if (productIdentifier != null) {
            param.putString("identifier", productIdentifier);
        }
        AppBroadcastReceiver.sendBroadcast(
                LocalBroadcastManager.getInstance(App.getContext()),
                AppBroadcastReceiver.Action.AuthorisationUpdated,
                param);
    }
}
