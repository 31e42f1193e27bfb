package com.altero.pugpig.net.auth;

/**
 * Outcome of a failed login or verification. Codes: -1 unknown, -2 network failure,
 * -4 subscription not active, -7 sign-in refused, -9 no internet connection. The custom message
 * is the server's own text, when it sent one.
 */
public class AuthError {
    private final int code;
    private final String customMessage;
    /**
     * The cause, when there is one, such as the I/O failure behind a -2.
     */
    private final Exception originalError;

    public AuthError(int code) {
        this(code, null, null);
    }

    /**
     * customMessage and originalError may each be null.
     */
    public AuthError(int code, String customMessage, Exception originalError) {
        this.code = code;
        this.customMessage = customMessage;
        this.originalError = originalError;
    }

    public int code() {
        return code;
    }

    public String customMessage() {
        return customMessage;
    }

    public Exception originalError() {
        return originalError;
    }
}
