/*
 * Turns a URLRequest into an OkHttp call that runs on OkHttp's dispatcher threads. The whole body
 * is read into memory and passed to the completion handler with a bare URLResponse, whatever the
 * HTTP status. A failed connection or a failed body read passes only the exception.
 */
package com.altero.pugpig.net;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a URLRequest without any cache and hands the whole body to the completion handler, on a
 * background thread. Only a failure to get any response is an error; an HTTP error status still
 * comes with its body.
 */
public class AsynchronousDownloader {
    private static final OkHttpClient client = new OkHttpClient();

    public void initWithRequest(URLRequest request, final AsynchronousDownloadCompletionHandler completion) {
        RequestBody body = null;
        if (request.body != null) {
            String contentType = request.headers.get("Content-Type");
            // A body with no Content-Type header is labelled as a form post. A Content-Type the
            // caller set also travels in the headers built below.
            body = RequestBody.create(request.body, MediaType.parse(contentType != null ? contentType : "application/x-www-form-urlencoded"));
        }
        Request httpRequest = new Request.Builder()
                .url(request.url)
                .headers(request.headers.build())
                .method(request.method, body)
                .build();

        // newBuilder keeps the static client's connection pool and threads and sets this request's
        // whole-call timeout. Zero seconds means no limit.
        client.newBuilder()
                .callTimeout(request.timeoutSeconds, TimeUnit.SECONDS)
                .build()
                .newCall(httpRequest)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        completion.run(null, null, e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        byte[] data;
                        try {
                            data = response.body().bytes();
                        } catch (IOException e) {
                            completion.run(null, null, e);
                            return;
                        } finally {
                            // The response closes before any handler runs, so the body bytes must
                            // be read by this point.
                            response.close();
                        }
                        completion.run(new URLResponse(), data, null);
                    }
                });
    }
}
