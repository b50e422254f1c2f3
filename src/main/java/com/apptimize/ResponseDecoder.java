package com.apptimize;

import org.json.JSONObject;

/** Turns a stored JSON value into the in-memory configuration that ConfigSource.create reads. */
class ResponseDecoder {
    static MemoryConfig decode(JSONObject json) {
        return new MemoryConfig(json);
    }
}
