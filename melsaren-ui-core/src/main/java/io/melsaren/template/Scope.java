package io.melsaren.template;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Variable scope of one render: locals bound by v-for or an include, chained to the parent scope,
 * over a component object whose members the template reads. Every child shares the root's
 * component.
 */
public final class Scope {

    private final Scope parent;
    private final Object component;
    /** Null values are kept, so a bound null still shadows a component member. */
    private final Map<String, Object> locals = new HashMap<>();

    /** Root scope. The component may be any object, a Map, or null. */
    public Scope(Object component) {
        this(null, component);
    }

    private Scope(Scope parent, Object component) {
        this.parent = parent;
        this.component = component;
    }

    public Object component() { return component; }

    /** New empty scope whose lookups fall back to this one. */
    public Scope child() {
        return new Scope(this, component);
    }

    /** Binds a local in this scope (not in a parent) and returns this scope. */
    public Scope bind(String name, Object value) {
        locals.put(name, value);
        return this;
    }

    /** True when this scope or a parent binds the name. */
    public boolean hasLocal(String name) {
        return owner(name) != null;
    }

    /** The nearest bound value of the name, or null when no scope binds it. */
    public Object local(String name) {
        Scope owner = owner(name);
        return owner == null ? null : owner.locals.get(name);
    }

    /**
     * Locals first, then a component member: a Map key, else a field of any visibility (walking
     * superclasses), then getX()/isX(), then a public no-arg name(). An unknown name gives null.
     */
    public Object resolve(String name) {
        Scope owner = owner(name);
        if (owner != null) return owner.locals.get(name);
        if (component == null) return null;
        if (component instanceof Map<?, ?> map) return map.get(name);
        Field field = findField(component.getClass(), name);
        try {
            if (field != null) {
                field.setAccessible(true);
                return field.get(component);
            }
            String cap = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (String candidate : new String[] { "get" + cap, "is" + cap, name }) {
                Method method = publicNoArg(component.getClass(), candidate);
                if (method != null) {
                    method.setAccessible(true);
                    return method.invoke(component);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new TemplateException("Cannot read '" + name + "' on " + component.getClass().getSimpleName(), e);
        }
        return null;
    }

    /**
     * Updates the nearest scope that binds the name; otherwise writes the component's Map key or
     * field of that name; otherwise binds the name in this scope.
     */
    @SuppressWarnings("unchecked")
    public void assign(String name, Object value) {
        Scope owner = owner(name);
        if (owner != null) {
            owner.locals.put(name, value);
            return;
        }
        if (component instanceof Map<?, ?> map) {
            ((Map<Object, Object>) map).put(name, value);
            return;
        }
        Field field = component == null ? null : findField(component.getClass(), name);
        if (field == null) {
            bind(name, value);
            return;
        }
        try {
            field.setAccessible(true);
            field.set(component, fieldValue(field.getType(), value));
        } catch (IllegalAccessException e) {
            throw new TemplateException("Cannot set " + name, e);
        }
    }

    private Scope owner(String name) {
        for (Scope s = this; s != null; s = s.parent) {
            if (s.locals.containsKey(name)) return s;
        }
        return null;
    }

    private static Field findField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        return null;
    }

    private static Method publicNoArg(Class<?> cls, String name) {
        try {
            return cls.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Template numbers are doubles, so a number stored into an int or long field is narrowed. */
    private static Object fieldValue(Class<?> type, Object value) {
        if (value instanceof Number n) {
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
        }
        return value;
    }
}
