/*
 * Self-typed builder that collects a count and builds a Count from itself. setCount returns
 * self(), so calls chain on the concrete subclass.
 */
package com.apptimize;

public abstract class CountBuilder<T extends CountBuilder<T>> extends AbstractRequest<T, Count> {
    private int count;

    public T setCount(int count) {
        this.count = count;
        return self();
    }

    @Override
    public Count build() {
        return new Count(this);
    }
}
