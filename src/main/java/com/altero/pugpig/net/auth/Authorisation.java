package com.altero.pugpig.net.auth;

/**
 * What every source of entitlement answers (store or own-server): whether a subscription is
 * active, whether a single product is owned, and the extra query parameters it sends to servers.
 */
public interface Authorisation {

    /**
     * Kind of change carried under "type" in the AuthorisationUpdated broadcast.
     */
    enum ChangeType {
        /**
         * access: store purchases re-read; login: own-server sign-in or subscription state
         * changed.
         */
        access,
        userinfo,
        subscribe,
        purchase,
        login
    }

    boolean hasPurchasedSubscription();

    boolean hasPurchasedProductIdentifier(String productIdentifier);

    /**
     * Query string appended to server requests. An implementation without a server may ignore it.
     */
    void setDefaultParams(String defaultParams);
}
