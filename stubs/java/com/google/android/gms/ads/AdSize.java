/*
 * Stand-in for the Google Mobile Ads SDK's ad size (com.google.android.gms.ads.AdSize,
 * play-services-ads), which can't be used from the registry. Only the members the app calls.
 */
package com.google.android.gms.ads;

public final class AdSize {

    // the standard banner, 320x50 dp
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
