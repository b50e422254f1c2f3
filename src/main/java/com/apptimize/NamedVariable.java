/*
 * Holds one named variable of a variant, fixed once built, and writes it to JSON on top of the
 * base fields that baseJson gives for its type.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A variable a variant sets under a name: its type, its value, or that the app's default applies. */
public abstract class NamedVariable extends Constants {
    static final String NAME = "name";
    static final String VALUE = "value";
    static final String RETURNS_DEFAULT = "returnsDefault";

    static final String TYPE_BOOL = "bool";
    static final String TYPE_STRING = "string";
    static final String TYPE_INT = "int";
    static final String TYPE_DOUBLE = "double";
    static final String TYPE_FILE = "file";

    private final String name;
    private final String type;
    private final Object value;
    private final boolean returnsDefault;

    NamedVariable(String name, String type, Object value, boolean returnsDefault,
                  PrimaryVariableSet enabledWhen, SecondaryVariableSet disabledWhen) {
        super(enabledWhen, disabledWhen);
        this.name = name;
        this.type = type;
        this.value = value;
        this.returnsDefault = returnsDefault;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /** The variant leaves this variable at the app's default. */
    public boolean returnsDefault() {
        return returnsDefault;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = baseJson(type);
        json.put(NAME, name);
        // When value is null, JSONObject.put removes the key rather than storing it, so the output
        // has no "value" field; a non-finite double makes put throw JSONException.
        json.put(VALUE, value);
        // Always written, so a reader can tell a default-returning variable from one whose value
        // is simply absent.
        json.put(RETURNS_DEFAULT, returnsDefault);
        return json;
    }
}
