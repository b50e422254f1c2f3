package com.apptimize;

/** Attribute filters. */
class AttributeTypes {

    /** A filter that takes the attributes of every scope. */
    static AttributeFilter all() {
        return new AttributeFilter() {
            @Override
            public boolean includes(AttributeScope scope) {
                return true;
            }
        };
    }
}
