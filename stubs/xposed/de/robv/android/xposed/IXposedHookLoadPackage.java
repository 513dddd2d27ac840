/*
 * Stand-in for the Xposed framework's IXposedHookLoadPackage, which the real framework supplies
 * on the device. It is not part of the module: the module compiles against it, and tests and the
 * start example run the module through it.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** Entry point named in assets/xposed_init; called once for each package that is loaded. */
public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
