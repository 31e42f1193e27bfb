/*
 * Stand-in for Google Analytics v4 for Android (com.google.android.gms.analytics.ecommerce.Product,
 * play-services-analytics), which can't be used from the registry. Holds a product's fields for a
 * hit. Only the members the app calls, plus build, which HitBuilders uses to put them in a hit.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

    // keyed by the Measurement Protocol product field suffixes
    private final Map<String, String> fields = new HashMap<>();

    public Product setId(String id) {
        fields.put("id", id);
        return this;
    }

    public Product setName(String name) {
        fields.put("nm", name);
        return this;
    }

    public Product setCategory(String category) {
        fields.put("ca", category);
        return this;
    }

    public Product setQuantity(int quantity) {
        fields.put("qt", Integer.toString(quantity));
        return this;
    }

    public Product setPrice(double price) {
        fields.put("pr", Double.toString(price));
        return this;
    }

    /**
     * The fields as hit parameters under the given prefix, e.g. "&pr1" gives "&pr1id".
     */
    public Map<String, String> build(String prefix) {
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            params.put(prefix + field.getKey(), field.getValue());
        }
        return params;
    }
}
