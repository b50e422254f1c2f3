package com.apptimize;

import java.util.Map;

/** Values (feature flags) computed from the configuration's filter data for a context. */
public interface FilterSet {
    void update(Map<String, Object> filterData, EvalContext context);

    Map<String, Boolean> getValues();
}
