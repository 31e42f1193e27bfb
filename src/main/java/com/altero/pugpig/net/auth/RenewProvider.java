package com.altero.pugpig.net.auth;

/**
 * A login provider that can get a new access token itself, without the user.
 */
public interface RenewProvider {

    /**
     * Gets the new access token; or null with a message (nothing to renew with) or an error.
     */
    interface CompletionHandler {
        void run(String accessToken, String message, Exception error);
    }

    /**
     * currentToken is the token to be replaced. The new token, or the reason there is none, comes
     * back once through completion.
     */
    void renewTokenWithCompletionHandler(String currentToken, CompletionHandler completion);
}
