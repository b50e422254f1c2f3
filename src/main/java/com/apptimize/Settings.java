/*
 * Holds the SDK parameters a configuration can set and converts them to and from JSON. fromJson
 * reads each known key, and toJson writes back only the fields that are non-null. A missing key,
 * an explicit JSON null, or a value of the wrong kind for a list all come back as a null field. An
 * empty list, by contrast, survives as an empty list, so "set to nothing" stays distinct from "not
 * set".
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
 * SDK parameters carried by configuration variants; null means "not set" (see ConfigBuilder.merge).
 */
public class Settings {
    private static final String LAST_UPDATED = "lastUpdated";
    private static final String CACHE_EXPIRATION = "cacheExpirationInterval";
    private static final String FETCH_INTERVAL = "fetchInterval";
    private static final String RETRY_DELAY = "retryDelay";
    private static final String ENABLED = "enabledExperiments";
    private static final String DISABLED = "disabledExperiments";
    private static final String TAGS = "tags";
    private static final String GROUPS = "groups";
    private static final String ATTRIBUTES = "attributes";

    /**
     * The interval fields are unset (null), but the lists and the map are set and empty. Code that
     * reads DEFAULT can therefore iterate them without null checks.
     */
    public static final Settings DEFAULT = new Settings(null, null, null, null,
            Collections.<String>emptyList(), Collections.<String>emptyList(),
            Collections.<String>emptyList(), Collections.<String>emptyList(),
            Collections.<String, String>emptyMap());

    public final Long lastUpdatedParsed;
    public final Long cacheExpirationIntervalParsed;
    public final Long fetchInterval;
    public final Long retryDelay;
    public final List<String> enabledExperiments;
    public final List<String> disabledExperiments;
    public final List<String> tags;
    public final List<String> groups;
    public final Map<String, String> attributes;

    public Settings(Long lastUpdatedParsed, Long cacheExpirationIntervalParsed, Long fetchInterval, Long retryDelay,
                    List<String> enabledExperiments, List<String> disabledExperiments, List<String> tags,
                    List<String> groups, Map<String, String> attributes) {
        this.lastUpdatedParsed = lastUpdatedParsed;
        this.cacheExpirationIntervalParsed = cacheExpirationIntervalParsed;
        this.fetchInterval = fetchInterval;
        this.retryDelay = retryDelay;
        this.enabledExperiments = enabledExperiments;
        this.disabledExperiments = disabledExperiments;
        this.tags = tags;
        this.groups = groups;
        this.attributes = attributes;
    }

    /** Named URL templates of the configuration, used by URL-valued rule operands. */
    public Map<String, String> getUrls() {
        // Returns the attributes map itself when present, so callers always get a map, never null.
        return attributes == null ? Collections.<String, String>emptyMap() : attributes;
    }

    /**
     * Traced example: {"fetchInterval":60000,"tags":["a"],"retryDelay":null} yields fetchInterval
     * 60000L, tags ["a"], and retryDelay null. Every other field is null, because attributes is
     * only built when "attributes" holds a JSON object.
     */
    public static Settings fromJson(JSONObject json) throws JSONException {
        Map<String, String> attributes = null;
        JSONObject attributesJson = json.optJSONObject(ATTRIBUTES);
        if (attributesJson != null) {
            attributes = new HashMap<>();
            Iterator<String> keys = attributesJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                attributes.put(key, attributesJson.getString(key));
            }
        }
        // The scalar fields go through optLong and the lists through optList, so absent keys
        // become null rather than throwing. A present but unreadable value still throws
        // JSONException to the caller.
        return new Settings(optLong(json, LAST_UPDATED), optLong(json, CACHE_EXPIRATION),
                optLong(json, FETCH_INTERVAL), optLong(json, RETRY_DELAY),
                optList(json, ENABLED), optList(json, DISABLED), optList(json, TAGS), optList(json, GROUPS),
                attributes);
    }

    /**
     * putOpt skips null values, so unset fields leave no key. The example above writes back as
     * {"fetchInterval":60000,"tags":["a"]}.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt(LAST_UPDATED, lastUpdatedParsed);
        json.putOpt(CACHE_EXPIRATION, cacheExpirationIntervalParsed);
        json.putOpt(FETCH_INTERVAL, fetchInterval);
        json.putOpt(RETRY_DELAY, retryDelay);
        // Null lists are passed as null, so putOpt omits them. An empty list is written as [] and
        // reads back as an empty list.
        json.putOpt(ENABLED, enabledExperiments == null ? null : new JSONArray(enabledExperiments));
        json.putOpt(DISABLED, disabledExperiments == null ? null : new JSONArray(disabledExperiments));
        json.putOpt(TAGS, tags == null ? null : new JSONArray(tags));
        json.putOpt(GROUPS, groups == null ? null : new JSONArray(groups));
        json.putOpt(ATTRIBUTES, attributes == null ? null : new JSONObject(attributes));
        return json;
    }

    private static Long optLong(JSONObject json, String key) throws JSONException {
        // An explicit JSON null is treated like a missing key. Any other non-numeric value makes
        // getLong throw.
        return json.has(key) && !json.isNull(key) ? json.getLong(key) : null;
    }

    private static List<String> optList(JSONObject json, String key) throws JSONException {
        // optJSONArray returns null both when the key is missing and when its value is not an
        // array. Both cases therefore mean "not set".
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        // Wrapped as unmodifiable so the parsed Settings cannot be changed through its lists.
        return Collections.unmodifiableList(list);
    }
}
