/*
 * Stand-in for the Xposed framework's XC_MethodHook: the callback that XposedBridge.dispatch runs
 * before and after a hooked method, and the parameter object it passes.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    /** One call of a hooked method. */
    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        Object result;
        boolean returnEarly;

        /** Gives the call this result; set before the original runs, the original is skipped. */
        public void setResult(Object result) {
            this.result = result;
            returnEarly = true;
        }
    }

    /** Handle for one hooked method, as returned by XposedBridge.hookAllMethods. */
    public final class Unhook {
        final Member hookMethod;

        Unhook(Member hookMethod) {
            this.hookMethod = hookMethod;
        }
    }
}
