/*
 * Wraps org.json calls so that parse and put failures print a stack trace instead of throwing.
 * Lookups return an empty JSONObject instead of null. Callers always get an object back, but they
 * cannot tell bad input or a missing key from genuinely empty JSON.
 */
package com.altero.pugpigaudio.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    public static JSONObject fromString(String json) {
        JSONObject root = null;

        try {
            root = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();

            root = new JSONObject();
        }

        return root;
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        JSONObject object = json.optJSONObject(key);

        if (object == null) {
            object = new JSONObject();
        }

        return object;
    }

    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void put(JSONArray array, int key, Object value) {
        try {
            array.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
