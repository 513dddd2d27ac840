/*
 * Plays calls through the hooked assistant classes against a local chat server. It checks which
 * sentences the model answers, what lands in the assistant's config provider, and how a refused
 * model, a late model and manual takeover are handled. Before each test the config is saved
 * pointing at the server with key sk-ok, the host is started, and the yellow-page table tags 95000
 * as advertising. After each test the call is removed and the server closed.
 */
package io.github.norlavo.aicallagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.aios.osbot.tools.phone.engine.CallConversationEngine;
import com.aios.osbot.tools.phone.service.OsbotInCallService;
import com.miui.voiceassist.host.ChatServer;
import com.miui.voiceassist.host.VoiceAssistHost;
import com.sun.net.httpserver.HttpServer;

import de.robv.android.xposed.XposedBridge;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import miui.yellowpage.YellowPageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainHookTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final OsbotInCallService service = new OsbotInCallService();
    private final CallConversationEngine engine = new CallConversationEngine();
    private ChatServer server;
    private VoiceAssistHost host;
    /**
     * JUnit makes a new instance for every test, so these start fresh each time. cfg is the saved
     * config, which tests change and save again to alter the hook's settings.
     */
    private Config cfg;

    @Before
    public void start() throws Throwable {
        server = new ChatServer("sk-ok");
        cfg = new Config();
        cfg.baseUrl = server.baseUrl();
        cfg.apiKey = "sk-ok";
        cfg.save(app);
        host = VoiceAssistHost.start(VoiceAssistHost.PACKAGE);
        // TAGS is static, so it is cleared before the one advertising number is put in. Otherwise
        // a number added by one test would carry into the next.
        YellowPageUtils.TAGS.clear();
        YellowPageUtils.TAGS.put("95000", "广告推销");
    }

    @After
    public void stop() throws Throwable {
        // Removing a call with an empty number ends the call the test left open.
        XposedBridge.dispatch(service, "onCallRemoved", new OsbotInCallService.Call("", null));
        server.close();
    }

    private void call(String number) throws Throwable {
        XposedBridge.dispatch(service, "onCallAdded", new OsbotInCallService.Call(number, null));
    }

    /**
     * Returns only the last spoken line once the completed-turn count has passed its old value. If
     * a turn speaks twice, only its final line comes back.
     */
    private String say(String sentence) throws Throwable {
        int done = engine.turnsCompleted.get();
        XposedBridge.dispatch(engine, "handleCallerSentence", sentence);
        VoiceAssistHost.waitFor(() -> engine.turnsCompleted.get() > done);
        return engine.spoken.get(engine.spoken.size() - 1);
    }

    @Test
    public void otherPackagesGetNoHooks() throws Throwable {
        ShadowLog.clear();
        VoiceAssistHost.start("com.android.phone");
        assertTrue(ShadowLog.getLogsForTag("Xposed").isEmpty());
    }

    @Test
    public void callerSentenceIsAnsweredByTheModel() throws Throwable {
        call("13800000000");
        // The server answers "第N句收到，您说<last user text>，我记下了。". Here N is 1, so this is the first
        // user message of the call.
        assertEquals("第1句收到，您说你好，我是快递员，我记下了。", say("你好，我是快递员"));
        // Queued main-looper work runs first. Then the first spoken reply is expected in the
        // host's settings under ai_call_reply_log_content.
        ShadowLooper.idleMainLooper();
        assertEquals(1, engine.turnsCompleted.get());
        assertEquals(engine.spoken.get(0), host.config.settings.get("ai_call_reply_log_content"));

        assertTrue(say("放门口吧").startsWith("第2句收到"));
        // The second request holds four messages with two user turns, so the call's history is
        // sent along. Message 0 carries the stranger scene tag.
        assertEquals(4, server.lastRequest.getJSONArray("messages").length());
        assertTrue(server.lastRequest.getJSONArray("messages").getJSONObject(0).getString("content")
                .contains("【当前场景：陌生号码】"));
    }

    @Test
    public void declinedTurnsGetTheBuiltInReply() throws Throwable {
        call("95000");
        // The advertising-tagged number is left to the assistant's own reply. After that, a
        // disabled module and then an empty key each give the built-in reply too. lastRequest
        // still being null proves that none of the three turns reached the server.
        assertEquals(CallConversationEngine.BUILT_IN_REPLY, say("您好，了解一下贷款吗"));
        call("13800000000");
        cfg.enabled = false;
        cfg.save(app);
        assertEquals(CallConversationEngine.BUILT_IN_REPLY, say("在吗"));
        cfg.enabled = true;
        cfg.apiKey = "";
        cfg.save(app);
        assertEquals(CallConversationEngine.BUILT_IN_REPLY, say("在吗"));
        assertEquals(null, server.lastRequest);
    }

    @Test
    public void failingModelGetsTheApology() throws Throwable {
        // With a wrong key the server answers 401, and the caller hears the apology line instead
        // of a model reply.
        cfg.apiKey = "sk-wrong";
        cfg.save(app);
        call("13800000000");
        assertEquals("不好意思，这边信号不太好，我记一下，稍后让机主回你电话好吗？", say("在吗"));
    }

    @Test
    public void lateTurnGetsOnlyTheFallback() throws Throwable {
        // This server holds every request until release and then fails with 500, so the model
        // answers far too late.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", ex -> {
            try { release.await(); } catch (InterruptedException ignored) {}
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        slow.start();
        cfg.baseUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/v1";
        cfg.save(app);
        call("13800000000");
        XposedBridge.dispatch(engine, "handleCallerSentence", "在吗");
        // The main looper moves ahead 15 seconds, past the 12-second timeout that
        // SettingsActivityTest sees Config keep for an unparsable entry. The first turn should
        // then complete exactly once.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        VoiceAssistHost.waitFor(() -> engine.turnsCompleted.get() == 1);
        // The slow request is released only after its turn is over, and the next turn is pointed
        // back at the good server.
        release.countDown();
        cfg.baseUrl = server.baseUrl();
        cfg.save(app);
        try {
            assertEquals("第1句收到，您说还在吗，我记下了。", say("还在吗"));
        } finally {
            slow.stop(0);
        }
        // Only two lines were spoken: the delay fallback and the next answer. So the late 500
        // added no apology. "第1句" shows that the timed-out sentence was not kept in the history.
        assertEquals("不好意思，我这边有点卡，稍后让机主回你电话好吗？", engine.spoken.get(0));
        assertEquals(2, engine.spoken.size());
    }

    @Test
    public void manualTakeoverUsesTheModelWhateverTheCategory() throws Throwable {
        // Only the stranger opening is set. The acquaintance opening is expected to reach the host
        // as Config.DEF_OPENING_ACQ.
        cfg.openingStranger = "你好，哪位？";
        cfg.save(app);
        call("95000");
        // The pause flag is set before the takeover, and the test checks that the takeover clears
        // it. Afterwards even the advertising number 95000 gets model answers.
        service.isAiAssistPaused = true;
        XposedBridge.dispatch(service, "takeOverCallWithAi");
        assertFalse(service.isAiAssistPaused);
        assertEquals(Config.DEF_OPENING_ACQ, host.config.settings.get("ai_custom_opening_acquaintance"));
        assertEquals("你好，哪位？", host.config.settings.get("ai_custom_opening_stranger"));
        assertTrue(say("了解一下贷款吗").startsWith("第1句收到"));
    }
}
