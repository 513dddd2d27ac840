/*
 * Stand-in for the host side under Robolectric: the phone assistant's process (com.miui.voiceassist)
 * and the Xposed loader. It registers the providers the module talks to, gives the module the
 * assistant's application through AndroidAppHelper, and loads the entry named in xposed_init.
 */
package com.miui.voiceassist.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AndroidAppHelper;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.ContactsContract;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.norlavo.aicallagent.LogProvider;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class VoiceAssistHost {

    public static final String PACKAGE = "com.miui.voiceassist";

    /** Packages the module was loaded for; like the Xposed loader, once per package and process. */
    private static final java.util.Set<String> LOADED = new java.util.HashSet<>();

    public final AssistConfigProvider config;
    public final ContactsStandIn contacts;

    private VoiceAssistHost() {
        shadowOf(Robolectric.setupContentProvider(LogProvider.class, LogProvider.AUTHORITY)).setCallingPackage(PACKAGE);
        config = Robolectric.setupContentProvider(AssistConfigProvider.class, AssistConfigProvider.AUTHORITY);
        contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        AndroidAppHelper.host = new AssistantApp(RuntimeEnvironment.getApplication());
    }

    /** Starts the assistant's process; the module is loaded into it for the given package. */
    public static VoiceAssistHost start(String packageName) throws Throwable {
        VoiceAssistHost host = new VoiceAssistHost();
        if (!LOADED.add(packageName)) return host;
        String entry;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("xposed_init")) {
            entry = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        XC_LoadPackage.LoadPackageParam p = new XC_LoadPackage.LoadPackageParam();
        p.packageName = packageName;
        p.processName = packageName;
        p.classLoader = VoiceAssistHost.class.getClassLoader();
        ((IXposedHookLoadPackage) Class.forName(entry).getDeclaredConstructor().newInstance()).handleLoadPackage(p);
        return host;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The assistant's application: the package name is the assistant's. */
    private static final class AssistantApp extends Application {
        AssistantApp(Context base) {
            attachBaseContext(base);
        }

        @Override
        public String getPackageName() {
            return PACKAGE;
        }
    }
}
