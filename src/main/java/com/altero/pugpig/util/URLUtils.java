package com.altero.pugpig.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL construction that returns null instead of throwing for a null or malformed string.
 */
public class URLUtils {
    /**
     * A null string gives null too, because new URL(null) throws MalformedURLException.
     */
    public static URL URLWithString(String string) {
        try {
            return new URL(string);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Resolves a relative string against baseURL; an absolute string (or a null base) stands
     * alone.
     */
    public static URL URLWithString(String string, URL baseURL) {
        try {
            return new URL(baseURL, string);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
