/*
 * Stand-in for the AndroidAppHelper class that the Xposed framework adds to the device's
 * framework. currentApplication gives the application of the process the module was loaded into;
 * the host program that loads the module sets it.
 */
package android.app;

public final class AndroidAppHelper {

    /** The host process's application, set by the host when it loads the module. */
    public static Application host;

    private AndroidAppHelper() {}

    public static Application currentApplication() {
        return host;
    }
}
