/*
 * Stand-in for the Xposed framework's XposedBridge. The real framework makes every call of a
 * hooked method go through its hooks; here the host's side calls dispatch, which runs the before
 * hooks, the original method unless a hook gave a result, then the after hooks.
 */
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {

    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {}

    /** Hooks every method of the class (declared there) with the given name. */
    public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> cls, String name, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> out = new HashSet<>();
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            HOOKS.computeIfAbsent(m, k -> new CopyOnWriteArrayList<>()).add(callback);
            out.add(callback.new Unhook(m));
        }
        return out;
    }

    /** Calls the method itself, without its hooks. */
    public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args) throws Throwable {
        Method m = (Method) method;
        m.setAccessible(true);
        try {
            return m.invoke(thisObject, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Calls thisObject's method as a hooked call: before hooks, original, after hooks. */
    public static Object dispatch(Object thisObject, String name, Object... args) throws Throwable {
        Method m = XposedHelpers.findMethod(thisObject.getClass(), name, args);
        List<XC_MethodHook> hooks = HOOKS.getOrDefault(m, new ArrayList<>());
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = m;
        param.thisObject = thisObject;
        param.args = args;
        for (XC_MethodHook h : hooks) h.beforeHookedMethod(param);
        if (!param.returnEarly) param.result = invokeOriginalMethod(m, thisObject, args);
        for (XC_MethodHook h : hooks) h.afterHookedMethod(param);
        return param.result;
    }

    /** The framework's log; here Android's log under the tag Xposed. */
    public static void log(String text) {
        Log.i("Xposed", text);
    }
}
