/*
 * Writes every analytics event and screen view to the app log at info level instead of sending
 * them anywhere, and ignores setEnabled.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;

import java.util.Map;

public class AnalyticsLog implements Analytics {
    public void sendEvent(@NonNull String action, @Nullable String category, @NonNull AnalyticsParam event, @NonNull Map<String,String> dimensions) {
        // A null category or null event value prints as "(null)", and the dimensions print through
        // the map's toString.
        App.getLog().i("Analytics event: %s %s %s %s", action, category == null ? "(null)" : category, event.value != null ? event.value : "(null)", dimensions.toString());
    }

    public void setScreen(@Nullable Activity activity, @NonNull String screen, @NonNull Map<String,String> dimensions) {
        App.getLog().i("Analytics screen: %s %s", screen, dimensions.toString());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // nop
    }
}
