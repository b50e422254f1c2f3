package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifies one step of a view path (or a fragment) by named parts, e.g. class, kind and index.
 */
public class ViewKey {

    private final Map<String, String> parts;

    public ViewKey(Map<String, String> parts) {
        this.parts = new TreeMap<String, String>(parts);
    }

    /**
     * Matches the other key against this one as a pattern: every part of this key must be equal in the other.
     *
     * @return the number of matching parts, or -1 when the keys do not match
     */
    public int compare(ViewKey other, ComparisonOptions options) {
        int score = 0;
        for (Map.Entry<String, String> part : parts.entrySet()) {
            if (!other.parts.containsKey(part.getKey())) {
                if (options.partial) continue;
                return -1;
            }
            if (!Objects.equals(part.getValue(), other.parts.get(part.getKey()))) {
                return -1;
            }
            score++;
        }
        return score;
    }

    public JSONObject toJson() {
        return new JSONObject(parts);
    }

    public static ViewKey fromJson(JSONObject json) throws JSONException {
        Map<String, String> parts = new TreeMap<String, String>();
        Iterator<String> names = json.keys();
        while (names.hasNext()) {
            String name = names.next();
            parts.put(name, json.getString(name));
        }
        return new ViewKey(parts);
    }

    public static List<ViewKey> fromJsonArray(JSONArray array) throws JSONException {
        List<ViewKey> keys = new ArrayList<ViewKey>();
        for (int i = 0; i < array.length(); i++) {
            keys.add(fromJson(array.getJSONObject(i)));
        }
        return keys;
    }

    public static JSONArray toJsonArray(List<ViewKey> keys) {
        JSONArray array = new JSONArray();
        for (ViewKey key : keys) {
            array.put(key.toJson());
        }
        return array;
    }

    /** The path of keys as one string, steps separated by '/'. */
    public static String join(List<ViewKey> keys) {
        StringBuilder path = new StringBuilder();
        for (ViewKey key : keys) {
            if (path.length() > 0) path.append('/');
            path.append(key);
        }
        return path.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ViewKey && parts.equals(((ViewKey) o).parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
