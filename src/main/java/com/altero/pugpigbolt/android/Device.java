/*
 * Reads connectivity, Data Saver status, orientation and screen metrics through the context given
 * at construction. Every call asks the system again, except density, which is cached after the
 * first read.
 */
package com.altero.pugpigbolt.android;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class Device {
    private final Context context;
    private float density = 0;

    public ConnectivityState getConnectivityState() {
        NetworkInfo network = null;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            network = connectivityManager.getActiveNetworkInfo();
        }

        // No active network gives None, Wi-Fi gives Wifi and mobile gives Cellular. Any other
        // network type, such as ethernet, gives Unknown. A missing ConnectivityManager counts as
        // None.
        return (network == null) ? ConnectivityState.None : network.getType() == ConnectivityManager.TYPE_WIFI ?
                ConnectivityState.Wifi : network.getType() == ConnectivityManager.TYPE_MOBILE ? ConnectivityState.Cellular :
                ConnectivityState.Unknown;
    }

    public boolean isConnected() {
        NetworkInfo networkInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }

        // True only if an active network exists and is both available and connected. A missing
        // manager gives false.
        return (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
    }

    public boolean isDataSaverActive() {
        boolean isDataSaverActive = false;
        // Data Saver status exists from API 24, and earlier versions always report false. Only the
        // ENABLED status counts, so an app exempted from Data Saver also gets false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null && connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                isDataSaverActive = true;
            }
        }
        return isDataSaverActive;
    }

    public Device(Context context) {
        this.context = context;
    }

    public enum ConnectivityState {
        Unknown,
        None,
        Wifi,
        Cellular
    }

    public enum OrientationState {
        Unknown,
        Portrait,
        Landscape
    }

    public OrientationState getOrientationState() {

        // Any value other than portrait or landscape, including undefined, maps to Unknown.
        int orientation = context.getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return OrientationState.Portrait;

            case Configuration.ORIENTATION_LANDSCAPE:
                return OrientationState.Landscape;

            case Configuration.ORIENTATION_UNDEFINED:
            default:
                return OrientationState.Unknown;
        }
    }


    public int getScreenWidth() {
        // Pixel sizes come from the context's resources, so they follow that context's current
        // configuration.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }


    public float density() {
        // 0 means "not read yet". Real densities are positive, so the display metrics are read
        // once per Device.
        if (density == 0) {
            density = context.getResources().getDisplayMetrics().density;
        }

        return density;
    }
}
