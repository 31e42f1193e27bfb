/*
 * Formats durations either as clock text (mm:ss or hh:mm:ss) or as abbreviated text such as "2h
 * 5m". Both methods accept seconds or milliseconds, and any unit other than SECONDS is treated as
 * milliseconds. A time of zero or less gives an empty string. Hours wrap at 24 and days wrap at 7,
 * so longer spans lose whole days or weeks.
 */
package com.altero.pugpigaudio.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeUtil {


    public static String getReadableTime(long milliseconds) {
        return getReadableTime(milliseconds, TimeUnit.MILLISECONDS);
    }

    public static String getReadableTime(long time, TimeUnit unit) {
        String readableTime = "";

        if (time > 0) {
            if (TimeUnit.SECONDS == unit) {
                time = time * 1000;
            }

            long seconds = (time / 1000) % 60;
            long minutes = (time / (1000 * 60)) % 60;
            // For example, 3,725,000 ms gives 1 h, 2 m and 5 s, shown as 01:02:05, while 90,000 ms
            // has no hours and shows as 01:30.
            long hours = (time / (1000 * 60 * 60)) % 24;

            readableTime = hours != 0 ?
                    String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds) :
                    String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }

        return readableTime;
    }

    public static String getReadableAbbreviatedTime(long time, TimeUnit unit) {
        String readableTime = "";

        if (time > 0) {
            if (TimeUnit.SECONDS == unit) {
                time = time * 1000;
            }

            long seconds = (time / 1000) % 60;
            long minutes = (time / (1000 * 60)) % 60;
            long hours = (time / (1000 * 60 * 60)) % 24;
            long days = (time / (1000 * 60 * 60 * 24)) % 7;

            // The largest nonzero unit picks the format, and seconds appear only under a minute:
            // 90,061,000 ms prints as "1d 1h 1m".
            if (days > 0) {
                readableTime = String.format(Locale.US, "%dd %dh %dm", days, hours, minutes);
            } else if (hours > 0) {
                readableTime = String.format(Locale.US, "%dh %dm", hours, minutes);
            } else if (minutes > 0) {
                readableTime = String.format(Locale.US, "%dm", minutes);
            } else {
                readableTime = String.format(Locale.US, "%ds", seconds);
            }
        }

        return readableTime;
    }
}
