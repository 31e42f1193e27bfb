package com.altero.pugpigbolt.android;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.App;

/**
 * Registered once for the whole application by Session; records memory pressure and configuration
 * changes in the app log.
 */
public class AppComponentCallbacks implements ComponentCallbacks2 {

    @Override
    public void onTrimMemory(int level) {
        // This only logs. Higher ComponentCallbacks2 levels mean more memory pressure.
        App.getLog().d("Trim memory, level %d", level);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        App.getLog().d("Configuration changed: %s", newConfig);
    }

    @Override
    public void onLowMemory() {
        // This is logged at warning level, unlike the other two callbacks, which log at debug.
        App.getLog().w("Low memory");
    }
}
