package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A configuration state as stored: app id, the two ids it was fetched under, when it was stored, its
 * metadata (the context results are computed for), the forced variant ids, the device that stored it and
 * the variables it defines directly. Immutable.
 */
public class ConfigSource {
    private static final String APP_ID = "appId";
    private static final String PRIMARY_ID = "primaryId";
    private static final String SECONDARY_ID = "secondaryId";
    private static final String TIME = "time";
    private static final String METADATA = "metadata";
    private static final String TARGET_IDS = "targetIds";
    private static final String DEVICE_ID = "deviceId";
    private static final String CONFIG = "config";

    private final String appId;
    private final String primaryId;
    private final String secondaryId;
    private final long time;
    private final ExecutorContext context;
    private final Set<Long> targetIds;
    private final String deviceId;
    private final ConfigList config;

    public ConfigSource(String appId, String primaryId, String secondaryId, long time, ExecutorContext context,
                        Set<Long> targetIds, String deviceId) {
        this(appId, primaryId, secondaryId, time, context, targetIds, deviceId, null);
    }

    private ConfigSource(String appId, String primaryId, String secondaryId, long time, ExecutorContext context,
                         Set<Long> targetIds, String deviceId, ConfigList config) {
        this.appId = appId;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.time = time;
        this.context = context;
        this.targetIds = Collections.unmodifiableSet(new HashSet<Long>(targetIds));
        this.deviceId = deviceId;
        this.config = config;
    }

    public static ConfigSource fromJson(JSONObject json, SdkContext sdk) throws JSONException, SdkException {
        if (!json.has(APP_ID)) {
            throw new SdkException(APP_ID);
        }
        Set<Long> targetIds = new HashSet<>();
        JSONArray ids = json.optJSONArray(TARGET_IDS);
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                targetIds.add(ids.getLong(i));
            }
        }
        JSONObject metadata = json.optJSONObject(METADATA);
        JSONArray config = json.optJSONArray(CONFIG);
        return new ConfigSource(json.getString(APP_ID), json.optString(PRIMARY_ID, null), json.optString(SECONDARY_ID, null),
                json.getLong(TIME), metadata == null ? null : MetaData.fromJson(metadata, sdk), targetIds,
                json.optString(DEVICE_ID, null), config == null ? null : ConfigList.fromJson(config));
    }

    /** The state a stored JSON value holds (ConfigResponseHandler). */
    public static ConfigSource create(MemoryConfig memoryConfig, SdkContext sdk) throws SdkException {
        try {
            return fromJson(memoryConfig.json, sdk);
        } catch (JSONException e) {
            throw new SdkException(e.getMessage());
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(APP_ID, appId);
        json.putOpt(PRIMARY_ID, primaryId);
        json.putOpt(SECONDARY_ID, secondaryId);
        json.put(TIME, time);
        if (context instanceof MetaData) {
            json.put(METADATA, ((MetaData) context).toJson());
        }
        json.put(TARGET_IDS, new JSONArray(targetIds));
        json.putOpt(DEVICE_ID, deviceId);
        if (config != null) {
            json.put(CONFIG, config.toJson());
        }
        return json;
    }

    public ExecutorContext getContext() {
        return context;
    }

    public String getPrimaryId() {
        return primaryId;
    }

    public String getSecondaryId() {
        return secondaryId;
    }

    public long getTime() {
        return time;
    }

    /** The forced variant ids. */
    public Set<Long> getTargetIds() {
        return targetIds;
    }

    /** The forced variant ids, as a set of the caller's own to change. */
    public Set<Long> getParticipants() {
        return new HashSet<Long>(targetIds);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public ConfigList getConfig() {
        return config;
    }

    /** The version of the metadata this state holds, null without metadata. */
    public Long getLatestEntryId() {
        return context == null ? null : Long.valueOf(context.getVersion());
    }

    public ConfigSource withParticipants(Set<Long> participants) {
        return new ConfigSource(appId, primaryId, secondaryId, time, context, participants, deviceId, config);
    }

    /** A copy stamped with the time device state was saved (when the given timer was made). */
    public ConfigSource withTimer(Timer timer) {
        return new ConfigSource(appId, primaryId, secondaryId, System.currentTimeMillis(), context, targetIds, deviceId, config);
    }
}
