package com.altero.pugpigbolt.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ZipUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/**
 * A later start: the config bundle the last run downloaded is the active one, and the files the
 * last start marked are deleted. A file the app shared can be read through its provider, other
 * files can't.
 */
@RunWith(RobolectricTestRunner.class)
public class NextStartTest {

    @Test
    public void startsOnDownloadedBundleAndFinishesSandboxResetThenSharedFiles() throws Exception {
        // what the last run left: config bundle 3 downloaded and marked good, files marked to go
        Application app = RuntimeEnvironment.getApplication();
        // Unzipped straight into bundles/3/, with no done marker, unlike Bundles.install.
        assertTrue(ZipUtils.unzip(new ByteArrayInputStream(Bundles.zip(3)), app.getFilesDir() + "/bundles/3/"));
        app.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE).edit()
                .putInt("com.altero.pugpigbolt.activeConfigurationVersion", 3).commit();
        File marked = new File(app.getFilesDir(), "previous.db.PugpigBoltSandboxReset");
        Files.write(marked.toPath(), new byte[] {1});
        // A started marker without a done marker means the reset is half done. This start deletes
        // the marked files, removes the started marker and writes the done one.
        Files.write(new File(app.getFilesDir(), "PugpigBoltSandboxReset.started").toPath(), new byte[0]);

        AppHost.startProcess();
        AppHost.awaitReady();
        assertEquals(3, BoltBundle.activeBundle.version);
        assertEquals(3, App.getConfig().version);
        assertEquals(Bundles.appName(3), StringUtils.getLocalisableString(R.string.app_name));
        File done = new File(app.getFilesDir(), "PugpigBoltSandboxReset.done");
        // The reset finishes after the app is ready, so the test waits for the done marker.
        assertTrue(AppHost.idleUntil(done::exists));
        assertFalse(marked.exists());
        assertFalse(new File(app.getFilesDir(), "PugpigBoltSandboxReset.started").exists());

        // Shared files: the exported log opens through the provider with its type; the provider
        // opens nothing it didn't hand out
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.TextViewer");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // A viewer for content URIs of type text/plain is registered before the log is exported.
        packages.addActivityIfNotPresent(viewer);
        IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
        text.addDataScheme("content");
        text.addDataType("text/plain");
        packages.addIntentFilterForActivity(viewer, text);
        Uri shared = App.getLog().getExportUri();
        assertNotNull(shared);
        assertEquals("text/plain", app.getContentResolver().getType(shared));
        // (read through its descriptor, which isn't closed: Robolectric's close needs java.io opened)
        ParcelFileDescriptor file = app.getContentResolver().openFileDescriptor(shared, "r");
        byte[] read = new FileInputStream(file.getFileDescriptor()).readAllBytes();
        // The URI's path, taken relative to the files folder, must give the same bytes the
        // provider returns.
        assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), shared.getPath()).toPath()), read);
        assertTrue(read.length > 0);
        // A path the provider did not hand out gives null rather than an exception.
        assertNull(app.getContentResolver().openFileDescriptor(Uri.parse("content://" + shared.getAuthority() + "/PugpigBolt.log"), "r"));
    }
}
