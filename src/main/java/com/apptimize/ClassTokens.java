package com.apptimize;

/** A type token for a value class; the static counter is an opaque switch left at 0. */
public class ClassTokens<T> {

    public static int debug;

    private final Class<T> type;

    private ClassTokens(Class<T> type) {
        this.type = type;
    }

    public static <T> ClassTokens<T> of(Class<T> type) {
        return new ClassTokens<T>(type);
    }

    public Class<T> getType() {
        return type;
    }
}
