/*
 * Holds a variable name and an optional source, read from and written back to a JSON object with a
 * name key and an optional source key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A named variable of a configuration list and the source of its value. */
public class ConfigEntry {
    private static final String NAME = "name";
    private static final String SOURCE = "source";

    private final String name;
    private final ExperimentSource source;

    ConfigEntry(String name, ExperimentSource source) {
        this.name = name;
        this.source = source;
    }

    static ConfigEntry fromJson(JSONObject json) throws JSONException {
        JSONObject source = json.optJSONObject(SOURCE);
        // A missing source object gives a null source, and getString throws JSONException when the
        // name is absent.
        return new ConfigEntry(json.getString(NAME), source == null ? null : ExperimentSource.fromJson(source));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME, name);
        // The source key is left out when null, so an entry read without one writes back without
        // one.
        if (source != null) {
            json.put(SOURCE, source.toJson());
        }
        return json;
    }

    public String getName() {
        return name;
    }

    public ExperimentSource getSource() {
        return source;
    }
}
