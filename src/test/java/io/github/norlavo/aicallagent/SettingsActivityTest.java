/*
 * Drives the settings screen: it types into fields, flips switches and saves, edits opening lines
 * and scenario prompts in dialogs, and presses the test and log buttons. Then it checks what
 * Config.load reads back and what the screen shows. Dialogs are taken from ShadowAlertDialog after
 * idling the main looper, and their buttons are pressed with another idle afterwards.
 */
package io.github.norlavo.aicallagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.miui.voiceassist.host.ChatServer;
import com.miui.voiceassist.host.VoiceAssistHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The main looper is idled first so that a dialog queued by the click is shown.
     * getLatestDialog then returns the one just opened, even when it is the second dialog in a
     * test.
     */
    private AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Clicks the button and then idles, so whatever its handler queued has run before the
     * assertions read Config or the summaries.
     */
    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void savedEditsAndSwitchesComeBackFromConfig() {
        type(R.id.et_base_url, "http://127.0.0.1:9/v1");
        type(R.id.et_api_key, " sk-1 ");
        // An unparsable timeout is saved as 12 seconds, and the key is saved with its surrounding
        // spaces trimmed.
        type(R.id.et_timeout, "abc");
        ((Switch) activity.findViewById(R.id.sw_spam)).setChecked(true);
        ((Switch) activity.findViewById(R.id.sw_manual_takeover)).setChecked(false);
        activity.findViewById(R.id.btn_save).performClick();

        Config c = Config.load(activity);
        assertEquals("http://127.0.0.1:9/v1", c.baseUrl);
        assertEquals("sk-1", c.apiKey);
        assertEquals(12, c.timeoutSec);
        assertTrue(c.useForSpam);
        assertFalse(c.manualTakeover);
        // Turning manual takeover off dims its options box to alpha 0.38 rather than hiding it.
        assertEquals(0.38f, activity.findViewById(R.id.box_manual_opts).getAlpha(), 0.001f);
        assertTrue(text(R.id.tv_status).startsWith("已保存"));
    }

    @Test
    public void openingLinesSaveAndClear() {
        activity.findViewById(R.id.row_opening).performClick();
        AlertDialog d = dialog();
        // The dialog's view is a LinearLayout. Its children 1 and 3 are filled as the acquaintance
        // and stranger lines, and the stranger line is saved trimmed.
        LinearLayout box = (LinearLayout) shadowOf(d).getView();
        ((EditText) box.getChildAt(1)).setText("喂，你好");
        ((EditText) box.getChildAt(3)).setText("  你好，哪位？ ");
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("你好，哪位？", Config.load(activity).openingStranger);
        assertEquals("已设置：熟人 + 陌生号", text(R.id.tv_opening_summary));

        activity.findViewById(R.id.row_opening).performClick();
        // The neutral button clears the openings. The acquaintance line goes back to empty and the
        // summary back to its hint.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", Config.load(activity).openingAcquaintance);
        assertEquals("点击设置。留空 = 用小爱默认开场白", text(R.id.tv_opening_summary));
    }

    @Test
    public void editedScenarioPromptIsMarkedUntilRestored() {
        activity.findViewById(R.id.tv_delivery).performClick();
        AlertDialog d = dialog();
        ((EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(0)).setText("请放驿站");
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("快递物流 · 已改", text(R.id.tv_delivery));
        assertTrue(Config.load(activity).promptFor(Category.DELIVERY).endsWith("【当前场景：快递物流】\n请放驿站"));

        activity.findViewById(R.id.tv_delivery).performClick();
        // The neutral button restores the built-in prompt, and the label loses its mark.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("快递物流", text(R.id.tv_delivery));
    }

    @Test
    public void testButtonShowsTheModelsReply() throws Exception {
        try (ChatServer server = new ChatServer("sk-test")) {
            type(R.id.et_base_url, server.baseUrl());
            type(R.id.et_api_key, "sk-test");
            activity.findViewById(R.id.btn_test).performClick();
            // The test reply arrives off the click. So the status is polled until it starts with
            // 连通正常, and it must then quote the server's first-turn answer.
            VoiceAssistHost.waitFor(() -> text(R.id.tv_status).startsWith("连通正常"));
            assertTrue(text(R.id.tv_status).contains("模型回复：第1句收到"));
        }
    }

    @Test
    public void testButtonWithoutKeyAsksForOne() {
        type(R.id.et_base_url, "http://127.0.0.1:9/v1");
        // With no API key the status asks for one at once, and the button stays enabled, so no
        // request is waiting.
        activity.findViewById(R.id.btn_test).performClick();
        assertEquals("请先填写 API Key", text(R.id.tv_status));
        assertTrue(activity.findViewById(R.id.btn_test).isEnabled());
    }

    @Test
    public void logButtonOpensTheLogScreen() {
        activity.findViewById(R.id.btn_log).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), next.getComponent().getClassName());
        // Exactly one activity is started, and it is the log screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
