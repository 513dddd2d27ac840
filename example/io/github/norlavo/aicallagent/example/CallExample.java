/*
 * The start: plays one call through the module as the phone assistant and the Xposed loader
 * would, under Robolectric. Run it with
 *   mvn -q test -Dtest=CallExample -Dnumber=13800138000 -Dsentences="你好|我是快递员"
 */
package io.github.norlavo.aicallagent.example;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aios.osbot.tools.phone.engine.CallConversationEngine;
import com.aios.osbot.tools.phone.service.OsbotInCallService;
import com.miui.voiceassist.host.ChatServer;
import com.miui.voiceassist.host.VoiceAssistHost;

import de.robv.android.xposed.XposedBridge;

import io.github.norlavo.aicallagent.CallLogStore;
import io.github.norlavo.aicallagent.LogActivity;
import io.github.norlavo.aicallagent.R;
import io.github.norlavo.aicallagent.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays one whole call from start to finish. The settings screen saves the config, calls and
 * sentences are dispatched as the assistant would receive them, and the log screen is printed at
 * the end.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {

    @Test
    public void playOneCall() throws Throwable {
        // The number and the caller's sentences come from system properties. Sentences are split
        // on a literal '|', so -Dsentences="你好|我是快递员" gives two turns, and leaving the property
        // unset gives one default turn.
        String number = System.getProperty("number", "13800138000");
        String[] sentences = System.getProperty("sentences", "你好，请问机主在吗").split("\\|");
        // The chat server lives for the whole run and closes with the try block. Its key has to
        // match the API key typed below, or it answers every request with 401.
        try (ChatServer server = new ChatServer("example-key")) {
            // The config is written through the real settings screen: its fields are filled and
            // Save is clicked. Nothing is written to prefs directly here.
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            ((EditText) settings.findViewById(R.id.et_base_url)).setText(server.baseUrl());
            ((EditText) settings.findViewById(R.id.et_api_key)).setText("example-key");
            settings.findViewById(R.id.btn_save).performClick();

            // The host must be started under the assistant's package before anything is
            // dispatched. MainHookTest checks that starting it under another package leaves no
            // Xposed log.
            VoiceAssistHost.start(VoiceAssistHost.PACKAGE);
            OsbotInCallService service = new OsbotInCallService();
            CallConversationEngine engine = new CallConversationEngine();
            OsbotInCallService.Call call = new OsbotInCallService.Call(number, null);
            XposedBridge.dispatch(service, "onCallAdded", call);
            System.out.println("来电：" + number);
            for (String sentence : sentences) {
                System.out.println("对方：" + sentence);
                // The counter and list size are read before the sentence is dispatched. The wait
                // then needs a new completed turn, and subList prints only the lines this turn
                // added. For example, after a first turn that spoke once, said is 1 and printing
                // starts at index 1.
                int done = engine.turnsCompleted.get();
                int said = engine.spoken.size();
                XposedBridge.dispatch(engine, "handleCallerSentence", sentence);
                VoiceAssistHost.waitFor(() -> engine.turnsCompleted.get() > done);
                for (String s : engine.spoken.subList(said, engine.spoken.size())) System.out.println("小爱：" + s);
                System.out.println("（回合结束）");
            }
            XposedBridge.dispatch(service, "onCallRemoved", call);
            // Log entries may arrive after the dispatch returns, so this waits for one caller line
            // and one reply per sentence, which is at least 4 entries for two sentences.
            VoiceAssistHost.waitFor(() -> CallLogStore.read(RuntimeEnvironment.getApplication()).size() >= 2 * sentences.length);

            // The log screen is built only after the waits, so it shows the finished log. Each row
            // is made through the adapter with no recycled view.
            LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
            ListView lv = log.findViewById(R.id.lv_log);
            ListAdapter adapter = lv.getAdapter();
            System.out.println(((TextView) log.findViewById(R.id.tv_title)).getText());
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, lv);
                System.out.println(((TextView) row.findViewById(R.id.tv_time)).getText() + "  "
                        + ((TextView) row.findViewById(R.id.tv_tag)).getText() + "  "
                        + ((TextView) row.findViewById(R.id.tv_text)).getText());
            }
        }
    }
}
