package com.apptimize;

import org.json.JSONObject;

/** A configuration state held in memory as its JSON, decoded by ResponseDecoder. */
class MemoryConfig {
    final JSONObject json;

    MemoryConfig(JSONObject json) {
        this.json = json;
    }
}
