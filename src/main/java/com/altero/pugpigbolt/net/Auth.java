/*
 * Gathers every way a reader can be entitled to content behind one object: a publisher login, a
 * voucher login, and at most one app store (Google Play or Amazon). The add methods wire these
 * sources up from config, and the query methods then combine them, with Google Play checked before
 * Amazon whenever both could answer. A broadcast handler, run on the main thread, refreshes cached
 * store state and tells listeners only when a store's subscription flag or issue list has changed.
 * Listeners registered by int key get a message string through callbackAuthChanges, which then
 * rebuilds the icon list shared by all instances.
 */
package com.altero.pugpigbolt.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.SkuDetails;
import com.altero.pugpig.net.auth.AmazonAuthorisation;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.GooglePlayAuthorisation;
import com.altero.pugpig.net.auth.LoginProvider;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.net.auth.PugpigVoucherAuthorisation;
import com.altero.pugpig.net.auth.WebLoginProvider;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Log;
import com.altero.pugpigaudio.util.RunnableWith;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.ui.LinkSubscriptionActivity;
import com.altero.pugpigbolt.ui.util.AlertUtils;
import com.altero.pugpigbolt.util.ICallableWith;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.net.URL;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static com.altero.pugpigbolt.util.StringUtils.cycleStringFromPeriod;
import static com.altero.pugpigbolt.util.StringUtils.durationStringFromPeriod;
import static com.altero.pugpigbolt.util.StringUtils.getLocalisableString;
import static com.altero.pugpigbolt.util.StringUtils.getNamedLocalisableString;
import static com.altero.pugpigbolt.util.TimeUtils.isPeriodPositive;
import static com.altero.pugpigbolt.util.TimeUtils.periodFromString;

/**
 * Implements the login completion handler so that run(AuthError) is the default callback for
 * publisher logins started from here.
 */
public class Auth implements PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler {

    /**
     * Auth listeners keyed by int. They receive null after a store state change, "" after logout,
     * or the resolved error message from run.
     */
    private Map<Integer, IRunnableWith<String>> onAuthChanged = new HashMap<>();

    /**
     * Static, so it is shared by all instances. It is cleared and refilled in place, so the list
     * handed out by getAvailableIcons always shows the latest result.
     */
    private static ArrayList<String> availableIcons = new ArrayList<>();
    /**
     * Icon listeners keyed by int. Unlike the auth listeners, adding a key that is already present
     * replaces the old handler.
     */
    private static Map<Integer, Runnable> onAvailableIconsChanged = new HashMap<>();

    public static final String PARAM_FORCE_LOGIN = "Auth.PARAM_FORCE_LOGIN";
    private final PugpigAuthorisation pugpigAuthorisation;
    private final PugpigVoucherAuthorisation pugpigVoucherAuthorisation;
    /**
     * Stays null until addGoogleStoreAuth succeeds. Store queries go through
     * isGoogleStoreAvailable, which tests for null first.
     */
    private GooglePlayAuthorisation googlePlayAuthorisation;
    /**
     * Stays null until addAmazonStoreAuth succeeds. Store queries go through
     * isAmazonStoreAvailable, which tests for null first.
     */
    private AmazonAuthorisation amazonAuthorisation;

    private final Context context;

    /**
     * Set true by any successful add method and never reset. thirdPartyEnabled is set only by
     * addPugpigAuth.
     */
    private boolean enabled = false;
    private boolean thirdPartyEnabled = false;
    /**
     * Full Amazon product list, used to reload products when the Amazon access state changes. The
     * two active lists are what index-based store methods read from.
     */
    private List<String> amazonSubscriptionIds;
    private List<String> activeAmazonSubscriptionIds;
    private List<String> activeGoogleSubscriptionIds;

    /**
     * Last store state seen by the broadcast handler, seeded when the store is added. The issue
     * lists start null, so the first non-null list reported causes a notification.
     */
    private boolean knownGoogleSubscriptionState;
    private List<String> knownGoogleAllowedIssues;
    private boolean knownAmazonSubscriptionState;
    private List<String> knownAmazonAllowedIssues;

    public Auth(Context context) {
        this.context = context;
        this.pugpigAuthorisation = new PugpigAuthorisation();
        this.pugpigVoucherAuthorisation = new PugpigVoucherAuthorisation();

        // Runs before any store is added, so store user info cannot yet contribute tags. Only
        // untagged icons, plus those matching publisher user info, are listed.
        updateAvailableIcons();

        // Broadcast handling is posted to the main looper because it shows dialogs and calls
        // listeners that may touch UI.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> mapOfActionsToRunns = new HashMap<>();
        mapOfActionsToRunns.put(AppBroadcastReceiver.Action.AuthorisationUpdated, new IRunnableWith<Bundle>() {
            @Override
            public void run(final Bundle param) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The bundle carries "provider" and "type", plus "identifier" and "extra"
                        // for purchases. A broadcast with no provider is ignored entirely.
                        String source = param.getString("provider");
                        Authorisation.ChangeType type = (Authorisation.ChangeType) param.get("type");

                        // Logged in to store - refresh the cache
                        if (source != null) {
                            if (source.equals("amazon")) {
                                // A change in Amazon access reloads products from the full id list
                                // and then refreshes products from the catalogue.
                                if (type == Authorisation.ChangeType.access) {
                                    amazonAuthorisation.updateProducts(new HashSet<>(amazonSubscriptionIds));
                                    storeRefreshProducts();
                                }
                                boolean hasPurchasedSubscription = amazonAuthorisation.hasPurchasedSubscription();
                                ArrayList<String> allowedIssues = amazonAuthorisation.entitlements();
                                // Notifies only on a real change. If the known state is false and
                                // now true, listeners run once and the state is stored, so an
                                // identical later broadcast does nothing. The list is copied, so
                                // the cached value does not alias the provider's list.
                                if (knownAmazonSubscriptionState != hasPurchasedSubscription || !Objects.equals(knownAmazonAllowedIssues, allowedIssues)) {
                                    callbackAuthChanges(null);
                                    knownAmazonSubscriptionState = hasPurchasedSubscription;
                                    knownAmazonAllowedIssues = (allowedIssues == null) ? null : new ArrayList(allowedIssues);
                                }
                            }
                            else if (source.equals("googleplay")) {
                                boolean hasPurchasedSubscription = googlePlayAuthorisation.hasPurchasedSubscription();
                                ArrayList<String> allowedIssues = googlePlayAuthorisation.allowedIssues();
                                // Same change check as Amazon, against the Google Play
                                // subscription flag and allowed issues.
                                if (knownGoogleSubscriptionState != hasPurchasedSubscription || !Objects.equals(knownGoogleAllowedIssues, allowedIssues)) {
                                    callbackAuthChanges(null);
                                    knownGoogleSubscriptionState = hasPurchasedSubscription;
                                    knownGoogleAllowedIssues = (allowedIssues == null) ? null : new ArrayList(allowedIssues);
                                }
                            }

                            // Single purchases go to analytics. Amazon sends empty currency and
                            // order with price 0.0; Google Play supplies currency and price from
                            // the provider and the order id from "extra".
                            if (type == Authorisation.ChangeType.purchase) {
                                String productIdentifier = param.getString("identifier");
                                if (source.equals("amazon")) {
                                    App.getAnalytics().trackSinglePurchase(productIdentifier, "", 0.0, "", source);
                                } else if (source.equals("googleplay")) {
                                    String orderId = param.getString("extra");
                                    App.getAnalytics().trackSinglePurchase(productIdentifier, googlePlayAuthorisation.priceCurrency(productIdentifier), googlePlayAuthorisation.priceValue(productIdentifier), orderId, source);
                                }
                            }

                            // After a Google Play subscription, this offers to link the receipt to
                            // a publisher account. The dialog appears only if an activity is in
                            // front and canLinkSubscription holds.
                            if (type == Authorisation.ChangeType.subscribe) {
                                String productIdentifier = param.getString("identifier");
                                if (source.equals("amazon")) {
                                    App.getAnalytics().trackSubscriptionPurchase(productIdentifier, "", 0.0, "", source);
                                } else if (source.equals("googleplay")) {
                                    String orderId = param.getString("extra");
                                    App.getAnalytics().trackSubscriptionPurchase(productIdentifier, googlePlayAuthorisation.priceCurrency(productIdentifier), googlePlayAuthorisation.priceValue(productIdentifier), orderId, source);
                                    final Activity a = App.foregroundActivity();
                                    if (a !=null && canLinkSubscription()) {
                                        String registrationTitle = getLocalisableString(R.string.pugpig_title_receiptregistration);
                                        String registrationMessage = getLocalisableString(R.string.pugpig_copy_receiptregistration);
                                        String okActionTitle = getLocalisableString(R.string.pugpig_button_receiptregistration_register);
                                        String cancelActionTitle = getLocalisableString(R.string.pugpig_button_receiptregistration_cancel);
                                        // The dialog cannot be dismissed by tapping outside, so
                                        // the user has to pick register or cancel. The link intent
                                        // may be null, in which case nothing is started.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(a).setCancelable(false).setTitle(registrationTitle)
                                            .setPositiveButton(okActionTitle, (dialog, which) -> {
                                                Intent intent = getLinkSubscriptionIntent(a);
                                                if (intent != null) {
                                                    a.startActivity(intent);
                                                }
                                            }).setNegativeButton(cancelActionTitle, null);
                                        if (!TextUtils.isEmpty(registrationMessage)) {
                                            builder.setMessage(registrationMessage);
                                        }
                                        builder.show();
                                    }
                                }
                            } else if (type == Authorisation.ChangeType.login) {
                                callbackAuthChanges(null);
                            }
                        }
                    }
                });
            }
        });
        // Registers the action map against the application context, so handling does not depend on
        // any one activity.
        AppBroadcastReceiver.register(App.getContext(), mapOfActionsToRunns);
    }

    public void addPugpigAuth(String name, String type, URL baseUrl, boolean supportsGooglePlayBackend, final LoginProvider loginProvider) {

        // Invalid input returns before anything is enabled or migrated, leaving both flags
        // unchanged.
        if (TextUtils.isEmpty(name) || baseUrl == null || TextUtils.isEmpty(baseUrl.toExternalForm())) {
            // invalid parameters
            return;
        }

        // If any config uses Auth need to make sure the perms have been migrated.
        PugpigAuthorisation.migratePublishAuthorisation(name);

        this.enabled = true;
        this.thirdPartyEnabled = true;

        // Guarantees a trailing slash so endpoint paths append cleanly. For example, a base
        // ".../auth" gives ".../auth/sign_in/?%s".
        String urlString = baseUrl.toExternalForm();
        if (!urlString.endsWith("/")) {
            urlString += "/";
        }

        // Endpoint templates with a %s placeholder for the query string or the token.
        String loginEndpoint = urlString + "sign_in/?%s";
        String renewTokenEndpoint = urlString + "renew_token/?token=%s";
        String verifyActiveSubscriptionEndpoint = urlString + "verify_subscription/?token=%s";
        // Stays null unless the backend supports Google Play receipts. hasRegisterReceiptEndpoint
        // and canLinkSubscription read the resulting value from the main authorisation.
        String registerReceiptEndpoint = null;
        if (supportsGooglePlayBackend) {
            // This checks the provider passed in here, because it is only assigned to the
            // authorisation after initWithName below.
            boolean supportsGooglePlayBackendAutoReceiptPost = loginProvider instanceof WebLoginProvider;
            registerReceiptEndpoint = supportsGooglePlayBackendAutoReceiptPost ? urlString + "receipt_postback_googleplay/" : urlString + "register_googleplay_receipt/";
        }

        // The type "PugpigVoucher" configures the voucher object; any other type configures the
        // main publisher one. Calling again with the same type re-initialises the same object.
        PugpigAuthorisation pugpigAuthorisation = this.pugpigAuthorisation;

        if (type.equals("PugpigVoucher")) {
            pugpigAuthorisation = this.pugpigVoucherAuthorisation;
        }

        // Default params are set before initWithName, ahead of the endpoints.
        pugpigAuthorisation.setDefaultParams(getDefaultParams());
        pugpigAuthorisation.initWithName(
                name,
                loginEndpoint,
                renewTokenEndpoint,
                verifyActiveSubscriptionEndpoint,
                "",
                registerReceiptEndpoint);
        // Assigned after initialisation. hasPPAuthLoginProvider and supportsAutoReceiptPostback
        // read this field.
        pugpigAuthorisation.loginProvider = loginProvider;
    }

    /**
     * Built once and then reused. It starts with "&" so it can be appended to an existing query
     * string, and it carries the URL-encoded device identity.
     */
    private String defaultParams;
    public String getDefaultParams() {
        if (defaultParams == null) {
            defaultParams = "&uuid=" + DeprecatedUtils.urlEncode(DeviceIdentity.deviceIdentity());
        }
        return defaultParams;
    }

    /**
     * Sets up at most one store. The order of precedence is: a forced store named in localisable
     * strings, then the package that installed the app, then the config. When both product lists
     * are present and the installer is unknown, Google Play wins and the log says "by default".
     */
    public void addStoreAuths(URL googlePlayKey, List<String> googlePlayProducts, List<String> activeGooglePlayProducts, String amazonKey, List<String> amazonProducts, List<String> activeAmazonProducts) {
        String forcedAppStore = getNamedLocalisableString("forced_app_store");
        if ("googleplay".equals(forcedAppStore)) {
            addGoogleStoreAuth(googlePlayKey, googlePlayProducts, activeGooglePlayProducts);
            Log.log("Google Play Store - selected by force");
        } else if ("amazon".equals(forcedAppStore)) {
            addAmazonStoreAuth(amazonKey, amazonProducts, activeAmazonProducts);
            Log.log("Amazon Store - selected by force");
        } else if (isInstallingStore("com.android.vending")) {
            addGoogleStoreAuth(googlePlayKey, googlePlayProducts, activeGooglePlayProducts);
            Log.log("Google Play Store - selected from installer");
        } else if (isInstallingStore("com.amazon.venezia")) {
            addAmazonStoreAuth(amazonKey, amazonProducts, activeAmazonProducts);
            Log.log("Amazon Store - selected from installer");
        } else {
            boolean hasGooglePlayProducts = googlePlayProducts != null && googlePlayProducts.size() > 0;
            // Amazon needs a key as well as products here. The Google Play check only looks at
            // products, and addGoogleStoreAuth then requires a non-null key.
            boolean hasAmazonProducts = !TextUtils.isEmpty(amazonKey) && amazonProducts != null && amazonProducts.size() > 0;

            if (hasGooglePlayProducts) {
                addGoogleStoreAuth(googlePlayKey, googlePlayProducts, activeGooglePlayProducts);
                Log.log("Google Play Store - selected " + (hasAmazonProducts ? "by default" : "from config"));
            } else if (hasAmazonProducts) {
                addAmazonStoreAuth(amazonKey, amazonProducts, activeAmazonProducts);
                Log.log("Amazon Store - selected from config");
            }
        }
    }

    /**
     * Does nothing, leaving amazonAuthorisation null, unless there is a non-empty key, a non-empty
     * product list and a non-null active list.
     */
    private void addAmazonStoreAuth(String amazonKey, List<String> allAmazonProducts, List<String> activeAmazonProducts) {
        if (TextUtils.isEmpty(amazonKey)) {
            return;
        }
        if (allAmazonProducts != null && allAmazonProducts.size() > 0 && activeAmazonProducts != null) {
            this.enabled = true;
            amazonAuthorisation = new AmazonAuthorisation(amazonKey);
            this.amazonSubscriptionIds = allAmazonProducts;
            this.activeAmazonSubscriptionIds = activeAmazonProducts;

            // Seeds the known subscription state so the first broadcast notifies listeners only if
            // the state actually moved.
            knownAmazonSubscriptionState = amazonAuthorisation.hasPurchasedSubscription();
            amazonAuthorisation.setDefaultParams(getDefaultParams());
        }
    }

    /**
     * Requires only a non-null key; the product list is passed through as given. The known state
     * is seeded in the same way as for Amazon.
     */
    private void addGoogleStoreAuth(URL googlePlayKey, List<String> allGooglePlayProducts, List<String> activeGooglePlayProducts) {
        if (googlePlayKey != null) {
            this.enabled = true;
            googlePlayAuthorisation = new GooglePlayAuthorisation(googlePlayKey, allGooglePlayProducts);
            this.activeGoogleSubscriptionIds = activeGooglePlayProducts;

            knownGoogleSubscriptionState = googlePlayAuthorisation.hasPurchasedSubscription();
            googlePlayAuthorisation.setDefaultParams(getDefaultParams());
        }

    }

    /**
     * Asks only the publisher and voucher authorisations to recheck; store state is not touched
     * here.
     */
    public void verifySubscriptions() {
        pugpigAuthorisation.updateSubscriptionStateIfPossible();
        pugpigVoucherAuthorisation.updateSubscriptionStateIfPossible();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isThirdPartyEnabled() { return thirdPartyEnabled; }

    /**
     * Reflects whether a store is available at call time, not merely whether one was configured.
     */
    public boolean isStoreEnabled() {
        return isGoogleStoreAvailable() || isAmazonStoreAvailable();
    }

    /**
     * Means logged in to the publisher, which does not imply an active subscription. See
     * subscriberStatus for the difference.
     */
    public boolean isAuthorisedByThirdParty() {
        return pugpigAuthorisation.hasLoggedIn();
    }

    public boolean isAuthorisedByVoucher() {
        return pugpigVoucherAuthorisation.hasLoggedIn();
    }

    /**
     * Google Play is checked through isAuthorisedByGoogleStore, and each branch tests availability
     * before touching its object.
     */
    public boolean isAuthorisedByStore() {
         return (isAmazonStoreAvailable() && amazonAuthorisation.hasPurchasedSubscription()) || isAuthorisedByGoogleStore();
    }

    public boolean isAuthorisedByGoogleStore() {
         return isGoogleStoreAvailable() && googlePlayAuthorisation.hasPurchasedSubscription();
    }

    /**
     * Leaves out the voucher, unlike hasAccess, which counts a voucher subscription and a
     * publisher subscription but not a bare publisher login.
     */
    public boolean isAuthorised() {
        return isAuthorisedByStore() || isAuthorisedByThirdParty();
    }

    /**
     * Checks the publisher and voucher entitlements by feed id first. It then maps the feed to a
     * store product id through the catalogue, falling back to the feed id itself when there is no
     * mapping, and tries Google Play before Amazon.
     */
    public boolean isAuthorisedForFeed(String feedIdentifier) {
        if (pugpigAuthorisation.hasPurchasedProductIdentifier(feedIdentifier) || pugpigVoucherAuthorisation.hasPurchasedProductIdentifier(feedIdentifier)) {
            return true;
        }
        String storeFeedIdentifier = storeProductId(feedIdentifier);
        if (TextUtils.isEmpty(storeFeedIdentifier)) {
            storeFeedIdentifier = feedIdentifier;
        }
        if (isGoogleStoreAvailable() && googlePlayAuthorisation.hasPurchasedProductIdentifier(storeFeedIdentifier)) {
            return true;
        }
        if (isAmazonStoreAvailable() && amazonAuthorisation.hasPurchasedProductIdentifier(storeFeedIdentifier)) {
            return true;
        }
        return false;
    }

    public boolean hasPPAuthLoginProvider() {
        return pugpigAuthorisation.loginProvider != null;
    }

    /**
     * Uses the same WebLoginProvider test as addPugpigAuth, so it agrees with which receipt
     * endpoint was chosen there.
     */
    public boolean supportsAutoReceiptPostback() {
        return hasPPAuthLoginProvider() && (pugpigAuthorisation.loginProvider instanceof WebLoginProvider);
    }

    public boolean hasAccess() {
        return pugpigAuthorisation.hasPurchasedSubscription() || pugpigVoucherAuthorisation.hasPurchasedSubscription() || isAuthorisedByStore();
    }

    /**
     * True only when the config names this publisher authorisation as required and it has not
     * logged in. A voucher login does not satisfy it.
     */
    public boolean requiresLogin() {
        String requiredAuth = App.getConfig().requiredAuth;
        return !TextUtils.isEmpty(requiredAuth) && requiredAuth.equals(pugpigAuthorisation.name) && !pugpigAuthorisation.hasLoggedIn();
    }

    public String activeThirdPartyToken() {
        return pugpigAuthorisation.activeToken();
    }

    /**
     * Only Google Play supplies a receipt; with Amazon, or with no store, the result is null.
     */
    public String activeStoreReceipt() {
        if (isGoogleStoreAvailable()) {
            return googlePlayAuthorisation.receipts();
        }

        return null;
    }

    public Map<String, String> userInfo() {
        Map<String, String> combined = new HashMap<>();

        if (isGoogleStoreAvailable()) {
            // Preferentially take from the IAP store first.
            Map<String, String> storeResults = dictionaryToMap(googlePlayAuthorisation.userInfo());
            combined.putAll(storeResults);
        }

        // Anything from priority user data will override other sources.
        combined.putAll(dictionaryToMap(pugpigAuthorisation.userInfo()));

        // Returns null rather than an empty map, and getActiveTagsForIcons tests for that null.
        return combined.isEmpty() ? null : combined;
    }

    /**
     * Flattens each list value to its first element. An empty list becomes "", and a key whose
     * list is null is left out.
     */
    private Map<String, String> dictionaryToMap(Dictionary dictionary) {
        Map<String, String> map = new HashMap<>();
        if (dictionary != null) {
            for (String key : dictionary.allKeys()) {
                ArrayList<String> array = (ArrayList<String>) dictionary.objectForKey(key);
                if (array != null) {
                    String value = !array.isEmpty() ? array.get(0) : "";
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    /**
     * Returns null when the stored config is not of this type. The voucher variant below does the
     * same.
     */
    public BoltConfig.PugpigAuthConfig getPupigAuthConfig() {
        return pugpigAuthorisation.getAuthConfig() instanceof BoltConfig.PugpigAuthConfig ? (BoltConfig.PugpigAuthConfig)pugpigAuthorisation.getAuthConfig() : null;
    }

    public BoltConfig.PugpigAuthConfig getPugpigVoucherAuthConfig() {
        return pugpigVoucherAuthorisation.getAuthConfig() instanceof BoltConfig.PugpigAuthConfig ? (BoltConfig.PugpigAuthConfig)pugpigVoucherAuthorisation.getAuthConfig() : null;
    }

    /**
     * Ordered the way subscriberStatus checks its cases.
     */
    public enum VagueAuthState {
        ExistingSubscriber,
        GooglePlaySubscriber,
        AmazonSubscriber,
        InactiveSubscriber,
        None
    }

    /**
     * Priority is: publisher subscription, then Google Play, then Amazon, then a publisher login
     * with no subscription (InactiveSubscriber). Voucher state is never considered.
     */
    public VagueAuthState subscriberStatus() {
        if (isAuthorisedByThirdParty() && pugpigAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.ExistingSubscriber;
        } else if (isGoogleStoreAvailable() && googlePlayAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.GooglePlaySubscriber;
        } else if (isAmazonStoreAvailable() && amazonAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.AmazonSubscriber;
        } else if (isAuthorisedByThirdParty() && !pugpigAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.InactiveSubscriber;
        } else {
            return VagueAuthState.None;
        }
    }

    /**
     * Returns a localisable string name plus its format arguments. For example, namespace "mag"
     * with a free trial gives "mag_subscribe_price_introductory_free_trial" with arguments trial
     * duration, regular price and renew cycle.
     */
    private Pair<String, String[]> googleOfferFromSku(SkuDetails offerDetails, String offerNamespace) {
        String offerRegularPrice = offerDetails.getPrice();
        // Period.ZERO is passed as the fallback for periods that cannot be parsed, and the helpers
        // treat a zero period as absent.
        String offerRenewCycle = cycleStringFromPeriod(periodFromString(offerDetails.getSubscriptionPeriod(), Period.ZERO));

        // Introductory offers are only shown for SKUs the user has not owned before; otherwise the
        // plain "from every" text is used.
        if (!googlePlayAuthorisation.isPreviouslyOwned(offerDetails.getSku()))
        {
            String offerIntroductoryPrice = offerDetails.getIntroductoryPrice();
            Period offerFreeTrialPeriod = periodFromString(offerDetails.getFreeTrialPeriod(), Period.ZERO);
            Period offerIntroductoryPricePeriod = periodFromString(offerDetails.getIntroductoryPricePeriod(), Period.ZERO);
            // The full introductory span is the period times the cycles. A one-month period over 3
            // cycles gives three months, while 0 cycles gives zero, which skips the pay-as-you-go
            // case.
            Period offerIntroductoryPriceInterval = offerIntroductoryPricePeriod.multipliedBy(offerDetails.getIntroductoryPriceCycles());

            // A free trial takes precedence. Then comes a positive introductory span (pay as you
            // go), then an introductory price with no span (pay up front).
            if (isPeriodPositive(offerFreeTrialPeriod)) {
                // Free trial offer
                return new Pair<>(String.format("%s_subscribe_price_introductory_free_trial", offerNamespace),
                        new String[] { durationStringFromPeriod(offerFreeTrialPeriod), offerRegularPrice, offerRenewCycle });
            } else if (isPeriodPositive(offerIntroductoryPriceInterval)) {
                // Pay as you go offer
                return new Pair<>(String.format("%s_subscribe_price_introductory_pay_as_you_go", offerNamespace),
                        new String[] { offerIntroductoryPrice, cycleStringFromPeriod(offerIntroductoryPricePeriod), durationStringFromPeriod(offerIntroductoryPriceInterval), offerRegularPrice });
            } else if (!TextUtils.isEmpty(offerIntroductoryPrice)) {
                // Pay up front offer
                return new Pair<>(String.format("%s_subscribe_price_introductory_pay_up_front", offerNamespace),
                        new String[] { offerIntroductoryPrice, durationStringFromPeriod(offerIntroductoryPricePeriod), offerRegularPrice, offerRenewCycle });
            }
        }
        return new Pair<>(String.format("%s_subscribe_from_every", offerNamespace), new String[] { offerRegularPrice, offerRenewCycle });
    }

    public boolean hasActiveStoreSubscriptions() {
        return numberActiveStoreSubscriptions() > 0;
    }

    /**
     * Counts the active list of whichever store is available, preferring Google Play. With no
     * store the count is 0, so index-based methods should not be called.
     */
    public int numberActiveStoreSubscriptions() {
        if (isGoogleStoreAvailable()) {
            return activeGoogleSubscriptionIds.size();
        } else if (isAmazonStoreAvailable()) {
            return activeAmazonSubscriptionIds.size();
        }
        return 0;
    }

    /**
     * The index goes straight to List.get, so an out-of-range index throws
     * IndexOutOfBoundsException. The other index-based methods below behave the same way.
     */
    public String storeSubscriptionId(int index) {
        if (isGoogleStoreAvailable()) {
            return activeGoogleSubscriptionIds.get(index);
        } else if (isAmazonStoreAvailable()) {
            return activeAmazonSubscriptionIds.get(index);
        }
        return null;
    }

    public String storeSubscriptionTitle(int index) {
        if (isGoogleStoreAvailable()) {
            String identifier = activeGoogleSubscriptionIds.get(index);
            return googlePlayAuthorisation.title(identifier);
        } else if (isAmazonStoreAvailable()) {
            String identifier = activeAmazonSubscriptionIds.get(index);
            return amazonAuthorisation.title(identifier);
        }

        return "";
    }

    /**
     * Looks a title up by product id instead of index, and turns a null title into "".
     */
    public String storeSubscriptionTitle(String productIdentifier) {
        String storeTitle = null;

        if (isGoogleStoreAvailable()) {
            storeTitle = googlePlayAuthorisation.title(productIdentifier);
        }
        else if (isAmazonStoreAvailable()) {
            storeTitle = amazonAuthorisation.title(productIdentifier);
        }

        return ((storeTitle == null) ? "" : storeTitle);
    }

    /**
     * Looks up the feed synchronously in the catalogue and reads its entry for the active store
     * name. The result is null if the feed is unknown or has no entry for that store.
     */
    public String storeProductId(String bundleId) {
        String store = activeStoreName();
        String productIdentifier = null;
        FeedReference reference = App.getCatalogFeed().getFeedByFeedIdSynchronously(bundleId);
        if (reference != null) {
            productIdentifier = reference.storeIdentifiers.get(store);
        }

        return productIdentifier;
    }

    /**
     * Google Play first, then Amazon; "" when no store is available.
     */
    public String storePrice(String productIdentifier) {
        if (isGoogleStoreAvailable()) {
            return googlePlayAuthorisation.price(productIdentifier);
        } else if (isAmazonStoreAvailable()) {
            return amazonAuthorisation.price(productIdentifier);
        }
        return "";
    }

    public String storeSubscriptionDescription(int index) {

        if (isGoogleStoreAvailable()) {
            String identifier = activeGoogleSubscriptionIds.get(index);
            return googlePlayAuthorisation.description(identifier);

        }
        else if (isAmazonStoreAvailable()) {
            String identifier = activeAmazonSubscriptionIds.get(index);
            return amazonAuthorisation.description(identifier);
        }

        return "";
    }

    /**
     * Returns a function that turns "namespace/identifier" into pricing text. It splits at the
     * first slash, so "mag/sub.monthly" gives namespace "mag" and id "sub.monthly"; input with no
     * slash gives null.
     */
    public ICallableWith<String, String> productPricingSubstitutions() {
        return new ICallableWith<String, String>() {
            @Override
            public String call(String namespaceAndIdentifier) {
                int separatorPos = namespaceAndIdentifier.indexOf("/");
                if (separatorPos == -1) {
                    return null;
                }
                String namespace = namespaceAndIdentifier.substring(0, separatorPos);
                String identifier = namespaceAndIdentifier.substring(separatorPos + 1);

                Pair<String, String[]> offerString = localizableStringNameFor(identifier, namespace);
                if (offerString != null) {
                    // Get contextual storefront pricing substitution
                    String localizedString = getNamedLocalisableString(offerString.first);
                    // The number of arguments in the offer must match the placeholders in the
                    // localised string found under that name.
                    localizedString = String.format(localizedString, (Object[])offerString.second);
                    return localizedString;
                } else {
                    // Generic substitution
                    String localizedString = getNamedLocalisableString(String.format("%s_subscribe", namespace));
                    return localizedString;
                }
            }
        };
    }

    /**
     * When Google Play is available but has no SkuDetails for the id, this returns null and Amazon
     * is not tried, because of the else-if.
     */
    private Pair<String, String[]> localizableStringNameFor(String productIdentifier, String namespace) {
        if (isGoogleStoreAvailable()) {
            SkuDetails offerDetails = googlePlayAuthorisation.availableSubscriptions.get(productIdentifier);
            if (offerDetails != null) {
                return googleOfferFromSku(offerDetails, namespace);
            }
        }
        else if (isAmazonStoreAvailable()) {
            String localizedPrice = amazonAuthorisation.price(productIdentifier);
            if (localizedPrice != null) {
                return new Pair<>(String.format("%s_subscribe_from", namespace), new String[] { localizedPrice });
            }
        }
        return null;
    }

    // Refreshes the underlying library of available products
    // from the store, so we can provide contextual pricing information.
    public void storeRefreshProducts() {
        // Collects product ids from the catalogue asynchronously and hands them to whichever store
        // is available.
        if (isGoogleStoreAvailable()) {
            getProductIdsForStore("googleplay", (productIds) -> {
                googlePlayAuthorisation.queryProducts(productIds);
            });
        }
        else if (isAmazonStoreAvailable()) {
            getProductIdsForStore("amazon", (productIds) -> {
                amazonAuthorisation.updateProducts(productIds);
            });
        }
    }

    /**
     * Waits for one catalogue result and then removes its observer, so each call reports exactly
     * once. A found result yields the set of non-empty ids for the named store, with duplicates
     * merged; an error yields an empty set.
     */
    public static void getProductIdsForStore(String storeName, RunnableWith<Set<String>> onCompleted) {
        final LiveData<FeedResult> result = App.getCatalogFeed().getState();
        final Observer<FeedResult> observer = new Observer<FeedResult>() {
            @Override
            public void onChanged(FeedResult feedResult) {
                onCompleted.run(feedResult.fold(
                        // Map over Found and lift the productIdentifier
                        feeds -> {
                            Set<String> productIds = new HashSet<>();
                            for (String productIdentifier: feeds.stream()
                                    .map((FeedReference feed) -> feed.storeIdentifiers.get(storeName))
                                    .toArray(String[]::new)) {
                                if (!TextUtils.isEmpty(productIdentifier)) {
                                    productIds.add(productIdentifier);
                                }
                            }
                            return productIds;
                        },
                        // Empty set if we get an error
                        error -> new HashSet<>())
                );
                result.removeObserver(this);
            }
        };

        // LiveData only accepts observeForever on the main thread, so calls from other threads
        // post the registration there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> result.observeForever(observer));
        }
        else {
            result.observeForever(observer);
        }
    }

    /**
     * Buys a single product through the feed's own store identifier. It does nothing when that
     * identifier is empty or no store is available; Amazon's buy takes no activity.
     */
    public void storePurchase(Activity activity, FeedReference feedReference) {
        if (isGoogleStoreAvailable()) {
            String productId = feedReference.storeIdentifiers.get("googleplay");
            if (!TextUtils.isEmpty(productId)) {
                googlePlayAuthorisation.buy(activity, productId);
            }
        }
        else if (isAmazonStoreAvailable()) {
            String productId = feedReference.storeIdentifiers.get("amazon");
            if (!TextUtils.isEmpty(productId)) {
                amazonAuthorisation.buy(productId);
            }
        }
    }

    /**
     * Subscribes to an entry of the active list by index, then records the chosen id in analytics.
     */
    public void storeSubscribe(Activity activity, int index) {

        if (isGoogleStoreAvailable()) {
            String identifier = activeGoogleSubscriptionIds.get(index);
            googlePlayAuthorisation.subscribe(activity, identifier);

            App.getAnalytics().trackSubscriptionChosen(identifier);
        }
        else if (isAmazonStoreAvailable()) {
            String identifier = activeAmazonSubscriptionIds.get(index);
            amazonAuthorisation.subscribe(activity, identifier);

            App.getAnalytics().trackSubscriptionChosen(identifier);
        }
    }

    public String subscriptionMessage() {
        return pugpigAuthorisation.subscriptionMessage();
    }

    public String voucherMessage() {
        return pugpigVoucherAuthorisation.subscriptionMessage();
    }

    /**
     * Rejects a key that is already registered; removing the key first allows it to be reused.
     */
    public void addOnAuthChanged(int key, IRunnableWith<String> onAuthChanged) throws IllegalArgumentException {
        if (this.onAuthChanged.containsKey(key)) throw new IllegalArgumentException("repeated auth monitoring for key " + key);
        this.onAuthChanged.put(key, onAuthChanged);
    }

    public void removeOnAuthChanged(int key) {
        this.onAuthChanged.remove(key);
    }

    public void launchLoginActivity(Activity activity) {
        // A request code of -1 makes startActivityForResult act like startActivity, so no result
        // comes back.
        launchLoginActivity(activity, -1, false);
    }

    public void launchLoginActivity(Activity activity, int requestCode, boolean forceLogin) {
        Intent intent = getLoginIntent(activity, forceLogin);
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public Intent getLoginIntent(Context context) {
        return getLoginIntent(context, false);
    }

    public Intent getLoginIntent(Context context, boolean forceLogin) {
        return getLoginIntent(context, false, forceLogin, null);
    }

    /**
     * Returns null unless a publisher authorisation is configured and not yet logged in. Without a
     * custom handler, completion goes to run.
     */
    private Intent getLoginIntent(Context context, boolean needsAuthTokenForAnalyticsServer, boolean forceLogin, PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler completionHandler) {
        Intent loginIntent = null;
        if (isThirdPartyEnabled() && !isAuthorisedByThirdParty()) {
            loginIntent = pugpigAuthorisation.loginIntent(context, needsAuthTokenForAnalyticsServer, forceLogin, completionHandler != null ? completionHandler : this);
        }
        return loginIntent;
    }

    public Intent getVoucherCodeIntent(Context context) {
        return getVoucherCodeIntent(context, null);
    }

    /**
     * Always asks the voucher authorisation, whatever the enabled flags say. The initial code,
     * which may be null, travels as an extra.
     */
    public Intent getVoucherCodeIntent(Context context, String initialVoucherCode) {
        Intent voucherCodeIntent = pugpigVoucherAuthorisation.loginIntent(context, false, false, null);
        if (voucherCodeIntent != null) {
            voucherCodeIntent.putExtra("RedeemVoucherActivity.PARAM_CODE", initialVoucherCode);
        }
        return voucherCodeIntent;
    }

    /**
     * Copies the map into a Dictionary, and completion is handled by run.
     */
    public void login(HashMap<String, String> subscriberData) {
        Dictionary data = new Dictionary();
        for (String key : subscriberData.keySet()) {
            data.setObject(subscriberData.get(key), key);
        }
        pugpigAuthorisation.loginWithSubscriberData(data, this);
    }

    public void submitVoucherCodeRequest(HashMap<String, String> subscriberData, RunnableWith<Boolean> completionHandler) {
        Dictionary data = new Dictionary();
        for (String key : subscriberData.keySet()) {
            data.setObject(subscriberData.get(key), key);
        }
        // The caller's handler gets true when there was no error, and it runs before the usual
        // handling in run.
        pugpigVoucherAuthorisation.loginWithSubscriberData(data, (err) -> {
            // Mechanism to allow alternative completion processing
            // before normal handling completion.
            completionHandler.run(err == null);
            this.run(err);
        });
    }

    /**
     * Logs out only the publisher; voucher and store state stay. Listeners then receive "".
     */
    public void logout() {
        App.getAnalytics().trackLogout();

        this.pugpigAuthorisation.logout();

        callbackAuthChanges("");
    }

    /**
     * The receipt is read when this is called. If the user is not logged in, this returns a login
     * intent whose completion links the receipt once login succeeds. If already logged in, it
     * links at once and returns null. The outcome is shown as an alert.
     */
    public Intent linkSubscription(final Context context) {
        String receipt = activeStoreReceipt();
        IRunnableWith<Exception> linkComplete = (error) -> {
            if (error != null) {
                AlertUtils.presentAuthErrorAlert(context, error.getLocalizedMessage());
            } else {
                AlertUtils.presentSuccessAlert(context, R.string.link_subscription_success);
            }
        };

        Intent loginIntent = null;
        if (!isAuthorisedByThirdParty()) {
            loginIntent = getLoginIntent(context, true, false, (error) -> {
                if (error == null && isAuthorisedByThirdParty()) {
                    pugpigAuthorisation.linkTokenAndReceiptWithServer(receipt, linkComplete);
                }
                this.run(error);
            });
        } else {
            pugpigAuthorisation.linkTokenAndReceiptWithServer(receipt, linkComplete);
        }
        return loginIntent;
    }

    private boolean hasRegisterReceiptEndpoint() {
        return !TextUtils.isEmpty(this.pugpigAuthorisation.registerReceiptEndpoint);
    }

    /**
     * True only for a Google Play subscriber who is not logged in to the publisher, when a receipt
     * endpoint is configured.
     */
    public boolean canLinkSubscription() {
        return !isAuthorisedByThirdParty() && isAuthorisedByGoogleStore() && hasRegisterReceiptEndpoint();
    }

    /**
     * The auto-postback backend links in place; otherwise the user is sent to
     * LinkSubscriptionActivity.
     */
    public Intent getLinkSubscriptionIntent(Context context) {
        if (context != null && canLinkSubscription()) {
            if (supportsAutoReceiptPostback()) {
                return linkSubscription(context);
            }
            else {
                return new Intent(context, LinkSubscriptionActivity.class);
            }
        }
        return null;
    }

    public String registerReceiptEndpoint() {
        return this.pugpigAuthorisation.registerReceiptEndpoint;
    }

    /**
     * Auth listeners run first and then icons are rebuilt, so icon listeners fire after auth
     * listeners.
     */
    private void callbackAuthChanges(String message) {
        for (IRunnableWith<String> handler : onAuthChanged.values()) {
            handler.run(message);
        }
        updateAvailableIcons();
    }

    /**
     * Resolves a message in stages. Codes -2, -9 and -1 map to fixed strings, with -1 adding the
     * original error's text if there is any. If the message is still empty, the error's custom
     * message is used, and only then codes -7 and -4. So -7 with a custom message shows that
     * custom message.
     */
    @Override
    public void run(AuthError error) {

        String message = null;
        if (error != null) {
            if (error.code() == -2) {
                // Retrieve tailored message
                message = getLocalisableString(R.string.pugpig_autherror_networkfailure);
            } else if (error.code() == -9) {
                // Retrieve tailored message
                message = getLocalisableString(R.string.pugpig_error_no_internet_connection);
            }
            else if (error.code() == -1) {
                if (error.originalError() != null) {
                    message = error.originalError().getLocalizedMessage();
                }
                if (message != null) {
                    message = getLocalisableString(R.string.pugpig_autherror_unknown_detailed, message);
                }
                else {
                    message = getLocalisableString(R.string.pugpig_autherror_unknown);
                }
            }
        }

        if (error != null && TextUtils.isEmpty(message)) {
            message = error.customMessage();
        }
        if (error != null && TextUtils.isEmpty(message)) {
            if (error.code() == -7) {
                // Retrieve tailored message
                message = getLocalisableString(R.string.pugpig_autherror_signin);
            } else if (error.code() == -4) {
                // Retrieve tailored message
                message = getLocalisableString(R.string.pugpig_autherror_subscriptionexpired);
            }
        }

        // Listeners take priority; a toast is shown only when none are registered and there is a
        // message.
        if (this.onAuthChanged.size() > 0) {
            callbackAuthChanges(message);
        } else if (!TextUtils.isEmpty(message)) {
            // Simple message output
            Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
        }

        // track auth event
        if (pugpigAuthorisation.hasLoggedIn()) {
            App.getAnalytics().trackLogin();
        } else {
            if (error == null) {
                error = new AuthError(-1);
            }
            App.getAnalytics().trackLoginFailed(error);
        }
    }

    /**
     * Requires the object to exist and the store to report itself available; both availability
     * checks follow this pattern.
     */
    public boolean isGoogleStoreAvailable() {
        return googlePlayAuthorisation != null && googlePlayAuthorisation.isStoreAvailable();
    }

    private boolean isAmazonStoreAvailable() {
        return amazonAuthorisation != null && amazonAuthorisation.isStoreAvailable();
    }

    /**
     * These names are the keys used in the feeds' storeIdentifiers maps and the provider values in
     * broadcasts.
     */
    public String activeStoreName() {
        if (isGoogleStoreAvailable()) {
            return "googleplay";
        } else if (isAmazonStoreAvailable()) {
            return "amazon";
        } else {
            return null;
        }
    }

    /**
     * Compares the package that installed this app with the given name. A null installer, or any
     * exception, counts as false.
     */
    private boolean isInstallingStore(String name) {
        try {
            if (name.equals(App.getContext().getPackageManager().getInstallerPackageName(App.getContext().getPackageName()))) {
                return true;
            }
        }
        catch (Exception exc) {
            // no installer found
        }
        return false;
    }

    /**
     * Splits the tag value on commas and trims the spaces around them, so "gold , silver" gives
     * gold and silver. A missing value gives an empty list.
     */
    public List<String> getActiveTagsForIcons() {
        List<String> tags = new ArrayList();
        Map<String, String> userInfo = userInfo();
        String tagsString = userInfo != null ? userInfo.get("http://schema.pugpig.com/custom_tags/icons") : null;
        if (!TextUtils.isEmpty(tagsString)) {
            tags = Arrays.asList(tagsString.split("\\s*,\\s*"));
        }
        return tags;
    }

    /**
     * An icon with no tags is always available. A tagged icon is available when any one of its
     * tags is active; tags [gold] against active [silver] leave it out. Icon listeners run after
     * the rebuild.
     */
    private void updateAvailableIcons() {
        availableIcons.clear();
        for (String iconName : AppUtils.getAllIconNames()) {
            List<String> tags = AppUtils.getTagsForIcon(iconName);
            if (!tags.isEmpty()) {
                List<String> activeTags = getActiveTagsForIcons();
                for (String tag : tags) {
                    if (activeTags.contains(tag)) {
                        availableIcons.add(iconName);
                        break;
                    }
                }
            }
            else {
                availableIcons.add(iconName);
            }
        }
        for (Runnable handler : onAvailableIconsChanged.values()) {
            handler.run();
        }
    }

    /**
     * Returns the shared static list itself, so the contents change when it is rebuilt.
     */
    public ArrayList<String> getAvailableIcons() {
        return availableIcons;
    }

    public void addOnCustomIconsChanged(int key, Runnable onAvailableIconsChangedRunn) {
        onAvailableIconsChanged.put(key, onAvailableIconsChangedRunn);
    }

    public void removeOnCustomIconsChanged(int key) {
        onAvailableIconsChanged.remove(key);
    }

    /**
     * Guards against a null URL before delegating.
     */
    public boolean isRedirectUrl(Uri url) {
        return (url != null && pugpigAuthorisation.isRedirectUrl(url));
    }

    public boolean handleAuthorisationRedirectUrl(final Context context, Uri url) {
        return pugpigAuthorisation.handleAuthorisationRedirectUrl(context, url);
    }

    /**
     * Only Google Play has a status update here; Amazon is not asked.
     */
    public void updateStoreStatus() {
        if (isGoogleStoreAvailable()) {
            googlePlayAuthorisation.updateStoreStatus();
        }
    }
}
