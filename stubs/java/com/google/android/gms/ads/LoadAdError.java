/*
 * Stand-in for the Google Mobile Ads SDK's load error (com.google.android.gms.ads.LoadAdError,
 * play-services-ads), which can't be used from the registry. Only the members the app calls.
 */
package com.google.android.gms.ads;

public final class LoadAdError {

    private final int code;
    private final String message;
    private final String domain;

    public LoadAdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    @Override
    public String toString() {
        return domain + " " + code + ": " + message;
    }
}
