package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * A named, editable property of views of type V with values of type T, read and written through a ValueAccessor.
 * Values cross as JSON values (CharSequence as String, null as JSONObject.NULL).
 *
 * @param <V> The view type
 * @param <T> The value type
 * @param <S> The type of the property's Attribute
 */
public class MethodFinder<V, T, S> {

    private final String name;
    private final Attribute<S> attribute;
    private final ClassTokens<T> token;
    private final ValueAccessor<T, V> accessor;

    private MethodFinder(String name, Attribute<S> attribute, ClassTokens<T> token, ValueAccessor<T, V> accessor) {
        this.name = name;
        this.attribute = attribute;
        this.token = token;
        this.accessor = accessor;
    }

    public static <V, T, S> MethodFinder<V, T, S> create(String name, Attribute<S> attribute, ClassTokens<T> token,
            ValueAccessor<T, V> accessor) {
        return new MethodFinder<V, T, S>(name, attribute, token, accessor);
    }

    public String getName() {
        return name;
    }

    Attribute<S> getAttribute() {
        return attribute;
    }

    boolean appliesTo(View view) {
        return accessor.getValueType().isInstance(view);
    }

    /** The setter whose calls are tracked for this property. */
    Method getReflectMethod() throws NoSuchMethodException {
        return accessor.getReflectMethod();
    }

    public Object getValue(View view) throws BindingException {
        Object value;
        try {
            value = accessor.getValue(accessor.getValueType().cast(view));
        } catch (RuntimeException e) {
            throw new BindingException(name, e);
        }
        if (value == null) return JSONObject.NULL;
        if (value instanceof CharSequence) return value.toString();
        return value;
    }

    public void setValue(View view, Object value) {
        accessor.setValue(accessor.getValueType().cast(view), coerce(value));
    }

    /** Casts a JSON value to T; JSON numbers are narrowed or widened to T's number type. */
    private T coerce(Object value) {
        Class<T> type = token.getType();
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof Number && !type.isInstance(value)) {
            Number number = (Number) value;
            if (type == Integer.class) return type.cast(number.intValue());
            if (type == Long.class) return type.cast(number.longValue());
            if (type == Float.class) return type.cast(number.floatValue());
            if (type == Double.class) return type.cast(number.doubleValue());
        }
        return type.cast(value);
    }
}
