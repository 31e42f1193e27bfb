/*
 * Looks up app resources by name through the context held by PugpigAudioPlayer, which every method
 * here depends on. When that context is null, the identifier lookups return 0, and getString and
 * getResources return null.
 */
package com.altero.pugpigaudio.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

public class ResourceUtil {

    public static int getLayoutId(String layoutName) {
        return getIdentifier(layoutName, "layout");
    }

    public static int getId(String layoutName) {
        return getIdentifier(layoutName, "id");
    }

    // get the identifier from context
    private static int getIdentifier(String layoutName, String subclassName) {
        Context context = PugpigAudioPlayer.getContext();

        // Resources.getIdentifier also returns 0 for an unknown name, so getLayoutId("missing")
        // and a missing context give the same 0.
        return context != null ? context.getResources().getIdentifier(layoutName, subclassName, context.getPackageName()) : 0;
    }

    public static Drawable getDrawable(String drawable) {
        int identifier = getIdentifier(drawable, "drawable");
        Drawable drawableResource = null;

        // Because a null context already yields 0, this check also keeps the getContext() call
        // below from running without a context.
        if (identifier != 0) {
            Resources resources = PugpigAudioPlayer.getContext().getResources();

            // The drawable is resolved against a new theme built from these resources, not against
            // any activity's theme.
            drawableResource = ResourcesCompat.getDrawable(resources, identifier, resources.newTheme());
        }

        return drawableResource;
    }

    public static String getString(int id) {
        Context context = PugpigAudioPlayer.getContext();

        return context != null ? context.getResources().getString(id) : null;
    }

    public static Resources getResources() {
        Resources resources = null;

        if (PugpigAudioPlayer.getContext() != null) {
            resources = PugpigAudioPlayer.getContext().getResources();
        }

        return resources;
    }
}
