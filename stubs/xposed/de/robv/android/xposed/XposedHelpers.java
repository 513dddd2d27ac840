/*
 * Stand-in for the Xposed framework's XposedHelpers: reflection helpers that the module calls.
 */
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Resolves classes, methods and fields by reflection; callMethod and XposedBridge.dispatch share
 * findMethod.
 */
public final class XposedHelpers {

    private XposedHelpers() {}

    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(className);
        }
    }

    /** Calls the public method of obj's class whose name and parameter types fit the arguments. */
    public static Object callMethod(Object obj, String methodName, Object... args) {
        Method m = findMethod(obj.getClass(), methodName, args);
        try {
            return m.invoke(obj, args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Method findMethod(Class<?> cls, String name, Object[] args) {
        // Only public methods are searched and the first fit wins; the real helper also finds
        // non-public ones and picks the best match.
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) continue;
            if (fits(m.getParameterTypes(), args)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new NoSuchMethodError(cls.getName() + "#" + name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) return false;
            } else if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Byte, short and char stay unboxed here, so those parameters never fit, unlike the real
     * helper.
     */
    private static Class<?> box(Class<?> t) {
        if (t == boolean.class) return Boolean.class;
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == float.class) return Float.class;
        if (t == double.class) return Double.class;
        return t;
    }

    public static Object getObjectField(Object obj, String fieldName) {
        try {
            return field(obj, fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean getBooleanField(Object obj, String fieldName) {
        try {
            return field(obj, fieldName).getBoolean(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setBooleanField(Object obj, String fieldName, boolean value) {
        try {
            field(obj, fieldName).setBoolean(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object obj, String name) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldError(name);
    }
}
