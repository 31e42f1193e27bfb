/*
 * Parses ISO-8601 strings into java.time Period and Duration values with caller-supplied defaults,
 * and subtracts and sign-tests them to work out what remains.
 */
package com.altero.pugpigbolt.util;

import android.text.TextUtils;

import java.time.DateTimeException;

public class TimeUtils {
    /**
     * Empty, null or unparseable input returns def, so "P1M" parses to one month while "1 month"
     * returns def.
     */
    public static java.time.Period periodFromString(String iso8601DurationString, java.time.Period def) {
        if (!TextUtils.isEmpty(iso8601DurationString)) {
            try {
                return java.time.Period.parse(iso8601DurationString);
            } catch (DateTimeException ignored) {
            }
        }
        return def;
    }

    /**
     * Follows the same fallback rules as periodFromString, for time-based strings such as PT30M.
     */
    public static java.time.Duration durationFromString(String iso8601DurationString, java.time.Duration def) {
        if (!TextUtils.isEmpty(iso8601DurationString)) {
            try {
                return java.time.Duration.parse(iso8601DurationString);
            } catch (DateTimeException ignored) {
            }
        }
        return def;
    }

    public static boolean isPeriodPositive(java.time.Period period) {
        // Period.isNegative is true when any unit is below zero, so a mixed period such as P1M-5D
        // counts as not positive.
        return !(period.isNegative() || period.isZero());
    }

    /**
     * Subtracts unit by unit without normalising, so P1Y2M minus P3M gives P1Y-1M.
     */
    public static java.time.Period remainingPeriod(java.time.Period fullPeriod, java.time.Period periodRemoved) {
        return fullPeriod.minusYears(periodRemoved.getYears())
                .minusMonths(periodRemoved.getMonths())
                .minusDays(periodRemoved.getDays());
    }

    public static boolean isPeriodZeroOrLess(java.time.Period period) {
        // Returns true only when every unit is at or below zero, so P1Y-1M, with its positive
        // year, returns false.
        return period.getYears() <= 0 & period.getMonths() <= 0 & period.getDays() <= 0;
    }

    public static java.time.Duration remainingDuration(java.time.Duration duration, java.time.Duration durationRemoved) {
        return duration.minusSeconds(durationRemoved.getSeconds())
                .minusNanos(durationRemoved.getNano());
    }

    public static boolean isDurationZeroOrLess(java.time.Duration duration) {
        // Duration keeps nanos in 0..999,999,999 and carries the sign in seconds. The OR is
        // therefore negative whenever seconds is negative and zero only when both are zero, so -1
        // s plus 500,000,000 ns returns true.
        return (duration.getSeconds() | duration.getNano()) <= 0;
    }
}
