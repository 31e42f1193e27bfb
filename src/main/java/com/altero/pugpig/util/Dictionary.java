package com.altero.pugpig.util;

import java.util.HashMap;
import java.util.Set;

/**
 * String-keyed map of values (strings, or lists of strings for user info categories).
 */
public class Dictionary {
    public HashMap<String, Object> map = new HashMap<>();

    public Set<String> allKeys() {
        return map.keySet();
    }

    public Object objectForKey(String key) {
        return map.get(key);
    }

    /**
     * The object comes first, then the key. An existing key's value is replaced.
     */
    public void setObject(Object object, String key) {
        map.put(key, object);
    }

    public int count() {
        return map.size();
    }
}
