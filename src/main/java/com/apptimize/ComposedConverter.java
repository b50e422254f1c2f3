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
    public T convert(R value) {
        return second.convert(first.convert(value));
    }

    @Override
    public R reverse(T value) {
        return first.reverse(second.reverse(value));
    }

    @Override
    public Class<R> getSourceType() {
        return first.getSourceType();
    }

    @Override
    public Class<? extends T> getTargetType() {
        return second.getTargetType();
    }
}
