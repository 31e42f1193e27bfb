/*
 * Wraps one story's JSON in two views: jsonAugmentedStory is the envelope holding x-id, feedid and
 * base URLs, and jsonStory is the entry holding title, url, categories and the rest. init accepts
 * an object with a "story" key, one with an "entry" key, one whose "stories" array has exactly one
 * element, or a bare entry, and takes both views from whichever shape matches. Relative urls
 * resolve against the envelope's originalBaseURL, and the static annotate builds such an envelope
 * around a bare entry. retrieveStoryByUrl chains two downloads, the second to a lookup service,
 * and hands the caller a Story or null.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.ColourUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class Story {

  /**
   * Parses a "key:value;key:value" string from the header_style category into display text and two
   * colours.
   */
  public static class HeaderStyle {
    private final String display;
    private final int tintColour;
    private final int backgroundColour;

    private HeaderStyle(String string) {
      final JSONObject styles = new JSONObject();

      if (!TextUtils.isEmpty(string)) {
        // Example: "display:text(Hi);tintcolor:red" gives two declarations; each splits at ':' and
        // only the first two parts are kept, so a value containing ':' is cut short and a
        // declaration without ':' is dropped.
        final String[] declarations = string.split(";");
        for (String declaration : declarations) {
          final String[] styleComponents = declaration.split(":");
          if (styleComponents.length > 1) {
            JSONUtils.put(styles, styleComponents[0], styleComponents[1]);
          }
        }
      }

      // Example: "text(Hello)" gives "Hello" by dropping the five-character prefix and the closing
      // parenthesis; "text" or "bold" gives null.
      final String display = styles.optString("display").trim();
      // Logic only support text(hello) at the moment. Assume everything else is an error for now
      this.display = TextUtils.isEmpty(display) || !display.startsWith("text(") || !display.endsWith(")") ? null : display.substring(5, display.length() - 1);
      this.tintColour = ColourUtils.loadColour(styles, "tintcolor");
      this.backgroundColour = ColourUtils.loadColour(styles, "backgroundcolor");
    }

    public String getDisplay() {
      return display;
    }

    // 65793 marks a colour that was not set, so the theme's colour is used instead
    public int getTintColour() {
      return tintColour == 65793 ? App.getTheme().getContent_toolbar_tintColour() : tintColour;
    }

    public int getBackgroundColour() {
      return backgroundColour == 65793 ? App.getTheme().getContent_toolbar_backgroundColour() : backgroundColour;
    }
  }

  public JSONObject jsonAugmentedStory;
  public JSONObject jsonStory;
  /**
   * Stays null unless the source JSON has an "index" other than -1.
   */
  public Integer indexInTimeline;
  private HeaderStyle headerStyle;

  public Story(String json) {
    JSONObject storyJO = JSONUtils.parse(json);
    init(storyJO);
  }

  public Story(JSONObject jsonStory) {
     init(jsonStory);
  }

  private void init(JSONObject jsonStory) {
    // First shape: the object under "story" is the envelope, and its "entry" is the entry.
    jsonAugmentedStory = jsonStory.optJSONObject("story");
    if (jsonAugmentedStory != null) {
      this.jsonStory = jsonAugmentedStory.optJSONObject("entry");
    } else {
      // Second shape: an envelope with "entry" at the top; if there is no entry either, the
      // envelope becomes an empty object for now.
      this.jsonStory = jsonStory.optJSONObject("entry");
      jsonAugmentedStory = (this.jsonStory != null) ? jsonStory : new JSONObject();
    }

    // Third shape, tried only when no entry was found: a "stories" array with exactly one element.
    if (this.jsonStory == null) {
      JSONArray stories = jsonStory.optJSONArray("stories");
      if (stories != null) {
        // A stories array holding a single story is treated as that story.
        if (stories.length() == 1) {
          this.jsonStory = (JSONObject) stories.opt(0);
          // Here the single element serves as both envelope and entry.
          jsonAugmentedStory = (this.jsonStory != null) ? this.jsonStory : new JSONObject();
        }
      }
    }

    // Last shape: the whole object is the entry, and the envelope stays as set above.
    if (this.jsonStory == null)
      this.jsonStory = jsonStory;

    // Read from the object passed in, not from either view.
    int index = jsonStory.optInt("index", -1);
    if (index != -1) {
      indexInTimeline = index;
    }

    // Decode the header style
    String headerStyle = null;
    // The first category with the header_style scheme wins; with none, HeaderStyle gets null and
    // its display is null.
    for (Category category : getCategories()) {
      if (category.scheme.equals("http://schema.pugpig.com/header_style")) {
        headerStyle = category.term;
        break;
      }
    }

    this.headerStyle = new HeaderStyle(headerStyle);
  }

  /**
   * x-id, feedid and originalBaseURL come from the envelope; every other getter reads the entry.
   */
  public String getXId() {
    return JSONUtils.string(jsonAugmentedStory, "x-id");
  }

  public String getFeedId() {
    return JSONUtils.string(jsonAugmentedStory, "feedid");
  }

  private String getOriginalBaseUrl() {
    return JSONUtils.string(jsonAugmentedStory, "originalBaseURL");
  }

  public String getId() {
    return JSONUtils.string(jsonStory, "id");
  }

  public String getTitle() {
    return JSONUtils.string(jsonStory, "title");
  }

  public String getType() {
    return JSONUtils.string(jsonStory, "type");
  }

  public String getSection() {
    return JSONUtils.string(jsonStory, "section");
  }

  public String getAuthor() {
    return JSONUtils.string(jsonStory, "author");
  }

  public String getLayout() {
    return JSONUtils.string(jsonStory, "layout");
  }


  public String getOriginId() {
    return JSONUtils.string(jsonStory, "originid");
  }

  public String getLocation() {
    return JSONUtils.string(jsonStory, "location");
  }

  public String getDescription() {
    return JSONUtils.string(jsonStory, "description");
  }

  public String getSource() {
    return JSONUtils.string(jsonStory, "source");
  }

  public String getThumbnailUrl() {
    final String url = JSONUtils.string(jsonStory, "thumbnailurl");
    // A missing or empty thumbnail gives "" rather than the base url; otherwise a relative path
    // resolves against originalBaseURL.
    return TextUtils.isEmpty(url) ? "" : URLUtils.URLWithString(url, URLUtils.URLWithString(getOriginalBaseUrl())).toString();
  }

  public String getAlternateThumbnailUrl() {
    final String url = JSONUtils.string(jsonStory, "alt_thumbnail_url");
    return TextUtils.isEmpty(url) ? "" : URLUtils.URLWithString(url, URLUtils.URLWithString(getOriginalBaseUrl())).toString();
  }

  public String getAdUnitId() {
    for (Category category : getCategories()) {
      if (category.scheme.equals("http://schema.pugpig.com/dfpadunitid")) {
        return category.term;
      }
    }

    return null;
  }

  public HeaderStyle getHeaderStyle() {
    return headerStyle;
  }

  public List<Category> getCategories() {
    return Category.fromJSONArray(jsonStory.optJSONArray("categories"));
  }


  public String getUrl() {
    return JSONUtils.string(jsonStory, "url");
  }

  public String getAbsoluteUrl() {
    // Unlike the other url getters, there is no empty check here, so an empty url is passed to
    // URLWithString as well.
    return URLUtils.URLWithString(getUrl(), URLUtils.URLWithString(getOriginalBaseUrl())).toString();
  }

  public String getAlternateUrl() {
    final String url = JSONUtils.string(jsonStory, "alt_url");
    return TextUtils.isEmpty(url) ? "" : URLUtils.URLWithString(url, URLUtils.URLWithString(getOriginalBaseUrl())).toString();
  }

  public String getPdfUrl() {
    final String url = JSONUtils.string(jsonStory, "pdf_url");
    // Resolves the same way as the other url getters, through resolveRelativeUrl.
    return TextUtils.isEmpty(url) ? "" : resolveRelativeUrl(url);
  }

  public JSONArray pdfHotspots() {
    JSONArray hotspots = jsonStory.optJSONArray("pdf_hotspots");
    // A fresh empty array stands in for a missing key, so callers can loop without a null check.
    return hotspots == null ? new JSONArray() : hotspots;
  }

  public String resolveRelativeUrl(String url) {
    return URLUtils.URLWithString(url, URLUtils.URLWithString(getOriginalBaseUrl())).toString();
  }

  public String getShareUrl() {
    return JSONUtils.string(jsonStory, "shareurl");
  }

  private ArrayList<Story> getCatchUp() {
    ArrayList<Story> result = new ArrayList<>();

    JSONArray catchupJA = jsonStory.optJSONArray("catchup");
    if (catchupJA != null) {
      for (int ii = 0; ii < catchupJA.length(); ii++) {
        Story story = new Story(catchupJA.optJSONObject(ii));
        result.add(story);
      }
    }

    return result;
  }


  boolean isAllDay() {
    // optBoolean gives false when the key is missing.
    return jsonStory.optBoolean("allday");
  }

  long getStartDate() {
    return parseDate(JSONUtils.string(jsonStory, "startdate"));
  }

  long getEndDate() {
    return parseDate(JSONUtils.string(jsonStory, "enddate"));
  }

  public JSONObject getAugmentedStoryJsonObject() {
    return jsonAugmentedStory;
  }

  public boolean isProtected() {
    return jsonStory.optBoolean("paywall_locked");
  }

  public boolean isLocked() {
    // Auth being disabled counts as authorised, so a story is locked only when it is
    // paywall_locked, auth is enabled and its feed is not authorised.
    boolean isUserAuthorised = !App.getAuth().isEnabled() || App.getAuth().isAuthorisedForFeed(getFeedId());
    return isProtected() && !isUserAuthorised;
  }


  public String getPartition() {
    return JSONUtils.string(jsonStory, "partition");
  }

  public boolean isShareable() {
    return !TextUtils.isEmpty(getShareUrl());
  }

  public boolean isCalendarEvent() {
    // parseDate returns 0 for missing or unparseable dates, which fails this check.
    return !TextUtils.isEmpty(getTitle()) && getStartDate() > 0 && getEndDate() > 0;
  }

  public List<String> getPrefetchURLs() {
    final Set<String> urls = new HashSet<>();
    final List<String> prefetchURLs = new ArrayList<>();
    JSONArray prefetch = jsonStory.optJSONArray("prefetch");
    if (prefetch != null) {
      for (int idx = 0; idx < prefetch.length(); idx++) {
        final String prefetchURL = JSONUtils.string(prefetch, idx);
        // The set drops repeats while the list keeps first-seen order; e.g. [a, "", b, a] gives
        // [a, b].
        if (!TextUtils.isEmpty(prefetchURL) && urls.add(prefetchURL)) {
          prefetchURLs.add(prefetchURL);
        }
      }
    }
    return prefetchURLs;
  }

  @Override
  public String toString() {
    return jsonAugmentedStory.toString();
  }


  /**
   * Returns epoch milliseconds, or 0 for null, empty or unparseable input after logging a warning;
   * text without an offset or zone cannot form a ZonedDateTime and also gives 0.
   */
  private long parseDate(String iso8601) {
    long dateTime = 0;
    if (iso8601 != null && !iso8601.isEmpty()) {
      try {
        ZonedDateTime zonedDateTime = ZonedDateTime.parse(iso8601, DateTimeFormatter.ISO_DATE_TIME);
        dateTime = zonedDateTime.toInstant().toEpochMilli();
      } catch (Exception ex) {
        App.getLog().w("Invalid date format: %s %s", ex.getLocalizedMessage(), iso8601);
      }
    }
    return dateTime;
  }

  /**
   * x-id order of preference: explicit "x-id", then "url", then "id"; e.g. {id:"7", url:"/a"} gets
   * x-id "/a".
   */
  public static JSONObject annotate(final JSONObject baseObject, String feedId, String originalBaseURL) {
    if (baseObject == null)
      return null;

    String xId = baseObject.optString("id");
    String urlAttr = baseObject.optString("url");
    String explicitXId = baseObject.optString("x-id");
    if (!TextUtils.isEmpty(explicitXId)) {
      // x-id is set, use it
      xId = explicitXId;
    } else if (!TextUtils.isEmpty(urlAttr)) {
      // If no x-id use url
      xId = urlAttr;
    }


    JSONObject entry = baseObject.optJSONObject("entry");
    JSONObject annotated = new JSONObject();
    JSONUtils.put(annotated, "x-id", xId);
    // An existing "entry" is reused; otherwise baseObject itself becomes the entry.
    JSONUtils.put(annotated, "entry", entry == null ? baseObject : entry);
    JSONUtils.put(annotated, "feedid", TextUtils.isEmpty(feedId) ? baseObject.optString("feedid") : feedId);
    JSONUtils.put(annotated, "originalBaseURL", !TextUtils.isEmpty(originalBaseURL) ? originalBaseURL : baseObject.optString("originalBaseURL"));
    // A given originalBaseURL also sets baseURL through the rewriter; otherwise both values are
    // copied from baseObject, so either may be empty.
    JSONUtils.put(annotated, "baseURL", !TextUtils.isEmpty(originalBaseURL) ? App.getURLWriter().noxyURL(originalBaseURL) : baseObject.optString("baseURL"));
    return annotated;
  }

  /**
   * Replaces the envelope with one built around the current entry; retrieveStoryByUrl uses it with
   * the lookup url as the base.
   */
  private void annotate(String feedId, String originalBaseURL) {
    if (jsonStory != null) {
      jsonAugmentedStory = annotate(jsonStory, feedId, originalBaseURL);
    }
  }

  /**
   * Every failure path the code handles hands then a null; a Story reaches it only after both
   * downloads succeed and the parsed story has a url.
   */
  public static void retrieveStoryByUrl(String storyURL, IRunnableWith<Story> then) {
    App.getDownloader().download(storyURL, (storyResponse, storyResponseException) -> {
      boolean success = false;
      if (storyResponse != null) {
        if (storyResponse.isSuccessful()) {
          // Only these two headers of the first response are used; its body is never read.
          String feedId = storyResponse.header("x-pugpig-edition");
          String storyId = storyResponse.header("x-pugpig-page");
          if (!TextUtils.isEmpty(feedId) && !TextUtils.isEmpty(storyId)) {
            String url = App.getSearchUrl(feedId, storyId);
            // Fetch the story from the story Lookup service
            App.getDownloader().download(url, (response, exception) -> {
              String errReason = "";
              boolean success2 = false;
              if (response != null) {
                if (response.isSuccessful()) {
                  final ResponseBody body = response.body();
                  if (body != null) {
                    try {
                      String responseBody = body.string();
                      if (!TextUtils.isEmpty(responseBody)) {
                        Story story = new Story(responseBody);
                        // The lookup url becomes originalBaseURL, so the story's relative urls
                        // resolve against it.
                        story.annotate(feedId, url);
                        if (!TextUtils.isEmpty(story.getUrl())) {
                          then.run(story);
                          success2 = true;
                        } else {
                          errReason = " url is empty,";
                        }
                      } else {
                        errReason = " empty body,";
                      }
                    } catch (IOException e) {
                      errReason = " failed to lookup,";
                    }
                  } else {
                    errReason = " no body in response,";
                  }
                } else {
                  errReason = " response not successful with status code (" + response.code() + ")";
                }
                // Closed whether the status was successful or not, and only after the body has
                // been read.
                response.close();
              } else {
                errReason = " null response for story,";
              }

              if (!success2) {
                then.run(null);
                App.getLog().d("Story Lookup service:" + errReason + " for story " + storyId + " in feed " + feedId);
              } else {
                App.getLog().d("Story Lookup service: successful for story " + storyId + " in feed " + feedId);
              }
            });
            // Marks the outer step as handed off; the inner callback reports its own outcome, so
            // the outer one must not also call then.
            success = true;
          }
        }
        // The first response is closed on every path where one arrived.
        storyResponse.close();
      }
      if (!success) {
        then.run(null);
        App.getLog().d("Story Lookup service: Story response is null");
      }
    });
  }
}
