/*
 * Runs the full audio player while started. onStart binds to AudioPlayerService; once connected,
 * it builds a MediaControllerCompat from the service's session token, wires every control to that
 * session's transport controls and starts polling the play position every 500 ms. Session
 * callbacks and download events all funnel into updateNowPlaying, which redraws the current item
 * and hands the service's queue and history to the list adapter, while updateInterfaceForState
 * sets the buttons from the session's state. onStop undoes this, and playback goes on after
 * unbinding because play actions also start the service. The adapter reports taps and clear
 * requests back here, and public getters let the host style the views.
 */
package com.altero.pugpigaudio.ui.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.domain.AudioDownloadManager;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.util.ResourceUtil;
import com.altero.pugpigaudio.util.TimeUtil;
import com.altero.pugpigaudio.util.UriUtil;
import com.altero.pugpigaudio.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The full audio player: the item now playing, the queue and history list, and the playback
 * controls. It binds to AudioPlayerService while started and follows its media session.
 */
public class AudioPlayerFragment extends Fragment implements AudioItemAdapter.EventListener {

    /**
     * Texts of a confirmation dialog: its message and its two buttons.
     */
    public interface AlertDialogText {
        String message();
        String positive();
        String negative();
    }

    /**
     * The playback rate button steps through these, from the lowest again after the highest.
     */
    private static final float[] PLAYBACK_RATES = {0.75f, 1f, 1.25f, 1.5f, 2f};

    /**
     * Taken in onCreate and used for binding, dialogs, sharing and host callbacks.
     */
    private Activity activity;
    /**
     * Non-null only from onServiceConnected until onStop.
     */
    private AudioPlayerService service;
    /**
     * Rebuilt on each connection and set to null in onStop, after its callback is unregistered.
     */
    private MediaControllerCompat mediaController;
    private AudioItemAdapter adapter;
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 500 ms on the main thread. The first run comes from onServiceConnected,
     * and the loop stops only when onStop removes it.
     */
    private final Runnable progressChecker = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            progressHandler.postDelayed(this, 500);
        }
    };
    /**
     * True while a finger is on the seek bar, so polling neither moves the thumb nor overwrites
     * the elapsed time being previewed.
     */
    private boolean seeking = false;
    /**
     * The last speed the session reported; the rate button steps on from this value.
     */
    private float playbackRate = 1f;
    /**
     * Host fallback for the now-playing image; may be null.
     */
    private Drawable defaultImage;

    private View audioPlayerContainer;
    private View topHeaderSeparator;
    private View bottomHeaderSeparator;
    private TextView nowPlayingHeading;
    private TextView nowPlayingTitle;
    private TextView nowPlayingSubtitle;
    private TextView nowPlayingEmptyMessage;
    private MaterialButton nowPlayingUserUrl;
    private ImageView nowPlayingImage;
    private RecyclerView audioItemList;
    private View controlsContainer;
    private SeekBar seekBar;
    private TextView timeElapsed;
    private TextView trackLength;
    private MaterialButton playbackRateButton;
    private ImageButton downloadButton;
    private ImageView downloadingIndicator;
    private ImageView downloadedIndicator;
    private ImageButton previousTrackButton;
    private ImageButton skipBehindButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton skipAheadButton;
    private ImageButton nextTrackButton;
    private ImageButton shareButton;
    private ProgressBar bufferingSpinner;

    /**
     * Registered in setUpControls, after the current state has been applied.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            updateNowPlaying();
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            updateNowPlaying();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updateInterfaceForState(state);
        }
    };

    /**
     * Any download change redraws the whole now-playing area, which asks again for the current
     * item's download state.
     */
    private final DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            updateNowPlaying();
        }

        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
            updateNowPlaying();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((AudioPlayerService.Binder) binder).getService();
            // The controller must exist before the state and callbacks are read, and service is
            // already set for updateNowPlaying, so this order matters.
            setUpControls();
            updateNowPlaying();
            // Running it directly fills the seek bar at once instead of after the first 500 ms
            // delay.
            progressChecker.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceUtil.getLayoutId("fragment_audio_player"), container, false);
        audioPlayerContainer = rootView;
        topHeaderSeparator = rootView.findViewById(ResourceUtil.getId("top_header_separator"));
        bottomHeaderSeparator = rootView.findViewById(ResourceUtil.getId("bottom_header_separator"));
        nowPlayingHeading = rootView.findViewById(ResourceUtil.getId("now_playing_heading"));
        nowPlayingTitle = rootView.findViewById(ResourceUtil.getId("now_playing_title"));
        nowPlayingSubtitle = rootView.findViewById(ResourceUtil.getId("now_playing_subtitle"));
        nowPlayingEmptyMessage = rootView.findViewById(ResourceUtil.getId("now_playing_empty_message"));
        nowPlayingUserUrl = rootView.findViewById(ResourceUtil.getId("now_playing_user_url"));
        nowPlayingImage = rootView.findViewById(ResourceUtil.getId("now_playing_image"));
        audioItemList = rootView.findViewById(ResourceUtil.getId("audio_item_list"));
        controlsContainer = rootView.findViewById(ResourceUtil.getId("controls_container"));
        seekBar = rootView.findViewById(ResourceUtil.getId("seek_bar"));
        timeElapsed = rootView.findViewById(ResourceUtil.getId("time_elapsed"));
        trackLength = rootView.findViewById(ResourceUtil.getId("track_length"));
        playbackRateButton = rootView.findViewById(ResourceUtil.getId("playback_rate"));
        downloadButton = rootView.findViewById(ResourceUtil.getId("download_button"));
        downloadingIndicator = rootView.findViewById(ResourceUtil.getId("downloading_indicator"));
        downloadedIndicator = rootView.findViewById(ResourceUtil.getId("downloaded_indicator"));
        previousTrackButton = rootView.findViewById(ResourceUtil.getId("previous_track_button"));
        skipBehindButton = rootView.findViewById(ResourceUtil.getId("skip_behind_button"));
        playButton = rootView.findViewById(ResourceUtil.getId("play_button"));
        pauseButton = rootView.findViewById(ResourceUtil.getId("pause_button"));
        skipAheadButton = rootView.findViewById(ResourceUtil.getId("skip_ahead_button"));
        nextTrackButton = rootView.findViewById(ResourceUtil.getId("next_track_button"));
        shareButton = rootView.findViewById(ResourceUtil.getId("share_button"));
        bufferingSpinner = rootView.findViewById(ResourceUtil.getId("buffering"));

        // The fragment itself receives item taps, clear requests and download toggles from the
        // list.
        adapter = new AudioItemAdapter(this);
        audioItemList.setLayoutManager(new LinearLayoutManager(activity));
        audioItemList.setAdapter(adapter);

        defaultImage = PugpigAudioPlayer.getUIEventListener().getFallbackNowPlayingImage();
        // Called only after every view is found, so the host can style any of them through the
        // getters.
        PugpigAudioPlayer.getUIEventListener().onAudioPlayerCreated(this);

        // An empty state has no actions and no speed, so every control starts disabled, the play
        // button is the one shown, and the rate reads "1x" until the service connects.
        updateInterfaceForState(new PlaybackStateCompat.Builder().build());
        // Shows the empty message and hides the item views until the service supplies an item.
        showNowPlaying(null);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The connection's onServiceConnected runs once the bind completes.
        activity.bindService(new Intent(activity, AudioPlayerService.class), connection, Context.BIND_AUTO_CREATE);
        // Paired with removeListener in onStop. It can fire before the service connects, which is
        // why updateNowPlaying checks for a service.
        AudioDownloadManager.addListener(downloadListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While this screen is visible, the hardware volume keys change the music stream.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Logged on every resume, not only the first.
        PugpigAudioPlayer.getAnalyticsManager().trackAudioPlayerAppear(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioDownloadManager.removeListener(downloadListener);
        // Polling stops before service is set to null below, since updateProgress reads service
        // without a check.
        progressHandler.removeCallbacks(progressChecker);
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
            mediaController = null;
        }
        activity.unbindService(connection);
        service = null;
    }

    private void setUpControls() {
        // Each connection gets a new controller, so listeners set below close over that
        // connection's controls.
        mediaController = new MediaControllerCompat(activity, service.getMediaSession().getSessionToken());
        MediaControllerCompat.TransportControls controls = mediaController.getTransportControls();

        playButton.setOnClickListener(v -> {
            controls.play();
            // Starting the service keeps playback alive after this fragment unbinds.
            startService();
        });
        pauseButton.setOnClickListener(v -> controls.pause());
        // Buffering hides both play and pause, so a tap on the spinner pauses instead.
        bufferingSpinner.setOnClickListener(v -> controls.pause());
        skipBehindButton.setOnClickListener(v -> controls.rewind());
        skipAheadButton.setOnClickListener(v -> controls.fastForward());
        previousTrackButton.setOnClickListener(v -> controls.skipToPrevious());
        nextTrackButton.setOnClickListener(v -> controls.skipToNext());
        playbackRateButton.setOnClickListener(v -> {
            // Picks the first rate above the current one. At 1.25 it gives 1.5; at 2 nothing is
            // higher, so it wraps to 0.75; at 0.9 it gives 1. The label changes only when the
            // session reports the new speed.
            float rate = PLAYBACK_RATES[0];
            for (float candidate : PLAYBACK_RATES) {
                if (candidate > playbackRate) {
                    rate = candidate;
                    break;
                }
            }
            controls.setPlaybackSpeed(rate);
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user update the text here; updateProgress sets it for changes
                // made in code.
                if (fromUser) {
                    timeElapsed.setText(TimeUtil.getReadableTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                // Seeks only on release, in the same units updateProgress used for the bar's max
                // and progress.
                controls.seekTo(seekBar.getProgress());
            }
        });

        // Applies the current state before registering, so the buttons are right without waiting
        // for a change.
        updateInterfaceForState(mediaController.getPlaybackState());
        mediaController.registerCallback(controllerCallback);
    }

    /**
     * Keeps playback going once this fragment unbinds; the service enters the foreground as soon
     * as it plays.
     */
    private void startService() {
        Util.startForegroundService(activity, new Intent(activity, AudioPlayerService.class));
    }

    /**
     * Events can arrive before the service connects or while it is unbound, so this does nothing
     * then.
     */
    private void updateNowPlaying() {
        if (service == null) {
            return;
        }
        showNowPlaying(service.getCurrentAudioItem());
        adapter.setItems(service.getQueue(), service.getHistory());
    }

    private void showNowPlaying(AudioItem item) {
        // Every optional control is hidden first, so nothing from the previous item stays shown
        // when the new one lacks it.
        int visibility = item != null ? View.VISIBLE : View.GONE;
        nowPlayingTitle.setVisibility(visibility);
        nowPlayingSubtitle.setVisibility(visibility);
        nowPlayingImage.setVisibility(visibility);
        nowPlayingEmptyMessage.setVisibility(item != null ? View.GONE : View.VISIBLE);
        nowPlayingUserUrl.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        downloadingIndicator.setVisibility(View.GONE);
        downloadedIndicator.setVisibility(View.GONE);
        if (item == null) {
            return;
        }

        nowPlayingTitle.setText(item.getTitle());
        nowPlayingSubtitle.setText(item.getSubtitle());

        // No image, or an empty URI, shows the fallback and clears the tag, so the same URI given
        // later loads again.
        String artUri = item.getImageUri() != null ? item.getImageUri().toString() : null;
        if (TextUtils.isEmpty(artUri)) {
            nowPlayingImage.setTag(null);
            nowPlayingImage.setImageDrawable(defaultImage);
        } else if (!artUri.equals(nowPlayingImage.getTag())) {
            // The tag holds the URI asked for, so an image arriving for an earlier item is
            // dropped.
            nowPlayingImage.setTag(artUri);
            nowPlayingImage.setImageDrawable(defaultImage);
            // No target size is passed, so the host decides how large a bitmap to return.
            PugpigAudioPlayer.getUIEventListener().retrieveBitmapFromUri(artUri, null, bitmap -> {
                // A null result keeps the fallback already shown.
                if (bitmap != null && artUri.equals(nowPlayingImage.getTag())) {
                    nowPlayingImage.setImageBitmap(bitmap);
                }
            });
        }

        String userUrl = item.getUserDefineUrl();
        if (!TextUtils.isEmpty(userUrl)) {
            nowPlayingUserUrl.setVisibility(View.VISIBLE);
            nowPlayingUserUrl.setOnClickListener(v -> PugpigAudioPlayer.getUIEventListener().handleUrl(activity, userUrl));
            // The share button appears only for a user URL that UriUtil accepts.
            if (UriUtil.isShareable(userUrl)) {
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(v -> ViewUtils.shareAudio(activity, item));
            }
        }

        downloadButton.setOnClickListener(v -> AudioDownloadManager.download(item));
        // Shows exactly one of three: the done mark when complete, the progress mark when queued
        // or downloading, and the download button for any other state.
        AudioDownloadManager.stateForAudioItem(item, state -> {
            if (state == Download.STATE_COMPLETED) {
                downloadedIndicator.setVisibility(View.VISIBLE);
            } else if (state == Download.STATE_QUEUED || state == Download.STATE_DOWNLOADING) {
                downloadingIndicator.setVisibility(View.VISIBLE);
            } else {
                downloadButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void updateInterfaceForState(PlaybackStateCompat state) {
        // Each control is enabled only when its action bit is set. For example, ACTION_PLAY
        // together with ACTION_SEEK_TO enables just play and the seek bar.
        long actions = state.getActions();
        playButton.setEnabled((actions & PlaybackStateCompat.ACTION_PLAY) != 0);
        pauseButton.setEnabled((actions & PlaybackStateCompat.ACTION_PAUSE) != 0);
        skipBehindButton.setEnabled((actions & PlaybackStateCompat.ACTION_REWIND) != 0);
        skipAheadButton.setEnabled((actions & PlaybackStateCompat.ACTION_FAST_FORWARD) != 0);
        previousTrackButton.setEnabled((actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0);
        nextTrackButton.setEnabled((actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0);
        seekBar.setEnabled((actions & PlaybackStateCompat.ACTION_SEEK_TO) != 0);
        playbackRateButton.setEnabled((actions & PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED) != 0);

        // Exactly one of play, pause and the spinner ends up visible; paused, stopped, error and
        // none all show play.
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        bufferingSpinner.setVisibility(View.GONE);
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_BUFFERING:
                bufferingSpinner.setVisibility(View.VISIBLE);
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                pauseButton.setVisibility(View.VISIBLE);
                break;
            default:
                playButton.setVisibility(View.VISIBLE);
        }

        // A state built without a speed reports 0.
        playbackRate = state.getPlaybackSpeed() > 0 ? state.getPlaybackSpeed() : 1f;
        // Whole rates drop the decimal: 1.0 shows "1x", while 1.25 shows "1.25x" and 0.75 shows
        // "0.75x".
        playbackRateButton.setText((playbackRate == (int) playbackRate ? String.valueOf((int) playbackRate) : String.valueOf(playbackRate)) + "x");
        // Called after the text is set, so the host can restyle the button for the new rate.
        PugpigAudioPlayer.getUIEventListener().onPlaybackRateUpdated(playbackRateButton, playbackRate);
    }

    /**
     * Runs only while bound, since onStop removes the poller before service becomes null.
     */
    private void updateProgress() {
        long duration = service.getCurrentDuration();
        long position = service.getCurrentPosition();
        // A duration of zero or less is treated as unknown, so the bar resets and both time labels
        // are blanked.
        if (duration > 0) {
            seekBar.setMax((int) duration);
            // During a drag the max and the track length still update, but the thumb and elapsed
            // time follow the finger.
            if (!seeking) {
                seekBar.setProgress((int) position);
                timeElapsed.setText(TimeUtil.getReadableTime(position));
            }
            trackLength.setText(TimeUtil.getReadableTime(duration));
        } else {
            seekBar.setProgress(0);
            timeElapsed.setText("");
            trackLength.setText("");
        }
    }

    /**
     * Asks, when the host gives texts, whether to keep the queue: the positive button keeps it,
     * the negative one clears it. Without texts the queue is kept.
     */
    @Override
    public void onItemClicked(AudioItem item) {
        AlertDialogText text = PugpigAudioPlayer.getUIEventListener().getTrackSelectedAlertDialogText();
        if (text == null) {
            playItem(item, false);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(text.message())
                .setPositiveButton(text.positive(), (dialog, which) -> playItem(item, false))
                .setNegativeButton(text.negative(), (dialog, which) -> playItem(item, true))
                .show();
    }

    private void playItem(AudioItem item, boolean clearQueue) {
        // Ignored while unbound. The service is started after the play request so playback
        // outlives this screen.
        if (service != null) {
            service.playItem(item, clearQueue);
            startService();
        }
    }

    /**
     * Asks first when the host gives texts; the negative button leaves the queue as it is.
     */
    @Override
    public void onClearQueueSelected(ArrayList<AudioItem> queueItems) {
        AlertDialogText text = PugpigAudioPlayer.getUIEventListener().getClearAllAlertDialogText();
        if (text == null) {
            clearQueue();
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(text.message())
                .setPositiveButton(text.positive(), (dialog, which) -> clearQueue())
                .setNegativeButton(text.negative(), null)
                .show();
    }

    private void clearQueue() {
        if (service != null) {
            // The clear is logged only when a service was there to clear.
            service.clearQueue();
            PugpigAudioPlayer.getAnalyticsManager().trackAudioClear();
        }
    }

    @Override
    public void onDownloadToggled(boolean enabled) {
        // Rebinds every row so each one redraws for the new setting.
        adapter.notifyDataSetChanged();
    }

    /**
     * These getters expose the views for host styling, for example from onAudioPlayerCreated; they
     * are null before onCreateView runs.
     */
    public View getAudioPlayerContainer() {
        return audioPlayerContainer;
    }

    public View getTopHeaderSeparator() {
        return topHeaderSeparator;
    }

    public View getBottomHeaderSeparator() {
        return bottomHeaderSeparator;
    }

    public TextView getNowPlayingHeading() {
        return nowPlayingHeading;
    }

    public TextView getNowPlayingTitle() {
        return nowPlayingTitle;
    }

    public TextView getNowPlayingSubtitle() {
        return nowPlayingSubtitle;
    }

    public TextView getNowPlayingEmptyMessage() {
        return nowPlayingEmptyMessage;
    }

    public MaterialButton getNowPlayingUserUrl() {
        return nowPlayingUserUrl;
    }

    public ImageView getNowPlayingImage() {
        return nowPlayingImage;
    }

    public RecyclerView getAudioItemList() {
        return audioItemList;
    }

    public View getControlsContainer() {
        return controlsContainer;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public TextView getTimeElapsed() {
        return timeElapsed;
    }

    public TextView getTrackLength() {
        return trackLength;
    }

    public MaterialButton getPlaybackRateButton() {
        return playbackRateButton;
    }

    public ImageButton getDownloadButton() {
        return downloadButton;
    }

    public ImageView getDownloadingIndicator() {
        return downloadingIndicator;
    }

    public ImageView getDownloadedIndicator() {
        return downloadedIndicator;
    }

    public ImageButton getPreviousTrackButton() {
        return previousTrackButton;
    }

    public ImageButton getSkipBehindButton() {
        return skipBehindButton;
    }

    public ImageButton getPlayButton() {
        return playButton;
    }

    public ImageButton getPauseButton() {
        return pauseButton;
    }

    public ImageButton getSkipAheadButton() {
        return skipAheadButton;
    }

    public ImageButton getNextTrackButton() {
        return nextTrackButton;
    }

    public ImageButton getShareButton() {
        return shareButton;
    }

    public ProgressBar getBufferingSpinner() {
        return bufferingSpinner;
    }
}
