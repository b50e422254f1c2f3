package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The dynamic variables the app has declared, by name (one name may be declared with several types). */
class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new LinkedHashMap<>();

    static synchronized void register(ApptimizeVar variable) {
        String name = VariableUtils.getName(variable);
        List<ApptimizeVar> named = variables.get(name);
        if (named == null) {
            named = new ArrayList<>();
            variables.put(name, named);
        }
        named.add(variable);
    }

    /** A copy of the declared variables, by name. */
    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        Map<String, List<ApptimizeVar>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
}
