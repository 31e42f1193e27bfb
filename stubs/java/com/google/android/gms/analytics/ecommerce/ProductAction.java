/*
 * Stand-in for Google Analytics v4 for Android
 * (com.google.android.gms.analytics.ecommerce.ProductAction, play-services-analytics), which can't
 * be used from the registry. Holds a purchase's fields for a hit. Only the members the app calls,
 * plus build, which HitBuilders uses to put them in a hit.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {

    public static final String ACTION_PURCHASE = "purchase";

    // keyed by Measurement Protocol parameter names
    private final Map<String, String> params = new HashMap<>();

    public ProductAction(String action) {
        params.put("&pa", action);
    }

    public ProductAction setTransactionId(String transactionId) {
        params.put("&ti", transactionId);
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        params.put("&ta", affiliation);
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        params.put("&tr", Double.toString(revenue));
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(params);
    }
}
