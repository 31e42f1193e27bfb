/*
 * Checks what the app's start leaves behind, with one started app shared across the tests. boot()
 * seeds a bundle 7 whose config.json is cut off mid-object and records 7 as the active version,
 * then starts the process only if App has no context yet. Every test calls boot() first, so any of
 * them can run first. The tests cover the fallback to bundle 0, the local web server, the catalog,
 * the metered paywall and analytics.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedSuccess;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.paywall.PaywallManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start as a device runs it (AppHost), once per JVM: the first test to run boots it, on
 * a device where an earlier launch left a downloaded config bundle (version 7) that fails to load
 * as the active one. Firebase's logEvent is watched (Firebase Analytics without google-services
 * values drops every event).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStartTest.FirebaseEvents.class, instrumentedPackages = "com.google.firebase.analytics")
public class AppStartTest {

    /**
     * Static so that the value set by the receiver the first boot registers is still seen by tests
     * that run later.
     */
    private static boolean appIsReadyBroadcast;

    private static void boot() throws Exception {
        if (App.getContext() == null) {
            Context context = RuntimeEnvironment.getApplication();
            // an earlier launch finished the sandbox reset, then downloaded a config cut short
            File config = new File(context.getFilesDir(), "bundles/7/bundle/config.json");
            config.getParentFile().mkdirs();
            // The text ends after the live_domain key, so it is not valid JSON and bundle 7 cannot
            // load.
            Files.write(config.toPath(), "{\"version\": 7, \"live_domain\": ".getBytes(StandardCharsets.UTF_8));
            new File(context.getFilesDir(), "PugpigBoltSandboxReset.done").createNewFile();
            // Records 7 as the active configuration version, which makes the app try the broken
            // bundle first.
            context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE).edit()
                    .putInt("com.altero.pugpigbolt.activeConfigurationVersion", 7).commit();
            // Registered before startProcess so that an AppIsReady broadcast sent during the start
            // is not missed.
            AppBroadcastReceiver.register(context, AppBroadcastReceiver.Action.AppIsReady, bundle -> appIsReadyBroadcast = true);
            AppHost.startProcess();
        }
        // On an app that is already booted this returns at once: idleUntil tests the condition
        // before its first idle, so a ready App means zero loop passes.
        AppHost.awaitReady();
        // the start's catalog download lands before the test ends (its end empties the main looper)
        AppHost.idleUntil(() -> App.getCatalogFeed().getSynchronousState() instanceof FeedSuccess);
    }

    @Test
    public void providerBootsAppToReady() throws Exception {
        boot();
        assertTrue(App.isReady());
        assertTrue(appIsReadyBroadcast);
    }

    @Test
    public void failedDownloadedBundleFallsBackToStockBundle() throws Exception {
        boot();
        // Version 0 is the stock bundle; once bundle 7 fails, both the stored active version and
        // BoltBundle.activeBundle report it.
        assertEquals(0, App.activeConfigurationVersion());
        assertEquals(0, BoltBundle.activeBundle.version);
        assertEquals("localhost:18443", App.getLiveDomain());
    }

    @Test
    public void noxyServesOnThePortAppChose() throws Exception {
        boot();
        URL catalog = new URL(App.getNoxyBaseUrl() + "/timelines.json");
        // The port comes from the stored webserver.port preference when it is set, and otherwise
        // from the config's internalServerPort; it must equal the port in the URL that App hands
        // out.
        assertEquals(App.getSharedPreferences().getInt("com.altero.pugpigbolt.webserver.port", App.getConfig().internalServerPort), catalog.getPort());
        // The read blocks, so it runs on its own thread while idleUntil keeps the main looper
        // idling for any work the app posts there.
        FutureTask<String> body = new FutureTask<>(() -> {
            try (InputStream in = catalog.openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        });
        new Thread(body).start();
        AppHost.idleUntil(body::isDone);
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/data/timelines.json")), StandardCharsets.UTF_8), body.get());
    }

    @Test
    public void catalogHoldsTheStandInsTimelines() throws Exception {
        boot();
        JSONArray served = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/timelines.json")), StandardCharsets.UTF_8)).getJSONArray("timelines");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < served.length(); i++) {
            expected.add(served.getJSONObject(i).getString("id"));
        }
        List<String> ids = new ArrayList<>();
        for (FeedReference feed : ((FeedSuccess) App.getCatalogFeed().getSynchronousState()).getFeeds()) {
            ids.add(feed.identifier);
        }
        // List equality also compares order, so the catalog must keep the timelines in the order
        // the JSON lists them.
        assertEquals(expected, ids);
    }

    @Test
    public void meteredPaywallLocksTheStoryAfterTheMeterUntilSignIn() throws Exception {
        boot();
        PaywallManager paywall = App.getPaywallManager();
        // the stock config's meter allows 3; each story is read as the timeline's bridge reads it
        for (int i = 1; i <= 3; i++) {
            Story story = protectedStory("m" + i);
            paywall.read(story);
            // Reads m1, m2 and m3 stay within the meter of 3 and remain unlocked; m4 below is the
            // first read past it.
            assertFalse(paywall.isLocked(story));
        }
        Story fourth = protectedStory("m4");
        paywall.read(fourth);
        assertTrue(paywall.isLocked(fourth));

        HashMap<String, String> fields = new HashMap<>();
        fields.put("username", "alice@example.com");
        fields.put("password", "alice-pass");
        // Sign-in completes asynchronously, so the test idles until the reader is authorised for
        // news, the feedid that every story here carries.
        App.getAuth().login(fields);
        assertTrue(AppHost.idleUntil(() -> App.getAuth().isAuthorisedForFeed("news")));
        assertFalse(paywall.isLocked(fourth));
    }

    @Test
    public void analyticsEventsReachTheConfiguredProviders() throws Exception {
        boot();
        ShadowLog.clear();
        // as TabContainerActivity reports a tab tap
        App.getAnalytics().trackTabBarTapped("news");
        assertTrue(FirebaseEvents.names.contains("BoltTabTapped"));
        // The same log message must hold both the event action parameter ea and the tracker id
        // parameter tid.
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(log -> log.msg.contains("&ea=BoltTabTapped") && log.msg.contains("&tid=UA-00000000-1")));
    }

    /**
     * The id is pasted into the JSON unescaped, so it must not contain quotes or backslashes;
     * every story is in feed news and marked paywall_locked.
     */
    private static Story protectedStory(String id) {
        return new Story("{\"story\": {\"feedid\": \"news\", \"entry\": {\"id\": \"" + id + "\", \"title\": \"" + id + "\", \"paywall_locked\": true}}}");
    }

    /** Records the names of the events the app logs with Firebase Analytics. */
    @Implements(FirebaseAnalytics.class)
    public static class FirebaseEvents {
        /**
         * Static so that every shadow instance adds to one list. It is never cleared, so it holds
         * names from all tests run in the JVM; copy-on-write so that adds from other threads don't
         * race a test's reads.
         */
        static final List<String> names = new CopyOnWriteArrayList<>();

        @Implementation
        public void logEvent(String name, Bundle params) {
            names.add(name);
        }
    }
}
