/*
 * toMap and toList pass each entry through fromJsonValue, which descends into nested objects and
 * arrays and turns JSONObject.NULL into null. toJsonObject and toJsonArray reverse this through
 * toJsonValue, and valuesEqual compares two values after the same unwrapping.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Conversions between org.json values and plain maps and lists (JSONObject.NULL <-> null), nested. */
public class JsonUtils {

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> toMap(JSONObject json) throws JSONException {
        Map<Object, Object> map = new HashMap<Object, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJsonValue(json.get(key)));
        }
        // Keys are always the Strings from JSONObject.keys(); the cast to Map<K, V> is unchecked.
        return (Map<K, V>) map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJsonValue(array.get(i)));
        }
        return list;
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }

    public static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys become names through String.valueOf, so a null key becomes "null", and the keys
            // 1 and "1" collide, one overwriting the other.
            json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        }
        return json;
    }

    public static JSONObject toJson(Map<?, ?> map) throws JSONException {
        return toJsonObject(map);
    }

    public static JSONArray toJsonArray(Collection<?> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object item : list) {
            array.put(toJsonValue(item));
        }
        return array;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return toJsonArray((Collection<?>) value);
        }
        // Java null becomes JSONObject.NULL, so a null map value still produces its key in the
        // written object.
        return value == null ? JSONObject.NULL : value;
    }

    /** The attributes a JSON entity carries: a copy of its top-level entries. */
    public static JSONObject readAttributes(JSONObject json) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            attributes.put(key, json.opt(key));
        }
        return new JSONObject(attributes);
    }

    /** Equality of two values in JSON terms: numbers by value, objects and arrays by content, null = NULL. */
    public static boolean valuesEqual(Object a, Object b) throws JSONException {
        // Objects and arrays are unwrapped into maps and lists so that they compare by content
        // rather than by identity.
        Object left = a instanceof JSONObject || a instanceof JSONArray ? fromJsonValue(a) : (a == JSONObject.NULL ? null : a);
        Object right = b instanceof JSONObject || b instanceof JSONArray ? fromJsonValue(b) : (b == JSONObject.NULL ? null : b);
        if (left instanceof Number && right instanceof Number) {
            // Numbers compare as doubles, so Integer 1, Long 1 and Double 1.0 are equal, while the
            // String "1" never equals a number.
            return ((Number) left).doubleValue() == ((Number) right).doubleValue();
        }
        // Unwrapped maps and lists use equals, which drops the numeric rule when values are
        // nested: a map holding Integer 1 and one holding Double 1.0 under the same key are
        // unequal.
        return left == null ? right == null : left.equals(right);
    }
}
