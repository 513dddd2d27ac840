/*
 * Holds the settings of an AI call-answering agent: model endpoint and credentials, reply tuning,
 * per-category switches, opening lines and per-category prompts. load picks the source by process:
 * code in the module's own package reads its private SharedPreferences through fromPrefs, while
 * code in any other package first asks the module's provider for a Bundle, which the module side
 * builds with snapshot, and falls back to local prefs if that yields nothing. save writes the same
 * keys back, so the key constants, defaults and field list must stay in step across fromPrefs,
 * snapshot, loadFromProvider and save. Per-call helpers then decide whether a category is handled
 * and assemble the prompt and endpoint.
 */
package io.github.norlavo.aicallagent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Config {

    /**
     * Name of the private preferences file opened by prefs, which both fromPrefs callers and
     * snapshot read.
     */
    static final String PREFS = "aicall_agent";
    /**
     * Compared with the caller's package name in load to tell the module's own process from any
     * other.
     */
    static final String MODULE_PKG = "io.github.norlavo.aicallagent";
    public static final String K_ENABLED = "enabled", K_BASE_URL = "base_url", K_API_KEY = "api_key", K_MODEL = "model";
    public static final String K_SYSTEM_PROMPT = "system_prompt", K_TIMEOUT = "timeout", K_TEMPERATURE = "temperature";
    public static final String K_STRIP_THINKING = "strip_thinking", K_ALLOW_THINKING = "allow_thinking";
    public static final String K_MAX_HISTORY = "max_history", K_FALLBACK = "fallback", K_DEBUG = "debug";

    public static final String DEF_BASE_URL = "https://api.deepseek.com/v1";
    public static final String DEF_MODEL = "deepseek-chat";
    public static final String DEF_SYSTEM_PROMPT =
            "你正在代替机主接听一通电话。你在用语音和对方实时对话，所以："
                    + "1) 每次只说一到两句、不超过40个字；"
                    + "2) 口语化，不用书面语，不要用列表、markdown、表情符号；"
                    + "3) 如果对方问你是不是AI，如实说明你是机主的AI助手；"
                    + "4) 涉及转账、验证码、密码、银行卡、借钱、点击链接等敏感请求，一律礼貌拒绝，并告知会转告机主；"
                    + "5) 不清楚的事情不要编造，可以说\"我记一下，稍后让机主回你\"。";

    /**
     * These initialisers repeat the defaults passed to every getter in fromPrefs and
     * loadFromProvider, so a bare new Config, as load returns for a null context, matches what an
     * empty store produces; changing a default means changing it in all three places.
     */
    public boolean enabled = true;
    public String baseUrl = DEF_BASE_URL;
    public String apiKey = "";
    public String model = DEF_MODEL;
    public String systemPrompt = DEF_SYSTEM_PROMPT;
    public int timeoutSec = 12;
    public boolean fallback = true;
    public boolean stripThinking = true;
    public boolean allowThinking = false;
    public int maxHistory = 12;
    public float temperature = 0.7f;
    public boolean debug = true;

    /**
     * Per-category switches read by shouldHandle; spam is the only one off by default.
     */
    public boolean useForTakeout = true;
    public boolean useForDelivery = true;
    public boolean useForSpam = false;
    public boolean useForService = true;
    public boolean useForContact = true;
    public boolean useForUnknown = true;

    public boolean manualTakeover = true;
    public boolean manualIgnoreCategory = true;

    public static final String K_USE_TAKEOUT = "use_takeout", K_USE_DELIVERY = "use_delivery";
    public static final String K_USE_SPAM = "use_spam", K_USE_SERVICE = "use_service";
    public static final String K_USE_CONTACT = "use_contact", K_USE_UNKNOWN = "use_unknown";

    public static final String K_MANUAL_TAKEOVER = "manual_takeover";
    public static final String K_MANUAL_IGNORE_CATEGORY = "manual_ignore_category";

    // 开场白：熟人（通讯录联系人）与陌生人各一条，陌生人默认为空
    public static final String DEF_OPENING_ACQ = "喂，是亲亲呀。主人现在忙着呢，人家是他的猫娘助理。有事跟人家说就好喵。";
    public static final String K_OPENING_ACQ = "opening_acquaintance";
    public static final String K_OPENING_STR = "opening_stranger";
    public String openingAcquaintance = DEF_OPENING_ACQ;
    public String openingStranger = "";

    /**
     * Fixed list used to copy prompts in fromPrefs, snapshot and loadFromProvider; a category
     * missing here is never loaded or exported, though save still writes any key present in
     * prompts.
     */
    static final String[] CATS = {"takeout", "delivery", "spam", "service", "contact", "unknown"};
    /**
     * Keyed by category name and filled only by the loaders, so on a bare new Config it is empty
     * and promptFor and promptOf fall back to the built-in defaults.
     */
    public final Map<String, String> prompts = new HashMap<>();

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * 从任意上下文加载配置。模块自身进程直接读本进程的 prefs；
     * 其他进程先经 ContentProvider 跨进程读取模块配置，读不到再回退到本地 prefs。
     */
    public static Config load(Context c) {
        // With no context there is nothing to read, so the field defaults are returned.
        if (c == null) return new Config();
        if (!MODULE_PKG.equals(c.getPackageName())) {
            Config remote = loadFromProvider(c);
            // A null here covers a null or empty bundle and any thrown error, and in every such
            // case load falls through to whatever prefs this package holds locally.
            if (remote != null) return remote;
        }
        return fromPrefs(prefs(c));
    }

    /** 把本进程 prefs 中的配置序列化成 Bundle，供其他进程读取 */
    public static Bundle snapshot(Context c) {
        // Always reads this process's prefs, so the bundle reflects stored settings only when this
        // runs inside the module itself.
        Config x = fromPrefs(prefs(c));
        Bundle b = new Bundle();
        b.putBoolean(K_ENABLED, x.enabled);
        b.putString(K_BASE_URL, x.baseUrl);
        b.putString(K_API_KEY, x.apiKey);
        b.putString(K_MODEL, x.model);
        b.putString(K_SYSTEM_PROMPT, x.systemPrompt);
        b.putInt(K_TIMEOUT, x.timeoutSec);
        b.putFloat(K_TEMPERATURE, x.temperature);
        b.putBoolean(K_STRIP_THINKING, x.stripThinking);
        b.putBoolean(K_ALLOW_THINKING, x.allowThinking);
        b.putInt(K_MAX_HISTORY, x.maxHistory);
        b.putBoolean(K_FALLBACK, x.fallback);
        b.putBoolean(K_DEBUG, x.debug);
        b.putBoolean(K_USE_TAKEOUT, x.useForTakeout);
        b.putBoolean(K_USE_DELIVERY, x.useForDelivery);
        b.putBoolean(K_USE_SPAM, x.useForSpam);
        b.putBoolean(K_USE_SERVICE, x.useForService);
        b.putBoolean(K_USE_CONTACT, x.useForContact);
        b.putBoolean(K_USE_UNKNOWN, x.useForUnknown);
        b.putBoolean(K_MANUAL_TAKEOVER, x.manualTakeover);
        b.putBoolean(K_MANUAL_IGNORE_CATEGORY, x.manualIgnoreCategory);
        b.putString(K_OPENING_ACQ, x.openingAcquaintance);
        b.putString(K_OPENING_STR, x.openingStranger);
        // Values come from fromPrefs, so each is either the stored prompt or what
        // Prompts.defaultFor returned for that category.
        for (String cat : CATS) b.putString(Prompts.prefKey(cat), x.prompts.get(cat));
        return b;
    }

    private static Config loadFromProvider(Context c) {
        try {
            // Asks the provider behind LogProvider.uri() to run its "config" method with no
            // argument or extras; the result is expected to be a snapshot-shaped Bundle.
            Bundle b = c.getContentResolver().call(LogProvider.uri(), "config", null, null);
            // Logs the caller, the bundle size and only the length of the API key, with -1 when
            // the key is absent.
            Log.i("AICallAgent", "配置读取：caller=" + c.getPackageName()
                    + " bundle=" + (b == null ? "null"
                    : "size=" + b.size() + " keyLen=" + (b.getString(K_API_KEY) == null ? -1 : b.getString(K_API_KEY).length())));
            // An empty bundle is treated like no answer, so load goes on to local prefs rather
            // than building a Config of pure defaults.
            if (b == null || b.isEmpty()) return null;
            Config x = new Config();
            x.enabled = b.getBoolean(K_ENABLED, true);
            x.baseUrl = b.getString(K_BASE_URL, DEF_BASE_URL);
            x.apiKey = b.getString(K_API_KEY, "");
            x.model = b.getString(K_MODEL, DEF_MODEL);
            x.systemPrompt = b.getString(K_SYSTEM_PROMPT, DEF_SYSTEM_PROMPT);
            x.timeoutSec = b.getInt(K_TIMEOUT, 12);
            x.temperature = b.getFloat(K_TEMPERATURE, 0.7f);
            x.stripThinking = b.getBoolean(K_STRIP_THINKING, true);
            x.allowThinking = b.getBoolean(K_ALLOW_THINKING, false);
            x.maxHistory = b.getInt(K_MAX_HISTORY, 12);
            x.fallback = b.getBoolean(K_FALLBACK, true);
            x.debug = b.getBoolean(K_DEBUG, true);
            x.useForTakeout = b.getBoolean(K_USE_TAKEOUT, true);
            x.useForDelivery = b.getBoolean(K_USE_DELIVERY, true);
            x.useForSpam = b.getBoolean(K_USE_SPAM, false);
            x.useForService = b.getBoolean(K_USE_SERVICE, true);
            x.useForContact = b.getBoolean(K_USE_CONTACT, true);
            x.useForUnknown = b.getBoolean(K_USE_UNKNOWN, true);
            x.manualTakeover = b.getBoolean(K_MANUAL_TAKEOVER, true);
            x.manualIgnoreCategory = b.getBoolean(K_MANUAL_IGNORE_CATEGORY, true);
            x.openingAcquaintance = b.getString(K_OPENING_ACQ, DEF_OPENING_ACQ);
            x.openingStranger = b.getString(K_OPENING_STR, "");
            // A category absent from the bundle gets its built-in default, matching what fromPrefs
            // does for a missing pref key.
            for (String cat : CATS) {
                String p = b.getString(Prompts.prefKey(cat));
                x.prompts.put(cat, p != null ? p : Prompts.defaultFor(cat));
            }
            return x;
        } catch (Throwable t) {
            Log.e("AICallAgent", "配置读取失败", t);
            return null;
        }
    }

    static Config fromPrefs(SharedPreferences p) {
        Config x = new Config();
        x.enabled = p.getBoolean(K_ENABLED, true);
        x.baseUrl = p.getString(K_BASE_URL, DEF_BASE_URL);
        x.apiKey = p.getString(K_API_KEY, "");
        x.model = p.getString(K_MODEL, DEF_MODEL);
        x.systemPrompt = p.getString(K_SYSTEM_PROMPT, DEF_SYSTEM_PROMPT);
        x.timeoutSec = p.getInt(K_TIMEOUT, 12);
        x.temperature = p.getFloat(K_TEMPERATURE, 0.7f);
        x.stripThinking = p.getBoolean(K_STRIP_THINKING, true);
        x.allowThinking = p.getBoolean(K_ALLOW_THINKING, false);
        x.maxHistory = p.getInt(K_MAX_HISTORY, 12);
        x.fallback = p.getBoolean(K_FALLBACK, true);
        x.debug = p.getBoolean(K_DEBUG, true);
        x.useForTakeout = p.getBoolean(K_USE_TAKEOUT, true);
        x.useForDelivery = p.getBoolean(K_USE_DELIVERY, true);
        x.useForSpam = p.getBoolean(K_USE_SPAM, false);
        x.useForService = p.getBoolean(K_USE_SERVICE, true);
        x.useForContact = p.getBoolean(K_USE_CONTACT, true);
        x.useForUnknown = p.getBoolean(K_USE_UNKNOWN, true);
        x.manualTakeover = p.getBoolean(K_MANUAL_TAKEOVER, true);
        x.manualIgnoreCategory = p.getBoolean(K_MANUAL_IGNORE_CATEGORY, true);
        x.openingAcquaintance = p.getString(K_OPENING_ACQ, DEF_OPENING_ACQ);
        x.openingStranger = p.getString(K_OPENING_STR, "");
        for (String cat : CATS) x.prompts.put(cat, p.getString(Prompts.prefKey(cat), Prompts.defaultFor(cat)));
        return x;
    }

    /**
     * Writes every field under the same keys the loaders read; apply updates the in-memory
     * preferences at once and writes to disk in the background, so a later fromPrefs in this
     * process sees the new values.
     */
    public void save(Context c) {
        SharedPreferences.Editor e = prefs(c).edit()
                .putBoolean(K_ENABLED, enabled).putString(K_BASE_URL, baseUrl).putString(K_API_KEY, apiKey)
                .putString(K_MODEL, model).putString(K_SYSTEM_PROMPT, systemPrompt).putInt(K_TIMEOUT, timeoutSec)
                .putFloat(K_TEMPERATURE, temperature).putBoolean(K_STRIP_THINKING, stripThinking).putBoolean(K_ALLOW_THINKING, allowThinking)
                .putInt(K_MAX_HISTORY, maxHistory).putBoolean(K_FALLBACK, fallback).putBoolean(K_DEBUG, debug)
                .putBoolean(K_USE_TAKEOUT, useForTakeout).putBoolean(K_USE_DELIVERY, useForDelivery)
                .putBoolean(K_USE_SPAM, useForSpam).putBoolean(K_USE_SERVICE, useForService)
                .putBoolean(K_USE_CONTACT, useForContact).putBoolean(K_USE_UNKNOWN, useForUnknown)
                .putBoolean(K_MANUAL_TAKEOVER, manualTakeover).putBoolean(K_MANUAL_IGNORE_CATEGORY, manualIgnoreCategory)
                .putString(K_OPENING_ACQ, openingAcquaintance).putString(K_OPENING_STR, openingStranger);
        // Only categories present in prompts are written, so a category never put into the map
        // keeps its previously stored text; a null value removes that key, after which loaders
        // yield the default.
        for (Map.Entry<String, String> en : prompts.entrySet()) e.putString(Prompts.prefKey(en.getKey()), en.getValue());
        e.apply();
    }

    /**
     * Any category other than the five named, including "unknown" itself and null, is governed by
     * useForUnknown.
     */
    public boolean shouldHandle(String category) {
        if ("takeout".equals(category)) return useForTakeout;
        if ("delivery".equals(category)) return useForDelivery;
        if ("spam".equals(category)) return useForSpam;
        if ("service".equals(category)) return useForService;
        if ("contact".equals(category)) return useForContact;
        return useForUnknown;
    }

    /**
     * Returns the system prompt, a blank line, a scene header holding Category.label(category), a
     * newline and the category text; a missing or blank category prompt is replaced by the
     * default, so the result always carries both parts.
     */
    public String promptFor(String category) {
        String p = prompts.get(category);
        if (p == null || p.trim().isEmpty()) p = Prompts.defaultFor(category);
        return systemPrompt + "\n\n【当前场景：" + Category.label(category) + "】\n" + p;
    }

    /** 某分类的"有效"提示词（为空时回退到默认） */
    public String promptOf(String category) {
        // Same fallback as promptFor but returns the category text alone, without the system
        // prompt or scene header.
        String p = prompts.get(category);
        if (p == null || p.trim().isEmpty()) return Prompts.defaultFor(category);
        return p;
    }

    /** 该分类提示词是否被用户改过（非空且不同于内置默认） */
    public boolean isPromptCustom(String category) {
        String p = prompts.get(category);
        // Both sides are trimmed, so text differing from the default only in leading or trailing
        // whitespace, or blank text, does not count as custom.
        return p != null && !p.trim().isEmpty() && !p.trim().equals(Prompts.defaultFor(category).trim());
    }

    public String endpoint() {
        String b = baseUrl == null ? "" : baseUrl.trim();
        if (b.isEmpty()) b = DEF_BASE_URL;
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        // Accepting a full endpoint lets users paste either the base URL or the complete
        // completions URL without the path being doubled.
        if (b.endsWith("/chat/completions")) return b;
        return b + "/chat/completions";
    }
}
