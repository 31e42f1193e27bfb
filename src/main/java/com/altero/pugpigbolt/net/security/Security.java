package com.altero.pugpigbolt.net.security;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.security.ProviderInstaller;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;

/**
 * Brings the device's security (TLS) provider up to date through Google Play services before the
 * app makes its authenticated network calls, then announces SecurityChecked.
 *
 * The check runs in the background and reports on the main thread after the constructor has
 * returned, so App has registered for the broadcast by then. A failed update is logged and does
 * not stop the start: the app then runs with the platform's own provider.
 */
public class Security {

    /**
     * Kept only to send SecurityChecked once the check reports back.
     */
    private final LocalBroadcastManager localBroadcastManager;

    public Security(LocalBroadcastManager localBroadcastManager) {
        this.localBroadcastManager = localBroadcastManager;

        // must be called on the main thread; the listener is called on the main thread too
        ProviderInstaller.installIfNeededAsync(App.getContext(), new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                App.getLog().d("Security provider is up to date");
                securityChecked();
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                // errorCode is a Google Play services ConnectionResult code, e.g. 1 when the
                // services are missing
                App.getLog().w("Security provider could not be updated (Google Play services error %d)", errorCode);
                // Reported on failure too, so whoever waits for SecurityChecked is not left
                // waiting, for instance on a device without Google Play services.
                securityChecked();
            }
        });
    }

    private void securityChecked() {
        // No extras: the action alone carries the news, and it is sent on both outcomes alike.
        AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.SecurityChecked, null);
    }
}
