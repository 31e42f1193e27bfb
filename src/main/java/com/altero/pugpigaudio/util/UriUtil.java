package com.altero.pugpigaudio.util;

import android.net.Uri;

public class UriUtil {
    /**
     * Only web (http or https) links are offered for sharing.
     */
    public static boolean isShareable(String url) {
        String scheme = Uri.parse(url).getScheme();
        // The match ignores case. A relative url has no scheme, so it fails both checks.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
