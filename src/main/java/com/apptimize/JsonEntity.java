package com.apptimize;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entity read from JSON that keeps the attributes its converter does not know, so that they are
 * written out again.
 */
public class JsonEntity {

    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    /** Takes every name/value of json as an attribute of this entity. */
    public void mergeAttributes(JSONObject json) {
        Iterator<String> names = json.keys();
        while (names.hasNext()) {
            String name = names.next();
            attributes.put(name, json.opt(name));
        }
    }

    /** Writes this entity's attributes into json, leaving the names json already has. */
    public void writeAttributes(JSONObject json) {
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            if (json.has(attribute.getKey())) continue;
            try {
                json.put(attribute.getKey(), attribute.getValue());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
