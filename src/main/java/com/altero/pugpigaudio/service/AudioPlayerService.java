/*
 * Runs an ExoPlayer in a Service over a playlist of AudioItems, each carried as the tag of a
 * MediaItem, where the current index splits the playlist into history and queue. Callers add items
 * through the static addTracks, which packs them into an intent that onStartCommand unpacks for
 * insertTracks; a bound client uses the Binder to reach the queue, history and playItem methods.
 * Session callbacks and notification buttons act on sessionPlayer, a ForwardingPlayer that reports
 * play, pause and skips to analytics before passing them on. A listener on the underlying player
 * republishes state, metadata and queue to the MediaSessionCompat after each batch of events and
 * reports starts, completions and errors. The notification listener moves the service in and out
 * of the foreground and stops it when the notification is cancelled.
 */
package com.altero.pugpigaudio.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ForwardingPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;
import com.altero.pugpigaudio.domain.AudioDownloadManager;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.util.JSONUtil;
import com.altero.pugpigaudio.util.MediaUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the audio queue in the background. The player's playlist holds the history, the current
 * item and the queue in that order, so the items before the current one are the history and the
 * items after it are the queue. A media session mirrors the player for the mini player, the full
 * player and the notification; the service is in the foreground while the notification is ongoing.
 */
public class AudioPlayerService extends Service {

    /**
     * The action and extras carry an item list as three parallel string arrays, so index i of each
     * array belongs to the same item.
     */
    private static final String ACTION_ADD_TRACKS = "com.altero.pugpigaudio.service.ADD_TRACKS";
    private static final String EXTRA_IDS = "ids";
    private static final String EXTRA_URIS = "uris";
    private static final String EXTRA_METADATA = "metadata";
    private static final String EXTRA_NEXT = "next";
    private static final String EXTRA_PLAY = "play";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * The same id is passed to the notification manager and comes back in onNotificationPosted for
     * startForeground.
     */
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Returned by onBind, so a bound client reaches this instance's methods through getService.
     */
    private final Binder binder = new Binder();
    private ExoPlayer player;
    /**
     * Every user command goes through this wrapper, from the session and from the notification,
     * so each is tracked once.
     */
    private Player sessionPlayer;
    private MediaSessionCompat mediaSession;
    private PlayerNotificationManager notificationManager;
    /**
     * The item last reported as started, compared by identity, so pausing and resuming the same
     * item does not report a second start.
     */
    private AudioItem startedItem;
    /**
     * The image URI last requested for the notification and its bitmap, which stays null until
     * loaded; the URI lets a late result for an earlier item be ignored.
     */
    private String notificationImageUri;
    private Bitmap notificationImage;

    public class Binder extends android.os.Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    /**
     * Adds items to the queue: with next they go straight after the current item, otherwise at
     * the end; with play the first of them starts playing at once. When the queue is empty the
     * first item becomes the current one either way.
     */
    public static void addTracks(Context context, ArrayList<AudioItem> audioItems, boolean next, boolean play) {
        // An empty list returns before any intent is sent, so the service is not started for
        // nothing.
        if (audioItems.isEmpty()) {
            return;
        }
        // Each item is flattened to its id, source URI text and metadata text, which
        // onStartCommand turns back into new AudioItem instances.
        String[] ids = new String[audioItems.size()];
        String[] uris = new String[audioItems.size()];
        String[] metadata = new String[audioItems.size()];
        for (int i = 0; i < audioItems.size(); i++) {
            AudioItem item = audioItems.get(i);
            ids[i] = item.getId();
            uris[i] = item.getSourceUri().toString();
            metadata[i] = item.getMetadata().toString();
            // With the offline setting on, each added item is also queued for download; downloads
            // are keyed by source URI, so adding the same audio again shares one download.
            if (AudioPlayerCache.availableOfflineEnabled()) {
                AudioDownloadManager.download(item);
            }
        }
        Intent intent = new Intent(context, AudioPlayerService.class)
                .setAction(ACTION_ADD_TRACKS)
                .putExtra(EXTRA_IDS, ids)
                .putExtra(EXTRA_URIS, uris)
                .putExtra(EXTRA_METADATA, metadata)
                .putExtra(EXTRA_NEXT, next)
                .putExtra(EXTRA_PLAY, play);
        // startService delivers the intent to onStartCommand, running onCreate first if the
        // service is not yet running.
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Downloaded audio is read from the cache; anything else streams without being stored.
        CacheDataSource.Factory dataSourceFactory = new CacheDataSource.Factory()
                .setCache(AudioPlayerCache.getCache())
                .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(this))
                .setCacheWriteDataSinkFactory(null);
        // Speech content with audio focus handled by the player (the true argument), pausing when
        // audio becomes noisy, and a network wake mode so streaming goes on with the screen off.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                        .build(), true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();
        // The listener is on the underlying player, not the wrapper, so it also sees changes made
        // directly by insertTracks, clearQueue and playItem.
        player.addListener(playerListener);
        // Each override reports before calling super, so the position and duration sent are those
        // from before the command takes effect; nothing is reported while no item is current.
        sessionPlayer = new ForwardingPlayer(player) {
            @Override
            public void play() {
                if (getCurrentAudioItem() != null) {
                    PugpigAudioPlayer.getAnalyticsManager().trackAudioPlay(getCurrentAudioItem(), getCurrentPosition(), getCurrentDuration());
                }
                super.play();
            }

            @Override
            public void pause() {
                if (getCurrentAudioItem() != null) {
                    PugpigAudioPlayer.getAnalyticsManager().trackAudioPause(getCurrentAudioItem(), getCurrentPosition(), getCurrentDuration());
                }
                super.pause();
            }

            @Override
            public void seekToNext() {
                if (getCurrentAudioItem() != null) {
                    PugpigAudioPlayer.getAnalyticsManager().trackAudioSkipNext(getCurrentAudioItem(), getCurrentPosition(), getCurrentDuration());
                }
                super.seekToNext();
            }

            @Override
            public void seekToPrevious() {
                if (getCurrentAudioItem() != null) {
                    PugpigAudioPlayer.getAnalyticsManager().trackAudioSkipPrevious(getCurrentAudioItem(), getCurrentPosition(), getCurrentDuration());
                }
                super.seekToPrevious();
            }
        };

        mediaSession = new MediaSessionCompat(this, "AudioPlayerService");
        mediaSession.setCallback(sessionCallback);
        mediaSession.setActive(true);
        // The player has no items yet, so this first publish gives STATE_NONE, no metadata and an
        // empty queue.
        updateSession(true);

        ServiceNotificationDelegate delegate = PugpigAudioPlayer.getServiceNotificationDelegate();
        // The channel is created before the notification manager can post to it; IMPORTANCE_LOW
        // keeps the playback notification silent.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(delegate.getAudioPlayerChannelName())
                        .build());
        notificationManager = new PlayerNotificationManager.Builder(this, NOTIFICATION_ID, CHANNEL_ID)
                .setMediaDescriptionAdapter(descriptionAdapter)
                .setNotificationListener(notificationListener)
                .setSmallIconResourceId(delegate.getSmallIcon())
                .build();
        // The session token links the notification's media controls to this session.
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        notificationManager.setPlayer(sessionPlayer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action does nothing; START_NOT_STICKY means the system does
        // not recreate the service just to redeliver a null intent.
        if (intent != null && ACTION_ADD_TRACKS.equals(intent.getAction())) {
            String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
            String[] uris = intent.getStringArrayExtra(EXTRA_URIS);
            String[] metadata = intent.getStringArrayExtra(EXTRA_METADATA);
            List<MediaItem> mediaItems = new ArrayList<>();
            // The loop relies on the three arrays having the lengths addTracks gave them; each
            // rebuilt AudioItem is stored as the tag that audioItem() reads back.
            for (int i = 0; i < ids.length; i++) {
                AudioItem item = new AudioItem(ids[i], Uri.parse(uris[i]), JSONUtil.fromString(metadata[i]));
                mediaItems.add(new MediaItem.Builder()
                        .setMediaId(item.getId())
                        .setUri(item.getSourceUri())
                        .setTag(item)
                        .build());
            }
            insertTracks(mediaItems, intent.getBooleanExtra(EXTRA_NEXT, false), intent.getBooleanExtra(EXTRA_PLAY, false));
        }
        return START_NOT_STICKY;
    }

    /**
     * Example: with [A, B, C] and B current at index 1, next inserts X at 2 giving [A, B, X, C],
     * otherwise at 3 giving [A, B, C, X]; on an empty player the index is 0 either way.
     */
    private void insertTracks(List<MediaItem> mediaItems, boolean next, boolean play) {
        boolean wasEmpty = player.getMediaItemCount() == 0;
        int index = next && !wasEmpty ? player.getCurrentMediaItemIndex() + 1 : player.getMediaItemCount();
        player.addMediaItems(index, mediaItems);
        // handlePlayButtonAction prepares an idle player or restarts an ended one before playing,
        // and goes through sessionPlayer, so this play is reported to analytics.
        if (play) {
            player.seekTo(index, 0);
            Util.handlePlayButtonAction(sessionPlayer);
        } else if (wasEmpty) {
            player.prepare();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The notification stops observing the player first; the session and player are then
        // released and must not be used afterwards.
        notificationManager.setPlayer(null);
        mediaSession.release();
        player.release();
        super.onDestroy();
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /**
     * Null when the playlist is empty.
     */
    public AudioItem getCurrentAudioItem() {
        return audioItem(player.getCurrentMediaItem());
    }

    /**
     * In milliseconds; negative while unknown.
     */
    public long getCurrentDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * The items that play after the current one, in playing order.
     */
    public ArrayList<AudioItem> getQueue() {
        // Example: with [A, B, C, D] and current index 1 this gives [C, D].
        ArrayList<AudioItem> queue = new ArrayList<>();
        for (int i = player.getCurrentMediaItemIndex() + 1; i < player.getMediaItemCount(); i++) {
            queue.add(audioItem(player.getMediaItemAt(i)));
        }
        return queue;
    }

    /**
     * The items played before the current one, the most recent first.
     */
    public ArrayList<AudioItem> getHistory() {
        // Example: with [A, B, C] and current index 2 this gives [B, A].
        ArrayList<AudioItem> history = new ArrayList<>();
        for (int i = player.getCurrentMediaItemIndex() - 1; i >= 0; i--) {
            history.add(audioItem(player.getMediaItemAt(i)));
        }
        return history;
    }

    public void clearQueue() {
        // The end index is exclusive, so with [A, B, C, D] and current index 1 this removes C and
        // D and keeps the history and the current item.
        player.removeMediaItems(player.getCurrentMediaItemIndex() + 1, player.getMediaItemCount());
    }

    /**
     * Plays an item from the queue or the history now; the current item goes to the history.
     * With clearQueue the rest of the queue is dropped.
     */
    public void playItem(AudioItem item, boolean clearQueue) {
        // Items are matched by identity against the tags, so the caller must pass an instance got
        // from getQueue, getHistory or getCurrentAudioItem; an equal but separate AudioItem is not
        // found and the call does nothing.
        int index = -1;
        for (int i = 0; i < player.getMediaItemCount(); i++) {
            if (audioItem(player.getMediaItemAt(i)) == item) {
                index = i;
            }
        }
        if (index < 0) {
            return;
        }
        int current = player.getCurrentMediaItemIndex();
        // Moving a history item out from before the current one shifts the current one down.
        player.moveMediaItem(index, index < current ? current : current + 1);
        // After the move the chosen item sits right after the current one; e.g. [A, B, C, D] with
        // C current and A chosen: moving 0 to 2 gives [B, C, A, D], current becomes 1 and target
        // is 2.
        int target = player.getCurrentMediaItemIndex() + 1;
        if (clearQueue) {
            // Everything after the chosen item is dropped, e.g. D in the example above; the old
            // current item stays before target and so becomes history once playback moves on.
            player.removeMediaItems(target + 1, player.getMediaItemCount());
        }
        // Playing goes through sessionPlayer so the play is reported to analytics.
        player.seekTo(target, 0);
        Util.handlePlayButtonAction(sessionPlayer);
    }

    /**
     * A missing item or local configuration gives null; the cast relies on every tag being the
     * AudioItem set in onStartCommand.
     */
    private static AudioItem audioItem(MediaItem mediaItem) {
        return mediaItem != null && mediaItem.localConfiguration != null ? (AudioItem) mediaItem.localConfiguration.tag : null;
    }

    /**
     * Publishes the playback state, and with itemChanged also the metadata and the queue.
     */
    private void updateSession(boolean itemChanged) {
        AudioItem item = getCurrentAudioItem();
        int state;
        long actions = 0;
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        if (item == null) {
            state = PlaybackStateCompat.STATE_NONE;
        } else {
            if (player.getPlayerError() != null) {
                // The player stays idle on the failed item until it is played again.
                state = PlaybackStateCompat.STATE_ERROR;
                builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, player.getPlayerError().getErrorCodeName());
            } else if (player.getPlaybackState() == Player.STATE_BUFFERING && player.getPlayWhenReady()) {
                state = PlaybackStateCompat.STATE_BUFFERING;
            } else if (player.isPlaying()) {
                state = PlaybackStateCompat.STATE_PLAYING;
            } else if (player.getPlaybackState() == Player.STATE_ENDED || player.getPlaybackState() == Player.STATE_IDLE) {
                state = PlaybackStateCompat.STATE_STOPPED;
            } else {
                state = PlaybackStateCompat.STATE_PAUSED;
            }
            // Each current item allows play, pause, seeking, speed changes and skip to previous;
            // skip to next is added only when an item follows the current one.
            actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_REWIND
                    | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_SEEK_TO
                    | PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            if (player.hasNextMediaItem()) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }
        }
        // The position is read at the moment of publishing, which happens after every batch of
        // player events.
        mediaSession.setPlaybackState(builder
                .setActions(actions)
                .setState(state, player.getCurrentPosition(), player.getPlaybackParameters().speed)
                .build());

        if (itemChanged) {
            if (item == null) {
                mediaSession.setMetadata(null);
            } else {
                mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getId())
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle())
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getSubtitle())
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration() > 0 ? player.getDuration() : -1L)
                        .build());
            }
            List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
            ArrayList<AudioItem> queueItems = getQueue();
            for (int i = 0; i < queueItems.size(); i++) {
                // Queue ids are the offsets 0, 1, 2 after the current item, not playlist indexes.
                queue.add(new MediaSessionCompat.QueueItem(MediaUtil.buildItemDescription(queueItems.get(i), null, player), i));
            }
            mediaSession.setQueue(queue);
        }
    }

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            // Every batch refreshes the playback state; metadata and queue are rebuilt only when
            // items were added, moved or removed or the current item changed.
            updateSession(events.containsAny(Player.EVENT_TIMELINE_CHANGED, Player.EVENT_MEDIA_ITEM_TRANSITION));
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            AudioItem item = getCurrentAudioItem();
            // Reports the first time each item starts playing, using the item check kept in
            // startedItem.
            if (isPlaying && item != null && item != startedItem) {
                startedItem = item;
                PugpigAudioPlayer.getAnalyticsManager().trackAudioStartedPlaying(item, getCurrentPosition(), getCurrentDuration());
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            AudioItem item = audioItem(oldPosition.mediaItem);
            // An automatic advance reports the finished item with its last position; skips and
            // seeks have other reasons and are not reported here, and the last item's end arrives
            // as STATE_ENDED below.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION && item != null) {
                PugpigAudioPlayer.getAnalyticsManager().trackAudioTrackComplete(item, oldPosition.positionMs);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            AudioItem item = getCurrentAudioItem();
            // Only logs; the error reaches the session as STATE_ERROR through onEvents and
            // updateSession.
            PugpigAudioPlayer.getLogListener().logE("Playback failed: " + error.getErrorCodeName() + (item != null ? " " + item.getSourceUri() : ""));
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            AudioItem item = getCurrentAudioItem();
            // Reached when the last item finishes, since earlier items advance through
            // onPositionDiscontinuity; the duration stands in for the elapsed time.
            if (playbackState == Player.STATE_ENDED && item != null) {
                PugpigAudioPlayer.getAnalyticsManager().trackAudioTrackComplete(item, getCurrentDuration());
            }
        }
    };

    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            // handlePlayButtonAction prepares or restarts a stopped or ended player before
            // playing, so play from the lock screen works after an error or the end of the queue.
            Util.handlePlayButtonAction(sessionPlayer);
        }

        @Override
        public void onPause() {
            sessionPlayer.pause();
        }

        @Override
        public void onRewind() {
            // Rewind and fast forward use the player's default seek increments and, like seeking
            // and speed changes, are not reported to analytics.
            sessionPlayer.seekBack();
        }

        @Override
        public void onFastForward() {
            sessionPlayer.seekForward();
        }

        @Override
        public void onSkipToNext() {
            sessionPlayer.seekToNext();
        }

        @Override
        public void onSkipToPrevious() {
            sessionPlayer.seekToPrevious();
        }

        @Override
        public void onSeekTo(long position) {
            sessionPlayer.seekTo(position);
        }

        @Override
        public void onSetPlaybackSpeed(float speed) {
            sessionPlayer.setPlaybackSpeed(speed);
        }
    };

    private final PlayerNotificationManager.MediaDescriptionAdapter descriptionAdapter = new PlayerNotificationManager.MediaDescriptionAdapter() {
        @Override
        public CharSequence getCurrentContentTitle(Player player) {
            AudioItem item = getCurrentAudioItem();
            // The title falls back to "" while the text below falls back to null when no item is
            // current.
            return item != null ? item.getTitle() : "";
        }

        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            return PugpigAudioPlayer.getUIEventListener().getAudioNotificationPendingIntent();
        }

        @Override
        public CharSequence getCurrentContentText(Player player) {
            AudioItem item = getCurrentAudioItem();
            return item != null ? item.getSubtitle() : null;
        }

        /**
         * Shows the fallback image while the item's image loads; the loaded image is kept for
         * the next updates of the same item.
         */
        @Override
        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
            AudioItem item = getCurrentAudioItem();
            Uri imageUri = item != null ? item.getImageUri() : null;
            if (imageUri == null) {
                return PugpigAudioPlayer.getServiceNotificationDelegate().getFallbackImage();
            }
            String uri = imageUri.toString();
            if (uri.equals(notificationImageUri) && notificationImage != null) {
                return notificationImage;
            }
            // The URI is recorded before loading, so a result arriving after the item changed
            // fails the check in the callback and is dropped.
            notificationImageUri = uri;
            notificationImage = null;
            PugpigAudioPlayer.getUIEventListener().retrieveBitmapFromUri(uri, null, bitmap -> {
                if (bitmap != null && uri.equals(notificationImageUri)) {
                    notificationImage = bitmap;
                    // Passing the bitmap to the callback makes the notification manager update the
                    // notification with it.
                    callback.onBitmap(bitmap);
                }
            });
            return PugpigAudioPlayer.getServiceNotificationDelegate().getFallbackImage();
        }
    };

    private final PlayerNotificationManager.NotificationListener notificationListener = new PlayerNotificationManager.NotificationListener() {
        @Override
        public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
            // An ongoing notification keeps the service in the foreground; otherwise DETACH leaves
            // the notification on screen while the service leaves the foreground.
            if (ongoing) {
                startForeground(notificationId, notification);
            } else {
                ServiceCompat.stopForeground(AudioPlayerService.this, ServiceCompat.STOP_FOREGROUND_DETACH);
            }
        }

        @Override
        public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
            // A cancelled notification removes the foreground state and stops the service, which
            // then releases the session and player in onDestroy.
            ServiceCompat.stopForeground(AudioPlayerService.this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    };
}
