package com.altero.pugpigbolt.ui.webview;

import android.text.TextUtils;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * The response the local web server gives a page for content it cannot fetch while offline: a
 * status line with headers, and a small HTML page saying the device is not online.
 */
public class NoxyOfflineErrorHelper {

    /**
     * Status line and headers; it ends with a line break, so the one the server writes after it
     * completes the blank line before the body.
     */
    public String getHeader() {
        // The 503 status and no-store keep this page out of caches, so it is not served again once
        // the device is online.
        return "HTTP/1.1 503 Service Unavailable\n"
                + "Content-Type: text/html; charset=utf-8\n"
                + "Cache-Control: no-cache, no-store, must-revalidate\n"
                + "Connection: close\n";
    }

    public String getBody() {
        // The localised message is HTML-escaped, so any markup characters in it show as text.
        String message = TextUtils.htmlEncode(StringUtils.getLocalisableString(R.string.not_online_message));
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>"
                + "<body style=\"font-family: sans-serif; text-align: center; padding-top: 40%;\">"
                + "<p>" + message + "</p></body></html>";
    }
}
