package com.altero.pugpigaudio.domain;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.util.RunnableWith;

import java.io.IOException;

/**
 * Downloads audio into AudioPlayerCache for offline playback. A download is keyed by the item's
 * source URI, so every item built for the same audio shares one download.
 */
public class AudioDownloadManager {

    /**
     * Passed to stateForAudioItem when the item has never been downloaded.
     */
    private static final int STATE_NONE = -1;

    /**
     * Null until initialise(). Every other method needs it.
     */
    private static DownloadManager downloadManager;

    /**
     * Needs AudioPlayerCache to be initialised first. Downloads run while the process lives and
     * the network is available.
     */
    public static void initialise() {
        // Repeat calls keep the first manager, so its listeners and downloads stay attached.
        if (downloadManager != null) {
            return;
        }
        // Runnable::run does the download work directly on the thread that hands it over, with no
        // extra thread pool.
        downloadManager = new DownloadManager(PugpigAudioPlayer.getContext(),
                AudioPlayerCache.getDatabaseProvider(),
                AudioPlayerCache.getCache(),
                new DefaultDataSource.Factory(PugpigAudioPlayer.getContext()),
                Runnable::run);
        // A new DownloadManager starts paused.
        downloadManager.resumeDownloads();
    }

    private static String downloadId(AudioItem item) {
        // Same source URI, same id, so adding the same audio again refers to the existing
        // download.
        return item.getSourceUri().toString();
    }

    public static void download(AudioItem item) {
        downloadManager.addDownload(new DownloadRequest.Builder(downloadId(item), item.getSourceUri()).build());
    }

    public static void remove(AudioItem item) {
        downloadManager.removeDownload(downloadId(item));
    }

    /**
     * Removes the downloads that are queued or in progress; finished ones are kept.
     */
    public static void stopActiveDownloads() {
        for (Download download : downloadManager.getCurrentDownloads()) {
            // Completed downloads are kept so their audio stays playable offline.
            if (download.state != Download.STATE_COMPLETED) {
                downloadManager.removeDownload(download.request.id);
            }
        }
    }

    /**
     * Calls back with one of Download's STATE_ values, or STATE_NONE.
     */
    public static void stateForAudioItem(AudioItem item, RunnableWith<Integer> completion) {
        int state = STATE_NONE;
        try {
            // This reads the stored index, so finished and failed downloads are found, not only
            // current ones.
            Download download = downloadManager.getDownloadIndex().getDownload(downloadId(item));
            if (download != null) {
                state = download.state;
            }
        } catch (IOException e) {
            // An unreadable index is reported as STATE_NONE.
            PugpigAudioPlayer.getLogListener().logE("Download state unreadable: " + e.getMessage());
        }
        // Called back synchronously, on the caller's thread.
        completion.run(state);
    }

    public static void addListener(DownloadManager.Listener listener) {
        downloadManager.addListener(listener);
    }

    public static void removeListener(DownloadManager.Listener listener) {
        downloadManager.removeListener(listener);
    }
}
