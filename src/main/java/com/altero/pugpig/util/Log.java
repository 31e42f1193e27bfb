package com.altero.pugpig.util;

import com.altero.pugpigbolt.App;

/**
 * Static printf-style logging for the store and auth code; messages go to the app log at debug
 * level.
 */
public class Log {
    public static void log(String format, Object... args) {
        // The arguments are passed through unchanged for the app log to format.
        App.getLog().d(format, args);
    }
}
