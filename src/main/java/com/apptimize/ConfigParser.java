package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Parses configuration JSON into the experiment metadata; a malformed one is reported and gives null. */
class ConfigParser {
    static final String TAG = ConfigParser.class.getSimpleName();

    /** The SDK context the metadata is parsed for; set when the ConfigRequester is built. */
    static SdkContext context;

    static MetaData parse(JSONObject json) {
        try {
            return MetaData.fromJson(json, context);
        } catch (JSONException e) {
            Logger.warn(TAG, e.toString(), e);
            context.getErrorReporter().report(CoreKeys.JSON_ERROR, e);
            return null;
        }
    }
}
