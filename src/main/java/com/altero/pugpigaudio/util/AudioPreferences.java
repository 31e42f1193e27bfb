/*
 * Stores two boolean audio settings in a private SharedPreferences file. The mini-player
 * visibility is read once in the constructor and kept in a field. The offline setting is read from
 * storage on each call. Both setters save with apply(), so the write finishes in the background,
 * but the cached field changes at once.
 */
package com.altero.pugpigaudio.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class for handling shared preferences for the audio plugin.
 */
public class AudioPreferences {

    private static final String PREFERENCES_TAG = "com.altero.pugpigaudio.util.AudioPreferences";
    private static final String MINI_PLAYER_VISIBILITY_KEY = "com.altero.pugpigaudio.util.AudioPreferences.MINI_PLAYER_VISIBILITY_KEY";
    private static final String AVAILABLE_OFFLINE_KEY = "com.altero.pugpigaudio.util.AudioPreferences.AVAILABLE_OFFLINE_KEY";

    private final SharedPreferences preferences;

    private boolean miniPlayerVisibilityPreference;

    public AudioPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        // Defaults to true when nothing is stored, so the mini player shows until the user hides
        // it.
        miniPlayerVisibilityPreference = preferences.getBoolean(MINI_PLAYER_VISIBILITY_KEY, true);
    }

    public boolean showMiniPlayer() {
        return miniPlayerVisibilityPreference;
    }

    public void setMiniPLayerVisibilityPreference(boolean visibility) {
        miniPlayerVisibilityPreference = visibility;

        preferences.edit()
                .putBoolean(MINI_PLAYER_VISIBILITY_KEY, visibility)
                .apply();
    }

    /**
     * Whether queued audio is downloaded for offline use; off until the user turns it on.
     */
    public boolean availableOffline() {
        return preferences.getBoolean(AVAILABLE_OFFLINE_KEY, false);
    }

    public void setAvailableOffline(boolean availableOffline) {
        preferences.edit()
                .putBoolean(AVAILABLE_OFFLINE_KEY, availableOffline)
                .apply();
    }
}
