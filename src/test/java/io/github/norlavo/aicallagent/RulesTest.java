/*
 * Checks the rules beside the hook. These are how a caller is classified from tag, contact flag
 * and number; how model text is cleaned; when a reasoning-only answer is used; how the log file is
 * read and trimmed; and how the endpoint is built from the Base URL.
 */
package io.github.norlavo.aicallagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void categoryPriorityAndNumberShapes() {
        // The arguments are tag, contact flag and number. A matching tag wins over the contact
        // flag, as the first and third cases show, while a contact with no tag wins over a
        // service-shaped number.
        assertEquals(Category.TAKEOUT, Category.classify("Express Delivery", true, null));
        assertEquals(Category.DELIVERY, Category.classify("顺丰速运", false, null));
        assertEquals(Category.SPAM, Category.classify("保险推销", true, "95588"));
        assertEquals(Category.CONTACT, Category.classify(null, true, "95588"));
        // Separators are ignored, so 95-588 counts as a 95 number, and an empty tag acts like
        // none. The 400 and 95 prefixes both mean service.
        assertEquals(Category.SERVICE, Category.classify("", false, "95-588"));
        assertEquals(Category.SERVICE, Category.classify(null, false, "4008001234"));
        assertEquals(Category.SERVICE, Category.classify(null, false, "9510000"));
        // A +86 prefix is not stripped, so this number does not match the 400 shape and stays
        // unknown.
        assertEquals(Category.UNKNOWN, Category.classify(null, false, "+864001234567"));
        assertEquals(Category.UNKNOWN, Category.classify(null, false, null));
    }

    @Test
    public void postProcessCleansAndStripsThinking() {
        Config cfg = new Config();
        // Quotes, bold marks and bracketed asides are removed, and the blank line joins the two
        // sentences. Everything up to 最终回复： is dropped as thinking.
        assertEquals("好的，我转告机主。", LlmClient.postProcess("“**好的**（礼貌回应）\n\n我转告机主。”", cfg));
        assertEquals("您好，我是机主的助手。", LlmClient.postProcess("我需要保持简短。最终回复：您好，我是机主的助手。", cfg));
        assertEquals("好的。", LlmClient.postProcess("我需要先分析一下用户的问题。最终回复：好的。", cfg));
        // When nothing is left after stripping, the result is null rather than empty. With
        // stripThinking off, an aside stays as written.
        assertNull(LlmClient.postProcess("（思考中）", cfg));
        cfg.stripThinking = false;
        assertEquals("好的（稍等）", LlmClient.postProcess("好的（稍等）", cfg));
    }

    @Test
    public void reasoningIsSalvagedOnlyWhenThinkingIsAllowed() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // Every reply has empty content and puts the answer only in reasoning_content. The
            // base URL ends in /v1/ with a trailing slash, and the request must still arrive.
            byte[] b = "{\"choices\":[{\"message\":{\"content\":\"\",\"reasoning_content\":\"先想想。最终回复：您好，请问哪位？\"}}]}"
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        server.start();
        try {
            Config cfg = new Config();
            cfg.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
            cfg.allowThinking = true;
            // With thinking allowed, the reasoning is used after its 最终回复： marker. With thinking
            // off, chat throws IllegalStateException and lastDebug names the closed switch.
            assertEquals("您好，请问哪位？", LlmClient.chat(cfg, null, "喂"));
            cfg.allowThinking = false;
            try {
                LlmClient.chat(cfg, null, "喂");
                fail();
            } catch (IllegalStateException expected) {
                assertTrue(LlmClient.lastDebug.contains("思考开关已关闭"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void callLogTrimsWhenLargeAndSkipsBadLines() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Writes calllog.tsv directly: two malformed lines that read skips, then 300 lines of
        // about a thousand characters with times 0 to 299.
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "calllog.tsv"))) {
            w.write("bad line\nnot-a-time\tL\tx\n");
            String pad = "x".repeat(1000);
            for (int i = 0; i < 300; i++) w.write(i + "\tL\t" + pad + "\n");
        }
        assertEquals(300, CallLogStore.read(app).size());
        // This append makes the file too large, so it keeps the newest 200 old entries, times 100
        // to 299, plus the new one: 201 in all. Tabs and newlines in the text become spaces.
        CallLogStore.append(app, CallLogStore.TYPE_REMOTE, "a\tb\nc");
        List<CallLogStore.Item> items = CallLogStore.read(app);
        assertEquals(201, items.size());
        assertEquals(100, items.get(0).time);
        assertEquals("a b c", items.get(200).text);
    }

    @Test
    public void endpointAddsThePathOnce() {
        Config c = new Config();
        // Surrounding spaces and trailing slashes are dropped before /chat/completions is added. A
        // base already ending in that path is not extended, and an empty base gives the DeepSeek
        // default.
        c.baseUrl = " https://x.test/v1// ";
        assertEquals("https://x.test/v1/chat/completions", c.endpoint());
        c.baseUrl = "https://x.test/chat/completions/";
        assertEquals("https://x.test/chat/completions", c.endpoint());
        c.baseUrl = "";
        assertEquals("https://api.deepseek.com/v1/chat/completions", c.endpoint());
    }
}
