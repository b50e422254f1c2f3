/*
 * Chains two JsonConverters: fromJson turns R into S with the first and S into T with the second,
 * and toJson runs the same steps in reverse order.
 */
package com.apptimize;

public class ComposedConverter<R, S, T> implements JsonConverter<R, T> {

    private JsonConverter<S, T> second;
    private JsonConverter<R, S> first;

    private ComposedConverter(JsonConverter<S, T> second, JsonConverter<R, S> first) {
        this.second = second;
        this.first = first;
    }

    public static <R, S, T> ComposedConverter<R, S, T> of(JsonConverter<S, T> second, JsonConverter<R, S> first) {
        return new ComposedConverter<>(second, first);
    }


    @Override
    public T fromJson(R value) {
        return second.fromJson(first.fromJson(value));
    }

    @Override
    public R toJson(T value) {
        return first.toJson(second.toJson(value));
    }

    @Override
    public Class<R> getJsonType() {
        // The JSON type comes from the first converter and the entity type from the second,
        // matching the order of the chain.
        return first.getJsonType();
    }

    @Override
    public Class<? extends T> getEntityType() {
        return second.getEntityType();
    }
}
