/*
 * Drives the audio player end to end on Robolectric. Payloads go in through AudioUtil as the web
 * bridges send them, and results are read back from AudioPlayerService, the mini player fragment
 * and the activity's MediaControllerCompat. startDevice must run first: it provides a validated
 * network and a raw PCM decoder, creates and binds the service, and wraps the media session's two
 * binders so that controller commands and session metadata reach the other side. runUntil then
 * moves the shared clock in 10 ms rounds, pumping the main and ExoPlayer playback loopers and
 * delivering started-service intents, until a condition holds. ShadowPacedAudioTrack makes the
 * output use up audio at its sample rate, so playback position follows that same clock.
 */
package com.altero.pugpigbolt.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import com.altero.pugpigaudio.domain.AudioDownloadManager;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StandInServer;
import com.altero.pugpigbolt.ui.SubSettingActivity;
import com.altero.pugpigbolt.util.AudioUtil;
import com.google.android.exoplayer2.offline.Download;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The audio module as the app joins it: stories' audio is added through AudioUtil (as the web
 * bridges do), App has set up PugpigAudioPlayer, and the mini player follows the service's session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioPlayerTest.ShadowPacedAudioTrack.class)
public class AudioPlayerTest {

    /**
     * Base for every payload's url: payload appends the file name, so "n2.wav" becomes AUDIO +
     * "n2.wav".
     */
    private static final String AUDIO = "https://localhost:18443/audio/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startDevice and used by runUntil to deliver start intents, so startDevice has to run
     * before the first runUntil or step.
     */
    private ServiceController<AudioPlayerService> serviceController;
    private SubSettingActivity activity;
    /**
     * The last metadata the service handed its session, captured by the ISession proxy. It is null
     * until the first setMetadata, and runUntil copies it to the activity's controller whenever
     * the controller holds a different object.
     */
    private MediaMetadata sessionMetadata;
    /**
     * Raised once per delivered start intent, so each onStartCommand gets a new, increasing id, as
     * Android gives them.
     */
    private int startId;

    @Test
    public void queuesPlaysSkipsPausesDownloadsAndReportsErrors() throws Exception {
        // Runs before the activity is built so that the bind to AudioPlayerService made while the
        // activity sets up is answered with the service's own binder.
        startDevice();
        activity = Robolectric.buildActivity(SubSettingActivity.class).setup().get();
        MiniAudioPlayerFragment mini = (MiniAudioPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mini_audio_player);
        AudioPlayerService service = serviceController.get();

        // Two stories' audio: both queued in order, the first starts.
        AudioUtil.handleAudioPlayload(activity, null, payload("playNow", "n2.wav", "First story"));
        AudioUtil.handleAudioPlayload(activity, null, payload("addToQueue", "n2.wav", "Second story"));
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("First story", service.getCurrentAudioItem().getTitle());
        // The queue holds only what follows the current item, so the second story is at index 0
        // while the first plays.
        assertEquals("Second story", service.getQueue().get(0).getTitle());
        assertEquals("First story", mini.getTitle().getText().toString());

        // Pause from the mini player; skip while paused; resume from the mini player.
        mini.getPauseButton().performClick();
        awaitState(PlaybackStateCompat.STATE_PAUSED);
        assertEquals(View.VISIBLE, mini.getPlayButton().getVisibility());
        // This reaches the service only through the ISessionController proxy from startDevice,
        // which turns the controller's call into the matching call on the session's callback.
        MediaControllerCompat.getMediaController(activity).getTransportControls().skipToNext();
        // The title changes only after runUntil has pushed the session's new metadata to the
        // controller, so this polls rather than asserting at once.
        assertTrue(runUntil(() -> "Second story".equals(mini.getTitle().getText().toString())));
        // Skipping moves the item that was current into the history and empties the queue.
        assertEquals("First story", service.getHistory().get(0).getTitle());
        assertTrue(service.getQueue().isEmpty());
        mini.getPlayButton().performClick();
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals(View.VISIBLE, mini.getPauseButton().getVisibility());

        // Audio the server doesn't have: the session reports the error, nothing crashes.
        AudioUtil.handleAudioPlayload(activity, null, payload("playNow", "missing.wav", "Missing story"));
        awaitState(PlaybackStateCompat.STATE_ERROR);
        // The error message is the name of the playback error the player hit for this url.
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", MediaControllerCompat.getMediaController(activity).getPlaybackState().getErrorMessage());
        assertEquals("Missing story", service.getCurrentAudioItem().getTitle());
        // A payload without a URL queues nothing.
        AudioUtil.handleAudioPlayload(activity, null, new JSONObject().put("action", "playNow").put("name", "No audio"));
        // One round of runUntil is enough for the payload to be handled; the current item staying
        // the same shows that nothing was queued or started.
        step();
        assertEquals("Missing story", service.getCurrentAudioItem().getTitle());

        // Available offline: queued audio is downloaded, then plays with the server gone.
        AudioPlayerCache.writeAvailableOffline(true);
        AudioUtil.handleAudioPlayload(activity, null, payload("addToQueue", "n2.wav", "Offline story"));
        step();
        AudioItem offline = service.getQueue().get(0);
        // Polls until the download manager reports the item complete; reading the queue right
        // after step() depends on the add having been handled in that round.
        assertTrue(runUntil(() -> downloadState(offline) == Download.STATE_COMPLETED));
        // With the server stopped, the play that follows can only succeed from the downloaded
        // copy.
        StandInServer.stop();
        // skipToNext makes the offline item current, and the play click is what starts it.
        MediaControllerCompat.getMediaController(activity).getTransportControls().skipToNext();
        mini.getPlayButton().performClick();
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Offline story", service.getCurrentAudioItem().getTitle());

        // The action sheet outlives a rotation, keeping its item for the header and the queue.
        ActivityController<SubSettingActivity> screen = Robolectric.buildActivity(SubSettingActivity.class).setup();
        AudioUtil.handleAudioPlayload(screen.get(), null, payload("openActions", "n2.wav", "Sheet story"));
        ShadowLooper.idleMainLooper();
        // recreate destroys and rebuilds the activity as a rotation does; the sheet found
        // afterwards is the one the fragment manager restored, not the original instance.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        // get() throws if no AudioActionsBottomSheet survived the recreation, which fails the
        // test.
        AudioActionsBottomSheet sheet = (AudioActionsBottomSheet) screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AudioActionsBottomSheet).findFirst().get();
        assertEquals("Sheet story", sheet.getHeaderTitle().getText().toString());
        sheet.getAddToQueueButton().performClick();
        step();
        assertEquals("Sheet story", service.getQueue().get(0).getTitle());
    }

    /**
     * Builds the JSON shape AudioUtil reads: an action, the audio url and the display name.
     */
    private static JSONObject payload(String action, String file, String name) throws Exception {
        return new JSONObject().put("action", action).put("url", AUDIO + file).put("name", name);
    }

    /**
     * The boolean from runUntil is ignored; on timeout the assertEquals below fails and reports
     * the state that was actually reached.
     */
    private void awaitState(int expected) throws InterruptedException {
        runUntil(() -> state() == expected);
        assertEquals(expected, state());
    }

    private int state() {
        return MediaControllerCompat.getMediaController(activity).getPlaybackState().getState();
    }

    /**
     * stateForAudioItem reports through a callback, so an AtomicInteger holds the value for the
     * lambda. If the callback has not run by the time this returns, the result is 0, which is not
     * STATE_COMPLETED, so the caller's poll just tries again.
     */
    private static int downloadState(AudioItem item) {
        AtomicInteger state = new AtomicInteger();
        AudioDownloadManager.stateForAudioItem(item, state::set);
        return state.get();
    }

    /**
     * The device's part around the app's start: a validated network (downloads wait for one), a
     * decoder for the PCM that WAV files hold; the service, created, bound and started as Android
     * would; and the system's media session service, which carries a controller's commands to
     * the session's callback and the session's metadata to the controller (Robolectric's session
     * binders drop both).
     */
    private void startDevice() throws Exception {
        // Marks the active network as validated.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        // A decoder for "audio/raw" is registered so that ExoPlayer finds a codec for the PCM
        // inside the WAV files.
        MediaFormat raw = new MediaFormat();
        raw.setString(MediaFormat.KEY_MIME, "audio/raw");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.raw.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(raw).build())
                .build());
        // The codec copies each input buffer to its output unchanged, since PCM needs no decoding;
        // the two 8192 values are the input and output buffer sizes passed to CodecConfig.
        ShadowMediaCodec.addDecoder("c2.android.raw.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));

        // The app process has to be started and ready before the service is created.
        AppHost.startProcess();
        AppHost.awaitReady();
        // The service is only created here; its onStartCommand calls come later from runUntil,
        // when the app asks to start it.
        serviceController = Robolectric.buildService(AudioPlayerService.class).create();
        AudioPlayerService service = serviceController.get();
        // Any bindService call for AudioPlayerService now receives the binder from service.onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), service.onBind(null));

        // The compat session wraps a framework MediaSession, whose private fields are patched
        // below.
        MediaSession session = (MediaSession) service.getMediaSession().getMediaSession();
        // The session's callback stub, where controller commands are delivered directly.
        Object callback = ReflectionHelpers.getField(session, "mCbStub");
        // The original controller binder is kept so that calls the proxy does not redirect still
        // reach it.
        Object controller = session.getSessionToken().getBinder();
        ReflectionHelpers.setField(session.getSessionToken(), "mBinder", proxy("android.media.session.ISessionController", (p, m, args) -> {
            for (Method on : callback.getClass().getMethods()) {
                // A call matches a callback method whose name is "on" plus its own name, ignoring
                // case, and that takes two more parameters than the call supplies. For example, a
                // call with one argument is sent to a three-parameter on-method as (arg0, pid,
                // uid). Calls with no arguments never match.
                if (args != null && on.getName().equalsIgnoreCase("on" + m.getName()) && on.getParameterCount() == args.length + 2) {
                    ArrayList<Object> onArgs = new ArrayList<>(Arrays.asList(args));
                    // The caller's pid and uid are placed just after the first argument, the
                    // positions where the callback's methods take them.
                    onArgs.add(1, Process.myPid());
                    onArgs.add(2, Process.myUid());
                    return on.invoke(callback, onArgs.toArray());
                }
            }
            // Every call that is not redirected, including those with no arguments, goes to the
            // session's own controller binder.
            return m.invoke(controller, args);
        }));
        Object binder = ReflectionHelpers.getField(session, "mBinder");
        // Records each setMetadata call, then forwards every call unchanged to the real session
        // binder.
        ReflectionHelpers.setField(session, "mBinder", proxy("android.media.session.ISession", (p, m, args) -> {
            if (m.getName().equals("setMetadata")) {
                sessionMetadata = (MediaMetadata) args[0];
            }
            return m.invoke(binder, args);
        }));
    }

    /**
     * Creates a dynamic proxy for the named interface, which is loaded by name.
     */
    private static Object proxy(String interfaceName, InvocationHandler handler) throws ClassNotFoundException {
        Class<?> type = Class.forName(interfaceName);
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /**
     * Runs exactly one round, because the condition is never true.
     */
    private void step() throws InterruptedException {
        runUntil(() -> false, 1);
    }

    /**
     * Gives up after 1500 rounds, that is 15 seconds on the shadow clock.
     */
    private boolean runUntil(BooleanSupplier done) throws InterruptedException {
        return runUntil(done, 1500);
    }

    /**
     * Steps the clock 10 ms at a time, each step letting the main thread, ExoPlayer's playback
     * thread and the main thread again run, and doing the device's part between them.
     */
    private boolean runUntil(BooleanSupplier done, int steps) throws InterruptedException {
        // The condition is checked before each round, so nothing runs when it already holds.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Intent intent;
            // Delivers each startService request the app made, in order, to the service, each with
            // the next startId.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                serviceController.withIntent(intent).startCommand(0, ++startId);
            }
            // The shadow clock and real time both move 10 ms; the sleep gives threads not driven
            // by these loopers real time to work.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(10);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only ExoPlayer's playback looper is idled, picked out by its thread name.
                if (looper.getThread().getName().equals("ExoPlayer:Playback")) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
            // The controller can be missing, for example before the activity has one, in which
            // case no metadata is pushed.
            MediaControllerCompat compat = MediaControllerCompat.getMediaController(activity);
            MediaController controller = compat != null ? (MediaController) compat.getMediaController() : null;
            // This compares references, so each new metadata object the session received is pushed
            // once and the controller's callbacks fire, which is how the mini player sees title
            // changes.
            if (controller != null && controller.getMetadata() != sessionMetadata) {
                shadowOf(controller).setMetadata(sessionMetadata);
                shadowOf(controller).executeOnMetadataChanged(sessionMetadata);
            }
        }
        return done.getAsBoolean();
    }

    /**
     * The device's audio output: it plays what it is given at the track's sample rate as the
     * clock runs (Robolectric's counts it all played as soon as it is written).
     */
    @Implements(AudioTrack.class)
    public static class ShadowPacedAudioTrack extends ShadowAudioTrack {
        /**
         * The real AudioTrack, whose sample rate converts played time into frames.
         */
        @RealObject
        private AudioTrack track;
        /**
         * Milliseconds played before the most recent pause.
         */
        private long playedMs;
        /**
         * Uptime when playback last resumed, or -1 while paused.
         */
        private long resumedAt = -1;

        @Override
        @Implementation
        protected void play() {
            super.play();
            resumedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void pause() {
            // The time played so far is banked before resumedAt is cleared, otherwise the span
            // since the last resume would be lost.
            playedMs = playedMs();
            resumedAt = -1;
            // Runs the framework's own pause on the real object after the paced bookkeeping.
            Shadow.directlyOn(track, AudioTrack.class, "pause");
        }

        @Override
        @Implementation
        protected void flush() {
            super.flush();
            // A flush discards the written audio, so the paced count starts again from zero.
            playedMs = 0;
        }

        @Override
        @Implementation
        protected int getPlaybackHeadPosition() {
            // The head is the smaller of the frames written and the frames the clock allows. For
            // example, at 44100 Hz after 250 ms that is 11025 frames, but if only 8000 have been
            // written the result is 8000.
            return (int) Math.min(super.getPlaybackHeadPosition(), playedMs() * track.getSampleRate() / 1000);
        }

        private long playedMs() {
            // While playing, the time since the last resume is added to the banked time: 400
            // banked plus 150 since resuming gives 550 ms.
            return playedMs + (resumedAt < 0 ? 0 : SystemClock.uptimeMillis() - resumedAt);
        }
    }
}
