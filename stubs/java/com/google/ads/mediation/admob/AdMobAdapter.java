/*
 * Stand-in for the Google Mobile Ads SDK's AdMob mediation adapter
 * (com.google.ads.mediation.admob.AdMobAdapter, play-services-ads), which can't be used from the
 * registry. The app only names this class as the key of an ad request's network extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
