/*
 * Fills the call log with one entry of each of the four types, then opens the log screen. It
 * checks row order, tags, the count in the title and the empty-state view, and then clears the log
 * with the button.
 */
package io.github.norlavo.aicallagent;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    @Test
    public void rowsNewestFirstWithTagsAndClear() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        CallLogStore.append(app, CallLogStore.TYPE_REMOTE, "喂");
        CallLogStore.append(app, CallLogStore.TYPE_LOCAL, "您好");
        CallLogStore.append(app, CallLogStore.TYPE_ERROR, "模型失败");
        CallLogStore.append(app, CallLogStore.TYPE_INFO, "手动接管");
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        ListView lv = activity.findViewById(R.id.lv_log);
        TextView title = activity.findViewById(R.id.tv_title);
        // The title carries the entry count after a middle dot. Once the log is cleared, the title
        // drops back to the bare heading.
        assertEquals("应答日志 · 4", title.getText().toString());
        // Rows run newest first, so the info entry appended last is row 0. Each type shows its own
        // tag: info, error, local 我说 and remote 对方.
        String[] tags = {"信息", "错误", "我说", "对方"};
        String[] texts = {"手动接管", "模型失败", "您好", "喂"};
        for (int i = 0; i < 4; i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            assertEquals(tags[i], ((TextView) row.findViewById(R.id.tv_tag)).getText().toString());
            assertEquals(texts[i], ((TextView) row.findViewById(R.id.tv_text)).getText().toString());
        }
        // The empty-state view stays gone while there are rows, and becomes visible once the clear
        // button has emptied the adapter.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());

        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        assertEquals("应答日志", title.getText().toString());
    }
}
