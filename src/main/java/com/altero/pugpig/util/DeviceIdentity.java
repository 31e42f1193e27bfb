package com.altero.pugpig.util;

import java.util.UUID;

/**
 * Per-install device id: a random UUID made on first use and kept in the user defaults.
 */
public class DeviceIdentity {
    private static final String DEVICE_IDENTITY_KEY = "com.altero.pugpig.util.DeviceIdentity";

    /**
     * Synchronized so two first calls cannot each make and store a different id.
     */
    public static synchronized String deviceIdentity() {
        String identity = UserDefaults.settings.getString(DEVICE_IDENTITY_KEY, null);
        if (identity == null) {
            identity = UUID.randomUUID().toString();
            // apply() writes in the background, but the new value is readable from settings at
            // once.
            UserDefaults.settings.edit().putString(DEVICE_IDENTITY_KEY, identity).apply();
        }
        return identity;
    }
}
