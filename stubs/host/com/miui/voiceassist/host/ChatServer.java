/*
 * Stand-in for a chat/completions model server, on loopback at a port chosen at start. It takes
 * OpenAI-style JSON, requires its Bearer key and answers from the request's last user message and
 * the number of user messages in it.
 */
package com.miui.voiceassist.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ChatServer implements AutoCloseable {

    private final String key;
    private final HttpServer server;
    /** The last request body that carried the right key. */
    public volatile JSONObject lastRequest;

    public ChatServer(String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/chat/completions", this::handle);
        server.start();
    }

    /** What the settings screen's Base URL field takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        JSONObject out = new JSONObject();
        try {
            if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                out.put("error", new JSONObject().put("message", "invalid api key"));
            } else {
                JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                lastRequest = req;
                JSONArray messages = req.getJSONArray("messages");
                String last = "";
                int userTurns = 0;
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject m = messages.getJSONObject(i);
                    if ("user".equals(m.getString("role"))) {
                        userTurns++;
                        last = m.getString("content");
                    }
                }
                String reply = "第" + userTurns + "句收到，您说" + last + "，我记下了。";
                code = 200;
                out.put("choices", new JSONArray().put(new JSONObject()
                        .put("message", new JSONObject().put("role", "assistant").put("content", reply))));
            }
        } catch (Exception e) {
            code = 400;
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
