/*
 * Concrete named builder. Its self() returns this, which fixes the generic type so setters return
 * NamedBuilderImpl.
 */
package com.apptimize;

class NamedBuilderImpl extends NamedBuilder<NamedBuilderImpl> {
    @Override
    protected NamedBuilderImpl self() {
        return this;
    }
}
