/*
 * Parses a value source from JSON by its type string and serializes it back: fromJson dispatches
 * to the subclass named by TYPE, and toJson writes the shared id and then lets the subclass add
 * its type and value.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Where a configured variable's value comes from, identified by id; the subclass fixes the value type. */
public abstract class ExperimentSource {
    /** Opaque switch left false. */
    static boolean flowFlag;

    static final String ID = "id";
    static final String TYPE = "type";
    static final String VALUE = "value";

    private final long id;

    ExperimentSource(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    static ExperimentSource fromJson(JSONObject json) throws JSONException {
        long id = json.getLong(ID);
        String type = json.getString(TYPE);
        if (BoolSource.TYPE_NAME.equals(type)) {
            return new BoolSource(id, json.getString(VALUE));
        } else if (StringSource.TYPE_NAME.equals(type)) {
            // String, int and double sources accept an explicit JSON null as a null value; the
            // bool source requires a value string.
            return new StringSource(id, json.isNull(VALUE) ? null : json.getString(VALUE));
        } else if (IntSource.TYPE_NAME.equals(type)) {
            return new IntSource(id, json.isNull(VALUE) ? null : json.getInt(VALUE));
        } else if (DoubleSource.TYPE_NAME.equals(type)) {
            return new DoubleSource(id, json.isNull(VALUE) ? null : json.getDouble(VALUE));
        } else if (GroupSource.TYPE_NAME.equals(type)) {
            return GroupSource.fromJson(id, json);
        }
        // Any unrecognized type fails the whole parse, with the type as the message.
        throw new JSONException(type);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ID, id);
        writeValue(json);
        return json;
    }

    abstract void writeValue(JSONObject json) throws JSONException;
}
