package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The editable properties of views: the registered ones (e.g. ScrollViewHooks) and the getter/setter pairs
 * found by reflection on each view class.
 */
public class BindingRegistry {

    static final String TAG = BindingRegistry.class.getSimpleName();

    private final List<MethodFinder<?, ?, ?>> registered = new ArrayList<MethodFinder<?, ?, ?>>();
    private final Map<Class<?>, List<MethodFinder<?, ?, ?>>> discovered = new HashMap<Class<?>, List<MethodFinder<?, ?, ?>>>();

    public synchronized void register(MethodFinder<?, ?, ?> property) {
        registered.add(property);
    }

    /** The properties of the view by name; a registered property replaces a discovered one of the same name. */
    synchronized Map<String, MethodFinder<?, ?, ?>> propertiesOf(View view) {
        List<MethodFinder<?, ?, ?>> found = discovered.get(view.getClass());
        if (found == null) {
            found = MethodResolver.discover(view.getClass());
            discovered.put(view.getClass(), found);
        }
        Map<String, MethodFinder<?, ?, ?>> properties = new LinkedHashMap<String, MethodFinder<?, ?, ?>>();
        for (MethodFinder<?, ?, ?> property : found) {
            properties.put(property.getName(), property);
        }
        for (MethodFinder<?, ?, ?> property : registered) {
            if (property.appliesTo(view)) {
                properties.put(property.getName(), property);
            }
        }
        return properties;
    }

    public MethodFinder<?, ?, ?> findProperty(View view, String name) {
        return propertiesOf(view).get(name);
    }

    /** One JSON object per property: its attribute's description, its name and current value (keys as ViewBinding reads them). */
    public JSONArray getProperties(View view) {
        JSONArray properties = new JSONArray();
        for (MethodFinder<?, ?, ?> property : propertiesOf(view).values()) {
            Object value;
            try {
                value = property.getValue(view);
            } catch (BindingException e) {
                Logger.warn(TAG, property.getName(), e);
                continue;
            }
            JSONObject json;
            try {
                json = property.getAttribute().toJson(property.getName());
                json.put(ViewBinding.STRINGS[6], property.getName());
                json.put(ViewBinding.STRINGS[5], value);
            } catch (JSONException e) {
                Logger.warn(TAG, property.getName(), e);
                continue;
            }
            properties.put(json);
        }
        return properties;
    }
}
