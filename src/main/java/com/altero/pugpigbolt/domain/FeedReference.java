/*
 * Parses timeline feed entries from catalogue JSON into references holding the feed id, store
 * product ids, URLs resolved against a base URL, categories, timeline groups and sets, per-store
 * subscriptions and an optional colour theme. The instance methods judge each reference: validity
 * while parsing, visibility by authorisation and attribute category, and key/value filters against
 * the raw entry. A process-wide map of viewed feed ids is loaded lazily from a text store, pruned
 * to the last three days, and rewritten on every change. Per-timeline user ordering and enabled
 * flags live as two parallel string lists in UserDefaults, read by orderedFeedIdsFromSettings and
 * merged with the latest catalogue by refreshSettingsFeedOrder.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;
import android.util.Base64;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.ColourUtils;
import com.altero.pugpigbolt.util.JSONUtils;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class FeedReference {

    public final String identifier;
    /**
     * Maps each non-empty key of the entry's productidentifiers object to its non-empty value; a
     * pair with either side empty is left out.
     */
    public final Map<String, String> storeIdentifiers = new HashMap<>();
    public final String title;
    /**
     * Resolved from the entry's feed string against the base URL; a null here fails isValid, so
     * the parsed lists returned below never hold such a reference.
     */
    public final URL url;
    public final URL imageURL;
    public final String cost;
    public final boolean isDraft;
    public final List<Category> categories;
    private final FeedTheme theme;
    /**
     * Kept whole so matchesFilter can test any key, including keys the constructor does not parse.
     */
    public final JSONObject rawEntry;

    /**
     * Holds groups in order of first appearance in timeline_groups, with repeats dropped.
     */
    public final List<String> timelineGroups = new ArrayList<>();
    public final Set<String> timelineSets = new HashSet<>();
    /**
     * Null when the entry has no subscriptions object or no array under the active store name,
     * which hasSubscriptions treats as unrestricted; an empty set means the store's array listed
     * nothing usable.
     */
    private final Set<String> subscriptions;

    /**
     * Backing file for the viewed map, stored as a JSON array of [feedId, millisString] pairs.
     */
    private static final TextStore viewedTextStore = App.INSTANCE.getTextStore("viewed_feeds.json");
    /**
     * Null until the first call to any static viewed-feed method, each of which calls
     * initViewedFeeds first; values are epoch-millisecond strings.
     */
    private static HashMap<String, String> viewedFeedIds;

    /**
     * Colours are read once from the entry's theme object; each getter substitutes the matching
     * app-theme colour when the stored value is the unset marker, so the app theme is consulted at
     * read time.
     */
    public static class FeedTheme {
        public final URL toolbarLogoImageUrl;
        private final int toolbarBackgroundColour;
        private int toolbarTintColour;
        private final int timelinePickerTintColour;
        private final int timelinePickerBackgroundColour;
        private final int timelinePickerFontColour;
        private final int timelinePickerSelectedFontColour;

        public FeedTheme(JSONObject item, URL baseUrl) {
            this.toolbarBackgroundColour = ColourUtils.loadColour(item, "timeline_toolbar_backgroundColour");
            this.toolbarTintColour = ColourUtils.loadColour(item, "timeline_toolbar_tintColour");

            this.timelinePickerBackgroundColour = ColourUtils.loadColour(item, "timelinepicker_backgroundColour");
            this.timelinePickerTintColour = ColourUtils.loadColour(item, "timelinepicker_tintColour");
            this.timelinePickerFontColour = ColourUtils.loadColour(item, "timelinepicker_font_colour");
            this.timelinePickerSelectedFontColour = ColourUtils.loadColour(item, "timelinepicker_selected_font_colour");

            String urlString = JSONUtils.string(item, "toolbar_logo_image", null);
            if (urlString != null) {
                // BitmapUtils picks one URL from the source set string; an empty result leaves the
                // logo null rather than resolving a blank path against baseUrl.
                String imageUrlString = BitmapUtils.sourceImageFromSourceSet(urlString).url;
                this.toolbarLogoImageUrl = !TextUtils.isEmpty(imageUrlString) ? URLUtils.URLWithString(imageUrlString, baseUrl) : null;
            } else {
                this.toolbarLogoImageUrl = null;
            }
        }

        // 65793 marks a colour not set by the feed; fall back to the app theme.
        public int getToolbarBackgroundColour() {
            return this.toolbarBackgroundColour == 65793
                    ? App.getTheme().getTimeline_toolbar_backgroundColour()
                    : this.toolbarBackgroundColour;
        }

        public int getToolbarTintColour() {
            return this.toolbarTintColour == 65793
                    ? App.getTheme().getTimeline_toolbar_tintColour()
                    : this.toolbarTintColour;
        }

        public int getTimelinePickerBackgroundColour() {
            return this.timelinePickerBackgroundColour == 65793
                    ? App.getTheme().getTimelinepicker_backgroundColour()
                    : this.timelinePickerBackgroundColour;
        }

        public int getTimelinepicker_tintColour() {
            return this.timelinePickerTintColour == 65793
                    ? App.getTheme().getTimelinepicker_tintColour()
                    : this.timelinePickerTintColour;
        }

        public int getTimelinepicker_font_colour() {
            return this.timelinePickerFontColour == 65793
                    ? App.getTheme().getTimelinepicker_font_colour()
                    : this.timelinePickerFontColour;
        }

        public int getTimelinepicker_selected_font_colour() {
            return this.timelinePickerSelectedFontColour == 65793
                    ? App.getTheme().getTimelinepicker_selected_font_colour()
                    : this.timelinePickerSelectedFontColour;
        }
    }

    /**
     * Reads every field from one timeline entry without validating it; the factory methods keep
     * the result only if isValid passes.
     */
    private FeedReference(URL baseURL, JSONObject entry) {
        this.identifier = JSONUtils.string(entry, "id", null);

        JSONObject productIdentifiers = entry.optJSONObject("productidentifiers");
        if (productIdentifiers != null) {
            Iterator<String> iter = productIdentifiers.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = productIdentifiers.optString(key);

                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    this.storeIdentifiers.put(key, value);
                }
            }
        }

        this.title = JSONUtils.string(entry, "title", null);
        this.url = URLUtils.URLWithString(JSONUtils.string(entry, "feed", null), baseURL);
        this.imageURL = URLUtils.URLWithString(JSONUtils.string(entry, "image", null), baseURL);
        this.isDraft = entry.optBoolean("draft");
        // A missing cost becomes Sample, which isPaid treats as unpaid.
        this.cost = entry.optString( "cost", "Sample");
        this.categories = Category.fromJSONArray(entry.optJSONArray("categories"));
        this.theme = new FeedTheme(entry.optJSONObject("theme"), baseURL);
        this.rawEntry = entry;
        JSONArray timelineGroups = entry.optJSONArray("timeline_groups");
        if (timelineGroups != null) {
            Set<String> timelineGroupSet = new HashSet<>();
            for (int i = 0; i < timelineGroups.length(); i++) {
                String group = timelineGroups.optString(i);
                // The side set gives quick duplicate checks while the list keeps first-seen order;
                // for example [news, sport, news] stores [news, sport].
                if (group != null && !timelineGroupSet.contains(group)) {
                    timelineGroupSet.add(group);
                    this.timelineGroups.add(group);
                }
            }
        }
        JSONArray timelineSets = entry.optJSONArray("timeline_sets");
        if (timelineSets != null) {
            for (int i = 0; i < timelineSets.length(); i++) {
                String timelineSet = timelineSets.optString(i);
                if (!TextUtils.isEmpty(timelineSet)) {
                    this.timelineSets.add(timelineSet);
                }
            }
        }

        JSONObject subscriptions = entry.optJSONObject( "subscriptions");
        if (subscriptions != null) {
            // Only the array named by the active store is read and other stores' lists are
            // ignored, so the result depends on which store is active at construction time.
            JSONArray subscriptionsJSONArray = subscriptions.optJSONArray(App.getAuth().activeStoreName());
            if (subscriptionsJSONArray != null) {
                this.subscriptions = new HashSet<>();
                for (int k = 0; k < subscriptionsJSONArray.length(); k++) {
                    String subscriptionString = subscriptionsJSONArray.optString(k);
                    if (!TextUtils.isEmpty(subscriptionString)) {
                        this.subscriptions.add(subscriptionString);
                    }
                }
            } else {
                this.subscriptions = null;
            }
        } else {
            this.subscriptions = null;
        }
    }

    public boolean hasSubscriptions() {
        // True when no restriction applies (null) or at least one subscription is listed; only an
        // array for the active store that yields no non-empty strings gives false.
        return subscriptions == null || subscriptions.size() > 0;

    }

    /**
     * Loads the map from the store, keeps pairs of exactly two elements whose timestamp parses as
     * a long and is under three days old, then writes the pruned map back.
     */
    private static void initViewedFeeds() {
        // Assigned before getViewedArrayString runs at the end, so that call sees a non-null map
        // and does not re-enter this method.
        viewedFeedIds = new HashMap<>();
        String jsonData = viewedTextStore.read();
        JSONArray viewedArray;
        if (!TextUtils.isEmpty(jsonData)) {
            viewedArray = JSONUtils.parseArray(jsonData);
        } else {
            viewedArray = new JSONArray();
        }

        for (int i = 0; i < viewedArray.length(); i++) {
            JSONArray feedTuple = JSONUtils.getJSONArray(viewedArray,  i);
            if (feedTuple.length() == 2) {
                String feedId = JSONUtils.string(feedTuple, 0);
                String timestampString = JSONUtils.string(feedTuple, 1);
                try {
                    long feedTime = Long.parseLong(timestampString);
                    long now = new Date().getTime();
                    final long threeDays = 86400000L * 3;
                    // Example: a feed viewed two days ago gives now - feedTime of 172800000, under
                    // the 259200000 limit, and is kept; one viewed four days ago is dropped.
                    if (now - feedTime < threeDays) {
                        // Keep only viewed states newer than three days, so the store gets cleared.
                        FeedReference.viewedFeedIds.put(feedId, timestampString);
                    }
                } catch (NumberFormatException e) {
                    // Invalid.
                }
            }
        }

        // Write the viewed feed array, to expire old items.
        viewedTextStore.write(getViewedArrayString());
    }

    /**
     * Stamps the feed with the current time, replacing any earlier stamp, and persists the whole
     * map at once so the three-day window restarts from this view.
     */
    public static void setFeedViewed(final String feedId) {
        if (viewedFeedIds == null) {
            initViewedFeeds();
        }

        viewedFeedIds.put(feedId, String.valueOf(new Date().getTime()));
        viewedTextStore.write(getViewedArrayString());
    }

    public static boolean hasViewedFeed(final String feedId) {
        if (viewedFeedIds == null) {
            initViewedFeeds();
        }

        // Pruning happens only when the map is first loaded, so a stamp that ages past three days
        // still counts until the map is loaded again in a new process.
        return viewedFeedIds.containsKey(feedId);
    }

    private static String getViewedArrayString() {
        if (viewedFeedIds == null) {
            // No viewed feeds yet.
            initViewedFeeds();
        }

        JSONArray viewedArray = new JSONArray();
        // Iteration follows HashMap order, so the order of pairs in the written array is
        // unspecified.
        for (String feedId : viewedFeedIds.keySet()) {
            JSONArray feedArray = new JSONArray();

            feedArray.put(feedId);
            feedArray.put(viewedFeedIds.get(feedId));

            viewedArray.put(feedArray);
        }

        return viewedArray.toString();
    }

    public static Set<String> getViewedFeedIds() {
        if (viewedFeedIds == null) {
            initViewedFeeds();
        }
        // Returns the map's live key view, so later setFeedViewed calls show up in it and removals
        // from it change the map.
        return viewedFeedIds.keySet();
    }

    /**
     * Builds one reference per object in the timelines array and drops those failing isValid; a
     * null argument or a missing array gives an empty list, never null.
     */
    public static ArrayList<FeedReference> feedsFromJSON(URL baseURL, JSONObject feedEntry) {
        ArrayList<FeedReference> result = new ArrayList<>();

        if (feedEntry != null) {
            JSONArray timelineArray = feedEntry.optJSONArray("timelines");
            if (timelineArray != null) {
                for (int i = 0; i < timelineArray.length(); i++) {
                    JSONObject feedEntryJSON = (JSONObject) timelineArray.opt(i);
                    if (feedEntryJSON != null) {
                        FeedReference feed = new FeedReference(baseURL, feedEntryJSON);
                        if (feed.isValid()) {
                            result.add(feed);
                        }
                    }
                }
            }
        }

        return result;
    }

    public static ArrayList<FeedReference> feedFromString(URL baseURL, String codedFeedString) {
        // The input is Base64 text holding a single JSON timeline entry, so the result has at most
        // one reference.
        byte[] decodedString = Base64.decode(codedFeedString, Base64.DEFAULT);
        JSONObject feedJSON = JSONUtils.parse(new String(decodedString, Charset.defaultCharset()));

        ArrayList<FeedReference> result = new ArrayList<>();

        if (feedJSON != null) {
            FeedReference feedRef = new FeedReference(baseURL, feedJSON);
            if (feedRef.isValid()) {
                result.add(feedRef);
            }

            // Called for any parsed object, valid or not; its return value is not used here.
            App.getTimelineByFeedRef(feedRef);
        }

        return result;
    }

    /**
     * Linear scan returning the first category whose scheme equals the argument, or null; scheme
     * must not be null since equals is called on it.
     */
    public Category categoryWithScheme( String scheme ) {
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            if (scheme.equals(category.scheme)) {
                return category;
            }
        }


        return null;
    }

    /**
     * A reference needs a non-empty id, a non-empty title and a resolved feed URL.
     */
    private boolean isValid() {
        return identifier != null && identifier.length() > 0 &&
                title != null && title.length() > 0 &&
                url != null;
    }

    public boolean isPaid() {
        // Case-insensitive, so paid, Paid and PAID all count.
        return cost.equalsIgnoreCase("paid");
    }

    public boolean isVisibleForAuthorisationState() {
        Category attrs = categoryWithScheme("http://schema.pugpig.com/attributes");
        // Both flags depend only on whether the key exists in the attributes category's fields,
        // whatever its value.
        boolean isPrivate = attrs != null && attrs.fields().containsKey("private");
        boolean isMarketing = attrs != null && attrs.fields().containsKey("marketing");
        boolean suppressFeed = false;

        // Marketing feeds are always hidden once the user is logged in.
        if (isPrivate && isPaid() && !App.getAuth().isAuthorisedForFeed(identifier)) {
            // A private feed is dropped only when it is also paid and the user lacks access to
            // this id; a private feed with cost Sample stays visible.
            App.getLog().i("Suppressing private feed " + identifier);
            suppressFeed = true;
        }

        // Checked independently of the private rule; either rule alone hides the feed.
        if (isMarketing && App.getAuth().isAuthorised()) {
            App.getLog().i("Suppressing marketing feed " + identifier);
            suppressFeed = true;
        }

        return !suppressFeed;
    }

    public boolean isHidden() {
        Category attrs = categoryWithScheme("http://schema.pugpig.com/attributes");
        // Only the presence of a hidden key matters, and it is separate from the authorisation
        // checks above.
        boolean isHidden = attrs != null && attrs.fields().containsKey("hidden");
        return isHidden;
    }

    /**
     * Every filter key must match (logical AND); for an array-valued entry field, one equal
     * element is enough. Example: {region: uk} matches region uk or [us, uk], but not [us]. An
     * empty filter matches every feed, and a null filter value rejects the feed.
     */
    public boolean matchesFilter(Map<String, String> matchesFilter) {
        for (String key : matchesFilter.keySet()) {
            boolean keyMatch = false;

            String value = matchesFilter.get(key);
            if (value == null) {
                return false;
            }

            // optJSONArray gives null for non-array values, which sends scalar fields to the
            // string comparison below.
            JSONArray filterEntries = rawEntry.optJSONArray(key);
            if (filterEntries != null) {
                // Filter may be an array.
                for (int i = 0; i < filterEntries.length(); i++) {
                    if (value.equals(filterEntries.optString(i))) {
                        keyMatch = true;
                        break;
                    }
                }
            } else if (value.equals(rawEntry.optString(key))) {
                keyMatch = true;
            }

            if (!keyMatch) {
                return false;
            }
        }

        return true;
    }

    /*
     * Return a list of feed IDs in the latest user ordering, if available.
     * - If no saved settings, return null (will use default ordering).
     * - if any problems with the settings, return null and reset the preferences.
     * */
    public static ArrayList<String> orderedFeedIdsFromSettings(String timelineName) {
        UserDefaults userDefaults = new UserDefaults();
        // Each key joins a resource prefix with the timeline name, so every timeline keeps its own
        // saved order.
        ArrayList<String> feedIds = userDefaults.stringsForKey(App.getContext().getString(R.string.preference_key_feeds_ids) + timelineName);
        ArrayList<String> feedsEnabled = null;

        // User has modified feed order.
        if (feedIds != null) {
            // This list runs parallel to the id list, with Y for a shown feed; any other string
            // hides that feed.
            feedsEnabled = userDefaults.stringsForKey(App.getContext().getString(R.string.preference_key_feeds_enabled) + timelineName);
            // Check the setting is still valid.
            if (feedsEnabled == null || feedIds.size() != feedsEnabled.size()) {
                // Clearing instead of returning routes this case to the reset below.
                feedIds.clear();
            } else {
                ArrayList<String> visibleFeedIds = new ArrayList<>();
                // Example: ids [a, b, c] with flags [Y, N, Y] give [a, c].
                for (int i = 0; i < feedsEnabled.size(); i++) {
                    if ("Y".equals(feedsEnabled.get(i))) {
                        visibleFeedIds.add(feedIds.get(i));
                    }
                }

                if (!visibleFeedIds.isEmpty()) {
                    feedIds = visibleFeedIds;
                } else {
                    App.getLog().w("list of ordered, enabled feeds unexpectedly empty");
                    feedIds.clear();
                }
            }
        }

        // An empty list here comes from a length mismatch, no enabled feeds or an empty stored
        // list; both keys are deleted so the next call finds no saved order and returns null.
        if (feedIds != null && feedIds.isEmpty()) {
            App.getLog().w("list of ordered feeds is invalid, resetting to default");
            String timelineGroup = App.getContext().getString(R.string.preference_key_feeds_ids) + timelineName;
            userDefaults.remove(timelineGroup);
            String timelineGroupEnabled = App.getContext().getString(R.string.preference_key_feeds_enabled) + timelineName;
            userDefaults.remove(timelineGroupEnabled);
            userDefaults.synchronize();
            feedIds = null;
        }

        return feedIds;
    }


    /**
     * Brings each timeline tab's saved order in line with the current catalogue, but only for
     * timelines where the user already has a saved order; the others are left to default ordering.
     */
    public static void refreshSettingsFeedOrder() {

        //Enumerate through timeline groups.
        FeedResult latestCatalogFeed = (FeedResult) App.getCatalogFeed().getState().getValue();

        // With no catalogue result yet there is nothing to merge against.
        if (latestCatalogFeed == null) {
            return;
        }

        List<BoltConfig.CustomTab> tabList = App.getConfig().tabs.stream().filter(customTab -> customTab.type == BoltConfig.TabType.timeline).collect(Collectors.toList());
        for (BoltConfig.CustomTab timelineTab : tabList) {

            String timelineName = timelineTab.name;
            // A failed filter folds to an empty list, which skips this timeline and leaves its
            // saved settings untouched.
            List<FeedReference> timelineFeeds = latestCatalogFeed
                    .filteredByAuthorisedFeedsForGroup(timelineName)
                    .fold(data -> data, error -> new ArrayList<FeedReference>());

            if (timelineFeeds.isEmpty()) {
                continue;
            }

            ArrayList<String> latestFeedIds = new ArrayList<>();
            for(FeedReference feedRef : timelineFeeds) {
                latestFeedIds.add(feedRef.identifier);
            }

            UserDefaults userDefaults = new UserDefaults();
            ArrayList<String> feedIds = userDefaults.stringsForKey(App.getContext().getString(R.string.preference_key_feeds_ids) + timelineName);
            // User has modified feed order.
            if (feedIds != null) {

                ArrayList<String> feedsEnabled = userDefaults.stringsForKey(App.getContext().getString(R.string.preference_key_feeds_enabled) + timelineName);

                // Check the setting is still valid, otherwise enable every feed.
                if (feedsEnabled == null || feedsEnabled.size() != feedIds.size()) {
                    // Rebuilding the flags as all Y keeps both lists the same length, which
                    // mergeOrderFeeds relies on for its parallel index edits.
                    feedsEnabled = new ArrayList<>();
                    for ( String feedId : feedIds) {
                        feedsEnabled.add("Y");
                    }
                }

                mergeOrderFeeds(feedIds, feedsEnabled, latestFeedIds);

                // After merging, a list with no Y flag would show no feeds at all, so the loop
                // below turns every flag back on.
                boolean feedEnabled = false;
                for (int i = 0; i<feedsEnabled.size(); i++) {
                    if (feedsEnabled.get(i).equals("Y")) {
                        feedEnabled = true;
                        break;
                    }
                }

                // If no feed is enabled, re-enable all of them.
                if (feedEnabled == false) {
                    for (int i = 0; i<feedsEnabled.size(); i++) {
                        feedsEnabled.set(i, "Y");
                    }
                }


                // Write the order pref.
                userDefaults.setObject(feedIds, App.getContext().getString(R.string.preference_key_feeds_ids) + timelineName);
                userDefaults.setObject(feedsEnabled, App.getContext().getString(R.string.preference_key_feeds_enabled) + timelineName);
                userDefaults.synchronize();
            }
        }
    }

    /**
     * Edits both lists in place, keeping them index-aligned: ids gone from the catalogue are
     * removed with their flags, then each new id is inserted enabled just after the id before it
     * in catalogue order. Example: saved [a, c] with latest [a, b, c] inserts b after a, giving
     * [a, b, c]; saved [c, a] gives [c, a, b] because a is last.
     */
    static private void mergeOrderFeeds(ArrayList<String> feedIds, ArrayList<String> feedsEnabled, ArrayList<String> latestFeedEntries) {
        // Remove unused feeds.
        for (int i = 0; i < feedIds.size();) {
            String feedId = feedIds.get(i);
            if (!latestFeedEntries.contains(feedId)) {
                feedIds.remove(i);
                feedsEnabled.remove(i);
            } else {
                // The index advances only when nothing was removed, since a removal shifts the
                // next element into position i.
                i++;
            }
        }

        // Add in any new feeds.
        for (int i = 0; i < latestFeedEntries.size(); i++) {
            String feedId = latestFeedEntries.get(i);
            if (!feedIds.contains(feedId)) {
                if (i == 0) {
                    // Add to start.
                    feedIds.add(0, feedId);
                    feedsEnabled.add(0, "Y");
                }  else {
                    // The catalogue list is walked in order, so its previous element is already in
                    // feedIds, either kept or just inserted, and indexOf finds it.
                    int index = feedIds.indexOf(latestFeedEntries.get(i - 1)) + 1;
                    // When the predecessor is the last element, appending gives the same position
                    // that an insert would.
                    if (index < feedsEnabled.size()) {
                        // Insert after previous index.
                        feedIds.add(index, feedId);
                        feedsEnabled.add(index, "Y");
                    } else {
                        feedIds.add(feedId);
                        feedsEnabled.add("Y");
                    }
                }
            }
        }

    }
    public FeedTheme getTheme() {
        return theme;
    }

}
