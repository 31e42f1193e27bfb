/*
 * Turns a Uri into a VIEW intent that some installed activity can handle, and optionally launches
 * it. getUriIntent builds the intent and checks that it resolves. getLaunchUriIntent adds the
 * self-linking check and the optional chooser. launchUri and canLaunchUri are built on these two
 * methods.
 */
package com.altero.pugpigbolt.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;

import java.net.URLConnection;
import java.util.List;

public class UriUtils {

    /**
     * Checks only that some activity resolves; the self-linking rule in getLaunchUriIntent is not
     * applied.
     */
    public static boolean canLaunchUri(android.net.Uri uri) {
        return getUriIntent(uri) != null;
    }

    /**
     * Self-linking is always allowed here. Returns false without starting anything when no
     * activity matches.
     */
    public static boolean launchUri(Context context, android.net.Uri uri, boolean alwaysAsk) {
        Intent intent = getLaunchUriIntent(uri, alwaysAsk, true);

        if (intent != null) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    public static Intent getLaunchUriIntent(Uri uri, boolean always_ask, boolean allowSelfLinking) {
        Intent intent = getUriIntent(uri);

        if (intent != null) {

            // When resolveActivity returns null, the intent is returned as built, without the
            // self-link check or the chooser.
            ComponentName cn = intent.resolveActivity(App.getContext().getPackageManager());

            if (cn != null) {
                if (App.getContext().getPackageName().equals(cn.getPackageName()) && !allowSelfLinking) {
                    // we can't allow ourselves to link to ourselves

                    intent = null;
                } else {
                    // Wrap in a chooser when the user should always be asked
                    if (always_ask) {
                        intent = Intent.createChooser(intent, null);
                    }
                }
            }

        }

        return intent;
    }

    private static Intent getUriIntent(Uri uri) {
        // http and https links are rewritten through WebViewHelper.injectConfigQueryParamsForUrl
        // before any handler lookup.
        if (uri == null) return null;
        if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
            uri = Uri.parse(WebViewHelper.injectConfigQueryParamsForUrl(uri.toString()));
        }

        String mimeType;
        try {
            // The type is guessed from the extension in the URI text, so a name ending in .pdf
            // gives application/pdf. Failures leave the type null.
            mimeType = URLConnection.guessContentTypeFromName(uri.toString());
        } catch (Exception ignored) {
            mimeType = null;
        }

        Intent mimeIntent = new Intent();
        mimeIntent.setComponent(null);
        mimeIntent.setDataAndType(uri, mimeType);
        mimeIntent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent start from a non-activity context such as the application
        // context, and NO_HISTORY keeps the launched screen off the back stack.
        mimeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);


        List<ResolveInfo> activities = App.getContext().getPackageManager().queryIntentActivities(mimeIntent, 0);

        // A guessed type can hide handlers that match only the scheme, so the lookup is retried
        // without a type. The returned intent keeps the data and type from the last lookup.
        if (activities == null || activities.size() == 0) {
            // Attempt to resolve without using the MIME type
            mimeIntent.setDataAndType(uri, null);
            activities = App.getContext().getPackageManager().queryIntentActivities(mimeIntent, 0);
        }

        return (activities != null && activities.size() != 0) ? mimeIntent : null;
    }
}
