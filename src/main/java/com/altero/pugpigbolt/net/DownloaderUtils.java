/*
 * Turns OkHttp responses into a Bitmap or a String. Each method reads the body only when the
 * response is successful and has a body. Each closes any non-null response before handing back a
 * result. Bitmaps are passed to a callback, while body text is returned and a read failure is
 * rethrown.
 */
package com.altero.pugpigbolt.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Size;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import okhttp3.Response;

public class DownloaderUtils {


    /**
     * The callback always runs, and it gets null when the response is null, unsuccessful or has no
     * body, or when the stream cannot be decoded.
     */
    public static void decodeBitmapFromResponse(Response response, Size size, IRunnableWith<Bitmap> callback) {
        Bitmap b = null;
        if (response != null) {
            if (response.isSuccessful() && response.body() != null) {
                b = BitmapFactory.decodeStream(response.body().byteStream());
                // Rescales only when a side exceeds the limit. For example, 2000x1000 against
                // 1000x1000 is reloaded scaled, while 800x600 is kept as decoded. A null size
                // means no limit.
                if (b != null && size != null && (b.getWidth() > size.getWidth() || b.getHeight() > size.getHeight())) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The body stream has already been consumed, so the bitmap is re-encoded
                    // losslessly as PNG to give loadScaledBitmap a fresh stream to read.
                    b.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    ByteArrayInputStream is = new ByteArrayInputStream(stream.toByteArray());
                    b = BitmapUtils.loadScaledBitmap(is, null, size.getWidth(), size.getHeight());
                }
            }
            response.close();
        }
        callback.run(b);
    }

    public static String getBodyFromResponse(Response response) throws Throwable {
        String body = null;

        Throwable throwable = null;
        if (response != null) {
            if (response.isSuccessful() && response.body() != null) {
                try {
                    body = response.body().string();
                } catch (Throwable t) {
                    App.getLog().w("Downloader: Error extracting body: %s", t.getLocalizedMessage());
                    throwable = t;
                    body = null;
                }
            }
            // Closing happens before the rethrow so the response is released even when reading the
            // body failed.
            response.close();
            if (throwable != null) {
                throw throwable;
            }
        }
        else {
            App.getLog().w("Downloader: Failed to extract body form response: response is null");
        }

        return body;
    }
}
