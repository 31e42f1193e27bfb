package com.altero.pugpigaudio.io;

import android.content.Context;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

import java.io.File;

/**
 * The on-disk store of downloaded audio, read by the player before it streams, and the user's
 * "available offline" setting.
 */
public class AudioPlayerCache {

    private static DatabaseProvider databaseProvider;
    private static Cache cache;

    /**
     * Runs once per process: a folder can only be held by one SimpleCache. Nothing is ever
     * evicted, because downloads must stay until they are removed.
     */
    public static void initialise() {
        if (cache != null) {
            return;
        }
        Context context = PugpigAudioPlayer.getContext();
        // This database holds the cache's index and is also used by AudioDownloadManager's
        // DownloadManager.
        databaseProvider = new StandaloneDatabaseProvider(context);
        // Kept under the files folder, not the cache folder, so the system does not clear
        // downloads when storage is low.
        cache = new SimpleCache(new File(context.getFilesDir(), "AudioDownloadData"), new NoOpCacheEvictor(), databaseProvider);
    }

    /**
     * Null until initialise().
     */
    public static Cache getCache() {
        return cache;
    }

    public static DatabaseProvider getDatabaseProvider() {
        return databaseProvider;
    }

    /**
     * A preference, separate from the cache itself. addTracks reads it to decide whether to
     * download new items.
     */
    public static boolean availableOfflineEnabled() {
        return PugpigAudioPlayer.getPreferences().availableOffline();
    }

    public static void writeAvailableOffline(boolean enabled) {
        PugpigAudioPlayer.getPreferences().setAvailableOffline(enabled);
    }
}
