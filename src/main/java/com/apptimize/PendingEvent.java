/*
 * Holds one item awaiting upload, tagged by one of the four kind strings, and turns it into the
 * JSON object sent for it; optional parts are left out when absent.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One recorded item waiting for upload: an event, attributes, an enrolment or a participation. */
public class PendingEvent {
    static final String EVENT = "event";
    static final String ATTRIBUTES = "attributes";
    static final String ENROLLMENT = "enrollment";
    static final String PARTICIPATION = "participation";

    final String kind;
    final String name;
    final EventType type;
    final Map<String, Object> details;
    final Set<Long> ids;
    final List<TimeRange> variants;
    final int version;
    final long time;

    PendingEvent(String kind, String name, EventType type, Map<String, Object> details, Set<Long> ids,
                 List<TimeRange> variants, int version, long time) {
        this.kind = kind;
        this.name = name;
        this.type = type;
        this.details = details;
        this.ids = ids;
        // A null list becomes the shared empty list, so toJson can loop without a null check and
        // always writes a "variants" array, empty when none was given.
        this.variants = variants == null ? Collections.<TimeRange>emptyList() : variants;
        this.version = version;
        this.time = time;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", kind);
        json.put("time", time);
        // putOpt skips null values, so an item with no name or type simply lacks those keys.
        json.putOpt("name", name);
        json.putOpt("type", type == null ? null : type.name());
        if (details != null) {
            json.put("details", JsonUtils.toJsonObject(details));
        }
        // version is written only when ids is present; with ids null it is dropped even if
        // nonzero.
        if (ids != null) {
            json.put("ids", new JSONArray(ids));
            json.put("version", version);
        }
        JSONArray ranges = new JSONArray();
        for (TimeRange range : variants) {
            ranges.put(range.toJson());
        }
        json.put("variants", ranges);
        return json;
    }
}
