/*
 * Checks shared helpers as the app's classes use them, each test against an application context
 * set up before it. The tests cover a downloaded bundle's strings file, the bridge's relative date
 * text, resolving catalog feed URLs, picking text colour for a background, and saved feed order in
 * UserDefaults. Each test writes its own input and reads it back through the helper.
 */
package com.altero.pugpigbolt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

/**
 * The shared utilities (com.altero.pugpig.util and the like) as the app's classes use them.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedUtilsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs before each test, so every test works on an App initialised with the current
        // application context.
        App.INSTANCE.initForTesting(context);
    }

    @Test
    public void downloadedBundleStringsParseAndMalformedOnesFailValidation() throws Exception {
        // Bundle 5's strings live under files/bundles/5/bundle/strings.xml, the path BoltBundle(5)
        // reads, as the assert below shows.
        File strings = new File(context.getFilesDir(), "bundles/5/bundle/strings.xml");
        strings.getParentFile().mkdirs();
        Files.write(strings.toPath(), "<resources><string name=\"app_name\">Five</string></resources>".getBytes(StandardCharsets.UTF_8));
        assertEquals("Five", new BoltBundle(5).loadLocalizedStringBundle().get("app_name"));

        // The missing closing string tag makes the XML malformed, so validation of the same bundle
        // fails.
        Files.write(strings.toPath(), "<resources><string name=\"app_name\">Five</resources>".getBytes(StandardCharsets.UTF_8));
        assertFalse(new BoltBundle(5).validate());
    }

    @Test
    public void bridgeFormatsIsoDatesRelativeToNow() {
        PugpigBridgeService bridge = new PugpigBridgeService();
        // an hour before the clock the app's Android code reads
        String anHourAgo = Instant.ofEpochMilli(ShadowSystem.currentTimeMillis() - 3600_000).toString();
        // The result is JSON-quoted text: the named string with the relative time filled in, here
        // "1 hour ago".
        assertEquals("\"Something went wrong: 1 hour ago\"", bridge.localizableRelativeTimeString(
                "{\"stringId\": \"pugpig_autherror_unknown_detailed\", \"datetime\": \"" + anHourAgo + "\"}"));
        // a date without its time and offset is not an ISO-8601 date-time: no timestamp
        assertEquals("\"Something went wrong: \"", bridge.localizableRelativeTimeString(
                "{\"stringId\": \"pugpig_autherror_unknown_detailed\", \"datetime\": \"2024-05-01\"}"));
    }

    @Test
    public void catalogFeedUrlsResolveAgainstTheCatalogAndEntriesWithoutOneAreDropped() throws Exception {
        // The second timeline has no feed key, so it is the entry that gets dropped.
        JSONObject catalog = new JSONObject("{\"timelines\": [{\"id\": \"news\", \"title\": \"News\", \"feed\": \"feeds/news.json\"},"
                + " {\"id\": \"sport\", \"title\": \"Sport\"}]}");
        ArrayList<FeedReference> feeds = FeedReference.feedsFromJSON(URLUtils.URLWithString("https://localhost:18443/c/timelines.json"), catalog);
        assertEquals(1, feeds.size());
        assertEquals("https://localhost:18443/c/feeds/news.json", feeds.get(0).url.toString());
    }

    @Test
    public void textOnABrightSaturatedColourIsBlack() {
        // Yellow is bright enough to take black text, while blue is dark and takes white.
        assertEquals(Color.BLACK, ColourUtils.textColorForBackgroundColor(Color.YELLOW));
        assertEquals(Color.WHITE, ColourUtils.textColorForBackgroundColor(Color.BLUE));
    }

    @Test
    public void savedFeedOrderKeepsEnabledFeedsAndMismatchedListsAreReset() {
        // saved as EditTimelinesActivity saves a tab's order
        String ids = context.getString(R.string.preference_key_feeds_ids) + "news";
        // Both keys are the preference key's string with the tab id appended, "news" here.
        String enabled = context.getString(R.string.preference_key_feeds_enabled) + "news";
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setObject(new ArrayList<>(Arrays.asList("news", "sport", "weekly-1")), ids);
        userDefaults.setObject(new ArrayList<>(Arrays.asList("Y", "N", "Y")), enabled);
        userDefaults.synchronize();
        // Ids and flags are parallel lists: the "N" at index 1 drops sport, leaving news and
        // weekly-1 in their saved order.
        assertEquals(List.of("news", "weekly-1"), FeedReference.orderedFeedIdsFromSettings("news"));

        // Two flags for three ids don't match, so the order comes back null and the saved ids are
        // removed, as the last assert shows.
        userDefaults.setObject(new ArrayList<>(Arrays.asList("Y", "N")), enabled);
        userDefaults.synchronize();
        assertNull(FeedReference.orderedFeedIdsFromSettings("news"));
        assertNull(new UserDefaults().stringsForKey(ids));
    }
}
