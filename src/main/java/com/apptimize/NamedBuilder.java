/*
 * Self-typed builder that holds a name and a parameter map and builds a NamedRequest from itself.
 * Each setter returns self() so calls can chain.
 */
package com.apptimize;

import java.util.Map;

public abstract class NamedBuilder<T extends NamedBuilder<T>> extends AbstractRequest<T, NamedRequest> {
    private String name;
    private Map<String, Object> params;

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setParams(Map<String, Object> params) {
        // The map is stored by reference, not copied.
        this.params = params;
        return self();
    }

    @Override
    public NamedRequest build() {
        return new NamedRequest(this);
    }
}
