// Stand-in for the repository server program (not the original); see README "Stand-ins".
package com.tibco.reposerver;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reaches the package-level members of the project's own wire codecs (the request/reply
 * encoders of repo.Remote and repo.HttpRemote, the local instance discoverer), which the
 * server program used from inside their package.
 */
final class Wire {
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    private Wire() {
    }

    static Object call(Class<?> owner, Object target, String name, Class<?>[] types, Object... args)
            throws Exception {
        String key = owner.getName() + "." + name + java.util.Arrays.toString(types);
        Method m = METHODS.get(key);
        if (m == null) {
            m = owner.getDeclaredMethod(name, types);
            open(m);
            METHODS.put(key, m);
        }
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw (Error) t;
        }
    }

    /** Calls a static member of com.tibco.repo.Remote. */
    static Object remote(String name, Class<?>[] types, Object... args) throws Exception {
        return call(com.tibco.repo.Remote.class, null, name, types, args);
    }

    static void setStatic(Class<?> owner, String field, Object value) throws Exception {
        Field f = owner.getDeclaredField(field);
        open(f);
        f.set(null, value);
    }

    static Object construct(String className, Class<?>[] types, Object... args) throws Exception {
        java.lang.reflect.Constructor<?> c = Class.forName(className).getDeclaredConstructor(types);
        open(c);
        try {
            return c.newInstance(args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw (Error) t;
        }
    }

    private static void open(AccessibleObject o) {
        o.setAccessible(true);
    }

    static Class<?>[] types(Class<?>... t) {
        return t;
    }
}
