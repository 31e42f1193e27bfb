/*
 * Keeps the user's saved stories as a JSON array under the "saved" key of the inherited cache,
 * read from the text store when the object is built and handed to the inherited save() after each
 * change. add puts a copy of a story's augmented JSON at the front and remove drops it, both
 * matching entries by "x-id". Each change then broadcasts SavedTimelineUpdated and reports to
 * analytics. All readers go through getSavedStories, which installs an empty array when the key
 * holds none, so they never get null.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedTimeline extends Timeline {

  public SavedTimeline(TextStore store, URLRewriter urlRewriter) {
    super(store, urlRewriter);
    // Loading right after super fills the cache, so the readers below see the stored stories as
    // soon as the object exists.
    load(store.read());
  }

  @Override
  public int load(String json) {
    JSONObject root = JSONUtils.parse(json);
    // Base URLs are rewritten before the array is cached; if "saved" is absent, refreshBaseUrls
    // passes null through and getSavedStories later installs an empty array.
    JSONUtils.put(cache, "saved", refreshBaseUrls(root.optJSONArray("saved")));
    // Always returns 0, whatever the JSON held.
    return 0;
  }

  @Override
  public int length() {
    return getSavedStories().length();
  }

  @Override
  protected JSONArray getStories(JSONObject root) {
    return getSavedStories();
  }

  @Override
  public String getTitle() {
    return "Saved";
  }

  @Override
  public List<Story> getArticles() {
    List<Story> list = new ArrayList<>();
    JSONArray entries = getSavedStories();

    for (int index = 0; index < entries.length(); index++) {
      JSONObject entry = entries.optJSONObject(index);
      final Story story = new Story(entry);

      // Entries without a url are left out here, unlike getStories, which keeps every entry.
      if (!TextUtils.isEmpty(story.getUrl())) {
        list.add(story);
      }
    }

    return list;
  }

  public void add(Story story) {
    JSONObject augmentedStoryJO = story.getAugmentedStoryJsonObject();
    if (augmentedStoryJO == null)
      return;

    // A missing "x-id" is matched as the empty string, so two stories that both lack one count as
    // the same story.
    final String storyXId = augmentedStoryJO.optString("x-id", "");
    JSONArray savedStories = getSavedStories();
    // Already saved: nothing is stored, broadcast or tracked.
    if (getSavedStoryIndex(savedStories, storyXId) >= 0)
      return;

    synchronized (this) {
      // Round-tripping through a string stores a separate copy, so later edits to the story's own
      // JSON don't reach the saved entry; index 0 puts the newest save first.
      JSONUtils.insert(savedStories, JSONUtils.parse(augmentedStoryJO.toString()), 0);
      save();
      String feedId = story.getFeedId();
      // Falls back to this timeline's id, "x-pugpigbolt-saved", when the story carries no feed id.
      if (TextUtils.isEmpty(feedId))
        feedId = getFeedId();
      onChange();
      App.getAnalytics().trackSave(feedId, story, story.indexInTimeline);
    }
  }

  public void remove(Story story) {
    JSONObject augmentedStoryJO = story.getAugmentedStoryJsonObject();
    if (augmentedStoryJO == null)
      return;

    final String storyXId = augmentedStoryJO.optString("x-id", "");
    JSONArray savedStories = getSavedStories();
    // The position found here is also what analytics later receives as the story's index.
    final int index = getSavedStoryIndex(savedStories, storyXId);
    if (index < 0)
      return;

    synchronized (this) {
      savedStories.remove(index);
      save();
      String feedId = story.getFeedId();
      if (TextUtils.isEmpty(feedId))
        feedId = getFeedId();
      onChange();
      App.getAnalytics().trackUnsave(feedId, story, index);
    }
  }

  public boolean isSaved(String storyXId) {
    return getSavedStoryIndex(getSavedStories(), storyXId) >= 0;
  }

  private void onChange() {
    // While App is not ready the list still changes, but no broadcast is sent.
    if (App.isReady()) AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.SavedTimelineUpdated, null);
  }

  private JSONArray getSavedStories() {
    JSONArray tsTimes = cache.optJSONArray("saved");
    if (tsTimes == null) {
      tsTimes = new JSONArray();
      JSONUtils.put(cache, "saved", tsTimes);
    }
    return tsTimes;
  }

  public List<Story> getStories() {
    final List<Story> stories = new ArrayList<>();
    JSONArray savedStories = getSavedStories();
    for (int index = 0; index < savedStories.length(); index++) {
      JSONObject entry = savedStories.optJSONObject(index);
      stories.add(new Story(entry));
    }
    return stories;
  }

  @Override
  public String getFeedId() {
    return "x-pugpigbolt-saved";
  }

  private int getSavedStoryIndex(JSONArray savedStories, String storyXId) {
    // A null id never matches; an empty id matches entries whose x-id is missing or empty.
    if (storyXId != null) {
      for (int idx = 0; idx < savedStories.length(); idx++) {
        JSONObject entry = savedStories.optJSONObject(idx);
        if (entry != null) {
          if (entry.optString("x-id", "").equals(storyXId))
            return idx;
        }
      }
    }
    return -1;
  }

  private JSONArray refreshBaseUrls(JSONArray stories) {
    if (stories != null) {
      for (int idx = 0; idx < stories.length(); idx++) {
        JSONObject entry = (JSONObject) stories.opt(idx);
        if (entry != null) {
          String originalBaseUrl = entry.optString("originalBaseURL");
          // Entries without originalBaseURL keep the baseURL they were saved with.
          if (!TextUtils.isEmpty(originalBaseUrl)) {
            // Update the (potentially stale) baseUrl with one based on the latest urlRewriter logic.
            JSONUtils.put(entry, "baseURL", urlRewriter.noxyURL(originalBaseUrl));
          }
        }
      }
    }
    return stories;
  }
}
