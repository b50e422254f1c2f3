package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Builds the ViewKey of a view (or fragment) from its class, a kind and its index in the parent. */
public class ViewKeyFactory {

    static final String CLASS = "class";
    static final String KIND = "kind";
    static final String INDEX = "index";

    public static ViewKey create(Class<?> type, String kind, Integer index) {
        Map<String, String> parts = new HashMap<String, String>();
        parts.put(CLASS, type.getName());
        if (kind != null) parts.put(KIND, kind);
        if (index != null) parts.put(INDEX, index.toString());
        return new ViewKey(parts);
    }
}
