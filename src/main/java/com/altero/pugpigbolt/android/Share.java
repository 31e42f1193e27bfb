/*
 * Exposes files under the app's internal files directory to other apps through content URIs, and
 * launches share and calendar choosers. externalUriForURL turns a file URL into a content URI on
 * the given authority and records the URL in an in-memory whitelist. openFile later maps a content
 * URI back onto the files directory and opens it read-only only if that URL is in the whitelist,
 * so externalUriForURL must run first for each file. The constructor registers a receiver that
 * logs an analytics share event when the share chooser reports that a story was shared.
 */
package com.altero.pugpigbolt.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.UriUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

public class Share {

    /**
     * Action and extra key shared by the PendingIntent built in sendShareIntent and the receiver
     * registered in the constructor; the receiver's filter matches only this action.
     */
    private final String ACTION_SHARED_STORY = "com.altero.pugpigbolt.android.Share.ACTION_SHARED_STORY";
    private final String SHARED_STORY = "com.altero.pugpigbolt.android.Share.SHARE_STORY";

    private final Context context;
    private final String authority;
    private final String basePath;
    /**
     * URLs handed out by externalUriForURL; entries are only ever added, and openFile refuses any
     * URL not found here.
     */
    private final Set<URL> whiteList = new HashSet<>();

    public Share(Context context, String authority){
        this.context = context;
        this.authority = authority;
        this.basePath = context.getFilesDir().getAbsolutePath();

        // This is where we will receive a callback confirming that the story was shared
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String storyStr = null;
                if(intent != null){
                    storyStr = intent.getStringExtra(SHARED_STORY);
                }

                // A null intent or a missing or empty extra skips tracking; otherwise the Story is
                // rebuilt from the string that sendShareIntent stored with story.toString().
                if(!TextUtils.isEmpty(storyStr)){
                    Story story = new Story(storyStr);
                    App.getAnalytics().trackShare(null, story, story.indexInTimeline);
                }

            }
        }, new IntentFilter(ACTION_SHARED_STORY));
    }

    public Uri externalUriForURL(URL url)
    {
        if (basePath != null)
        {
            String path = url.getPath();
            if (!path.startsWith(basePath))
            {
                return null;
            }

            path = path.substring(basePath.length());

            Uri uri = Uri.parse("content://" + authority() + path);
            // The URL is whitelisted only when UriUtils.canLaunchUri accepts the URI; otherwise
            // null is returned and openFile will not serve that file.
            if (UriUtils.canLaunchUri(uri))
            {
                whiteList.add(url);
                return uri;
            }
        }
        return null;
    }

    public ParcelFileDescriptor openFile(Uri uri)
    {
        ParcelFileDescriptor fd = null;
        URL url = internalURLForUri(uri);
        // Returns null when the URI does not map back to a whitelisted URL or the file cannot be
        // opened; an open failure is only logged.
        if (url != null && canShareURL(url))
        {
            String path = url.getPath();
            File file = new File(path);
            try {
                fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (FileNotFoundException e) {
                App.getLog().w("openFile error: %s", e.getLocalizedMessage());
            }
        }
        return fd;
    }

    public String getType(Uri uri)
    {
        // Guesses the MIME type from the file extension at the end of the URI string, returning
        // null when the extension is not recognised.
        return URLConnection.guessContentTypeFromName(uri.toString());
    }

    public void sendShareIntent(Story story) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, story.getTitle());
        sendIntent.putExtra(Intent.EXTRA_TEXT, story.getShareUrl());
        sendIntent.setType("text/plain");

        // Broadcast an intent that will fire if and only if the user shares that article

        Intent customIntent = new Intent(ACTION_SHARED_STORY);
        // The story travels as its string form and is parsed back in the receiver, so Story's
        // toString and its String constructor must stay compatible.
        customIntent.putExtra(SHARED_STORY, story.toString());

        // Request code 0 with FLAG_UPDATE_CURRENT means an existing matching PendingIntent gets
        // this story's extras, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent resIntent =
                PendingIntent.getBroadcast(
                        context,
                        0,
                        customIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

        // Passing the IntentSender makes the chooser fire the broadcast once the user picks a
        // target, which is what triggers the analytics callback.
        Intent chooser = Intent.createChooser(sendIntent, StringUtils.getLocalisableString(R.string.sharing_send_to), resIntent.getIntentSender());
        // NEW_TASK is required because context may not be an Activity, and starting an activity
        // from a non-Activity context needs it.
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public void sendCalendarIntent(
            String title,
            String location,
            String description,
            String webUrl,
            boolean allDay,
            long startMs,
            long endMs){

        Intent calendarIntent = new Intent(Intent.ACTION_EDIT)
                .setType("vnd.android.cursor.item/event")
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMs)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMs);

        // Optional fields are added only when non-null, so the calendar app keeps its own defaults
        // for missing ones; all-day is likewise set only when true.
        if(title != null) calendarIntent.putExtra(CalendarContract.Events.TITLE, title);
        if(location != null) calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        if(description != null) calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        if(webUrl != null) calendarIntent.putExtra("url", webUrl);

        if(allDay){
            calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        }

        Intent chooser = Intent.createChooser(calendarIntent, StringUtils.getLocalisableString(R.string.add_to_calendar));
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }


    private URL internalURLForUri(Uri uri)
    {
        URL url = null;
        // Reverses externalUriForURL: only content URIs on this authority map to a file URL, made
        // by prefixing basePath to the URI path (/ed/a.pdf becomes basePath + /ed/a.pdf); anything
        // else yields null.
        if (basePath != null)
        {
            String scheme = uri.getScheme();
            if (scheme.equals("content"))
            {
                String host = uri.getHost();
                if (host.equals(authority()))
                {
                    String path = uri.getPath();
                    path = basePath + path;
                    url = FileUtils.fileURLWithPath(path);
                }
            }
        }
        return url;
    }

    private boolean canShareURL(URL url)
    {
        return whiteList.contains(url);
    }

    private String authority()
    {
        return authority;
    }
}
