/*
 * An immutable results state made of three parts: current variant results keyed by variant id, a
 * list of earlier results awaiting upload, and a version number. toJson and fromJson round-trip
 * all three. The keys "entries", "values" and "version" are required, and a missing one makes
 * fromJson throw JSONException. The order of the values list is preserved both ways.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A versioned state of the results: the currently enrolled variants by id and the earlier variants whose
 * results still wait for upload.
 */
public class SyncState {
    private final Map<Long, VariantResult> entries;
    private final List<VariantResult> values;
    private final long version;

    /**
     * An empty state at version 0.
     */
    public SyncState() {
        this(new HashMap<Long, VariantResult>(), new ArrayList<VariantResult>(), 0);
    }

    public SyncState(Map<Long, VariantResult> entries, List<VariantResult> values, long version) {
        // Copies are taken and wrapped, so later changes to the caller's map or list do not alter
        // this state, and callers of the getters cannot change it either.
        this.entries = Collections.unmodifiableMap(new HashMap<>(entries));
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
        this.version = version;
    }

    public Map<Long, VariantResult> getEntries() {
        return entries;
    }

    public List<VariantResult> getValues() {
        return values;
    }

    public long getVersion() {
        return version;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject entryJson = new JSONObject();
        for (Map.Entry<Long, VariantResult> entry : entries.entrySet()) {
            // JSON object keys must be strings, so the id is written in decimal. For example, id 7
            // becomes "7", and fromJson parses it back.
            entryJson.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
        }
        JSONArray valueJson = new JSONArray();
        for (VariantResult value : values) {
            valueJson.put(value.toJson());
        }
        json.put("entries", entryJson);
        json.put("values", valueJson);
        json.put("version", version);
        return json;
    }

    public static SyncState fromJson(JSONObject json, SdkContext sdk) throws JSONException {
        Map<Long, VariantResult> entries = new HashMap<>();
        JSONObject entryJson = json.getJSONObject("entries");
        for (Iterator<String> keys = entryJson.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Long.valueOf throws NumberFormatException, not JSONException, if a key is not a
            // decimal number.
            entries.put(Long.valueOf(key), VariantResult.fromJson(entryJson.getJSONObject(key), sdk));
        }
        List<VariantResult> values = new ArrayList<>();
        JSONArray valueJson = json.getJSONArray("values");
        for (int i = 0; i < valueJson.length(); i++) {
            values.add(VariantResult.fromJson(valueJson.getJSONObject(i), sdk));
        }
        // Parsed entries and values are copied again by the constructor, so the returned state
        // shares nothing with this method's local collections.
        return new SyncState(entries, values, json.getLong("version"));
    }
}
