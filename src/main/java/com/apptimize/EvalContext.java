/*
 * Holds the inputs that targeting rules are evaluated against. The public constructor fills in
 * null collections and settings with empty or default values and stamps the current time. The with
 * methods build a copy through the private constructor, keeping every other field, including the
 * time. Maps and lists passed in are stored as given, not copied.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What targeting rules are evaluated against (also the filter state of a results run): properties,
 * user and device attributes, feature flags, pending payloads, tags, session settings, the
 * configuration version and the evaluation time. Immutable; the with* methods return copies.
 */
public class EvalContext {
    private final ValueResolver resolver;
    private final Map<String, Object> userAttributes;
    private final Map<String, Object> deviceAttributes;
    private final Map<String, Boolean> flags;
    private final List<Map<String, Object>> pendingPayloads;
    private final Map<String, Set<String>> tags;
    private final Settings config;
    private final int version;
    private final long time;

    public EvalContext(ValueResolver resolver, Map<String, Object> userAttributes, Map<String, Object> deviceAttributes,
                       Map<String, Boolean> flags, List<Map<String, Object>> pendingPayloads,
                       Map<String, Set<String>> tags, Settings config, int version) {
        // The time is taken once here; copies made by the with methods keep it.
        this(resolver, userAttributes, deviceAttributes, flags, pendingPayloads, tags, config, version, System.currentTimeMillis());
    }

    private EvalContext(ValueResolver resolver, Map<String, Object> userAttributes, Map<String, Object> deviceAttributes,
                        Map<String, Boolean> flags, List<Map<String, Object>> pendingPayloads,
                        Map<String, Set<String>> tags, Settings config, int version, long time) {
        this.resolver = resolver;
        // Null inputs become empty maps or lists and Settings.DEFAULT, so the getters never return
        // null for these fields.
        this.userAttributes = userAttributes == null ? Collections.<String, Object>emptyMap() : userAttributes;
        this.deviceAttributes = deviceAttributes == null ? Collections.<String, Object>emptyMap() : deviceAttributes;
        this.flags = flags == null ? Collections.<String, Boolean>emptyMap() : flags;
        this.pendingPayloads = pendingPayloads == null ? Collections.<Map<String, Object>>emptyList() : pendingPayloads;
        this.tags = tags == null ? Collections.<String, Set<String>>emptyMap() : tags;
        this.config = config == null ? Settings.DEFAULT : config;
        this.version = version;
        this.time = time;
    }

    /** Device attributes overlaid by the user's attributes. */
    public Map<String, Object> getAttributes() {
        // A new map is built on each call. User values win on a shared key: device {"lang":"en"}
        // with user {"lang":"fr"} gives "fr".
        Map<String, Object> all = new HashMap<String, Object>(deviceAttributes);
        all.putAll(userAttributes);
        return all;
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }

    public List<Map<String, Object>> getPendingPayloads() {
        return pendingPayloads;
    }

    public Map<String, Set<String>> getTags() {
        return tags;
    }

    public Settings getConfig() {
        return config;
    }

    public ValueResolver getResolver() {
        return resolver;
    }

    public int getVersion() {
        return version;
    }

    public long getTime() {
        return time;
    }

    /** A copy whose flags are the given filter values laid over the current ones. */
    public EvalContext withFilterValues(Map<String, Boolean> values) {
        // Given values win: flags {a:true} with values {a:false, b:true} gives {a:false, b:true}.
        Map<String, Boolean> merged = new HashMap<String, Boolean>(flags);
        merged.putAll(values);
        return new EvalContext(resolver, userAttributes, deviceAttributes, merged, pendingPayloads, tags, config, version, time);
    }

    /**
     * Only the time changes; the version and flags are shared with this instance.
     */
    public EvalContext withTime(long time) {
        return new EvalContext(resolver, userAttributes, deviceAttributes, flags, pendingPayloads, tags, config, version, time);
    }

    public EvalContext withVersion(int version) {
        return new EvalContext(resolver, userAttributes, deviceAttributes, flags, pendingPayloads, tags, config, version, time);
    }
}
