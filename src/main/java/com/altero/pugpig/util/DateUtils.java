package com.altero.pugpig.util;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class DateUtils {
    /**
     * Parses a date-time with an offset, e.g. "2024-05-01T10:00:00Z" or "2024-05-01T10:00:00+01:00";
     * returns null for anything else.
     */
    public static Date parseISO8601DateTime(String iso8601) {
        try {
            // A date-time without an offset, such as "2024-05-01T10:00:00", does not parse and
            // gives null.
            return Date.from(OffsetDateTime.parse(iso8601).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Time relative to now, e.g. "5 minutes ago" or "in 2 hours" (older dates show the date);
     * a null date gives "".
     */
    public static String relativeTimeString(Date date) {
        // This uses the platform's default resolution of minutes.
        return date == null ? "" : android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
    }
}
