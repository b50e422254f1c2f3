package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds {@link Settings} objects, starting from an existing configuration and
 * overriding individual values.
 */

public class ConfigBuilder {

    private Long lastUpdated;

    private Long expiry;

    private Long fetchInterval;

    private Long retryDelay;

    private List<String> enabledKeys;

    private List<String> disabledKeys;

    private List<String> tags;

    private List<String> groups;

    private Map<String, String> attributes;


    private static final String identityKey = decode("");

    public ConfigBuilder(Settings current) {
        lastUpdated = current.lastUpdatedParsed;
        expiry = current.cacheExpirationIntervalParsed;
        fetchInterval = current.fetchInterval;
        retryDelay = current.retryDelay;
        enabledKeys = current.enabledExperiments;
        disabledKeys = current.disabledExperiments;
        tags = current.tags;
        groups = current.groups;
        attributes = current.attributes;
    }

    public static ConfigBuilder defaults() {
        return new ConfigBuilder(Settings.DEFAULT);
    }

    /**
     * Merges the passed config with calling builder. Does not mutate passed config.
     *
     * @param config Configuration from which any non-null values will override the same values
     *               in the calling ConfigBuilder.
     * @return the calling ConfigBuilder object modified with updates from the passed in config.  */
    public ConfigBuilder merge(Settings config) {
        if (config == null) {
            return this;
        } else {
            if (config.lastUpdatedParsed != null) {
                this.lastUpdated = config.lastUpdatedParsed;
            }
            if (config.cacheExpirationIntervalParsed != null) {
                this.expiry = config.cacheExpirationIntervalParsed;
            }
            if (config.fetchInterval != null) {
                this.fetchInterval = config.fetchInterval;
            }
            if (config.retryDelay != null) {
                this.retryDelay = config.retryDelay;
            }
            if (config.enabledExperiments != null) {
                this.enabledKeys = config.enabledExperiments;
            }
            if (config.disabledExperiments != null) {
                this.disabledKeys = config.disabledExperiments;
            }
            if (config.tags != null) {
                this.tags = config.tags;
            }
            if (config.groups != null) {
                this.groups = config.groups;
            }
            if (config.attributes != null) {
                this.attributes = config.attributes;
            }
            return this;
        }
    }

    /**
     * Adds the given identity to the attributes of this builder, unless it is null.
     */
    public ConfigBuilder withIdentity(String identity) {
        if (identity != null)
        {
            Map<String, String> modAttrs = new HashMap<>(attributes);
            modAttrs.put(identityKey, identity);
            attributes = modAttrs;
        }
        return this;
    }

    /**
     * Build a Settings object from this builder. The Builder object can still be used to
     * modify and build more Settings objects.  This method does not mutate the Builder object.
     * @return a new {@link com.apptimize.Settings}
     */
    public Settings build() {
        return new Settings(lastUpdated, expiry, fetchInterval, retryDelay, enabledKeys,
                disabledKeys, tags, groups, attributes);
    }

    // Reverses the XOR encoding of the embedded string.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 19;
                    break;
                case 1:
                    mask = 10;
                    break;
                case 2:
                    mask = 120;
                    break;
                case 3:
                    mask = 48;
                    break;
                default:
                    mask = 85;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
