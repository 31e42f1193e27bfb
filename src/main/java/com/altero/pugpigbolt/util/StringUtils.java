/*
 * Builds user-facing strings: localised text looked up by resource id or by name, plural and
 * duration phrases, Mustache substitutions, coloured spans, and resolved or normalised URL
 * strings. Name lookups go through getNamedLocalisableString, which reads Android string resources
 * while localizedOverrides is empty and reads only that map once it holds any entry.
 * getLocalisableString makes the same switch by turning a resource id back into its entry name.
 * Formatting with arguments passes through the private format helper, which returns the pattern
 * unchanged when there are no arguments or when the pattern does not fit them.
 */
package com.altero.pugpigbolt.util;

import android.content.res.Resources;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;
import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.net.URI;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public class StringUtils {
    /**
     * Shared, mutable map from string resource name to text. Adding any entry makes the name-based
     * lookups and getLocalisableString read from it instead of resources, and names absent from it
     * give an empty string.
     */
    public static Map<String, String> localizedOverrides = new HashMap<>();

    /**
     * Picks the first positive unit in the order days, months, years and renders it with the
     * matching plural resource. Units are not combined, so P1M10D gives the day phrase for 10, and
     * a period with no positive unit gives the fixed English fallback.
     */
    public static String durationStringFromPeriod(Period period) {
        if (period.getDays() > 0) {
            return getLocalisableQuantityString(
                    R.plurals.duration_day,
                    period.getDays(),
                    period.getDays()
            );
        }

        if (period.getMonths() > 0) {
            return getLocalisableQuantityString(
                    R.plurals.duration_month,
                    period.getMonths(),
                    period.getMonths()
            );
        }

        if (period.getYears() > 0) {
            return getLocalisableQuantityString(
                    R.plurals.duration_year,
                    period.getYears(),
                    period.getYears()
            );
        }

        return "non-positive duration";
    }

    /**
     * Uses the same unit selection as durationStringFromPeriod but with the cycle plural
     * resources, so P1Y yields cycle_year for 1.
     */
    public static String cycleStringFromPeriod(Period period) {
        if (period.getDays() > 0) {
            return getLocalisableQuantityString(
                    R.plurals.cycle_day,
                    period.getDays(),
                    period.getDays()
            );
        }

        if (period.getMonths() > 0) {
            return getLocalisableQuantityString(
                    R.plurals.cycle_month,
                    period.getMonths(),
                    period.getMonths()
            );
        }

        if (period.getYears() > 0) {
            return getLocalisableQuantityString(
                    R.plurals.cycle_year,
                    period.getYears(),
                    period.getYears()
            );
        }

        return "non-positive cycle";
    }

    public static SpannableString colouredString(String text, int colour) {
        SpannableString spannableVal = new SpannableString(text);
        spannableVal.setSpan(new ForegroundColorSpan(colour), 0, spannableVal.length(), 0);

        return spannableVal;
    }

    public static String getAbsoluteURLString(String reference, String absOrRelUrl) {
        if (Uri.parse(absOrRelUrl).getScheme() == null) {
            if (!reference.endsWith("/")) {
                reference = reference.substring(0, reference.lastIndexOf('/') + 1);
            }
            return android.net.Uri.withAppendedPath(Uri.parse(reference), absOrRelUrl).toString();
        }
        return absOrRelUrl;
    }

    public static String getNormalisedURLString(String urlString_) {
        try {
            URI uri_ = URI.create(urlString_);
            return uri_.normalize().toString();
        } catch (Exception ex_) {
            App.getLog().w("getNormalisedURLString error: %s %s", ex_.getLocalizedMessage(), urlString_);
            return null;
        }
    }

    public static String getNormalisedURLString(String reference, String absOrRelUrl) {
        return getNormalisedURLString(getAbsoluteURLString(reference, absOrRelUrl));
    }

    /**
     * Compares two version strings:
     *
     * @param s1 a string of ordinal numbers separated by decimal points.
     * @param s2 a string of ordinal numbers separated by decimal points.
     * @return The result is a negative integer if s1 is less than s2.
     * The result is a positive integer if s1 is greater than s2.
     * The result is zero if the strings are equal.
     */
    public static int versionCompare(String s1, String s2) {
        // Components are split on dots and compared as text until the first difference. Only that
        // differing pair is parsed as integers, so a non-numeric component there throws
        // NumberFormatException.
        String[] v1s = s1.split("\\.");
        String[] v2s = s2.split("\\.");

        int matchIdx;
        for (matchIdx = 0; matchIdx < v1s.length && matchIdx < v2s.length; matchIdx++) {
            if (!v1s[matchIdx].equals(v2s[matchIdx]))
                break;
        }

        // If both sides still have a component at the mismatch, numeric order decides, so 1.10
        // against 1.9 gives 1. Otherwise one version is a prefix of the other and the longer one
        // wins, so 1.0 against 1.0.0 gives -1.
        if (matchIdx < v1s.length && matchIdx < v2s.length) {
            return Integer.signum(Integer.valueOf(v1s[matchIdx]).compareTo(Integer.valueOf(v2s[matchIdx])));
        } else {
            return Integer.signum(Integer.valueOf(v1s.length).compareTo(Integer.valueOf(v2s.length)));
        }
    }

    /**
     * Ignores localizedOverrides. An unknown name resolves to id 0 and returns an empty string.
     */
    public static String getNamedString(String stringName) {
        int stringResource = App.getContext().getResources().getIdentifier(stringName, "string", App.getContext().getPackageName());
        if (stringResource == 0) {
            return "";
        }
        String stringVal = App.getContext().getString(stringResource);
        return stringVal;
    }

    public static String getNamedLocalisableString(String stringName) {
        // Once overrides are present they replace resources entirely: a name missing from the map
        // returns empty rather than falling back to the resource.
        if (StringUtils.localizedOverrides.isEmpty()) {
            int stringResource = App.getContext().getResources().getIdentifier(stringName, "string", App.getContext().getPackageName());
            if (stringResource == 0) {
                return "";
            }
            return App.getContext().getString(stringResource);
        } else {
            String stringVal = StringUtils.localizedOverrides.get(stringName);
            if (stringVal == null) {
                return "";
            }
            return stringVal;
        }
    }

    public static String getNamedLocalisableString(String format, Object... args) {
        String stringFormat = getNamedLocalisableString(format);
        return format(stringFormat, args);
    }

    /**
     * Compiles the named text as a Mustache template on every call and resolves each {{key}} by
     * calling substitutions with the key name.
     */
    public static String getNamedLocalisableStringWithSubstitutions(String format, ICallableWith<String, String> substitutions) {
        String stringFormat = getNamedLocalisableString(format);
        Mustache.Compiler compiler = Mustache.compiler();
        Template tmpl = compiler.compile(stringFormat);

        return tmpl.execute((Mustache.CustomContext) key -> substitutions.call(key.toString()));
    }

    public static String stringWithSubstitutions(String format, Mustache.CustomContext substitutions) {
        Mustache.Compiler compiler = Mustache.compiler();
        Template tmpl = compiler.compile(format);

        return tmpl.execute(substitutions);
    }

    /**
     * With overrides, the id is mapped back to its entry name, looked up in the map and formatted
     * by the private helper. An id with no entry name therefore ends as an empty string.
     */
    public static String getLocalisableString(@StringRes int stringRes, Object... args) {
        if (StringUtils.localizedOverrides.isEmpty() == true) {
            return App.getContext().getString(stringRes, args);
        } else {
            return format(StringUtils.getNamedLocalisableString(StringUtils.stringName(stringRes)), args);
        }
    }

    /**
     * Always reads Android plural resources; localizedOverrides is not consulted here.
     */
    public static String getLocalisableQuantityString(@PluralsRes int stringRes, int quantity, Object... args) {
        return App.getContext().getResources().getQuantityString(stringRes, quantity, args);
    }

    /**
     * The lookup key is the name, an underscore and the plural_rule quantity string for this
     * quantity. The quantity is inserted as the first argument, so the pattern refers to the count
     * as %1$ and caller arguments start at %2$.
     */
    public static String getNamedLocalisableQuantityString(String format, int quantity, Object... args) {
        String stringFormat = getNamedLocalisableString(StringUtils.format("%s_%s",
                format,
                getLocalisableQuantityString(R.plurals.plural_rule, quantity)));
        ArrayList<Object> newArgs = new ArrayList<>(Arrays.asList(args));
        newArgs.add(0, quantity);
        return format(stringFormat, newArgs.toArray());
    }

    /**
     * Returns an empty string when there is no context or the id is unknown.
     */
    private static String stringName(@StringRes int stringRes) {
        if (App.getContext() != null) {
            try {
                return App.getContext().getResources().getResourceEntryName(stringRes);
            } catch (Resources.NotFoundException ignored) {
                // noop, default return then
            }
        }
        return "";
    }

    /**
     * With no arguments the pattern is returned untouched, so literal percent signs survive. With
     * arguments, a pattern that does not fit them is logged and returned unformatted instead of
     * throwing.
     */
    private static String format(@NonNull String format, Object... args) {
        if (args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException exception) {
            App.getLog().w("Illegal format for string '%s', returning unformatted.", format);
            return format;
        }
    }
}
