/*
 * A collapsible mini player that binds to AudioPlayerService while the fragment is started and
 * mirrors that service's playback. onStart binds; the connection callback marks it connected,
 * keeps the service, builds a MediaControllerCompat from its session, wires the buttons to
 * transport controls and fills in the current item. onStop unregisters the controller callback,
 * stops progress polling and unbinds. Controller callbacks decide which buttons are enabled and
 * which of play, pause or spinner is shown. While the player is shown, a 100 ms handler loop
 * copies the position into the progress bar. After a rewind, a short seek window holds back the
 * buffering spinner.
 */
package com.altero.pugpigaudio.ui.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.util.Util;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.ResourceUtil;

public class MiniAudioPlayerFragment extends Fragment {

    private MotionLayout rootView;
    private Activity activity;
    private AudioPlayerService service;
    /**
     * Runs the delayed close of a seek window; setIsSeeking clears it when a new seek starts.
     */
    private final Handler setSeekHandler = new Handler();
    private final Handler progressHandler = new Handler();
    /**
     * True while progressChecker is posted. It stops show from starting a second loop and lets
     * hide and detach remove the loop only when it is running.
     */
    private boolean progressCheckerRunning = false;
    /**
     * Updates the bar, then reposts itself every 100 ms until it is removed from progressHandler.
     */
    private final Runnable progressChecker = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            progressHandler.postDelayed(this, 100);
        }
    };
    /**
     * False during a seek window; a buffering state that arrives then is stored in
     * pendingInterfaceUpdate instead of being shown.
     */
    private boolean canShowBuffer = true;
    /**
     * Deferred spinner display, run once when the seek window closes and dropped whenever the
     * playback state code changes.
     */
    private Runnable pendingInterfaceUpdate = null;
    /**
     * Last state applied by updateInterfaceForState, kept so repeated or unchanged states can be
     * skipped.
     */
    private PlaybackStateCompat playbackState = null;
    /**
     * Registered on the media controller in setUpControls and unregistered in
     * detachFromAudioService.
     */
    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    onUpdatePlayingItem();
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    updateInterfaceForState(state);
                }
            };

    private ConstraintLayout miniPlayer;
    private TextView title;
    private ImageView image;
    private ProgressBar progressBar;
    private ImageButton skipBehindButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar buffering;
    private Drawable defaultImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is captured once and used for binding, controller lookup and the
        // volume stream; without one the fragment fails at once.
        activity = getActivity();
        if (activity == null) {
            throw new AssertionError("MiniAudioPlayerFragment Error: activity is null.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(ResourceUtil.getLayoutId("fragment_mini_audio_player"), container, false);
        // Touches on the root go to gestureDetector, which only acts on a single tap.
        rootView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        this.rootView = (MotionLayout) rootView;
        this.miniPlayer = (ConstraintLayout) rootView.findViewById(ResourceUtil.getId("mini_player"));
        this.title = (TextView) rootView.findViewById(ResourceUtil.getId("title"));
        this.image = (ImageView) rootView.findViewById(ResourceUtil.getId("image"));
        this.progressBar = (ProgressBar) rootView.findViewById(ResourceUtil.getId("progress"));
        this.skipBehindButton = (ImageButton) rootView.findViewById(ResourceUtil.getId("skip_behind_button"));
        this.playButton = (ImageButton) rootView.findViewById(ResourceUtil.getId("play_button"));
        this.pauseButton = (ImageButton) rootView.findViewById(ResourceUtil.getId("pause_button"));
        this.buffering = (ProgressBar) rootView.findViewById(ResourceUtil.getId("buffering"));

        ImageButton dismiss = rootView.findViewById(ResourceUtil.getId("dismiss_button"));
        // The dismiss button only reacts to touches to the right of the mini player
        dismiss.setOnTouchListener((v, event) -> {
            // Clickability is set before the click is delivered: the button clicks only if the raw
            // x lies beyond the mini player's x plus its width. For example, with the mini player
            // at x 0 and width 900, a touch at 950 clicks and one at 800 does not. Returning false
            // lets normal click handling go on.
            boolean nextClick = event.getRawX() > miniPlayer.getX() + miniPlayer.getWidth();
            v.setClickable(nextClick);
            v.setFocusable(nextClick);
            return false;
        });
        dismiss.setOnClickListener(v -> {
            // Pausing goes through the pause button's click handler, so it reaches the transport
            // controls only once setUpControls has attached that handler. The stored preference
            // keeps the player hidden in onResume, and progress 0 returns the MotionLayout to its
            // start state.
            pauseButton.callOnClick();
            PugpigAudioPlayer.getPreferences().setMiniPLayerVisibilityPreference(false);
            hide(true);
            this.rootView.setProgress(0f);
        });

        // The fallback drawable is used for items with no image URI. The listener is then handed
        // this fragment, whose getters expose the inner views.
        this.defaultImage = PugpigAudioPlayer.getUIEventListener().getFallbackNowPlayingMiniImage();
        PugpigAudioPlayer.getUIEventListener().onMiniAudioPlayerCreated(this);

        // Selecting the title lets it scroll if the layout uses marquee ellipsizing.
        title.setSelected(true);
        // Controls stay disabled until the first playback state enables them from its action bits.
        skipBehindButton.setEnabled(false);
        pauseButton.setEnabled(false);
        playButton.setEnabled(false);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is needed; the controls are wired only once
        // onServiceConnected runs.
        Intent audioServiceIntent = new Intent(activity, AudioPlayerService.class);
        activity.bindService(audioServiceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hardware volume keys in the activity then adjust the music stream.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Refreshes at once if the service is already bound; otherwise the connection callback
        // does it later.
        onUpdatePlayingItem();
        if (!PugpigAudioPlayer.getPreferences().showMiniPlayer()) {
            hide(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each stop pairs with the bind made in onStart.
        detachFromAudioService();
    }

    private void setUpControls() {
        // The controller is also stored on the activity, which is how detachFromAudioService finds
        // it again.
        MediaControllerCompat mediaController = new MediaControllerCompat(activity, service.getMediaSession().getSessionToken());
        MediaControllerCompat.setMediaController(activity, mediaController);

        // The current state is applied before the callback is registered, so the buttons are
        // correct without waiting for a change.
        updateInterfaceForState(mediaController.getPlaybackState());

        MediaControllerCompat.TransportControls controls = mediaController.getTransportControls();

        skipBehindButton.setOnClickListener(v -> {
            // The rewind runs inside a seek window, so any buffering it causes is deferred. The
            // bar is updated at once rather than at the next poll.
            setIsSeeking(true);
            controls.rewind();
            updateProgress();
            setIsSeeking(false);
        });

        // Tapping the spinner pauses, the same as the pause button.
        buffering.setOnClickListener(v -> controls.pause());
        pauseButton.setOnClickListener(v -> controls.pause());
        playButton.setOnClickListener(v -> {
            controls.play();
            // Play also starts the service through ExoPlayer's helper, which uses
            // startForegroundService on API 26 and up.
            Intent intent = new Intent(activity, AudioPlayerService.class);
            Util.startForegroundService(activity, intent);
        });

        mediaController.registerCallback(controllerCallback);
    }

    private void onUpdatePlayingItem() {
        // Does nothing before the service is bound. It also does nothing when the player is hidden
        // and the user has turned the mini player off; a hidden player with the preference on is
        // still refreshed, so show can reveal it.
        if (!connectedToAudioService) return;
        if (!isVisible() && !PugpigAudioPlayer.getPreferences().showMiniPlayer()) return;

        AudioItem item = this.service.getCurrentAudioItem();
        if (item != null) {
            title.setText(item.getTitle());
            String artUri = null;
            if (item.getImageUri() != null) {
                artUri = item.getImageUri().toString();
            }
            // The image view's tag holds the URI being shown or loaded, so the same URI is not
            // fetched twice. The callback checks the tag again and drops a bitmap whose URI has
            // since been replaced, and a null bitmap hides the image.
            if (!TextUtils.isEmpty(artUri)) {
                if (!artUri.equals(image.getTag())) {
                    image.setTag(artUri);
                    String finalArtUri = artUri;
                    PugpigAudioPlayer.getUIEventListener().retrieveBitmapFromUri(artUri, null, bitmap -> {
                        if (finalArtUri.equals(image.getTag())) {
                            image.setImageBitmap(bitmap);
                            image.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
                        }
                    });
                }
            } else {
                // Clearing the tag makes sure a later item with an image URI always triggers a
                // fetch.
                image.setTag(null);
                image.setImageDrawable(this.defaultImage);
                image.setVisibility(this.defaultImage == null ? View.GONE : View.VISIBLE);
            }
            // Having an item shows the player; having none hides it without animation.
            show();
        } else {
            hide(false);
        }
    }

    private void setIsSeeking(boolean isSeeking) {
        // Ending a seek waits 500 ms before running any deferred spinner and allowing buffering to
        // show again. Starting a seek cancels a pending close, so back-to-back rewinds extend the
        // window.
        if (!isSeeking) {
            setSeekHandler.postDelayed(() -> {
                if (pendingInterfaceUpdate != null) {
                    pendingInterfaceUpdate.run();
                    pendingInterfaceUpdate = null;
                }
                this.canShowBuffer = true;
            }, 500);
        } else {
            setSeekHandler.removeCallbacksAndMessages(null);
            this.canShowBuffer = false;
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The flag is set before setUpControls and onUpdatePlayingItem run, because
            // onUpdatePlayingItem checks it.
            connectedToAudioService = true;
            MiniAudioPlayerFragment.this.service = ((AudioPlayerService.Binder) service).getService();
            setUpControls();
            onUpdatePlayingItem();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Guards against touching the service before it has connected.
     */
    private boolean connectedToAudioService = false;

    private void detachFromAudioService() {
        // The controller is read back from the activity, where setUpControls stored it; it is null
        // if the service never connected.
        if (MediaControllerCompat.getMediaController(activity) != null) {
            MediaControllerCompat.getMediaController(activity).unregisterCallback(controllerCallback);
        }
        if (progressCheckerRunning) {
            progressHandler.removeCallbacks(progressChecker);
            progressCheckerRunning = false;
        }
        // Unbinding clears the connection flag, so later onUpdatePlayingItem calls return early.
        activity.unbindService(connection);
        service = null;
        connectedToAudioService = false;
    }

    private void updateProgress() {
        // Reads from the service on every poll, so the checker has to be removed before the
        // service is cleared, as detachFromAudioService does.
        long duration = service.getCurrentDuration();
        // The percentage is position × 100 / duration in long arithmetic; for example, 45000 of
        // 180000 gives 25. A zero or negative duration leaves the bar unchanged and avoids
        // dividing by zero.
        if (duration > 0) {
            long position = service.getCurrentPosition();
            int percent = (int)((position * 100L) / duration);
            // The animated setProgress overload exists from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress(percent, true);
            } else {
                progressBar.setProgress(percent);
            }
        }
    }

    private void updateInterfaceForState(PlaybackStateCompat state) {
        // The same state object is skipped by reference. Any other state resets button enablement
        // from its action bits.
        if (this.playbackState == null || state != this.playbackState) {
            long actions = state.getActions();
            skipBehindButton.setEnabled((actions & PlaybackStateCompat.ACTION_REWIND) != 0);
            playButton.setEnabled((actions & PlaybackStateCompat.ACTION_PLAY) != 0);
            pauseButton.setEnabled((actions & PlaybackStateCompat.ACTION_PAUSE) != 0);

            // Visibility changes only when the state code itself changes, for example from PAUSED
            // to PLAYING. Any deferred spinner is dropped first, so a stale one cannot override
            // the new state. State codes not listed below leave the buttons as they are.
            if (this.playbackState == null || state.getState() != this.playbackState.getState()) {
                pendingInterfaceUpdate = null;
                switch (state.getState()) {
                    case PlaybackStateCompat.STATE_STOPPED:
                    case PlaybackStateCompat.STATE_PAUSED:
                        showPlayButton();
                        break;
                    case PlaybackStateCompat.STATE_BUFFERING:
                        if (canShowBuffer) {
                            showBuffering();
                        } else {
                            // During a seek window the spinner is postponed; setIsSeeking runs it
                            // 500 ms after the seek ends unless a later state change clears it.
                            pendingInterfaceUpdate = this::showBuffering;
                        }
                        break;
                    case PlaybackStateCompat.STATE_PLAYING:
                        showPauseButton();
                        break;
                }
            }
            this.playbackState = state;
        }
    }

    private void show() {
        // Restores wrap-content height, because an animated hide leaves the layout height at 0.
        if (!isVisible()) {
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            rootView.setLayoutParams(layoutParams);
            rootView.setVisibility(View.VISIBLE);
        }
        if (!progressCheckerRunning) {
            // Calling run directly updates progress at once and starts the 100 ms loop.
            progressChecker.run();
            progressCheckerRunning = true;
        }
    }

    private void hide(boolean animate) {
        if (isVisible()) {
            if (animate) {
                // Shrinks the root from its measured height to 0 over 200 ms, then marks it gone.
                // Progress polling below stops at once, not when the animation ends.
                ValueAnimator animator = ValueAnimator.ofInt(rootView.getMeasuredHeight(), 0);
                animator.addUpdateListener(valueAnimator -> {
                    ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
                    layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                    rootView.setLayoutParams(layoutParams);
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        rootView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                animator.setDuration(200);
                animator.start();
            } else {
                rootView.setVisibility(View.GONE);
            }
        }
        if (progressCheckerRunning) {
            progressHandler.removeCallbacks(progressChecker);
            progressCheckerRunning = false;
        }
    }

    /**
     * After each of these three helpers, exactly one of play, pause and the spinner is visible.
     */
    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        buffering.setVisibility(View.GONE);
    }

    private void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        buffering.setVisibility(View.GONE);
    }

    private void showBuffering() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        buffering.setVisibility(View.VISIBLE);
    }

    /**
     * These getters return the inner views found in onCreateView; they are null before that call.
     */
    public ConstraintLayout getMiniPlayerView() {
        return miniPlayer;
    }

    public TextView getTitle() {
        return title;
    }

    public ImageView getImage() {
        return image;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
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

    public ProgressBar getBufferingSpinner() {
        return buffering;
    }

    /**
     * Created when the fragment is constructed. A single tap asks the UI event listener to open
     * the full player, and returning true marks the tap as handled.
     */
    final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(getContext());
            return true;
        }
    });
}
