package com.altero.pugpigaudio.service;

import android.graphics.Bitmap;

/**
 * Supplies the host app's notification channel names, small icon and fallback artwork.
 */
public interface ServiceNotificationDelegate {
    /**
     * Names of the two notification channels: one for downloads, one for audio playback.
     */
    String getDownloaderChannelName();
    String getAudioPlayerChannelName();
    /**
     * A drawable resource id.
     */
    int getSmallIcon();
    /**
     * Artwork for the notification while an item has no image of its own; may be null.
     */
    Bitmap getFallbackImage();
}
