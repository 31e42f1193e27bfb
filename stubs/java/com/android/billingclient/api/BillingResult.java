/*
 * Stands in for Google Play Billing (com.android.billingclient:billing), whose served versions
 * lack the Purchase.getSku() the app calls. Only the members the app calls.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
