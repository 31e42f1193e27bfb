/*
 * Turns an audio payload from a story into actions on the shared audio player. handleAudioPlayload
 * reads the payload's "action". An empty action or "openActions" shows a bottom sheet of choices.
 * The three queue actions pass a list built by initAudioItems to AudioPlayerService.addTracks and
 * then report each item to analytics. Both paths build their items through initAudioItems, so
 * payload keys map to AudioItem metadata the same way.
 */
package com.altero.pugpigbolt.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.analytics.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

public class AudioUtil
{
    static public void handleAudioPlayload(FragmentActivity context, Story story, JSONObject payload)
    {
        final String action = payload.optString("action");

        // optString yields "" for a missing key, so a payload without "action" also opens the
        // actions sheet, which builds its own item list.
        if(TextUtils.isEmpty(action) || action.equals("openActions")) {
            showAudioActionBottomSheet(context, payload, story);
            return;
        }

        final ArrayList<AudioItem> audioItems = initAudioItems(payload, story);

        // The three actions differ only in the two flags passed to addTracks; any other action
        // string adds nothing to the player.
        switch (action) {
            case "playNow":
                AudioPlayerService.addTracks(context, audioItems, true, true);
                break;
            case "playNext":
                AudioPlayerService.addTracks(context, audioItems, true, false);
                break;
            case "addToQueue":
                AudioPlayerService.addTracks(context, audioItems, false, false);
                break;
        }

        // Runs after the switch whatever the action was; a payload without "url" produces an empty
        // list, so nothing is tracked.
        for (AudioItem item : audioItems) {
            App.getAnalytics().trackAudioAddToQueue(item);
        }
    }

    @SuppressWarnings("unused")
    static public void openAudioPlayer(final Context context)
    {
        PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(context);
    }

    private static void showAudioActionBottomSheet(final FragmentActivity activity, final JSONObject jsonPayload, Story story)
    {
        ArrayList<AudioItem> audioItems = initAudioItems(jsonPayload, story);
        AudioActionsBottomSheet audioActionsBottomSheet = new AudioActionsBottomSheet(audioItems);
        audioActionsBottomSheet.show(activity.getSupportFragmentManager(), "");
    }

    @NonNull
    private static ArrayList<AudioItem> initAudioItems(JSONObject jsonPayload, Story story) {
        final String url = jsonPayload.optString("url");
        if(TextUtils.isEmpty(url)) {
            return new ArrayList<>();
        }

        JSONObject json = new JSONObject();
        Iterator<String> keys = jsonPayload.keys();
        while(keys.hasNext()) {
            final String key = keys.next();
            // Keys are copied as strings by default. "image" becomes "image_uri" from its nested
            // url, "url_source" is resolved against the story, and the four keys in the skip group
            // never reach the metadata.
            switch (key) {
                case "image":
                    JSONObject image = jsonPayload.optJSONObject(key);
                    String imageUrl = image!=null ? image.optString("url") : null;
                    if(imageUrl!=null) JSONUtils.put(json, "image_uri", imageUrl);
                    break;
                case "url":
                case "story":
                case "action":
                case "index":
                    break;
                case "url_source":
                    // Without a story there is no base to resolve a relative url against, so
                    // "url_source" is dropped.
                    if(story != null) {
                        final String urlSource = jsonPayload.optString(key);
                        if(!TextUtils.isEmpty(urlSource)) {
                            String resolvedUrl = story.resolveRelativeUrl(urlSource);
                            JSONUtils.put(json, "url_source", resolvedUrl);
                        }
                    }
                    break;
                default:
                    JSONUtils.put(json, key, jsonPayload.optString(key));
            }
        }

        // Set after the loop so it overwrites any "title" copied by the default case; a missing
        // "name" gives an empty title.
        JSONUtils.put(json, "title", jsonPayload.optString("name")); //This should take the priority over provided title
        // The edition-name analytics dimension holds the story's feed id, or an empty string when
        // there is no story.
        JSONUtils.put(json, Analytics.Dimension.pugpigEditionName.name(), story != null ? story.getFeedId() : "");

        return new ArrayList<>(Collections.singleton(new AudioItem(Uri.parse(url), json)));
    }

}
