/*
 * Wraps one audio source with a JSON metadata object and reads the title, subtitle, image, URL and
 * duration from it on demand. At construction it also copies the recognised metadata keys into a
 * map of analytic dimensions, which is not rebuilt afterwards.
 */
package com.altero.pugpigaudio.domain;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

public class AudioItem {
    public static final String METADATA_TITLE = "title";
    public static final String METADATA_SUBTITLE = "subtitle";
    public static final String METADATA_IMAGE_URI = "image_uri";
    public static final String METADATA_USER_DEFINED_URL = "url_source";
    public static final String METADATA_DURATION = "length";
    /**
     * Returned by getDuration when no usable length is present.
     */
    public static final long NO_DURATION = -1L;

    private final String id;
    private final Uri sourceUri;
    private final JSONObject metadata;

    /**
     * Holds only those of the five METADATA_* keys present in the metadata, each as its optString
     * value.
     */
    private final HashMap<String, String> analyticDimensions = new HashMap<>();

    public AudioItem(String id, Uri sourceUri, JSONObject metadata) {
        this.id = id;
        this.sourceUri = sourceUri;
        this.metadata = metadata;
        updateAnalyticDimensionsFromMetadata();
    }

    public AudioItem(Uri sourceUri, JSONObject metadata) {
        // Each item made this way gets a new random UUID as its id.
        this(UUID.randomUUID().toString(), sourceUri, metadata);
    }

    public String getId() {
        return id;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public String getTitle() {
        // optString gives "" rather than null when the key is absent.
        return metadata.optString(METADATA_TITLE);
    }

    public String getSubtitle() {
        return metadata.optString(METADATA_SUBTITLE);
    }

    /**
     * Parses "length" as whole seconds: "90" gives 90, while a missing key, "" or "1:30" gives
     * NO_DURATION. A numeric JSON value also works, because optString turns it into text.
     */
    public long getDuration() {
        String duration = metadata.optString(METADATA_DURATION);
        if (!TextUtils.isEmpty(duration)) {
            try {
                long durationInSeconds = Long.parseLong(duration);
                return durationInSeconds;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return NO_DURATION;
    }

    public String getUserDefineUrl() {
        return metadata.optString(METADATA_USER_DEFINED_URL);
    }

    public Uri getImageUri() {
        String imageUri = metadata.optString(METADATA_IMAGE_URI);
        // Null when the key is missing or empty.
        return (!TextUtils.isEmpty(imageUri)) ? Uri.parse(imageUri) : null;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    /**
     * Other keys are skipped, so metadata of {"title":"A","foo":"x"} yields only title=A.
     */
    private void updateAnalyticDimensionsFromMetadata() {
        analyticDimensions.clear();
        Iterator<String> iter = metadata.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            switch (key) {
                case METADATA_TITLE:
                case METADATA_SUBTITLE:
                case METADATA_IMAGE_URI:
                case METADATA_USER_DEFINED_URL:
                case METADATA_DURATION:
                    analyticDimensions.put(key, metadata.optString(key));
                    break;
            }
        }
    }

    public HashMap<String, String> getAnalyticDimensions() {
        return analyticDimensions;
    }

    /**
     * The copy shares the source Uri and the same metadata object but gets a new random id.
     */
    public AudioItem copy() {
        return new AudioItem(sourceUri, metadata);
    }
}
