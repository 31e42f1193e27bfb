/*
 * Keeps one feed's story list in an in-memory JSON object together with feed metadata, saves it as
 * text through a TextStore, and refreshes it through load. load reports whether the stories
 * changed by comparing hashes of the serialized stories array, and returns HTTP-like codes. Each
 * read method works on a fresh copy in which every story has been passed through Story.annotate
 * with the feed id and original base URL. A static set of (feed id, story id) pairs, loaded lazily
 * from a separate store, records which stories have been read across all timelines.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;
import android.util.Pair;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single timeline (list of published stories) from a given feed identifier.
 */
public class Timeline {
    private final TextStore store;
    protected URLRewriter urlRewriter;
    /**
     * Holds the metadata keys plus a "stories" array; save writes this whole object, and loadJSON
     * only ever replaces the "stories" key.
     */
    final JSONObject cache;
    /**
     * The hashCode of the serialized stories array from the last valid load, or HASH_FAILED while
     * no valid data has been loaded.
     */
    protected int hashOfStories = HASH_FAILED;
    /**
     * Marker value -1, returned by loadJSON when its input is empty or does not parse.
     */
    protected static int HASH_FAILED = -1;

    /**
     * Created when the class loads, so App.INSTANCE must already exist by then.
     */
    private static TextStore readTextStore = App.INSTANCE.getTextStore("read.json");
    /**
     * Stays null until the first static read-state call, which fills it through initRead.
     */
    private static Set<Pair<String, String>> read = null;

    /**
     * Leaves the cache without metadata and hashOfStories at HASH_FAILED, so hasLoadedContent is
     * false until a load succeeds.
     */
    Timeline(TextStore store, URLRewriter urlRewriter) {
        this.cache = new JSONObject();
        this.store = store;
        this.urlRewriter = urlRewriter;
    }

    public Timeline(TextStore store, FeedReference ref, URLRewriter urlRewriter,
            String baseURL, String oldBaseURL) {
        this.cache = new JSONObject();
        this.store = store;
        this.urlRewriter = urlRewriter;

        JSONUtils.put(cache, "feedid", ref.identifier);
        JSONUtils.put(cache, "title", ref.title);
        JSONUtils.put(cache, "draft", ref.isDraft);
        JSONUtils.put(cache, "cost", ref.cost);
        JSONUtils.put(cache, "allow_navigator", ref.rawEntry.optBoolean("allow_navigator", false));
        JSONUtils.put(cache, "baseURL", baseURL);
        JSONUtils.put(cache, "originalBaseURL", oldBaseURL);

        // Load up our last saved stories, if they were there
        String text = store.read();

        // Only the "stories" array of the saved text is kept, so the metadata set above always
        // comes from ref; an empty or bad store leaves hashOfStories at HASH_FAILED.
        hashOfStories = loadJSON(cache, text);
    }

    public String getSourceFeedURL() {
        return cache.optString("originalBaseURL");
    }

    public String getFeedId() {
        return cache.optString("feedid", "");
    }

    public String getTitle() {
        if (cache.optBoolean("draft")) {
            return "[Draft] " + cache.optString("title", "");
        }
        return cache.optString("title", "");
    }

    public URLRewriter getUrlRewriter() {
        return urlRewriter;
    }

    /**
     * Rewrites each story's prefetch URLs with sourceURL, drops any that HttpUrl cannot parse, and
     * removes duplicates.
     */
    public List<HttpUrl> getPrefetchUrls() {
        Set<HttpUrl> unique = new HashSet<>();
        List<HttpUrl> urls = new ArrayList<>();

        JSONArray storyArray = annotateStories(cache);
        for (int i = 0; i < storyArray.length(); i++) {
            JSONObject storyData = storyArray.optJSONObject(i);
            if (storyData != null) {
                Story s = new Story(storyData);
                List<String> prefetchURLs = s.getPrefetchURLs();

                for (String url : prefetchURLs) {
                    HttpUrl httpUrl = HttpUrl.parse(getUrlRewriter().sourceURL(url));
                    if (httpUrl != null) {
                        // HashSet.add returns false for a URL already seen, so the list keeps each
                        // URL once, in the order it first appears.
                        if (unique.add(httpUrl)) {
                            urls.add(httpUrl);
                        }
                    }
                }
            }
        }

        return urls;
    }

    /**
     * Linear scan that matches on absolute URL and re-annotates every story on each call.
     */
    public boolean containsStory(Story fromStory) {
        JSONArray storyArray = annotateStories(cache);

        for (int i = 0; i < storyArray.length(); i++) {
            Story eachStory = new Story(storyArray.optJSONObject(i));
            if (eachStory.getAbsoluteUrl().equals(fromStory.getAbsoluteUrl())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stories with an empty URL are left out.
     */
    public List<Story> getArticles() {
        ArrayList<Story> articles = new ArrayList<>();

        JSONArray timeline = annotateStories(cache);
        for (int i = 0; i < timeline.length(); i++) {
            JSONObject j = timeline.optJSONObject(i);
            Story s = new Story(j);
            if (!TextUtils.isEmpty(s.getUrl())) {
                articles.add(s);
            }
        }

        return articles;
    }

    /**
     * Returns the first story with a non-empty URL, or null when there is none.
     */
    public Story getFirstArticle() {
        JSONArray timeline = annotateStories(cache);

        for (int i = 0; i < timeline.length(); i++) {
            JSONObject j = timeline.optJSONObject(i);
            Story s = new Story(j);
            if (!TextUtils.isEmpty(s.getUrl())) {
                return s;
            }
        }

        return null;
    }

    public String getJSON() {
        // Returns the annotated copy, not the raw cached stories.
        return annotateStories(cache).toString();
    }

    public static void setStoryRead(Story story) {
        if (read == null) {
            initRead();
        }
        read.add(new Pair<>(story.getFeedId(), story.getId()));
        // The whole set is rewritten on every call.
        Timeline.readTextStore.write(getReadArrayString());
    }

    public static boolean hasReadStory(Story story) {
        if (read == null) {
            initRead();
        }
        return read.contains(new Pair<>(story.getFeedId(), story.getId()));
    }

    /**
     * Serializes the set as an array of two-element arrays, [feedId, storyId], in HashSet
     * iteration order.
     */
    public static String getReadArrayString() {
        if (read == null) {
            initRead();
        }
        JSONArray array = new JSONArray();
        for (Pair<String, String> each: read) {
            JSONArray tuple = new JSONArray();
            tuple.put(each.first);
            tuple.put(each.second);
            array.put(tuple);
        }
        return array.toString();
    }

    private static void initRead() {
        read = new HashSet<>();
        String json = Timeline.readTextStore.read();
        // Empty stored text gives an empty set. Entries that are not exactly two elements long are
        // skipped.
        JSONArray array = TextUtils.isEmpty(json) ? new JSONArray() : JSONUtils.parseArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONArray tuple = JSONUtils.getJSONArray(array, i);
            if (tuple.length() == 2) {
                read.add(new Pair<>(JSONUtils.string(tuple, 0), JSONUtils.string(tuple, 1)));
            }
        }
    }

    // Load our cache from a string and return the state of the data change
    public int load(String text) {

        // Returns 404 for empty or unparseable text, and in that case nothing is saved and the
        // hash is kept. It returns 304 when the new hash equals the old one or the old one is 0,
        // and 200 otherwise. For example, after the constructor read an empty store, hashOfStories
        // is -1, so a valid load hashing to 12345 returns 200.
        int hashResult = loadJSON(cache, text);
        int isNewContent = 404;

        if (hashResult != HASH_FAILED) {
            // Save and signal that some data has changed
            save();
            if (hashOfStories == 0 || hashResult == hashOfStories) {
                // Data unchanged
                isNewContent = 304;
            } else {
                // Changed content
                isNewContent = 200;
            }

            // Updated only after the comparison, so the next load compares against this result.
            hashOfStories = hashResult;
            App.getLog().i("Timeline %s load: %s stories, hash %s, code %s", getFeedId(), length(), hashOfStories, isNewContent);
        }

        return isNewContent;
    }

    public int length() {
        return getStories(cache).length();
    }

    void save() {
        store.write(cache.toString());
    }

    // Load JSON into a data store and return the updated hash - or -1 if the data is bad
    private int loadJSON(JSONObject into, String json) {
        // Valid JSON that has no "stories" key replaces the stories with an empty array and
        // returns the hash of "[]".
        JSONObject newData = null;

        if (!TextUtils.isEmpty(json)) {
            newData = JSONUtils.parse(json);
        }

        if (JSONUtils.isEmpty(newData)) {
            App.getLog().w("Failed to load stories for %s", this.getFeedId());
            // Putting the current array back makes sure a "stories" key exists even after a
            // failure.
            JSONUtils.put(into, "stories", getStories(into));
            return HASH_FAILED;
        }

        JSONUtils.put(into, "stories", getStories(newData));

        String data = getStories(into).toString();
        return data.hashCode();
    }

    private String getStoryId(JSONObject story) {
        return JSONUtils.string(story, "id");
    }

    /**
     * Never returns null; a missing or non-array "stories" gives a new empty array that is not
     * stored.
     */
    protected JSONArray getStories(JSONObject timeline) {
        JSONArray original = timeline.optJSONArray("stories");

        if (original != null) {
            return original;
        } else {
            return new JSONArray();
        }
    }

    protected JSONArray annotateStories(JSONObject timeline) {
        JSONArray original = getStories(timeline);
        // A new array is built, so annotation never changes the cached stories.
        JSONArray result = new JSONArray();

        for (int i = 0; i < original.length(); i++) {
            JSONObject oldStory = (JSONObject) original.opt(i);
            result.put(Story.annotate(oldStory, timeline.optString("feedid"), timeline.optString("originalBaseURL")));
        }

        return result;
    }

    public boolean hasLoadedContent() {
        // True once the constructor or load has taken in valid JSON.
        return hashOfStories != HASH_FAILED;
    }

    public boolean allowNavigator() {
        // Defaults to false when the feed entry did not set the flag.
        return cache.optBoolean("allow_navigator", false);
    }
}
