package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the values a variant carries (named variables and segments), with the rules that enable or
 * disable them; also the helpers that build and print variable names.
 */
public abstract class Constants {
    static final String TYPE = "type";

    final PrimaryVariableSet enabledWhen;
    final SecondaryVariableSet disabledWhen;

    Constants(PrimaryVariableSet enabledWhen, SecondaryVariableSet disabledWhen) {
        this.enabledWhen = enabledWhen;
        this.disabledWhen = disabledWhen;
    }

    public abstract JSONObject toJson() throws JSONException;

    /** Writes the type tag and the rules shared by all kinds. */
    JSONObject baseJson(String type) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(TYPE, type);
        if (enabledWhen != null) {
            enabledWhen.writeJson(json);
        }
        if (disabledWhen != null) {
            disabledWhen.writeJson(json);
        }
        return json;
    }

    /** The key of a variable: its prefix, its scope when given, and its name. */
    public static String buildKey(String prefix, String scope, String name) {
        return prefix + (scope == null ? "" : scope) + name;
    }

    public static String quote(String text) {
        return "\"" + text + "\"";
    }

    /** Reads a value written by toJson. */
    public static Constants parse(JSONObject json, SdkContext sdk) throws JSONException {
        String type = json.getString(TYPE);
        PrimaryVariableSet enabledWhen = PrimaryVariableSet.fromJson(json, sdk);
        SecondaryVariableSet disabledWhen = SecondaryVariableSet.fromJson(json, sdk);
        if (SegmentVariable.TYPE_SEGMENT.equals(type)) {
            return new SegmentVariable(ExperimentGroup.fromJson(json.getJSONObject(SegmentVariable.GROUP)), enabledWhen, disabledWhen);
        }
        String name = json.getString(NamedVariable.NAME);
        boolean returnsDefault = json.optBoolean(NamedVariable.RETURNS_DEFAULT, false);
        if (NamedVariable.TYPE_BOOL.equals(type)) {
            return new BoolVariable(name, json.getString(NamedVariable.VALUE), returnsDefault, enabledWhen, disabledWhen);
        } else if (NamedVariable.TYPE_STRING.equals(type)) {
            return new StringVariable(name, json.getString(NamedVariable.VALUE), returnsDefault, enabledWhen, disabledWhen);
        } else if (NamedVariable.TYPE_INT.equals(type)) {
            return new IntVariable(name, json.getInt(NamedVariable.VALUE), returnsDefault, enabledWhen, disabledWhen);
        } else if (NamedVariable.TYPE_DOUBLE.equals(type)) {
            return new DoubleVariable(name, json.getDouble(NamedVariable.VALUE), returnsDefault, enabledWhen, disabledWhen);
        } else if (NamedVariable.TYPE_FILE.equals(type)) {
            return new FileVariable(name, json.getString(NamedVariable.VALUE), json.getString(FileVariable.FILE_ID), returnsDefault, enabledWhen, disabledWhen);
        }
        throw new JSONException(type);
    }
}
