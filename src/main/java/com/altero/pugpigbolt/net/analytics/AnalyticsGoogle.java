/*
 * Sends events and screen views through a Google Analytics tracker created from the "UA" id in the
 * options. The constructor throws InvalidParameterException when that id is missing or empty, so
 * no instance exists without a tracker. Purchase events become ecommerce hits built from the event
 * value and from the internal transaction, price and store dimensions. Every other event, and each
 * screen view, carries custom dimensions instead. Those come from dimensionsToCustomDimensions,
 * which places known pugpig dimensions in columns 1 to 17 and custom_analytics keys ending in "#N"
 * (N of 18 or more) in column N, reading both the caller's map and the user info.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.altero.pugpigbolt.App;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class AnalyticsGoogle implements Analytics {

    public AnalyticsGoogle (JSONObject options) {
        super();

        // options
        String analyticsId = "";
        boolean isAnonymous = false;
        if (null != options) {
            analyticsId = options.optString("UA");
            // When allowIDFA is true, isAnonymous becomes true, which turns on advertising ID
            // collection and starts the lookup below. A false or absent entry leaves both off.
            if (options.optBoolean("allowIDFA", false)) {
                isAnonymous = true;
            }
        }

        // A null options object or a missing "UA" entry leaves analyticsId empty, because
        // optString returns "" for absent keys, so construction fails.
        if (TextUtils.isEmpty(analyticsId)) {
            tracker = null;
            throw new InvalidParameterException("Google Analytics is enabled, but there is no tracking ID defined");
        } else {
            Context context = App.getContext();
            GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
            App.getLog().i("Google Analytics tracker id: %s", analyticsId);
            tracker = googleAnalytics.newTracker(analyticsId);
            tracker.setAppVersion(AnalyticsDispatcher.getAppVersion(context));

            // IDFA
            tracker.enableAdvertisingIdCollection(isAnonymous);
            if (isAnonymous) {
                // getAdvertisingIdInfo blocks and must not run on the main thread, so the lookup
                // gets its own thread. Its result is only logged, and any failure is logged rather
                // than thrown.
                new Thread(() -> {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        App.getLog().i("Advertising ID (IDFA): %s (limited ? %s)", adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                    } catch (Exception e) {
                        App.getLog().i("Failed to get Advertising ID (IDFA): %s", e.getLocalizedMessage());
                    }
                }).start();
            }
        }
    }

    //
    // implement Google Analytics interface
    //

    private final Tracker tracker;

    /**
     * The event must be non-null because its value is read directly, but a null value just leaves
     * the hit without a label. The category is passed as given, even when null.
     */
    public void sendEvent(@NonNull String action, @Nullable String category, @NonNull AnalyticsParam event, @NonNull Map<String, String> dimensions) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setAction(action);
        builder.setCategory(category);
        if (null != event.value)
            builder.setLabel(event.value);

        // Only these two action names take the purchase path, and hits on that path carry no
        // custom dimensions.
        if (action.equals("BoltSubscriptionPurchase") || action.equals("BoltSinglePurchase")) {
            Product product = new Product();
            ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE);

            String productIdentifier = event.value;
            String productName = App.getAuth().storeSubscriptionTitle(productIdentifier);
            String transactionId = dimensions.get(Dimension.internalTransactionId.toString());
            String priceAmount = dimensions.get(Dimension.internalPriceAmount.toString());
            Double price = null;
            // A price of "9.99" becomes 9.99 and is used as both the product price and the
            // transaction revenue. An unparsable one such as "free" leaves price null, so neither
            // is set, yet the hit is still sent.
            if (null != priceAmount) {
                try {
                    price = Double.valueOf(priceAmount);
                } catch (NumberFormatException e) {
                    // no price, we fail quietly
                }
            }
            // Values are looked up by the enum constant's string form, so the caller's map must
            // use those names as keys.
            String storeProvider = dimensions.get(Dimension.internalStoreProvider.toString());

            // The product id is the event value, its name is the store subscription title for that
            // id, and the quantity is always 1.
            product.setId(productIdentifier)
                    .setName(productName)
                    .setQuantity(1)
                    .setCategory("Subscription");
            if (null != price)
                product.setPrice(price);

            if (null != transactionId)
                productAction.setTransactionId(transactionId);
            if (null != storeProvider)
                productAction.setTransactionAffiliation(storeProvider);
            if (null != price)
                productAction.setTransactionRevenue(price);

            builder.addProduct(product).setProductAction(productAction);
            builder.setAction(action); // reset the action
        } else {
            Map<Integer, String> customDimensions = dimensionsToCustomDimensions(dimensions);
            for (int key : customDimensions.keySet()) {
                builder.setCustomDimension(key, customDimensions.get(key));
            }
        }

        tracker.send(builder.build());
    }

    /**
     * The screen name is stored on the tracker itself, so later hits from this tracker also carry
     * it until the next setScreen call.
     */
    public void setScreen(@Nullable Activity activity, @NonNull String screen, @NonNull Map<String,String> dimensions) {
        tracker.setScreenName(screen);
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        Map<Integer, String> customDimensions = dimensionsToCustomDimensions(dimensions);
        for (int key : customDimensions.keySet()) {
            builder.setCustomDimension(key, customDimensions.get(key));
        }
        tracker.send(builder.build());
    }


    //
    // PRIVATE
    //

    // Pugpig Dimension Enum to Custom Dimensions lookup
    private static final Map<Dimension, Integer> googleDimensions = new HashMap<Dimension, Integer>() {{
        // Columns 1 to 17 belong to built-in dimensions and the custom_analytics range starts at
        // 18, so the two sets never share a column.
        put(Dimension.pugpigFeed, 1);
        put(Dimension.pugpigOrientation, 2);
        put(Dimension.pugpigConnectivity, 3);
        put(Dimension.pugpigSubscriberStatus, 4);
        put(Dimension.pugpigEditionName, 5);
        put(Dimension.pugpigEditionCost, 6);
        put(Dimension.pugpigPageType, 7);
        put(Dimension.pugpigPageNumber, 8);
        put(Dimension.pugpigPageName, 9);
        put(Dimension.pugpigSection, 10);
        put(Dimension.pugpigAuthor, 11);
        put(Dimension.pugpigURL, 12);
        put(Dimension.pugpigError, 13);
        put(Dimension.pugpigAudioElapsedSeconds, 14);
        put(Dimension.pugpigAudioTotalSeconds, 15);
        put(Dimension.pugpigWidgetData, 16);
        put(Dimension.pugpigID, 17);
        // 18 and above are reserved for user parameters below
    }};

    /**
     * Keeps only keys that exactly name a Dimension constant, such as "pugpigSection" for column
     * 10, or that carry a custom_analytics index. Other keys, including the internal purchase
     * ones, are dropped.
     */
    private static Map<Integer, String> dimensionsToCustomDimensions(Map<String, String> allDimensions) {
        Map<Integer,String> customDimensions = new HashMap<>();
        for(String key : allDimensions.keySet()) {
            if (key.startsWith("pugpig")) {
                try {
                    Dimension d = Dimension.valueOf(key);
                    Integer column = googleDimensions.get(d);
                    // limited number of columns, check they exist, and are less than 18 (and therefore below the next set)
                    if (column != null && column < 18)
                        customDimensions.put(column, allDimensions.get(key));
                } catch (IllegalArgumentException e) {
                    // If key doesn't exist within enum, catch and do not support
                }
            } else if (key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
                // user keys
                int index = customDimensionIndex(key);
                if (index != -1)
                    customDimensions.put(index, allDimensions.get(key));
            }
        }

        // also add user dimensions from user info
        Map<String, String> user = App.getAuth().userInfo();
        // User info is read after the caller's dimensions, so a user value replaces a dimension
        // value that has the same column number.
        if (null != user) {
            for(String key : user.keySet()) {
                if (key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
                    // user keys
                    int index = customDimensionIndex(key);
                    if (index != -1)
                        customDimensions.put(index, user.get(key));
                }
            }
        }
        return customDimensions;
    }

    /**
     * Parses everything after the first '#'. ".../custom_analytics/region#20" gives 20. "#5" gives
     * -1 because columns below 18 are reserved, and a missing '#' or text such as "#20a" also
     * gives -1.
     */
    private static int customDimensionIndex(String key) {
        // get the map index from the number after the #
        int hash = key.indexOf("#");
        if (hash != -1) {
            String idx = key.substring(hash + 1);
            try {
                int index = Integer.parseInt(idx);
                // limited number of columns, check they are not in the range defined
                if (index >= 18)
                    return index;
            } catch (NumberFormatException e) {
                // nop
            }
        }
        return -1;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // nop
    }
}
