/*
 * Parses a raw HTTP request read from a socket into its method, absolute request URI, HTTP version
 * and headers. The constructor reads the available bytes, splits them into lines, treats the first
 * line as the request line and each later line as a header. Failures are stored in errorMessage
 * instead of thrown, so callers must check that field first. Relative paths are resolved against
 * baseURL, and absolute URIs are kept only when they lie under that base.
 */
package com.altero.pugpigbolt.net.noxy;

import com.altero.pugpigbolt.App;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import okhttp3.Headers;

class HTTPRequest {

	String method = null;
	String requestURI = null;
	String httpVersion = null;
	Headers headers = null;
	String errorMessage = null;

	HTTPRequest(InputStream is, final String baseURL) {
		String[] rawRequest = readInputStream(is);
		parseInputStream(rawRequest, baseURL);
	}

	private String[] readInputStream(InputStream is) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// Wait until the stream has data
			while (is.available() == 0) {
			}
			
			byte[] buf = new byte[1024];
			while (is.available() > 0) {
				int len = is.read(buf);
				baos.write(buf, 0, len);
			}
			
			String requestStr = new String(baos.toString("UTF-8"));
			return requestStr.split("\\r?\\n");
		} catch (Exception e) {
			App.getLog().w("ERROR: %s [%s]", e.getLocalizedMessage(), this);
			return new String[0];
		}
	}

	private void parseInputStream(String[] rawRequest, final String baseURL) {
		try {
			// Request line
			String[] parts = rawRequest[0].split(" ");
			this.method = parts[0];
			this.requestURI = parts[1];
			if (this.requestURI.startsWith("/")) {
				this.requestURI = baseURL + this.requestURI;
			} else if (!isWithinBase(this.requestURI, baseURL)) {
				throw new IllegalArgumentException("Request URI outside base URL");
			}
			this.httpVersion = parts[2];
			
			// -- headers
			Headers.Builder builder = new Headers.Builder();
			for (int i = 1; i < rawRequest.length; i++) {
				builder.add(rawRequest[i]);
			}
			this.headers = builder.build();
		} catch (Exception e) {
			this.errorMessage = e.getLocalizedMessage();
			App.getLog().w("Failed to parse: %s", e.getLocalizedMessage());
		}
	}

	private static boolean isWithinBase(String uri, String baseURL) {
		if (uri == null || baseURL == null || baseURL.isEmpty()) {
			return false;
		}
		if (uri.equals(baseURL)) {
			return true;
		}
		String prefix = baseURL.endsWith("/") ? baseURL : baseURL + "/";
		return uri.startsWith(prefix) || uri.startsWith(baseURL + "?");
	}

}
