/*
 * lookup builds an accessor for one named property, while discover scans a class's public methods
 * for every setter that has a getter of the same type and wraps each pair as a MethodFinder. Both
 * hand their Method objects to BeanAccessor, which turns a missing getter into a null read and a
 * missing setter into a skipped write, and rethrows reflective failures as IllegalStateException.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Finds the getter/setter pairs of a class by reflection. */
public class MethodResolver {

    static final String GET = "get";
    static final String IS = "is";
    static final String SET = "set";

    /** Value types a discovered property may have (JSON-able). */
    private static final List<Class<?>> VALUE_TYPES = Arrays.<Class<?>>asList(
            Boolean.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE, String.class, CharSequence.class);

    /**
     * The accessor of property {@code name} (bean style: get/is and set + the capitalised name) of type valueType.
     * A method that is not found stays null and its use is skipped.
     */
    public static <V, T> ValueAccessor<T, V> lookup(Class<V> owner, Class<T> valueType, String name) {
        // Only the first letter is raised, e.g. "textSize" becomes "TextSize", giving getTextSize,
        // isTextSize and setTextSize; an empty name leaves the bare prefixes.
        String suffix = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method getter = find(owner, GET + suffix);
        // The is form is tried only when no get method exists, and lookup never checks the
        // getter's return type.
        if (getter == null) {
            getter = find(owner, IS + suffix);
        }
        Method setter = null;
        try {
            // getMethod matches the parameter type exactly, so an int property needs Integer.TYPE
            // here, not Integer.class.
            setter = owner.getMethod(SET + suffix, valueType);
        } catch (NoSuchMethodException e) {
            Logger.debug(MethodResolver.class.getSimpleName(), owner.getName() + ' ' + name);
        }
        return new BeanAccessor<T, V>(owner, getter, setter);
    }

    private static Method find(Class<?> owner, String name) {
        try {
            return owner.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Every public one-argument setter of owner with a matching no-argument getter, as properties. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<MethodFinder<?, ?, ?>> discover(Class<?> owner) {
        List<MethodFinder<?, ?, ?>> found = new ArrayList<MethodFinder<?, ?, ?>>();
        for (Method setter : owner.getMethods()) {
            if (!setter.getName().startsWith(SET) || setter.getName().length() == SET.length()
                    || setter.getParameterTypes().length != 1 || setter.getReturnType() != Void.TYPE
                    || Modifier.isStatic(setter.getModifiers())) continue;
            Class<?> type = setter.getParameterTypes()[0];
            // The type must be in VALUE_TYPES exactly, so a setter taking Integer.class or Object
            // is skipped.
            if (!VALUE_TYPES.contains(type)) continue;
            String suffix = setter.getName().substring(SET.length());
            Method getter = find(owner, GET + suffix);
            // A get method with another return type does not end the search: setEnabled(boolean)
            // pairs with isEnabled() when getEnabled is absent or not boolean.
            if (getter == null || getter.getReturnType() != type) {
                getter = find(owner, IS + suffix);
            }
            if (getter == null || getter.getReturnType() != type) continue;
            // Only the first letter is lowered: setTextSize gives "textSize", and a suffix such as
            // URL gives "uRL".
            String name = Character.toLowerCase(suffix.charAt(0)) + suffix.substring(1);
            // Primitive types are boxed because MethodFinder casts values with Class.cast, which
            // rejects every non-null value for a primitive class.
            found.add(MethodFinder.create(name, Attribute.VALUE, ClassTokens.of(boxed(type)),
                    new BeanAccessor(owner, getter, setter)));
        }
        return found;
    }

    private static Class<?> boxed(Class<?> type) {
        if (type == Boolean.TYPE) return Boolean.class;
        if (type == Integer.TYPE) return Integer.class;
        if (type == Long.TYPE) return Long.class;
        if (type == Float.TYPE) return Float.class;
        if (type == Double.TYPE) return Double.class;
        return type;
    }

    static final class BeanAccessor<T, V> implements ValueAccessor<T, V> {

        private final Class<V> owner;
        private final Method getter;
        private final Method setter;

        BeanAccessor(Class<V> owner, Method getter, Method setter) {
            this.owner = owner;
            this.getter = getter;
            this.setter = setter;
        }

        @Override
        public Class<V> getValueType() {
            return owner;
        }

        @Override
        public Method getReflectMethod() throws NoSuchMethodException {
            // A property without a setter cannot be tracked, so this is the only BeanAccessor
            // method where a missing method throws instead of being skipped.
            if (setter == null) throw new NoSuchMethodException(owner.getName());
            return setter;
        }

        @Override
        public void setValue(V obj, T value) {
            if (setter == null) return;
            try {
                setter.invoke(obj, value);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException(setter.getName(), e);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public T getValue(V obj) {
            if (getter == null) return null;
            try {
                return (T) getter.invoke(obj);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException(getter.getName(), e);
            }
        }
    }
}
