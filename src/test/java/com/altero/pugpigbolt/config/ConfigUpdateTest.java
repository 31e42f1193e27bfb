package com.altero.pugpigbolt.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.StandInServer;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.UpgradeCheck;
import com.altero.pugpigbolt.ui.RedeemVoucherActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

/**
 * The first start: the content server publishes newer config bundles and a minimum build; a
 * broken bundle zip is refused, a whole one becomes the bundle of the next start, and this build
 * (3.2) below the minimum is nagged. The first start also marks a previous app's files.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Process server;

    @Test
    public void newerBundleIsKeptForNextStartBrokenOneIsRefusedOldBuildIsNagged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // left in the files folder by whatever app had this sandbox before
        File leftover = new File(app.getFilesDir(), "previous.db");
        Files.write(leftover.toPath(), new byte[] {1});
        AppHost.startProcess();
        AppHost.awaitReady();
        // The first start only renames leftovers with the PugpigBoltSandboxReset suffix and writes
        // the started marker. Deleting them is left to a later start.
        assertFalse(leftover.exists());
        assertTrue(new File(app.getFilesDir(), "previous.db.PugpigBoltSandboxReset").exists());
        assertTrue(new File(app.getFilesDir(), "PugpigBoltSandboxReset.started").exists());

        // The server now lists config 2, whose zip arrives cut short, and a minimum build of 3.3
        Path data = tmp.newFolder("data").toPath();
        // Copying the data keeps the writes made by publish out of the checked-in stub files.
        copy(Path.of("stubs/server/data"), data);
        // Cutting the zip to 120 bytes makes it unusable, so the update must fail. A minimum build
        // of 3.3 is above this build's 3.2, which brings up the nag.
        publish(data, 2, "3.3", Arrays.copyOf(Bundles.zip(2), 120));
        Activity front = Robolectric.buildActivity(RedeemVoucherActivity.class).setup().get();
        // Moves the main looper's clock 15 s ahead, so delayed update checks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue("the nag shows", AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        Dialog nag = ShadowDialog.getLatestDialog();
        Context shownOver = nag.getContext();
        // The dialog's context can be a wrapper around the activity. Unwrapping stops at the
        // activity, or at the first context that is not a wrapper.
        while (!(shownOver instanceof Activity) && shownOver instanceof ContextWrapper) {
            shownOver = ((ContextWrapper) shownOver).getBaseContext();
        }
        assertSame(front, shownOver);
        assertTrue(nag.isShowing());
        assertTrue(AppHost.idleUntil(() -> ShadowLog.getLogsForTag("PugpigBolt").stream()
                .anyMatch(log -> log.msg.contains("Configuration: updating active to 2 FAILED"))));
        // After the failed update no downloaded bundle is recorded as active, so the recorded
        // version stays 0.
        assertEquals(0, App.activeConfigurationVersion());

        // Config 3 arrives whole: it validates and is the bundle of the next start (not this one)
        publish(data, 3, "3.2", Bundles.zip(3));
        Thread.sleep(4000); // the server's answers are fresh for 3 s, the app's cache serves them till then
        // Asks for the properties check again instead of waiting for the next scheduled one.
        UpgradeCheck.schedulePropertiesUpdate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(AppHost.idleUntil(() -> App.activeConfigurationVersion() == 3));
        assertEquals(3, new BoltConfig(new BoltBundle(3)).version);
        // The running config stays the stock version 1 until the next start, even though bundle 3
        // is now recorded as active and loads from disk.
        assertEquals(1, App.getConfig().version);
    }

    @After
    public void stopServer() {
        // server is still null if publish never ran.
        if (server != null) {
            server.destroy();
        }
    }

    /** Writes bolt_properties.json and the version's bundle zip, and serves the folder. */
    private void publish(Path data, int version, String minimumBuild, byte[] zip) throws Exception {
        // Only the Google Play minimum is published.
        Files.writeString(data.resolve("bolt_properties.json"), "{\"active_version\": " + version + ", \"latest_version\": " + version
                + ", \"min_supported_build_versions\": {\"min_build_version_googleplay\": \"" + minimumBuild + "\"}}");
        Path bundle = data.resolve("bolt/config/" + version + "/android/bundle.zip");
        Files.createDirectories(bundle.getParent());
        Files.write(bundle, zip);
        // The server starts once. Later calls only rewrite files in the folder it serves. The
        // in-process server is stopped first because this one takes the same port.
        if (server == null) {
            StandInServer.stop();
            String java = System.getProperty("java.home") + "/bin/java";
            // Output goes to target/stub-server. That folder must already exist, or start fails.
            server = new ProcessBuilder(java, "stubs/server/ContentServer.java", String.valueOf(StandInServer.PORT), data.toString())
                    .redirectErrorStream(true).redirectOutput(new File("target/stub-server/config-server.log")).start();
            // Polls up to 300 times with 100 ms between tries, about 30 s, until the port accepts
            // a connection.
            for (int i = 0; i < 300; i++) {
                try (Socket ignored = new Socket("localhost", StandInServer.PORT)) {
                    return;
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
            throw new IllegalStateException("content server did not start");
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (var files = Files.walk(from)) {
            // Files.walk visits a folder before its contents, so each target folder exists before
            // its files are copied. Files.copy fails on an existing target, so the destination
            // must not already hold these files.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
    }
}
