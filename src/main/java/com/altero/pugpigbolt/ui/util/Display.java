package com.altero.pugpigbolt.ui.util;

import android.content.res.Resources;

/**
 * The audio module's Display (dpToPixels) plus the reverse conversion.
 */
public class Display extends com.altero.pugpigaudio.util.Display {
    public static int pixelToDp(int pixels) {
        // Rounded to the nearest dp, e.g. 45 px at density 2.0 gives 22.5, which becomes 23.
        return Math.round(pixels / Resources.getSystem().getDisplayMetrics().density);
    }
}
