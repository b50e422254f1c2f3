package com.apptimize;

import org.json.JSONArray;

/** A part whose state is a JSON array, read and restored through JsonArrayFetcher. */
interface ArrayOwner {
    JSONArray toJsonArray();

    void onAfterJsonLoad(JSONArray array);
}
