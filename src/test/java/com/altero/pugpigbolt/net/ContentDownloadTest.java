package com.altero.pugpigbolt.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.StandInServer;
import com.altero.pugpigbolt.domain.CatalogFeed;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedSuccess;
import com.altero.pugpigbolt.domain.FeedTimeline;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.URLRewriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The download jobs against the stand-in content server (files fresh for 3 s, max-age=3): the
 * catalog, a feed timeline, its cached and offline loads, and noxy; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloadTest {

    /**
     * The port comes from StandInServer, so these URLs reach the server that the tests start and
     * stop.
     */
    private static final String LIVE = "https://localhost:" + StandInServer.PORT;

    @Test
    public void catalogFeedCacheAndNoxy() throws Exception {
        AppHost.startProcess();
        AppHost.awaitReady();

        CatalogFeed catalog = App.getCatalogFeed();
        assertTrue(AppHost.idleUntil(() -> catalog.getSynchronousState() instanceof FeedSuccess));
        List<String> feedIds = new ArrayList<>();
        for (FeedReference feed : ((FeedSuccess) catalog.getSynchronousState()).getFeeds()) {
            feedIds.add(feed.identifier);
        }
        // List equality, so the catalog's feed order is checked as well as its contents.
        assertEquals(Arrays.asList("news", "sport", "insider", "weekly-1"), feedIds);

        FeedTimeline timeline = App.getTimelineByFeedRef(catalog.getFeedByFeedIdSynchronously("news"));
        Bundle first = load(timeline);
        assertFalse(first.getBoolean(FeedTimeline.DOWNLOAD_ERROR));
        List<String> storyIds = new ArrayList<>();
        for (Story story : timeline.getArticles()) {
            storyIds.add(story.getId());
        }
        assertEquals(Arrays.asList("n1", "n2", "n3"), storyIds);

        // Past the first second (an age of 0 counts as stale) and within max-age: the same stored
        // copy comes back from Cache, not a new download
        long received = first.getLong(FeedTimeline.RESPONSE_TIMESTAMP);
        // 1.1 s after receipt the copy is about 1 s old, past the zero-age case and inside
        // max-age=3.
        sleepUntil(received + 1100);
        // An unchanged timestamp means the stored copy was served rather than a new download.
        assertEquals(received, load(timeline).getLong(FeedTimeline.RESPONSE_TIMESTAMP));

        // Noxy serves the live page at the URL the timeline's rewriter gives
        String page = timeline.getUrlRewriter().noxyURL(App.getBoltTimelineHtmlUrl());
        // Noxy swaps the live origin for its own base and keeps the path.
        assertEquals(App.getNoxyBaseUrl() + "/bolt_timeline.html", page);
        String answer = get(page);
        assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        // Headers come first and the file's bytes are the tail of the answer.
        assertTrue(answer.endsWith(new String(Files.readAllBytes(Path.of("stubs/server/data/bolt_timeline.html")), UTF_8)));
        assertTrue(get(App.getNoxyBaseUrl() + "/missing.html").startsWith("HTTP/1.1 404"));

        // Stale and the server gone: the cached copy without an error; a page never fetched
        // gets noxy's own "Unavailable"
        StandInServer.stop();
        // 4.1 s after receipt the copy is past max-age=3 and stale.
        sleepUntil(received + 4100);
        Bundle offline = load(timeline);
        assertFalse(offline.getBoolean(FeedTimeline.DOWNLOAD_ERROR));
        assertEquals(received, offline.getLong(FeedTimeline.RESPONSE_TIMESTAMP));
        // An exact match: bare \n line endings and no header block.
        assertEquals("HTTP/1.1 404 Not Found\nUnavailable\n", get(App.getNoxyBaseUrl() + "/about.html"));
    }

    /**
     * With a stale copy, HTTP_STANDARD goes to the network and gives its error (no fallback);
     * STALE_WHILE_REVALIDATE serves the copy at once and the network's answer to update.
     */
    @Test
    public void cachePoliciesWithAStaleCopy() throws Exception {
        // This test needs the server running; the other test ends with it stopped, and test order
        // isn't fixed.
        StandInServer.start();
        Cache cache = new Cache(Files.createTempDirectory("bolt_cache").toFile());
        NewDownloader downloader = new NewDownloader(cache, Headers.of());
        Request request = new Request.Builder().url(LIVE + "/feeds/sport.json").build();
        // Date an hour back against max-age=60 gives an age of 3600 s, so the stored copy starts
        // out stale.
        Headers headers = new Headers.Builder().add("Cache-Control", "max-age=60")
                .set("Date", new Date(System.currentTimeMillis() - 3600_000)).build();
        cache.store(new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .headers(headers).body(ResponseBody.create("old", MediaType.get("text/plain"))).build(), request).close();

        // Same cache entry (the port isn't part of the key), server unreachable
        BlockingQueue<Object> served = new LinkedBlockingQueue<>();
        BlockingQueue<Object> updated = new LinkedBlockingQueue<>();
        downloader.download("https://localhost:1/feeds/sport.json", CachePolicy.HTTP_STANDARD, Timeout.distantFuture,
                (response, e) -> served.add(response != null ? response : e), null);
        // HTTP_STANDARD passes on the network error and never falls back to "old".
        assertTrue(served.poll(10, TimeUnit.SECONDS) instanceof IOException);

        // The first callback gets the stale copy at once; the second gets the network's answer.
        downloader.download(request.url().toString(), CachePolicy.STALE_WHILE_REVALIDATE, Timeout.distantFuture,
                (response, e) -> served.add(body(response)), (response, e) -> updated.add(body(response)));
        assertEquals("old", served.poll(10, TimeUnit.SECONDS));
        assertEquals(new String(Files.readAllBytes(Path.of("stubs/server/data/feeds/sport.json")), UTF_8),
                updated.poll(10, TimeUnit.SECONDS));
    }

    /**
     * ResponseKt's freshness: age from Date, or Age plus the time since the copy was stored,
     * against max-age, else Expires - Date; an age of 0 is stale.
     */
    @Test
    public void cacheExpiry() {
        Date now = new Date(1_700_000_000_000L);
        // 30 s old against max-age=60: fresh.
        assertFalse(stale(now, new Headers.Builder().add("Cache-Control", "max-age=60").set("Date", ago(now, 30))));
        // 90 s old against 60: stale.
        assertTrue(stale(now, new Headers.Builder().add("Cache-Control", "max-age=60").set("Date", ago(now, 90))));
        // No max-age, so the lifetime is Expires - Date = 30 - (-30) = 60 s; at 30 s old this is
        // fresh.
        assertFalse(stale(now, new Headers.Builder().set("Date", ago(now, 30)).set("Expires", ago(now, -30))));
        // Date equal to now gives an age of 0, which counts as stale.
        assertTrue(stale(now, new Headers.Builder().add("Cache-Control", "max-age=60").set("Date", now)));
        // Age 30 plus 40 s since it was stored gives 70 s, past max-age=60.
        Response stored = ResponseKt.setLastModified(response(new Headers.Builder()
                .add("Cache-Control", "max-age=60").add("Age", "30")), ago(now, 40));
        assertTrue(ResponseKt.wasStaleAt(stored, now));
    }

    /** Live URLs to noxy URLs and back; relative ones resolve against the feed's path. */
    @Test
    public void urlRewriterBothWays() {
        URLRewriter rewriter = new URLRewriter(LIVE, "http://localhost:80", "/feeds/news.json");
        // "../stories/..." resolves against "/feeds/news.json" to "/stories/...".
        assertEquals("http://localhost:80/stories/news/n1.html", rewriter.noxyURL("../stories/news/n1.html"));
        // The fragment survives the rewrite back to the live origin.
        assertEquals(LIVE + "/bolt_timeline.html#news", rewriter.sourceURL("http://localhost:80/bolt_timeline.html#news"));
        assertEquals(LIVE + "/t/news", rewriter.sourceURL("/t/news"));
        // Another port is another origin and is left as it is.
        assertEquals("http://localhost:8080/a", rewriter.sourceURL("http://localhost:8080/a"));
        // Non-http schemes pass through unchanged.
        assertEquals("tel:123", rewriter.noxyURL("tel:123"));
    }

    private static Bundle load(FeedTimeline timeline) throws InterruptedException {
        // A one-slot array lets the callback hand its bundle out of the lambda.
        Bundle[] result = new Bundle[1];
        timeline.downloadContent(new Timeout(2), bundle -> result[0] = bundle);
        assertTrue(AppHost.idleUntil(() -> result[0] != null));
        return result[0];
    }

    /** A raw GET, as noxy's answers aren't always well-formed HTTP. */
    private static String get(String url) throws IOException {
        URL u = new URL(url);
        try (Socket socket = new Socket(u.getHost(), u.getPort())) {
            // HTTP/1.1 requires Host, and it includes the port; readAllBytes returns only when the
            // server closes the connection.
            socket.getOutputStream().write(("GET " + u.getPath() + " HTTP/1.1\r\nHost: " + u.getAuthority() + "\r\n\r\n").getBytes(UTF_8));
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
    }

    private static void sleepUntil(long millis) throws InterruptedException {
        // Thread.sleep throws on a negative value, so a deadline already passed sleeps 0.
        Thread.sleep(Math.max(0, millis - System.currentTimeMillis()));
    }

    private static String body(Response response) {
        // Closes the response; an IOException is returned as text so a failing assert shows it.
        try (Response r = response) {
            return r.body().string();
        } catch (IOException e) {
            return e.toString();
        }
    }

    private static Date ago(Date date, int seconds) {
        // The 1000L keeps the multiply in long; a negative value gives a future date, as used for
        // Expires.
        return new Date(date.getTime() - seconds * 1000L);
    }

    private static Response response(Headers.Builder headers) {
        // Headers only and no body, since freshness reads nothing else.
        return new Response.Builder().request(new Request.Builder().url(LIVE + "/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").headers(headers.build()).build();
    }

    private static boolean stale(Date now, Headers.Builder headers) {
        return ResponseKt.wasStaleAt(response(headers), now);
    }
}
