/*
 * Acts as the object page script calls to read native state and trigger native actions, and builds
 * the pugpigUpdate(...) calls that native code runs to push data back into the page. Most methods
 * take a JSON string and read its fields with opt getters, so absent keys become empty strings or
 * defaults. The getters answer with JSON text, and use an empty string when there is nothing to
 * report; the localizable methods return a quoted JSON string literal. All state comes from the
 * static App accessors, and the class holds only its tag constants. WebViewHelper.configureWebView
 * registers an instance under the name pugpigBridgeService.
 */
package com.altero.pugpigbolt.ui.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.altero.pugpig.util.DateUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedTimeline;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ImageGalleryActivity;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.Optional;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pugpigBridgeService is a javascript API that is used to send data to
 * javascript and to give javascript access to native business logic.
 */

@SuppressWarnings("unused")
public class PugpigBridgeService {
    /**
     * Tag names passed as the first argument of getUpdateScriptFor, naming which data set
     * pugpigUpdate receives.
     */
    public static final String SCRIPT_STORIES_SAVED = "savedStories";
    public static final String SCRIPT_STORIES_READ = "readStories";
    public static final String SCRIPT_AUTHORISATION_STATUS = "authorisationStatus";
    public static final String SCRIPT_ISSUE_AUTHORISATION_STATUS = "issueAuthorisationStatus";

    /**
     * Appends each param verbatim after the quoted tag, so params must already be valid JavaScript
     * literals and the tag must not contain a single quote. Example: tag readStories with params
     * [1,2] and true gives pugpigUpdate('readStories', [1,2], true), and with no params it gives
     * pugpigUpdate('readStories').
     */
    public static String getUpdateScriptFor(String scriptTag, String...params) {
        StringBuilder builder = new StringBuilder(String.format("pugpigUpdate('%s'", scriptTag));
        for (String param : params) {
            builder.append(", ");
            builder.append(param);
        }
        builder.append(")");
        return builder.toString();
    }

    @JavascriptInterface
    public String authorisationStatus(){
        JSONObject object = new JSONObject();
        // The state is active or inactive depending on hasAccess; the subscription message is
        // added as is, and userInfo only when the auth layer returns a map.
        JSONUtils.put(object, "state", App.getAuth().hasAccess() ? "active" : "inactive");
        JSONUtils.put(object, "message", App.getAuth().subscriptionMessage());
        Map<String, String> userInfo = App.getAuth().userInfo();
        if(userInfo != null){
            JSONUtils.put(object, "userInfo", new JSONObject(userInfo));
        }
        return object.toString();
    }

    @JavascriptInterface
    public String issueAuthorisationStatus(String bundled_feed_object_ids){
        JSONArray array = JSONUtils.parseArray(bundled_feed_object_ids);
        JSONObject object = new JSONObject();
        for(int i=0;i<array.length();i++){
            String id = array.optString(i);
            try{
                object.put(id, App.getAuth().isAuthorisedForFeed(id));
            }catch (JSONException ignored){}
        }
        return object.toString();
    }

    @JavascriptInterface
    public String userInfo(){
        Map<String, String> userInfo = App.getAuth().userInfo();
        if(userInfo != null){
            return new JSONObject(userInfo).toString();
        }
        // With no user info the result is an empty string rather than an empty JSON object, so
        // callers must handle both forms.
        return "";
    }

    @JavascriptInterface
    public String baseUrl(){
        return null;
    }

    @JavascriptInterface
    public void playAudio(String url) {
    }

    /**
     * Does nothing here; the instance that WebViewHelper.configureWebView registers overrides it
     * to open the audio player for its activity.
     */
    @JavascriptInterface
    public void openAudioPlayer() {
    }

    @JavascriptInterface
    public void openImageGallery(String urls){
        // Opens the gallery only while an activity is in the foreground; the urls string is passed
        // on unparsed.
        if (App.foregroundActivity() != null) {
            ImageGalleryActivity.start(App.foregroundActivity(), urls, null);
        }
    }

    @JavascriptInterface
    public void trackAnalyticsEvent(String args_json) {
        App.getAnalytics().trackSendJSONAnalyticsEvent(args_json, null);
    }

    @JavascriptInterface
    public void logInfo(String s) {
        // Null or empty messages are dropped.
        if (!TextUtils.isEmpty(s)) {
            App.getLog().i(s);
        }
    }

    @JavascriptInterface
    public String localizableString(String args) {
        String value = "";
        try {
            JSONObject root = JSONUtils.parse(args);
            String stringId = root.optString("stringId");
            ArrayList<String> params = JSONUtils.getStringArrayList(root.optJSONArray("params"));
            value = StringUtils.getNamedLocalisableString(stringId, params.toArray());
        } catch (IllegalFormatException ignored) {
        }
        return JSONObject.quote(value);
    }

    @JavascriptInterface
    public String localizableQuantityString(String args) {
        String value = "";
        try {
            JSONObject root = JSONUtils.parse(args);
            String stringId = root.optString("stringId");
            int quantity = Integer.parseInt(root.optString("quantity"));
            ArrayList<String> params = JSONUtils.getStringArrayList(root.optJSONArray("params"));
            value = StringUtils.getNamedLocalisableQuantityString(stringId, quantity, params.toArray());
        } catch (NumberFormatException | IllegalFormatException ignored) {
        }
        return JSONObject.quote(value);
    }

    @JavascriptInterface
    public String localizableRelativeTimeString(String args) {
        String value = "";
        try {
            JSONObject root = JSONUtils.parse(args);
            String stringId = root.optString("stringId");
            Date date = DateUtils.parseISO8601DateTime(root.optString("datetime"));
            ArrayList<String> params = JSONUtils.getStringArrayList(root.optJSONArray("params"));
            String timestamp = DateUtils.relativeTimeString(date);
            // The relative time becomes the first format argument, ahead of the caller's params.
            // For example, params ["Ann"] become [relative time, "Ann"], so the string's first
            // placeholder must take the timestamp.
            params.add(0, timestamp);
            value = StringUtils.getNamedLocalisableString(stringId, params.toArray());
        } catch (IllegalFormatException ignored) {
        }
        return JSONObject.quote(value);
    }

    @JavascriptInterface
    public String localizableStringWithPriceSubstitutions(String args) {
        String value = "";
        // Prices are substituted only when auth exists, the store is enabled and it has active
        // store subscriptions; in every other case the answer is the quoted empty string.
        if (App.getAuth() != null && App.getAuth().isStoreEnabled() && App.getAuth().hasActiveStoreSubscriptions()) {
            try {
                JSONObject root = JSONUtils.parse(args);
                String stringId = root.optString("stringId");
                value = StringUtils.getNamedLocalisableStringWithSubstitutions(stringId, App.getAuth().productPricingSubstitutions());
            } catch (IllegalFormatException ignored) {
            }
        }

        return JSONObject.quote(value);
    }

    /**
     * Reads editionId, autoDownload (default true), skipTimeline (default false) and partition; an
     * empty editionId does nothing. With skipTimeline set it opens ContentActivity directly, and
     * otherwise it routes a deep link for the edition.
     */
    @JavascriptInterface
    public void openEdition(String args_json) {
        JSONObject edition_args = JSONUtils.parse(args_json);
        String feedId = edition_args.optString("editionId");
        boolean auto_download = edition_args.optBoolean("autoDownload", true);
        boolean skip_timeline = edition_args.optBoolean("skipTimeline", false);
        String targetPartition = edition_args.optString("partition");
        if (!TextUtils.isEmpty(feedId)) {
            // With no foreground activity the application context is used. Starting an activity
            // from that context needs FLAG_ACTIVITY_NEW_TASK, which is added below.
            boolean in_app = App.foregroundActivity() != null;
            Context context = in_app ? App.foregroundActivity() : App.getContext();
            if(context != null) {

                // The download starts only while the app is in the foreground.
                if (auto_download && in_app) {
                    App.getEditionLibrary().download(feedId);
                }
                if (skip_timeline) {
                    boolean foundTargetStory = false;
                    Intent it = new Intent(context, ContentActivity.class);
                    if (!in_app) {
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    it.putExtra("SOURCE_SCREEN", "/Timeline");
                    it.putExtra("FEED_ID", feedId);

                    // When a partition is given and a timeline is found, the activity is started
                    // later, from the download callback, instead of here.
                    if(!TextUtils.isEmpty(targetPartition)) {

                        FeedTimeline feedTimeline = App.getTimelineByFeedIdSynchronously(feedId);
                        if(feedTimeline != null) {
                            feedTimeline.downloadContent(new Timeout(2L), (ret)->{

                                // Picks the first story that has a URL and is in the target
                                // partition, else the first story with any URL. If neither exists,
                                // the activity opens without a JSON extra.
                                Collection<Story> stories = feedTimeline.getArticles();
                                Optional<Story> targetStory = stories.stream()
                                        .filter((s) -> !TextUtils.isEmpty(s.getUrl()) &&
                                                targetPartition.equals(s.getPartition()))
                                        .findFirst();
                                if(!targetStory.isPresent()) {
                                    targetStory = stories.stream()
                                            .filter((s) -> !TextUtils.isEmpty(s.getUrl()))
                                            .findFirst();
                                }
                                if (targetStory.isPresent()) {
                                    it.putExtra("JSON", targetStory.get().jsonAugmentedStory.toString());
                                }

                                context.startActivity(it);
                            });
                            // Hands the launch to the callback, so the check below does not start
                            // the activity a second time.
                            foundTargetStory = true;

                        }
                    }

                    // Reached when no partition was given or no timeline was found; the activity
                    // opens at once with only the feed id and source screen.
                    if(!foundTargetStory) {
                        context.startActivity(it);
                    }

                } else {
                    Uri uri = Uri.parse("https://" + App.getLiveDomain() + "/d/id-" + feedId);
                    App.handleDeepLink(context, uri, !in_app);
                }
            }
        }
    }

    @JavascriptInterface
    public void cancelEditionDownload(String args_json) {
        JSONObject edition_args = JSONUtils.parse(args_json);
        String feedId = edition_args.optString("editionId");
        if (!TextUtils.isEmpty(feedId)) {
            App.getEditionLibrary().cancelDownload(feedId);
        }
    }

    @JavascriptInterface
    public String timeline(String args_json){
        JSONObject if_args = JSONUtils.parse(args_json);
        String feedId = if_args.optString("editionId");
        if (!TextUtils.isEmpty(feedId)) {
            FeedReference feed = App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
            if(feed != null){
                try {
                    JSONObject object = new JSONObject();
                    object.put("ref", feed.rawEntry);
                    Pair<Boolean, Double> downloadStatus = App.getEditionLibrary().progress(feedId);
                    object.put("progress", downloadStatus.getSecond());
                    object.put("state", downloadStatus.getFirst() ? "downloading" : "idle");
                    return object.toString();
                } catch (JSONException ignored) {
                }
            }
        }
        return "";
    }
}
