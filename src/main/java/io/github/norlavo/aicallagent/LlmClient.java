/*
 * Builds an OpenAI-style chat/completions request from the system prompt plus fixed output rules,
 * the prior turns and the new user text, POSTs it, and turns the first choice's message into one
 * short line that can be read aloud. If the reply content is blank and thinking is allowed, a line
 * is salvaged from reasoning_content after a marker such as 最终回复：; otherwise an
 * IllegalStateException is thrown. postProcess then removes markup, folds newlines into commas,
 * drops process sentences through stripThinkingChain and cuts the result to 80 chars with
 * limitForTts. lastDebug keeps a length summary of the latest call.
 */
package io.github.norlavo.aicallagent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** 调用兼容 chat/completions 格式的模型接口。
 *  做了"思考过程剥离"：开了思考也只取正文，不把推理链念出去。 */
public final class LlmClient {

    private LlmClient() {}

    /**
     * One prior turn; role is copied verbatim into the request, so it must be a role name the
     * endpoint accepts.
     */
    public static final class Msg {
        final String role, content;
        Msg(String r, String c) { role = r; content = c; }
    }

    /** 最近一次调用的结果摘要 */
    static volatile String lastDebug = "";

    public static String chat(Config cfg, List<Msg> history, String userText) throws Exception {
        // Passing null makes the other overload fall back to cfg.systemPrompt.
        return chat(cfg, history, userText, null);
    }

    /** systemPrompt 非空时用它覆盖全局提示词 */
    public static String chat(Config cfg, List<Msg> history, String userText, String systemPrompt) throws Exception {
        JSONArray messages = new JSONArray();
        // A blank or whitespace-only override falls back to the global prompt, and a null global
        // prompt becomes "", so the appended output rules are always sent.
        String sp = (systemPrompt == null || systemPrompt.trim().isEmpty())
                ? cfg.systemPrompt : systemPrompt;
        String sys = (sp == null ? "" : sp)
                + "\n\n【输出要求】直接给出你要对电话那头说的话，不要写思考过程、不要解释、不要"
                + "自问自答、不要加引号、不要列点。最多三句话，每一句都要能直接念出来。";
        messages.put(new JSONObject().put("role", "system").put("content", sys));
        // Order matters to the model: system first, then history in list order, then the new user
        // text last; null history means no prior turns.
        if (history != null) {
            for (Msg m : history) messages.put(new JSONObject().put("role", m.role).put("content", m.content));
        }
        messages.put(new JSONObject().put("role", "user").put("content", userText));

        JSONObject body = new JSONObject();
        body.put("model", cfg.model);
        body.put("messages", messages);
        body.put("temperature", cfg.temperature);
        // Non-streaming, so the whole reply arrives as one JSON body that is parsed below.
        body.put("stream", false);
        // 思考模式耗 token：开了就放宽到 700，否则 320
        body.put("max_tokens", cfg.allowThinking ? 700 : 320);

        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(cfg.endpoint()).openConnection();
            conn.setRequestMethod("POST");
            // Both timeouts come from cfg.timeoutSec but are clamped: connect is timeoutSec*500 ms
            // kept within 2500..4000, and read is timeoutSec*1000 ms kept within 4000..8000; e.g.
            // 6 gives 3000/6000, 20 gives 4000/8000, and 0 gives 2500/4000.
            conn.setConnectTimeout(Math.min(4000, Math.max(2500, cfg.timeoutSec * 500)));
            conn.setReadTimeout(Math.min(8000, Math.max(4000, cfg.timeoutSec * 1000)));
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            // The Authorization header is sent only for a non-blank key, and the key is trimmed
            // first.
            if (cfg.apiKey != null && !cfg.apiKey.trim().isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + cfg.apiKey.trim());
            }
            // Closing the stream here finishes the request body before getResponseCode sends it
            // and waits.
            try (OutputStream os = conn.getOutputStream()) { os.write(payload); }

            int code = conn.getResponseCode();
            // Non-2xx bodies come from getErrorStream, which can be null; readAll turns that into
            // "".
            String resp = readAll(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("HTTP " + code + ": " + brief(resp));
            }
            JSONObject json = new JSONObject(resp);
            JSONArray choices = json.optJSONArray("choices");
            if (choices == null || choices.length() == 0) {
                throw new IllegalStateException("no choices: " + brief(resp));
            }
            // Only the first choice is used; extra choices are ignored.
            JSONObject msg = choices.getJSONObject(0).optJSONObject("message");
            if (msg == null) throw new IllegalStateException("no message: " + brief(resp));

            // Missing fields default to "", so they show as 0 in the debug summary instead of
            // failing.
            String content = msg.optString("content", "");
            String reasoning = msg.optString("reasoning_content", "");
            String debug = "content=" + content.length() + "字 reason=" + reasoning.length() + "字";
            // With allowThinking off, salvaged stays null and the call throws; with it on,
            // pickFromReasoning gets one chance.
            if (content.trim().isEmpty()) {
                // 正文是空的——这是思考模型最常见的失手方式
                String salvaged = cfg.allowThinking ? pickFromReasoning(reasoning) : null;
                lastDebug = debug + " → 正文为空，"
                        + (cfg.allowThinking
                            ? (salvaged == null ? "思考里也没捞到正文" : "从思考中提取 " + salvaged.length() + " 字")
                            : "思考开关已关闭，按失败处理");
                if (salvaged == null) {
                    throw new IllegalStateException("模型只回了思考过程（" + debug + "）");
                }
                // Salvaged text goes through the same postProcess cleaning as normal content.
                content = salvaged;
            } else {
                lastDebug = debug;
            }
            return postProcess(content, cfg);
        } finally {
            // Runs on success and on every exception path, including the throws above.
            if (conn != null) conn.disconnect();
        }
    }

    /** 统一清洗：剥"思考"标记、去 Markdown 符号、去换行、去外层引号、限长 */
    static String postProcess(String raw, Config cfg) {
        // Returns null for null input and also when cleaning leaves nothing, so chat can return
        // null.
        if (raw == null) return null;
        String s = raw.trim();
        // With stripThinking on, full-width （…） groups, ASCII (...) groups and ``` fenced blocks
        // are removed; (?s) lets a fence span lines.
        if (cfg.stripThinking) {
            // 去掉括号里的内容（有些模型把"思考/分析"写在括号里）
            s = s.replaceAll("（[^）]*）", "");
            s = s.replaceAll("\\([^)]*\\)", "");
            s = s.replaceAll("(?s)```.*?```", "");
        }
        // Markdown characters are dropped everywhere, including inside words.
        s = s.replaceAll("[*#`>_~]", "");
        // 换行一律压成逗号，免得 TTS 在中间停顿
        s = s.replaceAll("\\s*\\n+\\s*", "，");
        s = s.replaceAll("[，,]{2,}", "，");
        s = s.trim();
        if (s.startsWith("，")) s = s.substring(1);
        // 模型偶尔整段再包一层引号
        while (s.startsWith("\"") || s.startsWith("“")) s = s.substring(1);
        while (s.endsWith("\"") || s.endsWith("”")) s = s.substring(0, s.length() - 1);
        s = s.trim();
        // 防思考模型长篇输出：先剥纯"过程"元话，再按字数截。
        s = stripThinkingChain(s);
        s = limitForTts(s, 80);
        if (s.isEmpty()) return null;
        return s;
    }

    /** 正文为空时，从思考内容里捞真正要念的那一句。
     *  找不到"最终回复"这类定界词就返回 null。 */
    private static String pickFromReasoning(String reasoning) {
        // Null or blank reasoning gives null.
        if (reasoning == null || reasoning.trim().isEmpty()) return null;
        // 模型常在思考里标「最终回复/输出」——取最后一次出现后面的文字
        String[] markers = {"最终回复：", "最终输出：", "最终输出:", "回复：", "回复:", "答案：", "答案:"};
        // cut ends up at the end of the latest marker found; "回复：" also matches inside "最终回复：",
        // and Math.max keeps the furthest end. E.g. "…最终回复：您好，我稍后回电" yields "您好，我稍后回电".
        int cut = -1;
        for (String m : markers) {
            int i = reasoning.lastIndexOf(m);
            if (i >= 0) cut = Math.max(cut, i + m.length());
        }
        // A marker at the very end (cut == length) or no marker gives null.
        if (cut > 0 && cut < reasoning.length()) {
            String tail = reasoning.substring(cut).trim();
            return tail.isEmpty() ? null : tail;
        }
        return null;
    }

    /** 剥掉回复里混进来的思考过程，只留能对电话说的句子 */
    private static String stripThinkingChain(String s) {
        if (s == null || s.isEmpty()) return s;
        // 显式定界优先：常见写法「最终回复：」「要说的话：」等
        String[] markers = {"最终回复：", "最终输出：", "最终输出:", "回复：", "回复:",
                "要说的话：", "答案："};
        // Same last-marker rule as pickFromReasoning, with 要说的话： added.
        int cut = -1;
        for (String m : markers) {
            int i = s.lastIndexOf(m);
            if (i >= 0) cut = Math.max(cut, i + m.length());
        }
        // Without a usable marker the whole string is filtered.
        String body = (cut > 0 && cut < s.length()) ? s.substring(cut) : s;
        // 长且含明显「过程」用语 → 试着拿引号里的实际台词
        if (body.length() > 90 && countMeta(body) >= 3) {
            String quoted = pickQuoted(body);
            if (quoted != null) return quoted;
        }
        // 按句丢掉过程句，只留像能对电话讲的
        StringBuilder sb = new StringBuilder();
        // Splits after each 。！？!? while keeping the punctuation, and at newlines. Only segments of
        // 6..40 chars without META words are kept, e.g. "我需要简短回答。您好，请问有什么事？" keeps only the second
        // sentence.
        for (String seg : body.split("(?<=[。！？!?])|\\n")) {
            String t = seg.trim();
            if (t.isEmpty() || t.length() > 40) continue;
            if (t.length() < 6) continue;
            if (isMetaTalk(t)) continue;
            sb.append(t);
        }
        String out = sb.toString().trim();
        // If every segment is dropped, it falls back to the trimmed body instead of returning an
        // empty string.
        return out.isEmpty() ? body.trim() : out;
    }

    /**
     * A sentence with any of these words is dropped by isMetaTalk; countMeta counts how many
     * distinct words appear, not how many times.
     */
    private static final String[] META = {
            "我需要", "规则说", "我尽量", "我应当", "我应该", "检查", "确保",
            "最终输出", "最终回复", "简洁回答", "保持简短", "不要编造",
            "可以这样", "可以这么", "这样几", "合并", "字数", "每个句子",
            "关键词", "上面", "下面", "这里", "首先", "其次", "总结",
            "分析", "思考", "用户", "对方问", "问题很多", "不超过", "语气要",
            "我觉得", "输出格式", "格式要求"
    };

    private static boolean isMetaTalk(String t) {
        for (String k : META) if (t.contains(k)) return true;
        return false;
    }

    private static int countMeta(String body) {
        int n = 0;
        for (String k : META) if (body.contains(k)) n++;
        return n;
    }

    private static String pickQuoted(String body) {
        // Captures 4..80 chars between straight or curly quotes, and the two quote kinds need not
        // match. Non-meta quotes are joined, and joining stops once the text passes 120 chars,
        // checked after each append.
        Matcher m = Pattern
                .compile("[“\"]([^”\"]{4,80})[”\"]").matcher(body);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String q = m.group(1).trim();
            if (q.isEmpty() || isMetaTalk(q)) continue;
            sb.append(q);
            if (sb.length() > 120) break;
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** 过长时按句末标点截断 */
    private static String limitForTts(String s, int maxChars) {
        // Strings already within maxChars come back unchanged.
        if (s == null || s.length() <= maxChars) return s;
        // Whole sentences are kept while the total stays within maxChars, e.g. sentences of 50 and
        // 40 chars with a limit of 80 keep only the first 50; if the first sentence alone is too
        // long, it falls back to a hard cut at maxChars.
        String[] parts = s.split("(?<=[。！？!?])");
        int sum = 0, n = 0;
        for (String p : parts) {
            if (sum + p.length() > maxChars) break;
            sum += p.length();
            n += p.length();
        }
        if (n == 0) return s.substring(0, maxChars);
        String cut = s.substring(0, n).trim();
        return cut.isEmpty() ? s.substring(0, maxChars) : cut;
    }

    private static String readAll(InputStream is) throws Exception {
        // A null stream (no error body) reads as "".
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        // Reads UTF-8 line by line and adds '\n' after each line, so line breaks become '\n' in
        // the result.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
        }
        return sb.toString();
    }

    private static String brief(String s) {
        if (s == null) return "";
        // Whitespace runs collapse to single spaces, and the result is capped at 200 chars plus
        // "..." for exception messages.
        s = s.replaceAll("\\s+", " ").trim();
        return s.length() <= 200 ? s : s.substring(0, 200) + "...";
    }
}
