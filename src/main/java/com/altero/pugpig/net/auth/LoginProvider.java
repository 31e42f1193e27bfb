package com.altero.pugpig.net.auth;

import android.content.Context;
import android.content.Intent;

/**
 * A way of signing in that ends with an access token for the own-server auth endpoints.
 */
public abstract class LoginProvider {

    /**
     * Gets the access token, or null and the reason.
     */
    public interface CompletionHandler {
        /**
         * PugpigAuthorisation checks only the token: a null token is a failed login, whatever
         * error holds.
         */
        void run(String accessToken, Exception error);
    }

    /**
     * Returns the intent of the screen that runs the login; the completion runs when it ends.
     */
    public abstract Intent loginWithCompletionHandler(Context context, boolean createUser, CompletionHandler completion);
}
