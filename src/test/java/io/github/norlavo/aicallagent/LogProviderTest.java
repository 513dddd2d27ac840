/*
 * Drives LogProvider through ContentResolver.call and sets the calling package on the provider's
 * shadow to test who may dump, clear or fetch the config. One test writes a line with
 * appendFromHook and checks dump and clear. The other saves a Config and reads it back as a
 * Bundle.
 */
package io.github.norlavo.aicallagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogProviderTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Returns the whole log from the "text" entry of the Bundle. It assumes the caller is allowed,
     * since a refused dump gives null and getString on it would throw.
     */
    private String dump() {
        return resolver.call(LogProvider.uri(), LogProvider.METHOD_DUMP, null, null).getString("text");
    }

    @Test
    public void appendDumpClear() {
        LogProvider provider = Robolectric.setupContentProvider(LogProvider.class, LogProvider.AUTHORITY);
        shadowOf(provider).setCallingPackage(app.getPackageName());
        LogProvider.appendFromHook(app, CallLogStore.TYPE_REMOTE, "你好\t在吗");
        // The tab in the text should come out as a space, and the line should end with two spaces,
        // [R], the text and a newline. Only the end is checked because the line begins with a
        // time.
        assertTrue(dump().endsWith("  [R] 你好 在吗\n"));

        // From a foreign package, dump gives null and clear does nothing: the entry is still there
        // after switching back to the app's own package.
        shadowOf(provider).setCallingPackage("com.example.other");
        assertNull(resolver.call(LogProvider.uri(), LogProvider.METHOD_DUMP, null, null));
        resolver.call(LogProvider.uri(), LogProvider.METHOD_CLEAR, null, null);
        shadowOf(provider).setCallingPackage(app.getPackageName());
        assertTrue(dump().endsWith("  [R] 你好 在吗\n"));

        resolver.call(LogProvider.uri(), LogProvider.METHOD_CLEAR, null, null);
        assertEquals("", dump());
    }

    @Test
    public void configSnapshotOnlyForTheAssistant() {
        Config c = new Config();
        c.apiKey = "sk-9";
        c.prompts.put(Category.SPAM, "不需要");
        c.save(app);
        LogProvider provider = Robolectric.setupContentProvider(LogProvider.class, LogProvider.AUTHORITY);
        // No calling package has been set yet, so the config call is refused with null. Only
        // CALLER_PKG gets the snapshot, keyed by Config.K_API_KEY and Prompts.prefKey.
        assertNull(resolver.call(LogProvider.uri(), LogProvider.METHOD_CONFIG, null, null));

        shadowOf(provider).setCallingPackage(LogProvider.CALLER_PKG);
        Bundle b = resolver.call(LogProvider.uri(), LogProvider.METHOD_CONFIG, null, null);
        assertEquals("sk-9", b.getString(Config.K_API_KEY));
        assertEquals("不需要", b.getString(Prompts.prefKey(Category.SPAM)));
    }
}
