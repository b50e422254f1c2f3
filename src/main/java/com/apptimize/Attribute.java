package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A named, typed property of an edited view, described to the dashboard as JSON. */
public class Attribute<T> {
    private static final String NAME_KEY = "name";
    private static final String TYPE_KEY = "type";
    private static final String CURRENT_KEY = "current";

    /** The plain value property of a view. */
    public static final Attribute<Object> VALUE = new Attribute<Object>(ExpressionRule.s(22), Object.class);

    private final String name;
    private final Class<T> type;

    public Attribute(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    protected JSONObject toJson(String currentAlternativeName) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME_KEY, name);
        json.put(TYPE_KEY, type.getSimpleName());
        json.putOpt(CURRENT_KEY, currentAlternativeName);
        return json;
    }
}
