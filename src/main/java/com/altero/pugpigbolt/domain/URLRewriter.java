package com.altero.pugpigbolt.domain;

import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * Rewrites URLs between the content server (source, e.g. https://live.example) and the local noxy
 * server that proxies it (e.g. http://localhost:49152). Relative URLs are first resolved against
 * the source base plus basePath (a feed's path, or "/"); absolute URLs elsewhere come back
 * unchanged.
 */
public class URLRewriter {
    private final String sourceBaseUrl;
    private final String localBaseUrl;
    private final String basePath;

    /**
     * The base URLs are expected without a trailing "/". rewrite appends "/" itself when matching.
     */
    public URLRewriter(String sourceBaseUrl, String localBaseUrl, String basePath) {
        this.sourceBaseUrl = sourceBaseUrl;
        this.localBaseUrl = localBaseUrl;
        this.basePath = basePath;
    }

    /**
     * The content server URL, e.g. http://localhost:49152/a/b.html gives https://live.example/a/b.html.
     */
    public String sourceURL(String url) {
        return rewrite(url, localBaseUrl, sourceBaseUrl);
    }

    /**
     * The noxy URL, e.g. https://live.example/a/b.html gives http://localhost:49152/a/b.html.
     */
    public String noxyURL(String url) {
        return rewrite(url, sourceBaseUrl, localBaseUrl);
    }

    /**
     * Swaps the base "from" for "to". The base must be followed by "/" or end the URL, so
     * http://localhost:80 doesn't match http://localhost:8080. Unparseable URLs (tel:, javascript:)
     * and null come back as given.
     */
    private String rewrite(String url, String from, String to) {
        URL resolved = url == null ? null : URLUtils.URLWithString(url, URLUtils.URLWithString(sourceBaseUrl + basePath));
        if (resolved == null) {
            return url;
        }
        String absolute = resolved.toExternalForm();
        if (absolute.equals(from) || absolute.startsWith(from + "/")) {
            return to + absolute.substring(from.length());
        }
        // Absolute URLs elsewhere are kept as written (URL would turn file:/// into file:/)
        return URLUtils.URLWithString(url) != null ? url : absolute;
    }
}
