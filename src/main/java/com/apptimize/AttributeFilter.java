package com.apptimize;

/** Chooses which attribute scopes a lookup takes. */
public interface AttributeFilter {
    boolean includes(AttributeScope scope);
}
