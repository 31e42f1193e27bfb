package com.altero.pugpigaudio.util;

import android.content.res.Resources;

/**
 * Density conversions from the system display metrics, so they work without a Context (e.g. in
 * static initialisers).
 */
public class Display {
    public static int dpToPixels(int dp) {
        // Rounds to the nearest pixel. At density 2.625, 16 dp gives 42 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
