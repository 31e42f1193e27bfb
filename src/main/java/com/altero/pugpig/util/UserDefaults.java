package com.altero.pugpig.util;

import android.content.SharedPreferences;

import com.altero.pugpigbolt.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Key/value store over the app's shared preferences (settings, set by App). Changes made through
 * an instance are held in one editor until synchronize() writes them; lists and dictionaries are
 * stored as JSON text.
 */
public class UserDefaults {
    /**
     * This is shared by all instances and by DeviceIdentity. Reads go straight to it, so they do
     * not see an instance's changes until synchronize().
     */
    public static SharedPreferences settings;

    /**
     * One editor per instance: made on the first change and dropped by synchronize().
     */
    private SharedPreferences.Editor editor;

    public boolean boolForKey(String key) {
        return settings.getBoolean(key, false);
    }

    public boolean boolForKeyWithDefault(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    public String stringForKey(String key) {
        return settings.getString(key, null);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public ArrayList<String> stringsForKey(String key) {
        String json = settings.getString(key, null);
        return json == null ? null : JSONUtils.getStringArrayList(JSONUtils.parseArray(json));
    }

    /**
     * Returns null when nothing is stored under the key; list values come back as ArrayList<String>,
     * other values as strings.
     */
    public Dictionary dictionaryForKey(String key) {
        String json = settings.getString(key, null);
        if (json == null) {
            return null;
        }
        JSONObject object = JSONUtils.parse(json);
        Dictionary dictionary = new Dictionary();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String name = keys.next();
            JSONArray array = object.optJSONArray(name);
            // A value that is not an array comes back as its string form, so a stored number or
            // nested object reads as a string.
            dictionary.setObject(array != null ? JSONUtils.getStringArrayList(array) : object.optString(name), name);
        }
        return dictionary;
    }

    public void setBool(boolean value, String key) {
        edit().putBoolean(key, value);
    }

    /**
     * Takes a String, an ArrayList<String> or a Dictionary; null removes the key.
     */
    public void setObject(Object value, String key) {
        if (value == null) {
            remove(key);
        } else if (value instanceof Dictionary) {
            // Stored through JSONObject so dictionaryForKey can read it back, with lists as
            // ArrayList<String>.
            edit().putString(key, new JSONObject(((Dictionary) value).map).toString());
        } else if (value instanceof ArrayList) {
            edit().putString(key, new JSONArray((ArrayList<?>) value).toString());
        } else {
            // Any other type is stored as its toString() and reads back only as a string.
            edit().putString(key, value.toString());
        }
    }

    public void remove(String key) {
        edit().remove(key);
    }

    /**
     * Writes the changes made through this instance, before returning.
     */
    public void synchronize() {
        if (editor != null) {
            // commit() blocks until the values are written. The next change starts a new editor.
            editor.commit();
            editor = null;
        }
    }

    private SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = settings.edit();
        }
        return editor;
    }
}
