/*
 * Stand-in for the Google Mobile Ads SDK's ad listener (com.google.android.gms.ads.AdListener,
 * play-services-ads), which can't be used from the registry. Only the members the app calls.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
