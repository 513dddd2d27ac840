/*
 * Stand-in for MIUI's yellow-page lookup, which the device's system provides: a number→tag table
 * that the run fills.
 */
package miui.yellowpage;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class YellowPageUtils {

    /** Tags by phone number, e.g. "95588" → "银行客服". */
    public static final Map<String, String> TAGS = new ConcurrentHashMap<>();

    private YellowPageUtils() {}

    public static PhoneInfo getPhoneInfo(Context context, String number, boolean useCache) {
        String tag = TAGS.get(number);
        return tag == null ? null : new PhoneInfo(tag);
    }

    public static final class PhoneInfo {
        private final String tag;

        PhoneInfo(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }
}
