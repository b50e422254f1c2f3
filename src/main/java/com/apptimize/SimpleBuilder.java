/*
 * Concrete BuilderBase whose self() returns this. Outside code can only create it through the
 * ProxyArg constructor, which ignores its argument.
 */
package com.apptimize;

class SimpleBuilder extends BuilderBase<SimpleBuilder> {
    private SimpleBuilder() {
    }

    @Override
    protected SimpleBuilder self() {
        return this;
    }

    SimpleBuilder (ProxyArg ignore) {
        this();
    }
}
