package com.altero.pugpigbolt.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {"scheme", "term"} category of a feed or story.
 */
public class Category {
    public final String scheme;
    public final String term;

    /**
     * Instances come only from fromJSONArray.
     */
    private Category(String scheme, String term) {
        this.scheme = scheme;
        this.term = term;
    }

    /**
     * The term read as a list of fields separated by ";" or ",", each "name" or "name:value"; for
     * example "private, marketing" gives the keys private and marketing with empty values.
     */
    public Map<String, String> fields() {
        Map<String, String> fields = new HashMap<>();
        // A term with no separator gives one field. An empty term gives none, because its single
        // empty piece is dropped.
        for (String field : term.split("[;,]")) {
            // Limit 2 keeps any further colons in the value: "a:b:c" gives a mapped to "b:c".
            String[] parts = field.split(":", 2);
            String name = parts[0].trim();
            if (!name.isEmpty()) {
                // A repeated name keeps its last value.
                fields.put(name, parts.length > 1 ? parts[1].trim() : "");
            }
        }
        return fields;
    }

    /**
     * An empty list for a null array; entries that aren't objects are skipped, and a missing
     * scheme or term reads as "".
     */
    public static List<Category> fromJSONArray(JSONArray categories) {
        List<Category> result = new ArrayList<>();
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category != null) {
                    result.add(new Category(category.optString("scheme"), category.optString("term")));
                }
            }
        }
        return result;
    }
}
