/*
 * Null-tolerant wrappers around org.json for parsing, cloning, typed lookups with defaults,
 * positional insert and conversion of arrays to Java collections. Most helpers return an empty
 * JSONObject, JSONArray, list or string instead of null. They log or swallow JSONException, so
 * callers need no try blocks. The string overloads are the base that integer reads through.
 */
package com.altero.pugpigbolt.util;

import android.text.TextUtils;

import com.altero.pugpigbolt.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class JSONUtils
{
    /**
     * Copies the top-level keys by name into a new object; nested objects and arrays are shared
     * with the source, not copied. A null source gives an empty object.
     */
    public static JSONObject clone(final JSONObject src)
    {
        if (src != null) {
            final List<String> keys = new ArrayList<>();

            for (Iterator<String> iter = src.keys(); iter.hasNext(); ) {
                keys.add(iter.next());
            }

            try {
                return new JSONObject(src, keys.toArray(new String[0]));
            } catch (JSONException e) { /* ignored */ }
        }

        return new JSONObject();
    }

    /**
     * By default return a JSONObject rather than null to simplify null checks
     *
     * @param serialised (possibly null / invalid) serialised JSON
     *
     * @return deserialised {@link JSONObject} (or a blank one if the string can't be deserialised)
     */
    public static JSONObject parse(final String serialised)
    {
        if (serialised != null) {
            try {
                return new JSONObject(serialised);
            } catch (JSONException ex) {
                // Only the first 128 characters of the input are logged.
                App.getLog().w("parse error: %s (%s...)", ex.getLocalizedMessage(), serialised.substring(0, Math.min(serialised.length(), 128)));
            }
        }

        return new JSONObject();
    }

    public static JSONArray parseArray(String serialised)
    {
        try {
            return new JSONArray(serialised);
        } catch (JSONException ex) {
            App.getLog().w("parse error: %s (%s...)", ex.getLocalizedMessage(), serialised.substring(0, Math.min(serialised.length(), 128)));
        }

        return new JSONArray();
    }

    /**
     * An index out of range or an element that is not an array gives an empty array.
     */
    public static JSONArray getJSONArray(JSONArray array, int idx)
    {
        try {
            return array.getJSONArray(idx);
        } catch (JSONException ex) {
            App.getLog().w("Get json array error: %s", ex.getLocalizedMessage());
        }

        return new JSONArray();
    }

    public static ArrayList<String> getStringArrayList(JSONArray src)
    {
        final ArrayList<String> dst = new ArrayList<>();

        if (src != null) {
            for (int i = 0; i < src.length(); ++i) {
                dst.add(src.optString(i));
            }
        }

        return dst;
    }

    /**
     * isNull is true both for a missing key and for JSON null, so both return the default. Other
     * values come back as their text, for example 3 becomes "3".
     */
    public static String string(JSONObject json, String key, String defaultValue)
    {
        return (json != null) && !json.isNull(key) ? json.optString(key, defaultValue) : defaultValue;
    }

    public static String string(JSONObject json, String key)
    {
        return string(json, key, "");
    }

    /**
     * Out-of-range or negative indexes return the default instead of throwing.
     */
    private static String string(JSONArray json, int idx, String defaultValue)
    {
        return (json != null) && (idx >= 0) && (idx < json.length()) && !json.isNull(idx) ? json.optString(idx, defaultValue) : defaultValue;
    }

    public static String string(JSONArray json, int idx)
    {
        return string(json, idx, "");
    }

    /**
     * Example: "42" or 42 gives 42, while "4.2", "abc", a missing key or JSON null give
     * defaultValue.
     */
    public static int integer(JSONObject json, String key, int defaultValue)
    {
        final String s = string(json, key, null);

        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * A null json is ignored, and a JSONException, such as one from a null key or a NaN number, is
     * swallowed. On Android a null value removes the key.
     */
    public static void put(final JSONObject json, final String key, final Object value)
    {
        if (json != null) {
            try {
                json.put(key, value);
            } catch (JSONException ex) {
                /* do nothing */
            }
        }
    }

    /**
     * Rebuilds the array in place: elements are read into a list, obj is inserted and every slot
     * is rewritten, so the array grows by one. Example: [a, b] with index 1 becomes [a, obj, b].
     * An index past the end appends, and a negative index throws IndexOutOfBoundsException.
     */
    public static void insert(JSONArray json, JSONObject obj, int index) {
        final List<JSONObject> temp = new ArrayList<>();

        for (int i = 0; i < json.length(); ++i) {
            temp.add(json.optJSONObject(i));
        }

        if (index > temp.size()) {
            temp.add(obj);
        } else {
            temp.add(index, obj);
        }

        try {
            for (int i = 0; i < temp.size(); ++i) {
                json.put(i, temp.get(i));
            }
        } catch (JSONException ex) {
            /* do nothing */
        }
    }

    /**
     * IllegalArgumentException on first blank string in array.
     *
     * @param json array
     * @param errMsg on problems
     * @return String[] with values in JSON source order.
     */
    public static String[] toStringArray(final JSONArray json, final String errMsg)
    {
        final List<String> list = new ArrayList<>();

        if (json != null) {
            for (int i = 0; i < json.length(); ++i) {
                final String rwType = json.optString(i);

                // The check runs per element, so one empty entry aborts the whole conversion and
                // no partial array is returned.
                if (TextUtils.isEmpty(rwType)) {
                    throw new IllegalArgumentException(errMsg);
                }

                list.add(rwType);
            }
        }

        return list.toArray(new String[0]);
    }

    /**
     * Ignore blank strings and If there are duplicates in the json array then they are ignored
     *
     * @param json array
     * @return unordered Set of the non-blank values.
     */
    public static Set<String> toStringSet(final JSONArray json)
    {
        // A null array throws NullPointerException at length(), unlike toStringArray, which
        // returns an empty array.
        final Set<String> set = new HashSet<>();

        for (int i = 0; i < json.length(); ++i) {
            final String url = json.optString(i);

            if (!TextUtils.isEmpty(url)) {
                set.add(url);
            }
        }

        return set;
    }

    public static LinkedHashSet<String> toLinkedHashSet(final JSONArray json)
    {
        // Same filtering as toStringSet but keeps first-seen order: ["a", "", "b", "a"] gives [a,
        // b].
        final LinkedHashSet<String> set = new LinkedHashSet<>();

        for (int i = 0; i < json.length(); ++i) {
            final String url = json.optString(i);

            if (!TextUtils.isEmpty(url)) {
                set.add(url);
            }
        }

        return set;
    }

    /**
     * A null object counts as empty.
     */
    public static boolean isEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }
}
