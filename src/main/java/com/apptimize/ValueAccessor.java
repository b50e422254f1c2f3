package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reads and writes a value of type {@code T} on objects of type {@code V}.
 *
 * @param <T> The value type
 * @param <V> The type of the object which owns the value
 */
public interface ValueAccessor<T, V> {

    /**
     * @return The class of the objects this accessor works on
     */
    public Class<V> getValueType();

    /**
     * Returns an appropriate {@link Method}.
     *
     * @return A method reference which can be invoked via {@link Method#invoke(Object, Object...)}
     */
    public Method getReflectMethod() throws NoSuchMethodException;

    public void setValue(V owner, T value);

    public T getValue(V owner);

}
