/*
 * Connects the app to Google Play Billing, caches product details, and decides what the user may
 * read by posting purchase-history receipts to a server and storing the server's XML verdict in
 * persistent user defaults. The constructor reloads that stored verdict, registers a foreground
 * listener, starts the billing connection, and launches a background thread that drains product
 * lookup requests queued by queryProducts. updateStoreStatus is the main sync path: it refreshes
 * subscription details, current purchases and purchase history, then sends the receipts and
 * applies the reply. Every state change is announced as a local AuthorisationUpdated broadcast
 * tagged with the "googleplay" provider.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Google Play implementation of Authorisation protocol
 */
public class GooglePlayAuthorisation implements Authorisation, PurchasesUpdatedListener {

    //region Defines
    public static final String StoreName = "googleplay";
    /**
     * Used as the suffix of every persistence key, so "KGPPSubscriptionActive%s" becomes
     * "KGPPSubscriptionActiveGooglePlay"; changing it orphans previously stored values.
     */
    private final String name = "GooglePlay";
    //endregion

    //region Variables
    // Google Play billing client
    private final BillingClient billingClient;
    /**
     * Set to true only when billing setup finishes with OK, and cleared on any disconnect; buy and
     * updateStoreStatus return early while it is false.
     */
    private boolean storeAvailable=false;
    /**
     * Re-entry guard for updateStoreStatus, cleared at the end of its service runnable and on
     * every disconnect path.
     */
    private boolean updatingStoreStatus=false;

    // Server side receipt validation settings
    private String defaultParams;
    /**
     * Resolved as "verify_subscription" relative to the base URL; the receipts POST in
     * updateStoreStatus goes here.
     */
    private final URL verifyEndpoint;

    // product skus
    public List<String> subscriptionSkus;

    // Catalog of products loaded from Play Store
    public Map<String, SkuDetails> availableSubscriptions = new HashMap<>();
    /**
     * Filled by both the subscription and the in-app detail queries, and read by buy and the
     * catalogue accessors; ConcurrentHashMap lets billing callbacks write while callers on other
     * threads read.
     */
    public ConcurrentHashMap<String, SkuDetails> productCache = new ConcurrentHashMap<>();

    // Products updater
    final BlockingQueue<Set<String>> productRequestQueue = new LinkedBlockingQueue<>();

    // Purchase history
    private final Map<String, PurchaseHistoryRecord> purchaseHistory = new HashMap<>();

    // Authorisation
    private boolean subscriptionActive;
    /**
     * Restored from user defaults at construction, so the last server verdict applies before the
     * first sync completes.
     */
    private Dictionary activeUserInfo;
    private String activeSubscriptionMessage;
    /**
     * Null means the last server reply had no issues element, and hasPurchasedProductIdentifier
     * then falls back to subscriptionActive; an empty list means no issue is allowed.
     */
    private ArrayList<String> allowedIssues;
    //endregion

    public GooglePlayAuthorisation(URL baseURL, List<String> subscriptionSKUs) {
        // load persistent config
        UserDefaults userDefaults = new UserDefaults();
        this.activeUserInfo = userDefaults.dictionaryForKey(String.format("KGPPUserInfo%s", name));
        this.activeSubscriptionMessage = userDefaults.stringForKey(String.format("KGPPSubscriptionMessage%s", name));
        this.subscriptionActive = userDefaults.boolForKey(String.format("KGPPSubscriptionActive%s", name));
        this.allowedIssues = userDefaults.stringsForKey(String.format("KGPPAllowedIssues%s", name));

        // A null SKU list becomes empty, so the isEmpty and contains calls on subscriptionSkus
        // never see null.
        this.subscriptionSkus = subscriptionSKUs != null ? subscriptionSKUs : new ArrayList<>();

        // Create receipt validation endpoint
        this.verifyEndpoint = URLUtils.URLWithString("verify_subscription", baseURL);

        // subscribe to app state notifications
        HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> events = new HashMap<>();
        // Resyncs each time the app returns to the foreground; updateStoreStatus ignores the call
        // while disconnected or while a sync is already running.
        events.put(AppBroadcastReceiver.Action.ApplicationForegrounded, x -> {
            updateStoreStatus();
        });
        AppBroadcastReceiver.register(App.getContext(), events);

        // Populate catalog from Play Store
        // Product worker
        this.billingClient = BillingClient.newBuilder(App.getContext()).setListener(this).enablePendingPurchases().build();
        // The first sync runs only after billing setup reports OK, because startBillingClient
        // calls the runnable only in that case.
        startBillingClient(() -> { updateStoreStatus(); });

        // Data thread
        Thread queryThread = new Thread(() -> {
            try {
                Thread.currentThread().setName("GooglePlay product updater thread");
                while(true) {
                    // take() blocks until queryProducts enqueues a set, then hands each set to
                    // queryProductSkus in arrival order; an interrupt exits the loop and ends the
                    // thread.
                    queryProductSkus(productRequestQueue.take());
                }
            } catch(InterruptedException ex) {
                // interruption ends the updater thread
            } });
        queryThread.start();
    }

    public boolean isStoreAvailable() { return this.storeAvailable; }

    //region User Persistence accessors
    private void setSubscriptionActive(boolean subscriptionActive) {
        // Persists only on an actual change; unlike the other setters it sends no broadcast, since
        // purchase broadcasts come from processPurchases.
        if (this.subscriptionActive != subscriptionActive) {
            this.subscriptionActive = subscriptionActive;
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setBool(this.subscriptionActive, String.format("KGPPSubscriptionActive%s", name));
            userDefaults.synchronize();
        }
    }

    @Override
    public boolean hasPurchasedSubscription() {
        return this.subscriptionActive;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String identifier) {
        // With allowedIssues null, the answer is the subscription flag; with ["a","b"], only "a"
        // or "b" return true, whatever the subscription state.
        return this.allowedIssues == null ? this.subscriptionActive : this.allowedIssues.contains(identifier);
    }

    public String subscriptionMessage() { return this.activeSubscriptionMessage; }

    public Dictionary userInfo() {
        return this.activeUserInfo;
    }

    private void setAllowedIssues(ArrayList<String> allowedIssues) {
        // Compares references, so a freshly parsed list with the same contents still counts as a
        // change and is saved and broadcast again; null to null is skipped.
        if (this.allowedIssues != allowedIssues) {
            this.allowedIssues = allowedIssues;
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setObject(this.allowedIssues, String.format("KGPPAllowedIssues%s", name));
            userDefaults.synchronize();
            broadcastAuthorisationUpdated(ChangeType.access, null, allowedIssues);
        }
    }

    public ArrayList<String> allowedIssues() {
        return allowedIssues;
    }

    private void setActiveSubscriptionMessage(String message) {
        // Objects.equals compares contents and handles null on either side, so an unchanged
        // message is not rewritten.
        if (!Objects.equals(this.activeSubscriptionMessage, message)) {
            this.activeSubscriptionMessage = message;
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setObject(this.activeSubscriptionMessage, String.format("KGPPSubscriptionMessage%s", name));
            userDefaults.synchronize();
        }
    }

    private void setActiveUserInfo(Dictionary userInfo) {
        // Reference comparison, as in setAllowedIssues: a different Dictionary instance is saved
        // and broadcast even when its contents are equal.
        if (this.activeUserInfo != userInfo) {
            this.activeUserInfo = userInfo;
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setObject(this.activeUserInfo, String.format("KGPPUserInfo%s", name));
            userDefaults.synchronize();
            // The broadcast extra is the dictionary's underlying map, or null when user info has
            // been cleared.
            broadcastAuthorisationUpdated(ChangeType.userinfo, null, this.activeUserInfo == null ? null : this.activeUserInfo.map);
        }
    }
//endregion

    public void subscribe(Activity activity, String productIdentifier) {
        // availableSubscriptions only holds SKUs returned by querySubscriptionSkus, so subscribe
        // rejects every SKU until that query has answered.
        SkuDetails skuDetails = availableSubscriptions.get(productIdentifier);
        if (skuDetails == null) {
            Log.log("Google Play - failed to subscibe to %s : not an available subscription", productIdentifier);
            return;
        }
        // buy looks the SKU up again in productCache, which holds every entry that
        // availableSubscriptions does.
        buy(activity, productIdentifier);
    }

    public void buy(Activity activity, final String productIdentifier) {
        // Returns without logging when the store is not connected, so the executeServiceRequest
        // below normally takes its direct path.
        if (!this.isStoreAvailable()) {
            return;
        }

        executeServiceRequest(() -> {
            // Details must already be cached by queryProducts or querySubscriptionSkus; buy does
            // not fetch them itself.
            SkuDetails skuDetails = productCache.get(productIdentifier);
            if (skuDetails == null) {
                Log.log("Google Play - failed to buy to %s : cannot get sku details", productIdentifier);
                return;
            }
            BillingFlowParams billingFlowParams =
                    BillingFlowParams
                            .newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
            // Shows the Play purchase UI; the outcome arrives later through onPurchasesUpdated,
            // not through this result.
            BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.log("Google Play - failed to buy to %s : (%d)", productIdentifier, result.getResponseCode());
            }
            return;
        });
    }

    public boolean isPreviouslyOwned(String productIdentifier) {
        // Keyed by SKU and filled only by queryPurchaseHistory, so the result is false until
        // history has been loaded.
        return purchaseHistory.get(productIdentifier) != null;
    }

    public String receipts() {
        // Builds a JSON array with one object per history record, for example
        // [{"r":{...},"s":"sig1"},{"r":{...},"s":"sig2"}]; an empty history yields "" rather than
        // "[]".
        StringBuilder serializedPurchases = new StringBuilder();
        for (String productIdentifier : purchaseHistory.keySet()) {
            if (serializedPurchases.length() == 0)
                serializedPurchases.append('[');
            else
                serializedPurchases.append(',');
            PurchaseHistoryRecord purchase = purchaseHistory.get(productIdentifier);
            // The record's original JSON is inserted raw as an object, while the signature is
            // wrapped in quotes as a string.
            serializedPurchases.append("{\"r\":"); serializedPurchases.append(purchase.getOriginalJson());
            serializedPurchases.append(",\"s\":\""); serializedPurchases.append(purchase.getSignature()); serializedPurchases.append("\"}");
        }
        if (serializedPurchases.length() > 0) {
            // The closing bracket is added only if an opening bracket was written, which keeps the
            // empty case as an empty string.
            serializedPurchases.append(']');
        }
        return serializedPurchases.toString();
    }

    //region Google Play product catalogue
    public String title(String key) {
        // This accessor and those below return null, or 0 for prices, when the SKU has not been
        // cached yet.
        SkuDetails skuDetails = productCache.get(key);
        return skuDetails != null ? skuDetails.getTitle() : null;
    }

    public String description(String key) {
        SkuDetails skuDetails = productCache.get(key);
        return skuDetails != null ? skuDetails.getDescription() : null;
    }

    public String price(String key) {
        SkuDetails skuDetails = productCache.get(key);
        return skuDetails != null ? skuDetails.getPrice() : null;
    }

    public double priceValue(String key) {
        // Converts micros to units, for example 4990000 becomes 4.99; an uncached SKU gives 0.
        double price = priceValueMicro(key);
        if (price != 0) {
            return price / 1000000.0f;
        }
        return price;
    }

    private double priceValueMicro(String key) {
        SkuDetails skuDetails = productCache.get(key);
        // The long micros value is widened to double; a missing SKU yields 0.0.
        return skuDetails != null ? skuDetails.getPriceAmountMicros() : 0.0;

    }

    public String priceCurrency(String key) {
        SkuDetails skuDetails = productCache.get(key);
        return skuDetails != null ? skuDetails.getPriceCurrencyCode() : null;
    }

    public void queryProducts(Set<String> productIdentifiers) {
        Set<String> skuList = new HashSet<>();
        for (String identifier : productIdentifiers) {
            // Skips SKUs already cached, and the set drops duplicates, so each lookup asks only
            // for unknown products.
            if (!productCache.containsKey(identifier)) {
                skuList.add(identifier);
            }
        }

        // Only non-empty sets are queued, so the updater thread is not woken with nothing to
        // fetch.
        if (!skuList.isEmpty()) {
            productRequestQueue.add(skuList);
        }
    }
    //endregion

    //region Store synchronisation
    public void updateStoreStatus() {
        // Public entry point with no completion callback; used on foreground events and after
        // billing setup.
        updateStoreStatus(null);
    }

    protected void updateStoreStatus(IRunnableWith<Boolean> completionHandler) {
        // A sync already in progress absorbs this call; its completion handler is dropped, not
        // queued.
        if (this.updatingStoreStatus) {
            return;
        }
        // Unlike executeServiceRequest, this does not reconnect; a disconnected store makes the
        // call a no-op.
        if (!this.storeAvailable) {
            return;
        }
        // Set before the service request so that overlapping triggers return at the check above.
        this.updatingStoreStatus = true;
        this.executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                // Update master catalogue in case of changes
                querySubscriptionSkus();
                // Update active purchased subscription
                queryPurchases();

                // Query previous receipts (netwrok call)
                queryPurchaseHistory((Boolean outcome) -> {
                    if (outcome) {
                        // Configure verification request
                        URLRequest request = new URLRequest(verifyEndpoint, false, 30);
                        request.setHTTPMethod("POST");
                        request.setHTTPHeaderField("User-Agent", WebViewHelper.getUserAgent());
                        // Accept-Language is sent only when the active bundle has a non-empty
                        // locale tag.
                        if (!TextUtils.isEmpty(BoltBundle.activeBundle.localeTag)) {
                            request.setHTTPHeaderField("Accept-Language", BoltBundle.activeBundle.localeTag);
                        }

                        Uri.Builder postBuilder = new Uri.Builder();
                        // receipts() is encoded as UTF-8, Base64-encoded without line breaks, then
                        // form-encoded as the "receipt" parameter by Uri.Builder.
                        postBuilder.appendQueryParameter("receipt", Base64.encodeToString(StringUtils.stringDataUsingEncoding(receipts(), "UTF-8"), Base64.NO_WRAP));
                        // Default params are appended unchanged after the encoded query, so they
                        // must carry their own leading "&" and encoding, for example "receipt=..."
                        // + "&key=value".
                        String bodyString = postBuilder.build().getEncodedQuery() + getDefaultParams();
                        request.setHTTPBody(StringUtils.stringDataUsingEncoding(bodyString, "UTF-8"));

                        Log.log("Google Play - Store UpdateSubscription %s :\n%s", String.format(verifyEndpoint.toString(), "???"), bodyString == null ? "???" : bodyString);

                        // Initiate Network call
                        AsynchronousDownloader downloader = new AsynchronousDownloader();
                        downloader.initWithRequest(request, new AsynchronousDownloadCompletionHandler() {

                            // Returns null when the query matches no nodes; otherwise it returns
                            // the trimmed text of each matched node in document order.
                            private ArrayList<String> stringsFromXPath(String xpath, XMLDOMParser parser) {
                                ArrayList<String> a = null;
                                org.w3c.dom.Node[] nodes = parser.nodesFromQuery(xpath);
                                if (nodes != null) {
                                    a = new ArrayList();
                                    for (final org.w3c.dom.Node node : nodes) {
                                        a.add(node.getTextContent().trim());
                                    }
                                }
                                return a;
                            }

                            @Override
                            public void run(URLResponse urlResponse, byte[] data, Exception e) {
                                // Transport error: nothing stored is changed and the handler is
                                // told false.
                                if (e != null) {
                                    Log.log("Google Play - Store UpdatedSubscription error: %s", e.getLocalizedMessage());

                                    if (completionHandler != null) {
                                        completionHandler.run(false);
                                    }
                                } else if (data != null) {
                                    Log.log("Google Play - Store UpdatedSubscription: %s", StringUtils.stringWithData(data, "UTF-8"));

                                    XMLDOMParser p = (XMLDOMParser) new XMLDOMParser().initWithData(data);
                                    // The expected reply is a subscription element with state and
                                    // message attributes and optional issues and userinfo
                                    // children.
                                    String state = p.stringFromQuery("/subscription/@state");
                                    String message = p.stringFromQuery("/subscription/@message");
                                    String issuesString = p.stringFromQuery("/subscription/issues");
                                    ArrayList<String> allowedIssues = null;
                                    // Distinguishes a missing issues element (null, fall back to
                                    // the subscription flag) from an issues element with no issue
                                    // entries (an empty list, nothing allowed).
                                    if (issuesString != null) {
                                        allowedIssues = stringsFromXPath("/subscription/issues/issue", p);
                                        if (allowedIssues == null) {
                                            allowedIssues = new ArrayList<>();
                                        }
                                    }
                                    // User info is parsed only when a userinfo element exists;
                                    // otherwise null is stored, which clears earlier user info.
                                    Dictionary userInfo = p.stringFromQuery("/subscription/userinfo") != null ? p.categoriesFromQuery("/subscription/userinfo/category") : null;

                                    if (state != null) {
                                        // Only these three states are applied; any other state
                                        // leaves stored values untouched and does not call
                                        // completionHandler.
                                        if (Arrays.asList("active","inactive","suspended").contains(state)) {
                                            // Message, user info and issues are all overwritten
                                            // from each accepted reply, including with null when
                                            // absent.
                                            setActiveSubscriptionMessage(message);
                                            setActiveUserInfo(userInfo);
                                            setAllowedIssues(allowedIssues);

                                            switch (state) {
                                                case "active":
                                                    setSubscriptionActive(true);
                                                    break;

                                                case "inactive":
                                                case "suspended":
                                                    setSubscriptionActive(false);
                                                    break;
                                            }

                                            // Reports success to the caller, such as
                                            // processPurchases, which then sends its purchase
                                            // broadcasts.
                                            if (completionHandler != null) {
                                                completionHandler.run(true);
                                            }
                                        }
                                    } else {
                                        Log.log("Google Play - Store UpdatedSubscription error: Could not parse response");
                                        if (completionHandler != null) {
                                            completionHandler.run(false);
                                        }
                                    }
                                } else {
                                    Log.log("Google Play - Store UpdatedSubscription error: No data");
                                    if (completionHandler != null) {
                                        completionHandler.run(false);
                                    }
                                }
                            }
                        });
                    }
                });

                // Cleared when this runnable returns, which is before the asynchronous history
                // query and POST finish, so a later trigger can start a new sync while an earlier
                // POST is still outstanding.
                updatingStoreStatus = false;
            }
        });
    }
    //endregion

    //region IPurchasesUpdatedListener
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // OK with a list processes purchases and broadcasts; a disconnect clears both flags so the
        // next executeServiceRequest reconnects; any other code, such as a user cancel, is only
        // logged.
        int result =  billingResult.getResponseCode();
        if (result == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(true, purchases);
        } else if (result == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            Log.log("Google Play - Store unavailable for purchase updates");
            this.storeAvailable = false;
            this.updatingStoreStatus = false;
        } else {
            Log.log("Google Play - failed to update purchases (%d)", result);
        }
    }

    private void processPurchases(boolean emitNotifications, List<Purchase> purchases) {
        // Collects verified SKUs joined by ':' for the log line at the end, for example "a:b".
        StringBuilder skusAcknowledged = new StringBuilder();
        ArrayList<Purchase> validatedPurchases = new ArrayList<>();
        for (Purchase purchase: purchases) {
            switch (purchase.getPurchaseState()) {
                // Pending and unspecified purchases are logged and skipped: they are not
                // acknowledged and trigger no broadcast.
                case Purchase.PurchaseState.PENDING:
                    Log.log("Google Play - %s purchase is in pending state", purchase.getSku());
                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    Log.log("Google Play - %s purchase is in unspecified state", purchase.getSku());
                    break;
                default: {
                    if (verifyPurchase(purchase)) {
                        if (skusAcknowledged.length() != 0) {
                            skusAcknowledged.append(':');
                        }
                        skusAcknowledged.append(purchase.getSku());
                        // Only purchased, not-yet-acknowledged items are acknowledged; the call is
                        // asynchronous and its result is only logged.
                        if ((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) && (!purchase.isAcknowledged())) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(
                                    acknowledgePurchaseParams,
                                    new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                Log.log("Google Play - %s purchase was acknowledged", purchase.getSku());
                                            } else {
                                                Log.log("Google Play - Failed to acknowledge purchase %s", purchase.getSku());
                                            }
                                        }
                                    });
                        }
                        validatedPurchases.add(purchase);
                    } else {
                        Log.log("Google Play - %s purchase is invalid", purchase.getSku());
                    }
                    break;
                }
            }
        }
        // Only purchases from onPurchasesUpdated emit notifications; queryPurchases passes false
        // because it runs inside a sync, where updateStoreStatus would return early anyway.
        if (emitNotifications && !validatedPurchases.isEmpty()) {
            // The handler ignores its boolean and broadcasts after any reply that calls it,
            // success or failure; no broadcast happens when the sync is skipped, history loading
            // fails or the state is unknown.
            updateStoreStatus(x -> {
                for (Purchase purchase : validatedPurchases) {
                    // SKUs listed in subscriptionSkus are announced as subscribe and all others as
                    // purchase, with the order id as extra.
                    broadcastAuthorisationUpdated(this.subscriptionSkus.contains(purchase.getSku()) ? ChangeType.subscribe : ChangeType.purchase, purchase.getSku(), purchase.getOrderId());
                }
            });
        }
        Log.log("Google Play - validated skus %s", skusAcknowledged.toString());
    }

    private void queryPurchases() {
        // Only subscription purchases are queried here; in-app purchases reach processPurchases
        // only through onPurchasesUpdated.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        int responseCode =result.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            processPurchases(false, result.getPurchasesList());
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            Log.log("Google Play - Store unavailable for queryPurchases");
            // Clearing both flags lets a later executeServiceRequest restart the connection and a
            // later updateStoreStatus run again.
            this.storeAvailable = false;
            this.updatingStoreStatus = false;
        } else {
            Log.log("Google Play - failed to query purchases (%d)", responseCode);
        }
    }
    //endregion

    private void queryPurchaseHistory(IRunnableWith<Boolean> completionHandler) {
        // Runs the subscription step first; the in-app step starts only if it succeeds, and a
        // subscription failure reports false at once.
        queryPurchaseHistory(BillingClient.SkuType.SUBS, (Boolean x) -> {
                    if (x) {
                        queryPurchaseHistory(BillingClient.SkuType.INAPP, (Boolean y) -> {
                            if (y) {
                                Log.log("Google Play - updated purchase history: %s", purchaseHistory.keySet().toString());
                                completionHandler.run(true);
                            } else {
                                completionHandler.run(false);
                            }
                            // The access broadcast follows the in-app step whatever its outcome,
                            // but is not sent if the subscription step failed.
                            broadcastAuthorisationUpdated(ChangeType.access, null);
                        });
                    } else {
                        completionHandler.run(false);
                    }
                });
    }

    private void queryPurchaseHistory(String skuType, IRunnableWith<Boolean> completionHandler) {
        billingClient.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                int result = billingResult.getResponseCode();
                if (result == BillingClient.BillingResponseCode.OK) {
                    if(purchaseHistoryRecordList != null) {
                        for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                            // Records are merged into one map keyed by SKU across both types; a
                            // later record for the same SKU replaces the earlier one, and entries
                            // are never removed.
                            purchaseHistory.put(purchase.getSku(), purchase);
                        }
                    }
                    completionHandler.run(true);
                } else {
                    Log.log("Google Play - failed to update %s purchase history (%d)", skuType, result);
                    completionHandler.run(false);
                }
            }
        });
    }

    private void queryProductSkus(Set<String> skus) {
        // Called on the updater thread; the set is copied to a list and queried as in-app
        // products.
        executeServiceRequest(() -> {
            List<String> skuList = new ArrayList<>(skus);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            if (!skuList.isEmpty()) {
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(), (result, detailsList) -> {
                    // Failed or empty responses are dropped without logging, so those SKUs stay
                    // uncached until queryProducts asks for them again.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && detailsList != null) {
                        // Process the result.
                        StringBuilder b = new StringBuilder("Google Play - Updated details for ");
                        for (SkuDetails skuDetails : detailsList) {
                            productCache.put(skuDetails.getSku(), skuDetails);
                            b.append(skuDetails.getSku());
                            b.append("; ");
                        }
                        Log.log(b.toString());
                    }
                });
            }
        });
    }

    private void querySubscriptionSkus() {

        // With no configured SKUs nothing is queried, so availableSubscriptions stays empty and
        // subscribe always refuses.
        if (!this.subscriptionSkus.isEmpty()) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(this.subscriptionSkus).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    String sku = skuDetails.getSku();
                                    // Every returned SKU is cached for the catalogue accessors and
                                    // buy; only configured ones are offered to subscribe.
                                    productCache.put(sku, skuDetails);

                                    if (subscriptionSkus.contains(sku)) {
                                        Log.log("Google Play - Updated details for " + sku);
                                        availableSubscriptions.put(sku, skuDetails);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    //region helpers
    private void startBillingClient(Runnable runnable) {
        // The runnable runs only on an OK setup result; any other result leaves storeAvailable as
        // it was and discards the runnable.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.log("Google Play - Store ready");
                    storeAvailable = true;
                    runnable.run();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.log("Google Play - Store unavailable");
                // Resetting updatingStoreStatus here means a sync cut short by a disconnect cannot
                // block later syncs.
                storeAvailable = false;
                updatingStoreStatus = false;
            }
        });
    }

    /**
     * Runs the request now if connected, otherwise after a successful reconnect; if setup fails,
     * the request is lost.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (storeAvailable) {
            runnable.run();
        } else {
            startBillingClient(runnable);
        }
    }

    protected static void broadcastAuthorisationUpdated(ChangeType changeType, String productIdentifier) {
        broadcastAuthorisationUpdated(changeType, productIdentifier, null);
    }

    protected static void broadcastAuthorisationUpdated(ChangeType changeType, String productIdentifier, Serializable extra) {
        // Receivers read "provider" and "type" every time, and "identifier" and "extra" only when
        // they are non-null.
        Bundle param = new Bundle();
        param.putString("provider", StoreName);
        param.putSerializable("type", changeType);
        if (productIdentifier != null) {
            param.putString("identifier", productIdentifier);
        }
        if (extra != null) {
            param.putSerializable("extra", extra);
        }
        AppBroadcastReceiver.sendBroadcast(
                LocalBroadcastManager.getInstance(App.getContext()),
                AppBroadcastReceiver.Action.AuthorisationUpdated,
                param);
    }
//    endregion

    public String getDefaultParams() {
        // Null until setDefaultParams is called.
        return defaultParams;
    }

    @Override
    public void setDefaultParams(String defaultParams) {
        // query parameters to be included on the receipts verification request
        this.defaultParams = defaultParams;
    }

    private boolean verifyPurchase(Purchase purchase) {
        return true;
    }
}
