package com.altero.pugpigaudio.util;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import com.google.android.exoplayer2.Player;
import com.altero.pugpigaudio.domain.AudioItem;

/**
 * Utility class for handling media
 */
public class MediaUtil {

    /**
     * Build the media item description.
     *
     * @param item        the item of audio data
     * @param imageBitmap the icon bitmap for the item
     * @param player      the player instance
     * @return the MediaDescription object
     */
    public static MediaDescriptionCompat buildItemDescription(AudioItem item, Bitmap imageBitmap, Player player) {
        Bundle extras = new Bundle();
        long duration = player.getDuration();

        // A duration of zero or less means unknown to the player, so it is stored as -1.
        extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration <= 0 ?
                -1L : duration);

        // The description is wrapped in a playable MediaItem only to return it; the item itself is
        // discarded.
        MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(
                new MediaDescriptionCompat.Builder()
                        .setMediaId(item.getId())
                        .setMediaUri(item.getSourceUri())
                        .setIconUri(item.getImageUri())
                        .setIconBitmap(imageBitmap)
                        .setTitle(item.getTitle())
                        .setSubtitle(item.getSubtitle())
                        .setExtras(extras)
                        .build(),
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
        );

        return mediaItem.getDescription();
    }
}
