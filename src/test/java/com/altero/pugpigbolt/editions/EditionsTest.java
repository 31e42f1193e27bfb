package com.altero.pugpigbolt.editions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StandInServer;
import com.altero.pugpigbolt.domain.EditionDownload;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.FeedTimeline;
import com.altero.pugpigbolt.domain.SavedTimelineAssetUpdate;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * The storefront lists and downloads an edition, which then opens with the content server gone;
 * the settings row deletes every download.
 */
@RunWith(RobolectricTestRunner.class)
public class EditionsTest {

    @Test
    public void storefrontDownloadsEditionThatOpensOfflineThenSettingsDeletesAll() throws Exception {
        // As on a device, the app's process carries the package's name (WorkManager runs work in
        // that process only)
        AppHost.startProcess();
        AppHost.awaitReady();

        // The storefront tab, as the tab bar opens it; its page talks to the bridge on its WebView.
        TabContainerActivity store = Robolectric.buildActivity(TabContainerActivity.class, tab("editions")).setup().get();
        // The one-element array lets the lambda given to idleUntil hand back the WebView it finds,
        // since a lambda captures only effectively final locals.
        WebView[] page = new WebView[1];
        assertTrue(AppHost.idleUntil(() -> (page[0] = store.findViewById(R.id.storefront_webview)) != null));
        // The bridge is fetched by the name the page uses; timelines is invoked by reflection on
        // the object's runtime class, with the weekly edition type as its JSON filter.
        Object bridge = shadowOf(page[0]).getJavascriptInterface("pugpigBridgeService");
        String editions = (String) bridge.getClass().getMethod("timelines", String.class).invoke(bridge, "{\"edition_type\":\"weekly\"}");
        assertTrue(editions, editions.contains("\"weekly-1\""));

        // Tapping "Read" downloads the edition and opens its timeline.
        ((PugpigBridgeService) bridge).openEdition("{\"editionId\":\"weekly-1\"}");
        // Read without waiting, so openEdition must start the reader before it returns; the intent
        // is reused below to build the offline reader.
        Intent opened = shadowOf(store).getNextStartedActivity();
        assertEquals("weekly-1", opened.getStringExtra("TIMELINE_DYNAMIC_ID"));
        // Progress reaches the page as evaluated JavaScript, and only the last script is checked,
        // so that one script must carry both a progress of 1 and the idle state.
        assertTrue("the page hears the download finish", AppHost.idleUntil(() -> {
            String js = shadowOf(page[0]).getLastEvaluatedJavascript();
            return js != null && js.contains("\"progress\":1") && js.contains("\"idle\"");
        }));
        // library.json holds the downloaded edition ids as a JSON array, here exactly one.
        assertEquals("[\"weekly-1\"]", new String(Files.readAllBytes(App.getInternalFilesDir("library.json").toPath())));
        FeedTimeline edition = App.getTimelineByFeedIdSynchronously("weekly-1");
        List<HttpUrl> assets = edition.getPrefetchUrls();
        assertFalse(assets.isEmpty());
        for (HttpUrl asset : assets) {
            assertTrue(asset.toString(), App.getEditionLibrary().getCache().isInCache(asset));
        }

        // Offline: the edition's timeline opens, noxy serves its pages from the cache, and its
        // advert slot stays empty (the ads stand-in has no ad).
        StandInServer.stop();
        // Built from the storefront's intent with the server stopped, so the timeline must load
        // from the cache alone.
        TabContainerActivity reader = Robolectric.buildActivity(TabContainerActivity.class, opened).setup().get();
        ViewGroup[] advert = new ViewGroup[1];
        // The wait ends only when the advert container exists and already holds a child.
        assertTrue(AppHost.idleUntil(() -> (advert[0] = reader.findViewById(R.id.timeline_advert_container)) != null
                && advert[0].getChildCount() > 0));
        assertEquals(View.GONE, reader.findViewById(R.id.navigationbar).getVisibility());
        assertFalse(reader.findViewById(R.id.timeline_error).getVisibility() == View.VISIBLE);
        assertEquals(1, advert[0].getChildCount());
        assertEquals(0, ((AdView) advert[0].getChildAt(0)).getChildCount());
        // Adding the feed's own URL makes the loop below compare it too, each answer through noxy
        // checked against the stub file at the same path.
        assets.add(HttpUrl.get(edition.getSourceFeedURL()));
        for (HttpUrl asset : assets) {
            assertArrayEquals(asset.toString(), Files.readAllBytes(Path.of("stubs/server/data" + asset.encodedPath())),
                    get(App.getURLWriter().noxyURL(asset.toString())));
        }

        // Background refresh (the periodic work, run once): downloaded editions and the first
        // timeline tab's first feed are fetched again, then the saved stories' files
        StandInServer.start();
        // With the server back, saving the edition's first article gives the refresh a saved story
        // whose files it fetches.
        App.getSavedTimeline().add(edition.getArticles().get(0));
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // The periodic worker class goes in as a one-time request, so it runs exactly once here.
        work.enqueue(OneTimeWorkRequest.from(EditionLibrary.BackgroundUpdate.class));
        // Ends when both worker kinds have jobs and all of them are finished; finished includes
        // failed or cancelled, so the states are checked next.
        assertTrue(AppHost.idleUntil(() -> finished(work, SavedTimelineAssetUpdate.class) && finished(work, EditionDownload.class)));
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfosByTag(SavedTimelineAssetUpdate.class.getName()).get().get(0).getState());
        for (WorkInfo download : work.getWorkInfosByTag(EditionDownload.class.getName()).get()) {
            assertEquals(WorkInfo.State.SUCCEEDED, download.getState());
        }
        assertTrue(App.getEditionLibrary().getCache().isInCache(HttpUrl.get("https://localhost:18443/stories/news/n1.html")));

        // Settings > delete all downloads, confirmed, empties the library.
        TabContainerActivity settings = Robolectric.buildActivity(TabContainerActivity.class, tab("settings")).setup().get();
        // The settings fragment is added asynchronously, so the test idles until the content view
        // holds a SettingsFragment.
        AppHost.idleUntil(() -> settings.getSupportFragmentManager().findFragmentById(R.id.contentview) instanceof SettingsFragment);
        Fragment fragment = settings.getSupportFragmentManager().findFragmentById(R.id.contentview);
        Preference row = ((SettingsFragment) fragment).findPreference("edition_downloader");
        assertNotNull(row);
        row.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[]", new String(Files.readAllBytes(App.getInternalFilesDir("library.json").toPath())));
        assertFalse(App.getEditionLibrary().shouldDownload("weekly-1"));
        // After the deletion, the second value of the edition's progress pair is 0.
        assertEquals(0.0, App.getEditionLibrary().progress("weekly-1").getSecond(), 0);
    }

    /**
     * Returns true only when at least one job is tagged with the worker's class name and every
     * such job is finished. An empty list counts as unfinished, so the wait can't end before the
     * work is enqueued. get() blocks on the future, and its checked exceptions are rethrown
     * unchecked so this can be called inside a lambda.
     */
    private static boolean finished(WorkManager work, Class<?> worker) {
        try {
            List<WorkInfo> infos = work.getWorkInfosByTag(worker.getName()).get();
            return !infos.isEmpty() && infos.stream().allMatch(info -> info.getState().isFinished());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The tab is chosen by the name in the TCSA_SELECTED_TAB_NAME extra; this test uses "editions"
     * and "settings".
     */
    private static Intent tab(String name) {
        return new Intent(RuntimeEnvironment.getApplication(), TabContainerActivity.class).putExtra("TCSA_SELECTED_TAB_NAME", name);
    }

    /**
     * Fails the test unless the answer is 200, then returns the whole body; the stream is closed
     * by the try block.
     */
    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
