/*
 * Follows a news story from the timeline tab through the reader. It waits for the timeline web
 * view and its three stories, calls the timeline's LegacyTimelineBridge as the page's script
 * would, then builds the ContentActivity that call started. Along the way it checks the page
 * served through noxy, read marking after three seconds, a review request on leaving for the
 * gallery, the share chooser, paging, moving to a linked story, and saving and unsaving seen
 * through the saved tab's bridge. The ReaderHost helpers start the app and do the idling and the
 * activity, fragment and view lookups, while the main looper's clock paces the timed steps.
 */
package com.altero.pugpigbolt.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.ReviewManager;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.Timeline;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ImageGalleryActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.fragment.GalleryImageFragment;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.ui.views.ViewPager;
import com.altero.pugpigbolt.ui.webview.LegacyTimelineBridge;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.review.testing.FakeReviewManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Reading the news feed's stories from the timeline tab, as the timeline page's script drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentReaderTest {

    @Test
    public void storyFromTheTimelineIsReadPagedSharedAndSaved() throws Exception {
        // The app has to be started before the first activity is built.
        ReaderHost.startApp();
        TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
        Timeline news = App.getTimelineByFeedIdSynchronously("news");
        // Later steps index stories 0 to 2, so this waits until the timeline view exists and all
        // three articles are loaded.
        assertTrue(ReaderHost.idleUntil(() -> ReaderHost.timelineWebView(tabs, "news") != null && news.getArticles().size() == 3));
        WebView timelineView = ReaderHost.timelineWebView(tabs, "news");
        LegacyTimelineBridge bridge = ReaderHost.bridge(timelineView);
        List<Story> stories = news.getArticles();

        // viewArticle opens the reader on the story's page, served through noxy
        bridge.viewArticle(stories.get(0).toString());
        // The reader is built from the ContentActivity intent that the tabs activity started.
        ActivityController<ContentActivity> reader = Robolectric.buildActivity(ContentActivity.class, ReaderHost.nextStarted(tabs, ContentActivity.class)).setup();
        ContentActivity content = reader.get();
        assertTrue(ReaderHost.idleUntil(() -> ReaderHost.currentPage(content) != null));
        WebView page = ReaderHost.viewOf(ReaderHost.currentPage(content), R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page is loaded through the noxy base URL, and fetch then reads that same URL to
        // check the story's content.
        assertTrue(url, url.startsWith(App.getNoxyBaseUrl()));
        assertTrue(fetch(url).contains("Welcome to the news"));

        // three seconds on screen mark it read, and the timeline page is told
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Timeline.hasReadStory(stories.get(0)));
        // The timeline page's last evaluated script has to be exactly the update script for
        // "readStories".
        assertEquals(PugpigBridgeService.getUpdateScriptFor("readStories"), shadowOf(timelineView).getLastEvaluatedJavascript());

        // installed 4 days ago, the reader spends 11 minutes on the story: leaving it for the
        // gallery asks for a review (Play Core's FakeReviewManager stands in for the Play Store)
        Field store = ReviewManager.class.getDeclaredField("reviewManager");
        store.setAccessible(true);
        store.set(null, new FakeReviewManager(content));
        // Both keys carry the version code, so the flags are kept per app version.
        String asked = "com.altero.bolt.reviewrequestedonversion." + App.getVersionCode();
        // 4 * 24 * 3600 * 1000 ms is 345,600,000 ms, so the stored install date is four days
        // earlier.
        App.getSharedPreferences().edit().putLong("com.altero.bolt.versioninstalldate." + App.getVersionCode(),
                System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        // After 11 minutes on the story the request has still not been made; leaving the story is
        // what triggers it.
        assertFalse(App.getSharedPreferences().getBoolean(asked, false));
        // Pausing the reader stands for leaving the story.
        reader.pause();

        // an image of the page opens the gallery on that image (its caption quoted, as the
        // page's script sends it)
        String image = App.getURLWriter().noxyURL("https://localhost:18443/stories/news/n1.png");
        ((PugpigBridgeService) shadowOf(page).getJavascriptInterface("pugpigBridgeService"))
                .openImageGallery(image + ",\"The \"\"news\"\" desk, 2024\",\"\"");
        // The gallery is built from the activity the reader started.
        ImageGalleryActivity gallery = ReaderHost.startNext(content, ImageGalleryActivity.class);
        GalleryImageFragment shown = ReaderHost.find(gallery, GalleryImageFragment.class, f -> true);
        assertTrue(ReaderHost.idleUntil(() -> ReaderHost.viewOf(shown, R.id.gallery_image).getVisibility() == View.VISIBLE));
        assertEquals("The \"news\" desk, 2024", ((android.widget.TextView) ReaderHost.viewOf(shown, R.id.gallery_caption)).getText().toString());
        // The review flag is set after the reader has left the story, so this waits for it.
        assertTrue(ReaderHost.idleUntil(() -> App.getSharedPreferences().getBoolean(asked, false)));
        reader.resume();

        // share sends a chooser with the story's title and link
        Toolbar toolbar = content.findViewById(R.id.toolbar);
        // This returns true only if the toolbar menu has an item with id 3 and performing its
        // action succeeds; that item is the one that starts the chooser checked next.
        assertTrue(toolbar.getMenu().performIdentifierAction(3, 0));
        Intent chooser = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Welcome to the news", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared link is the story's own URL, not the noxy one the page loaded.
        assertEquals("https://localhost:18443/stories/news/n1.html", send.getStringExtra(Intent.EXTRA_TEXT));

        // paging moves to the feed's next story
        ((ViewPager) content.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        // Waits until the current page exists and its web view has loaded n2.html.
        assertTrue(ReaderHost.idleUntil(() -> ReaderHost.currentPage(content) != null
                && shadowOf((WebView) ReaderHost.viewOf(ReaderHost.currentPage(content), R.id.webview)).getLastLoadedUrl().endsWith("/stories/news/n2.html")));

        // a link to another story of the feed moves the reader to it
        WebView second = ReaderHost.viewOf(ReaderHost.currentPage(content), R.id.webview);
        // Returning true means the web view does not load the link itself, and the reader moves
        // its pager to the linked story's index, 2.
        assertTrue(shadowOf(second).getWebViewClient().shouldOverrideUrlLoading(second, App.getURLWriter().noxyURL(stories.get(2).getAbsoluteUrl())));
        assertEquals(2, ((ViewPager) content.findViewById(R.id.viewpager)).getCurrentItem());

        // setSaved saves the story into the saved tab's timeline; a second call unsaves it
        String saved = "{\"story\":" + stories.get(1) + "}";
        // The first call saves the story.
        bridge.setSaved(saved);
        Menu menu = ((BottomNavigationView) tabs.findViewById(R.id.navigationbar)).getMenu();
        // Selects the bottom navigation item titled "Saved" so that the saved tab's fragment is
        // shown.
        for (int i = 0; i < menu.size(); i++) {
            if ("Saved".contentEquals(menu.getItem(i).getTitle())) {
                ((BottomNavigationView) tabs.findViewById(R.id.navigationbar)).setSelectedItemId(menu.getItem(i).getItemId());
            }
        }
        assertTrue(ReaderHost.idleUntil(() -> ReaderHost.find(tabs, SavedTimelineFragment.class, f -> true) != null));
        SavedTimelineFragment savedTab = ReaderHost.find(tabs, SavedTimelineFragment.class, f -> true);
        Object savedBridge = shadowOf((WebView) ReaderHost.viewOf(savedTab, R.id.timeline_webview)).getJavascriptInterface("pugpigBridgeService");
        // The saved tab's bridge lists the saved stories; stories.get(1) is n2, the story the
        // pager showed second.
        assertTrue(ReaderHost.call(savedBridge, "stories").contains("\"id\":\"n2\""));
        bridge.setSaved(saved);
        // This is checked with no idling, so the second setSaved call removes the story at once.
        assertFalse(ReaderHost.call(savedBridge, "stories").contains("\"id\":\"n2\""));

        // once the reader has left the saved tab, its old page is told of no more changes
        WebView savedView = ReaderHost.viewOf(savedTab, R.id.timeline_webview);
        ((BottomNavigationView) tabs.findViewById(R.id.navigationbar)).setSelectedItemId(menu.getItem(0).getItemId());
        // Waits until the saved tab's fragment is no longer added after switching to the first
        // tab.
        assertTrue(ReaderHost.idleUntil(() -> !savedTab.isAdded()));
        // A marker script: a later update to this page would replace it as the last evaluated
        // script.
        savedView.evaluateJavascript("left", null);
        bridge.setSaved(saved);
        shadowOf(Looper.getMainLooper()).idle();
        // The marker is still the last script, so the page of the removed fragment got nothing
        // from this setSaved call.
        assertEquals("left", shadowOf(savedView).getLastEvaluatedJavascript());
    }

    /**
     * Reads the whole response body as UTF-8 and closes the stream even when reading fails.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
