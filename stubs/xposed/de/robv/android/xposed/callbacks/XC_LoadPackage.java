/*
 * Stand-in for the Xposed framework's XC_LoadPackage: only the parameter object that the loader
 * hands to IXposedHookLoadPackage.handleLoadPackage.
 */
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    /** What the loader knows about the package being loaded. */
    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
    }
}
