/*
 * Sends analytics events and screen views to Firebase Analytics, and turns incoming Firebase Cloud
 * Messaging messages into local notifications. Each logging call first gathers string fields into
 * a map: the label and category (or the screen name and class), then custom_analytics entries from
 * the user info, then the caller's dimensions. New fields stop being added once the map holds 25
 * entries, and the map is then copied into a Bundle. Keys are rewritten to letters, digits and
 * underscores of at most 40 characters, and values are trimmed. A push message is shown only when
 * it has both a title and a body, and its deepLink data entry becomes the data Uri of the intent
 * that opens LauncherActivity.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.ui.LauncherActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class AnalyticsFirebase implements Analytics, Push {

    public AnalyticsFirebase () {
        super();
    }

    /**
     * The options object is not read, so this builds the same object as the no-argument
     * constructor.
     */
    public AnalyticsFirebase (JSONObject options) {
        this();
    }

    /**
     * Fetched from the application context when the object is built, so App.getContext() must
     * already return a context at that point.
     */
    private final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(App.getContext());

    /**
     * The action becomes the Firebase event name through escapedKey, so "Bolt Audio-Play" is
     * logged as "Bolt_Audio_Play". User info is added before the dimensions, so a dimension whose
     * escaped key matches a user key overwrites the user value. Once 25 fields are present, any
     * remaining dimensions are dropped.
     */
    public void sendEvent(@NonNull String action, @Nullable String category, @NonNull AnalyticsParam event, @NonNull Map<String,String> dimensions) {
        Map<String, String> eventFields = new HashMap<> ();
        // label -- limit to 100 chars, or the last 40 chars for audio events
        if (event != null && !TextUtils.isEmpty(event.value))
            eventFields.put("KGLabel", escapedValue(event.value, action.equals("BoltAudioPlay") || action.equals("BoltAudioPause")));
        // category -- limit to 100 chars
        if (!TextUtils.isEmpty(category))
            eventFields.put("category", escapedValue(category, false));
        // add user info
        addUserInfo(eventFields);
        // add the dimensions
        addDimensions(eventFields, dimensions);

        // create the bundle
        Bundle bundle = buildEventBundle(eventFields);

        // log the event
        firebaseAnalytics.logEvent(escapedKey(action), bundle);
    }

    /**
     * The screen string, cut to its first 100 characters, is sent as both the screen name and the
     * screen class of a standard screen_view event. User info and dimensions follow, with the same
     * 25-field cap as sendEvent.
     */
    public void setScreen(@Nullable Activity activity, @NonNull String screen, @NonNull Map<String,String> dimensions) {
        Map<String, String> eventFields = new HashMap<> ();
        // add screen -- limit to 100 chars
        String s = escapedValue(screen, false);
        eventFields.put(FirebaseAnalytics.Param.SCREEN_NAME, s);
        // add class -- limit to 100 chars
        eventFields.put(FirebaseAnalytics.Param.SCREEN_CLASS, s);
        // add user info
        addUserInfo(eventFields);
        // add the dimensions
        addDimensions(eventFields, dimensions);

        // create the bundle
        Bundle bundle = buildEventBundle(eventFields);

        // log the event
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    //
    // PRIVATE
    //

    private Bundle buildEventBundle(Map<String, String> eventFields) {
        // create the bundle
        Bundle bundle = new Bundle();
        // bundle
        int bundled = 0;
        // Skips null values and stops after MAX_PARAM_SIZE strings. The callers already keep the
        // map at 25 entries or fewer, so this is a second guard.
        for (String k : eventFields.keySet()) {
            String v = eventFields.get(k);
            if (v != null) {
                bundle.putString(k, v);
                // max parameter count is 25
                if (++bundled == MAX_PARAM_SIZE)
                    break;
            }
        }

        return bundle;
    }

    /**
     * Keys that escape to an empty string are skipped, as are null values. For example, "--"
     * becomes "" because leading underscores are dropped.
     */
    private void addDimensions(Map<String, String> eventFields, Map<String,String> dimensions) {
        // add the dimensions
        for (String k : dimensions.keySet()) {
            // max parameter count is 25
            if (eventFields.size() >= MAX_PARAM_SIZE)
                break;

            String key = escapedKey(k);
            String val = dimensions.get(k);
            if (!key.isEmpty() && null != val)
                eventFields.put(key, escapedValue(val, false));
        }
    }

    /**
     * Only user info keys under the custom_analytics schema prefix are forwarded, so they arrive
     * with KGU_ names; ".../custom_analytics/region" becomes "KGU_region". A null user info map
     * adds nothing.
     */
    private void addUserInfo(Map<String, String> eventFields) {
        // add the user info
        Map<String, String> userInfo = App.getAuth().userInfo();
        if (null == userInfo) {
            // nop
        } else {
            // add the dimensions
            for (String k : userInfo.keySet()) {
                // max parameter count is 25
                if (eventFields.size() >= MAX_PARAM_SIZE)
                    break;

                if (k.startsWith("http://schema.pugpig.com/custom_analytics/")) {
                    String key = escapedKey(k);
                    String val = userInfo.get(k);
                    if (!key.isEmpty() && null != val)
                        eventFields.put(key, escapedValue(val, false));
                }
            }
        }
    }

    /**
     * These limits give 25 parameters per event, 40 characters per key and 100 per value.
     * MAX_KEY_LENGTH also sets the 40-character tail kept for audio labels.
     */
    private static final int MAX_PARAM_SIZE = 25;
    private static final int MAX_KEY_LENGTH = 40;
    private static final int MAX_VALUE_LENGTH = 100;

    private static String escapedKey(String key) {
        // 40 chars
        // map schema.pugpig.com/custom_analytics/ -> KGU_
        // map schema.pugpig.com/custom_tags/ -> KGT_
        // map pugpig -> KG
        // replace anything but letters and digits with _

        // no need to escape reserved keys
        if (key.startsWith("google_") ||
            key.startsWith("ga_") ||
            key.startsWith("firebase"))
            return key;

        // Prefix mapping runs before character replacement. So ".../custom_tags/topic" first
        // becomes "KGT_topic", and its underscore survives because it is not leading; "pugpigFeed"
        // becomes "KGFeed". Reserved keys returned above skip both the replacement and the length
        // cut.
        if (key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
            key = "KGU_" + key.substring("http://schema.pugpig.com/custom_analytics/".length());
        } else if (key.startsWith("http://schema.pugpig.com/custom_tags/")) {
            key = "KGT_" + key.substring("http://schema.pugpig.com/custom_tags/".length());
        } else if (key.startsWith("pugpig")) {
            key = "KG" + key.substring("pugpig".length());
        }

        // strip out invalid chars and leading underscores
        StringBuilder b = new StringBuilder(key.length());
        // Any character that is not a Unicode letter or digit becomes an underscore, and
        // underscores are dropped until the first kept character. So "__x y" yields "x_y", and
        // "KGU_#21" yields "KGU__21".
        for (int i = 0; i < key.length(); ++i) {
            char ch = key.charAt(i);
            if (!Character.isLetterOrDigit(ch)) {
                ch = '_';
            }
            if (ch != '_' || b.length() > 0) {
                b.append(ch);
            }
        }
        // The 40-character cut counts the rewritten key, so a rewritten key of 45 characters keeps
        // its first 40.
        key = b.toString();

        // limit to 40 chars
        if (key.length() > MAX_KEY_LENGTH) {
            // from start
            key = key.substring(0, MAX_KEY_LENGTH);
        }
        return key;
    }


    /**
     * The value must be non-null. With fromEnd, a 50-character value keeps characters 10 to 49,
     * its last 40; otherwise a 130-character value keeps its first 100. Shorter values are
     * returned as given.
     */
    private static String escapedValue(String value, boolean fromEnd) {
        if (fromEnd) {
            // 40 chars - from the end
            if (value.length() > MAX_KEY_LENGTH) {
                value = value.substring(value.length() - MAX_KEY_LENGTH);
            }
        } else {
            // 100 chars
            if (value.length() > MAX_VALUE_LENGTH) {
                value = value.substring(0, MAX_VALUE_LENGTH);
            }
        }
        return value;
    }

    /**
     * This data key is read both from incoming message data and from notification extras in
     * getDeeplinkfromBundle.
     */
    private static final String DEEPLINK = "deepLink";

    private void sendNotification(String title, String messageBody, Uri deeplink) {
        App.getLog().i("Firebase custom notification: %s %s ; %s", title, messageBody, deeplink);

        Intent intent = new Intent(App.getContext(), LauncherActivity.class);
        // We must set the correct data (a Uri) on the intent for this processing to work
        if (deeplink != null)
            intent.setData(deeplink);

        // If LauncherActivity is already in the task, the activities above it are closed rather
        // than left on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the PendingIntent fire only once. FLAG_IMMUTABLE stops the receiver
        // from changing the wrapped intent, and newer Android versions require a mutability flag.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(App.getContext(), 0 /* Request code */, intent, flags);

        // Every push notification is posted with the same id, 101, and the same request code, 0.
        AppUtils.showNotification(App.getContext(), // context
                101, // notification id
                title, // title
                messageBody, // body
                null,
                pendingIntent);
    }


    //
    // Push Notifications
    //
    @Keep
    public Uri getDeeplinkfromBundle(Bundle bundle) {
        // Returns null when the bundle is null or holds no deepLink string. Otherwise Uri.parse
        // turns the string into a Uri without checking its form.
        if (null != bundle) {
            String s = bundle.getString(AnalyticsFirebase.DEEPLINK);
            if (null != s) {
                return Uri.parse(s);
            }
        }
        return null;
    }

    /**
     * Title and body start from the notification payload and are replaced by any non-null "title"
     * and "body" data entries; the deep link comes only from the data. For example, a notification
     * titled "A" with data title "B" and body "C" shows "B" and "C".
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {

        App.getLog().i("KGFirebaseMessagingService: From: %s", remoteMessage.getFrom());

        String title = null;
        String message = null;
        String deepLink = null;

        if (remoteMessage.getNotification() != null) {
            title =   remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            App.getLog().i("KGFirebaseMessagingService: Message data payload: %s", data);

            if (data.get("title") != null) {
                title = data.get("title");
            }

            if (data.get("body") != null) {
                message = data.get("body");
            }

            deepLink = data.get(DEEPLINK);


        }

        Uri link = null;

        // Without a deepLink entry, link stays null and the launch intent carries no data Uri.
        if (deepLink != null) {
            link = Uri.parse(deepLink);
        }

        // Send a notification!

        if (title == null || message == null) {

            // nothing to show without a title and a body

        } else {

            sendNotification(title, message, link);

        }
    }


    /**
     * Token updates are accepted and ignored here.
     */
    public void onNewToken(String s) {

    }

    /**
     * Enabling or disabling has no effect on this sender.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // nop
    }
}
