package com.altero.pugpig.net;

/**
 * Marks that an AsynchronousDownloader request got an HTTP response; its callers read only the
 * body, so it carries nothing further.
 */
public class URLResponse {
    /**
     * Package-private, so only the downloader creates one, and only once a response has arrived.
     */
    URLResponse() {
    }
}
