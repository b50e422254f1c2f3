/*
 * Reads a JSON array of entries into an ordered, read-only list and writes it back in the same
 * order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** The variables a configuration defines directly (ExperimentVariants.collectVariables reads them). */
public class ConfigList {
    private final List<ConfigEntry> entries;

    ConfigList(List<ConfigEntry> entries) {
        // The unmodifiable wrapper means callers of getEntries cannot add or remove entries.
        this.entries = Collections.unmodifiableList(entries);
    }

    static ConfigList fromJson(JSONArray array) throws JSONException {
        List<ConfigEntry> entries = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Any malformed element throws JSONException out of fromJson, so no partly read list
            // is returned.
            entries.add(ConfigEntry.fromJson(array.getJSONObject(i)));
        }
        return new ConfigList(entries);
    }

    JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (ConfigEntry entry : entries) {
            array.put(entry.toJson());
        }
        return array;
    }

    public List<ConfigEntry> getEntries() {
        return entries;
    }
}
