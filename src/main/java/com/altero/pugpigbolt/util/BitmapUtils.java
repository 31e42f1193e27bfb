/*
 * Decodes images from streams at a reduced size and picks one image from a srcset-style list.
 * loadBitmapOptions reads only the image bounds. Its returned options can be handed to
 * loadScaledBitmap on a fresh stream, so calculateInSampleSize can choose a power-of-two
 * downsampling factor without a second bounds pass. Decoding uses the 16-bit RGB_565 format, while
 * createSolidBitmap makes ARGB_8888 bitmaps. sourceImageFromSourceSet chooses the entry whose
 * density is closest to the device's.
 */
package com.altero.pugpigbolt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altero.pugpigbolt.App;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /**
     * RGB_565 stores two bytes per pixel and no alpha channel, half the memory of ARGB_8888.
     */
    private static final Bitmap.Config preferredConfig = Bitmap.Config.RGB_565;

    /**
     * With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without allocating
     * pixels. The stream is read and not rewound, so the scaled decode needs a new stream.
     */
    public static BitmapFactory.Options loadBitmapOptions(final InputStream is) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = preferredConfig;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        return options;
    }

    public static Bitmap loadScaledBitmap(InputStream is, BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        Bitmap bitmap = null;

        try {
            // Options passed in are expected to already hold the bounds measured by
            // loadBitmapOptions.
            final boolean usingCachedOptions = options != null;
            if (!usingCachedOptions) options = new BitmapFactory.Options();

            options.inPreferredConfig = preferredConfig;

            // A width or height of -1 decodes at full size with no sampling.
            if ((reqWidth == -1) || (reqHeight == -1)) {
                bitmap = BitmapFactory.decodeStream(is, null, options);
            } else {
                // Bounds are measured here only when no options were passed in and the stream can
                // rewind; the mark has no read limit, so reset works however far the bounds pass
                // reads.
                if (!usingCachedOptions && is.markSupported()) {
                    options.inJustDecodeBounds = true;
                    is.mark(Integer.MAX_VALUE);
                    BitmapFactory.decodeStream(is, null, options);
                    is.reset();
                }

                options.inJustDecodeBounds = false;
                // If no bounds were measured, outWidth and outHeight stay 0 and the sample size is
                // 1, which is a full-size decode.
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

                bitmap = BitmapFactory.decodeStream(is, null, options);
            }
        } catch (Exception | Error e) {
            App.getLog().w("loadScaledBitmap error: %s", e.getLocalizedMessage());
        } finally {
            // The stream is closed whether decoding succeeded or not, so callers must not reuse
            // it.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    /* ignore */
                }
            }
        }

        return bitmap;
    }

    public static Bitmap createSolidBitmap(final int width, final int height, final int colour) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /**
     * Doubles the factor while both halved dimensions, divided by it, stay above the request.
     * Example: a 2000x1000 image with a 400x300 request has halves 1000 and 500. Factor 1 passes
     * and becomes 2, but 250 is not above 300, so 2 is returned. The decode is 1000x500, never
     * smaller than requested.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int h = options.outHeight;
        final int w = options.outWidth;
        int inSampleSize = 1;

        if (h > reqHeight || w > reqWidth) {
            int halfH = h / 2;
            int halfW = w / 2;

            while ((halfH / inSampleSize) > reqHeight &&
                    (halfW / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static class SourceImage {
        public SourceImage(String url, float density) { this.url = url; this.density = density; }

        public String url;
        public float density;
    }

    /**
     * Entries are comma separated as "url density", with an optional trailing x; an entry with no
     * density or an unparsable one counts as 1. Example at device density 2.5 with "a.jpg 1x,
     * b.jpg 2x": a is 1.5 away and b 0.5 away, so b.jpg with density 2 is returned. Ties keep the
     * earlier entry.
     */
    public static SourceImage sourceImageFromSourceSet(final String sourceSet) {
        final float idealDensity = App.getDevice().density();
        // Starts far from any ordinary density, so the first entry with a normal density becomes
        // the initial best.
        float bestDensity = 1000;
        String bestUrl = null;

        final String[] srcSpecs = sourceSet.split(",");
        for (final String srcSpec : srcSpecs) {
            final String[] split = srcSpec.trim().split(" ");
            float iDensity = 1;

            if (split.length == 2) {
                if (split[1].endsWith("x")) {
                    split[1] = split[1].substring(0, split[1].length() - 1);
                }

                try {
                    iDensity = Float.parseFloat(split[1]);
                } catch (NumberFormatException ex) {
                }
            }

            if (Math.abs(iDensity - idealDensity) < Math.abs(bestDensity - idealDensity)) {
                bestDensity = iDensity;
                bestUrl = split[0];
            }
        }

        return new SourceImage(bestUrl, bestDensity);
    }
}
