package com.altero.pugpig.util;

import java.net.URLEncoder;

/**
 * Calls into deprecated platform API, kept in one place.
 */
public class DeprecatedUtils {
    /**
     * Form-encodes a value in the platform charset (UTF-8 on Android).
     */
    @SuppressWarnings("deprecation")
    public static String urlEncode(String string) {
        // Spaces become "+", as in form bodies, not "%20".
        return URLEncoder.encode(string);
    }
}
