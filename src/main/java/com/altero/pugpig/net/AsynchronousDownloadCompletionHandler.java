package com.altero.pugpig.net;

/**
 * Result of an AsynchronousDownloader request: error is set when no response arrived, otherwise
 * response and data (the body) are.
 */
public interface AsynchronousDownloadCompletionHandler {
    /**
     * Runs on an OkHttp background thread, never on the main thread.
     */
    void run(URLResponse response, byte[] data, Exception error);
}
