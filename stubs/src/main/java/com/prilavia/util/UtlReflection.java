// Stand-in for the platform's reflection utilities: bean properties read through their getters.
package com.prilavia.util;

import com.google.common.primitives.Primitives;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.TreeSet;

public final class UtlReflection {

    private UtlReflection() {
    }

    /** The property a getter reads ("getFoo" or boolean "isFoo" gives "foo"), or null if m is no getter. */
    private static String propertyName(final Method m) {
        if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers()) || m.getReturnType() == void.class) {
            return null;
        }
        final String name = m.getName();
        if (name.startsWith("get") && name.length() > 3) {
            return Introspector.decapitalize(name.substring(3));
        }
        return name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class ? Introspector.decapitalize(name.substring(2)) : null;
    }

    private static Method getter(final Class<?> type, final String property) {
        for (final Method m : type.getMethods()) {
            if (property.equals(propertyName(m))) {
                return m;
            }
        }
        return null;
    }

    /** The properties of the getters that type itself declares (not those it inherits), by name. */
    public static Iterable<String> getDeclaredProperties(final Class<?> type) {
        final TreeSet<String> properties = new TreeSet<>();
        for (final Method m : type.getDeclaredMethods()) {
            final String property = propertyName(m);
            if (property != null && Modifier.isPublic(m.getModifiers())) {
                properties.add(property);
            }
        }
        return properties;
    }

    /** The type a property's getter returns, boxed types given as their primitives; null if type has no such property. */
    public static Class<?> getUnwrappedReturnType(final Class<?> type, final String property) {
        final Method getter = getter(type, property);
        return getter == null ? null : Primitives.unwrap(getter.getReturnType());
    }

    /** The value of a bean's property, read through its public getter. */
    public static Object getProperty(final Object bean, final String property) throws ReflectiveOperationException {
        final Method getter = getter(bean.getClass(), property);
        if (getter == null) {
            throw new NoSuchMethodException(bean.getClass().getName() + " has no property '" + property + "'");
        }
        return getter.invoke(bean);
    }

    /** Sets a bean's property through its one-argument setter, the text converted to the setter's int, long, boolean or String. */
    public static void setNonNestedProperty(final Object bean, final String property, final String value) throws ReflectiveOperationException {
        final String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (final Method m : bean.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                final Class<?> type = Primitives.wrap(m.getParameterTypes()[0]);
                m.invoke(bean, type == String.class ? value : type.getMethod("valueOf", String.class).invoke(null, value));
                return;
            }
        }
        throw new NoSuchMethodException(bean.getClass().getName() + " has no property '" + property + "' to set");
    }
}
