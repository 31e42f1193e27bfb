package com.altero.pugpig.net;

import java.net.URL;

import okhttp3.Headers;

/**
 * Method, headers and body of a request for AsynchronousDownloader; GET with a 60 second timeout
 * unless set otherwise.
 */
public class URLRequest {
    final URL url;
    /**
     * Limit for the whole call in the downloader; 0 leaves it unlimited.
     */
    final int timeoutSeconds;
    final Headers.Builder headers = new Headers.Builder();
    String method = "GET";
    byte[] body;

    public URLRequest(URL url) {
        this(url, false, 60);
    }

    /**
     * AsynchronousDownloader keeps no cache, so useCaches has nothing to turn on or off.
     */
    public URLRequest(URL url, boolean useCaches, int timeoutSeconds) {
        this.url = url;
        this.timeoutSeconds = timeoutSeconds;
    }

    public void setHTTPMethod(String method) {
        this.method = method;
    }

    public void setHTTPHeaderField(String name, String value) {
        // Replaces any earlier value under the same name instead of adding a second field.
        headers.set(name, value);
    }

    /**
     * Sent as application/x-www-form-urlencoded unless a Content-Type header field is set.
     */
    public void setHTTPBody(byte[] body) {
        this.body = body;
    }
}
