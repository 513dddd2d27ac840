/*
 * Settings screen that loads a Config, mirrors it into switches and text fields, and writes it
 * back on save. Every save path builds a fresh Config from the widgets with collect(), which
 * copies the opening lines and per-scenario prompts over from mCfg because no widget holds them.
 * The opening-line and prompt dialogs therefore change mCfg first, then collect and save. The test
 * button sends one chat request on a worker thread and posts the outcome back through the
 * main-thread handler.
 */
package io.github.norlavo.aicallagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;

public class SettingsActivity extends Activity {

    private EditText etBaseUrl, etApiKey, etModel, etPrompt, etTimeout, etHistory;
    private Switch swEnabled, swFallback, swAllowThinking;
    private Switch swTakeout, swDelivery, swSpam, swService, swContact, swUnknown;
    private TextView tvTakeout, tvDelivery, tvSpam, tvService, tvContact, tvUnknown;
    private TextView tvStatus;
    /**
     * Current config. The dialogs and the manual-takeover listeners write into it directly, and
     * collect() takes the opening lines and prompt map from it.
     */
    private Config mCfg;
    /**
     * Bound to the main looper so the test thread can hand its result back to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_settings);

        swEnabled = findViewById(R.id.sw_enabled);
        swFallback = findViewById(R.id.sw_fallback);
        swAllowThinking = findViewById(R.id.sw_allow_thinking);
        etBaseUrl = findViewById(R.id.et_base_url);
        etApiKey = findViewById(R.id.et_api_key);
        etModel = findViewById(R.id.et_model);
        etPrompt = findViewById(R.id.et_prompt);
        etTimeout = findViewById(R.id.et_timeout);
        etHistory = findViewById(R.id.et_history);
        tvStatus = findViewById(R.id.tv_status);
        swTakeout = findViewById(R.id.sw_takeout);
        swDelivery = findViewById(R.id.sw_delivery);
        swSpam = findViewById(R.id.sw_spam);
        swService = findViewById(R.id.sw_service);
        swContact = findViewById(R.id.sw_contact);
        swUnknown = findViewById(R.id.sw_unknown);
        tvTakeout = findViewById(R.id.tv_takeout);
        tvDelivery = findViewById(R.id.tv_delivery);
        tvSpam = findViewById(R.id.tv_spam);
        tvService = findViewById(R.id.tv_service);
        tvContact = findViewById(R.id.tv_contact);
        tvUnknown = findViewById(R.id.tv_unknown);

        // Binding must follow loading, and bindPromptEntries runs after both because
        // refreshPromptMarks reads mCfg.
        mCfg = Config.load(this);
        bind(mCfg);

        // 各场景提示词编辑
        bindPromptEntries();

        // Saving replaces mCfg with a snapshot of the widgets, so edits made on the form but not
        // yet saved are dropped from nothing: they go in with it.
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            mCfg = collect();
            mCfg.save(this);
            Toast.makeText(this, "已保存，下一通电话生效", Toast.LENGTH_SHORT).show();
            setStatus("已保存 · " + currentSummary(), false);
        });
        findViewById(R.id.btn_test).setOnClickListener(this::onTest);
        findViewById(R.id.btn_log).setOnClickListener(v ->
                startActivity(new Intent(this, LogActivity.class)));

        // 手动接管
        swManualTakeover = findViewById(R.id.sw_manual_takeover);
        swManualIgnore = findViewById(R.id.sw_manual_ignore);
        tvOpeningSummary = findViewById(R.id.tv_opening_summary);
        bindManualTakeover();

        setStatus("当前：" + currentSummary(), false);
    }

    // ----- 手动接管：一键模式 + 进阶选项 + 开场白 -----

    private Switch swManualTakeover, swManualIgnore;
    private TextView tvOpeningSummary;

    /**
     * The listeners only update mCfg in memory. Nothing is persisted until one of the save actions
     * runs collect() and save().
     */
    private void bindManualTakeover() {
        swManualTakeover.setChecked(mCfg.manualTakeover);
        swManualIgnore.setChecked(mCfg.manualIgnoreCategory);
        reflectManualOpts();
        swManualTakeover.setOnCheckedChangeListener((b, on) -> {
            mCfg.manualTakeover = on;
            reflectManualOpts();
        });
        swManualIgnore.setOnCheckedChangeListener((b, on) -> mCfg.manualIgnoreCategory = on);
        findViewById(R.id.row_opening).setOnClickListener(v -> editOpening());
        updateOpeningSummary();
    }

    /** 一键模式关闭时，进阶选项区域置灰。 */
    private void reflectManualOpts() {
        // Greys the options box by alpha only (0.38 when off). Its child views stay enabled and
        // clickable.
        View box = findViewById(R.id.box_manual_opts);
        box.setAlpha(swManualTakeover.isChecked() ? 1f : 0.38f);
    }

    private void updateOpeningSummary() {
        // A null or whitespace-only line counts as unset. The two flags pick one of four summary
        // texts.
        boolean a = mCfg.openingAcquaintance != null && !mCfg.openingAcquaintance.trim().isEmpty();
        boolean s = mCfg.openingStranger != null && !mCfg.openingStranger.trim().isEmpty();
        String t;
        if (a && s) t = "已设置：熟人 + 陌生号";
        else if (a) t = "已设置：熟人（陌生号用系统默认）";
        else if (s) t = "已设置：陌生号（熟人用系统默认）";
        else t = "点击设置。留空 = 用小爱默认开场白";
        tvOpeningSummary.setText(t);
    }

    /**
     * Builds the dialog in code with two prefilled fields. Save stores the trimmed text and Clear
     * stores empty strings. Either button then runs collect() and saves, so any unsaved edits on
     * the main form are saved as well.
     */
    private void editOpening() {
        float dp = getResources().getDisplayMetrics().density;
        EditText acq = new EditText(this);
        acq.setText(mCfg.openingAcquaintance);
        acq.setHint("例：喂，你好，机主现在不方便接电话，有事跟我说我转告他。");
        acq.setTextSize(13);
        acq.setBackground(null);
        acq.setMaxLines(3);
        EditText str = new EditText(this);
        str.setText(mCfg.openingStranger);
        str.setHint("例：你好，机主在忙，我是他的语音助手，请问哪位？");
        str.setTextSize(13);
        str.setBackground(null);
        str.setMaxLines(3);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts dp to pixels. For example, at density 3.0 the side padding is 60 px and the top
        // padding is 18 px.
        int p = (int) (20 * dp);
        box.setPadding(p, (int) (6 * dp), p, 0);
        box.addView(label("熟人 / 通讯录联系人", dp));
        box.addView(acq);
        box.addView(label("陌生号码", dp));
        box.addView(str);
        TextView tip = new TextView(this);
        tip.setText("接管接通后小爱说的第一句话。会写进小爱的开场白配置，留空则保留系统原话术。");
        tip.setTextSize(11);
        tip.setTextColor(0xFF6B7280);
        tip.setPadding(0, (int) (10 * dp), 0, 0);
        box.addView(tip);

        new AlertDialog.Builder(this)
            .setTitle("接管开场白")
            .setView(box)
            .setPositiveButton("保存", (d, w) -> {
                mCfg.openingAcquaintance = acq.getText().toString().trim();
                mCfg.openingStranger = str.getText().toString().trim();
                // The assignments above must come first, because collect() copies the opening
                // lines from the current mCfg into the new config.
                mCfg = collect();
                mCfg.save(this);
                updateOpeningSummary();
                Toast.makeText(this, "开场白已保存", Toast.LENGTH_SHORT).show();
            })
            .setNeutralButton("清空", (d, w) -> {
                mCfg.openingAcquaintance = "";
                mCfg.openingStranger = "";
                mCfg = collect();
                mCfg.save(this);
                updateOpeningSummary();
                Toast.makeText(this, "已清空，恢复系统默认开场白", Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Small grey caption placed above each input in the opening-line dialog.
     */
    private TextView label(String s, float dp) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(12);
        t.setTextColor(0xFF6B7280);
        t.setPadding(0, (int) (8 * dp), 0, (int) (2 * dp));
        return t;
    }

    // ----- 各场景提示词 -----

    private static final String[][] CATS = {
        {"takeout", "外卖送餐"},
        {"delivery", "快递物流"},
        {"spam", "广告推销"},
        {"service", "客服官方"},
        {"contact", "通讯录联系人"},
        {"unknown", "陌生号码"},
    };

    /**
     * Wires each scenario text view to its prompt editor, pairing them by index in CATS. The tvs
     * array must keep the same order as CATS.
     */
    private void bindPromptEntries() {
        TextView[] tvs = {tvTakeout, tvDelivery, tvSpam, tvService, tvContact, tvUnknown};
        for (int i = 0; i < CATS.length; i++) {
            // Per-iteration final copies, so each click listener captures its own key and label.
            final String cat = CATS[i][0];
            final String label = CATS[i][1];
            tvs[i].setOnClickListener(v -> editPrompt(cat, label));
        }
        refreshPromptMarks();
    }

    /**
     * Appends the "已改" mark to a scenario label when Config reports its prompt as customised. It
     * uses the same index pairing as bindPromptEntries.
     */
    private void refreshPromptMarks() {
        TextView[] tvs = {tvTakeout, tvDelivery, tvSpam, tvService, tvContact, tvUnknown};
        for (int i = 0; i < CATS.length; i++) {
            boolean custom = mCfg != null && mCfg.isPromptCustom(CATS[i][0]);
            tvs[i].setText(CATS[i][1] + (custom ? " · 已改" : ""));
        }
    }

    /**
     * Opens a multi-line editor prefilled with the scenario's current prompt. Save stores the
     * trimmed text under the scenario key, even if it is empty. Restore writes the text from
     * Prompts.defaultFor for that key. Both actions then collect, save and refresh the marks.
     */
    private void editPrompt(final String cat, final String label) {
        // 代码拼装对话框（无需额外 XML，多行输入）
        EditText input = new EditText(this);
        input.setText(mCfg.promptOf(cat));
        input.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
        input.setMinLines(9);
        input.setTextSize(13);
        input.setLineSpacing(6, 1.0f);
        input.setBackground(null);

        float dp = getResources().getDisplayMetrics().density;
        TextView hint = new TextView(this);
        hint.setText("会拼在全局人设后面作为【当前场景】。留空则使用默认话术。");
        hint.setTextSize(11);
        hint.setTextColor(0xFF6B7280);
        hint.setPadding(0, (int) (8 * dp), 0, 0);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (20 * dp);
        box.setPadding(p, (int) (10 * dp), p, 0);
        box.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        box.addView(hint);

        new AlertDialog.Builder(this)
            .setTitle(label + " 的提示词")
            .setView(box)
            .setPositiveButton("保存", (d, w) -> {
                // The map is updated before collect(), because collect() copies mCfg.prompts into
                // the new config.
                mCfg.prompts.put(cat, input.getText().toString().trim());
                mCfg = collect();
                mCfg.save(this);
                refreshPromptMarks();
                Toast.makeText(this, label + " 提示词已保存", Toast.LENGTH_SHORT).show();
            })
            .setNeutralButton("恢复默认", (d, w) -> {
                mCfg.prompts.put(cat, Prompts.defaultFor(cat));
                mCfg = collect();
                mCfg.save(this);
                refreshPromptMarks();
                Toast.makeText(this, "已恢复默认", Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Fills only the widgets that have a matching field. Opening lines and prompts are shown
     * through the summary text and the marks.
     */
    private void bind(Config c) {
        swEnabled.setChecked(c.enabled);
        swFallback.setChecked(c.fallback);
        swAllowThinking.setChecked(c.allowThinking);
        etBaseUrl.setText(c.baseUrl);
        etApiKey.setText(c.apiKey);
        etModel.setText(c.model);
        etPrompt.setText(c.systemPrompt);
        etTimeout.setText(String.valueOf(c.timeoutSec));
        etHistory.setText(String.valueOf(c.maxHistory));
        swTakeout.setChecked(c.useForTakeout);
        swDelivery.setChecked(c.useForDelivery);
        swSpam.setChecked(c.useForSpam);
        swService.setChecked(c.useForService);
        swContact.setChecked(c.useForContact);
        swUnknown.setChecked(c.useForUnknown);
    }

    /**
     * Always returns a new Config, never mCfg itself. Temperature, thinking stripping and debug
     * are fixed here whatever was loaded.
     */
    private Config collect() {
        Config c = new Config();
        c.enabled = swEnabled.isChecked();
        c.fallback = swFallback.isChecked();
        c.allowThinking = swAllowThinking.isChecked();
        c.baseUrl = etBaseUrl.getText().toString().trim();
        c.apiKey = etApiKey.getText().toString().trim();
        c.model = etModel.getText().toString().trim();
        c.systemPrompt = etPrompt.getText().toString().trim();
        // Unparseable text falls back to 12. For example, "abc" gives 12 and " 20 " gives 20. No
        // range check is applied, so "0" or "-5" are kept as written.
        c.timeoutSec = parseInt(etTimeout.getText().toString(), 12);
        c.maxHistory = parseInt(etHistory.getText().toString(), 12);
        c.temperature = 0.7f;     // 高级项用默认
        c.stripThinking = true;   // 后台固定，不暴露
        c.debug = true;           // 固定开启调试
        c.useForTakeout = swTakeout.isChecked();
        c.useForDelivery = swDelivery.isChecked();
        c.useForSpam = swSpam.isChecked();
        c.useForService = swService.isChecked();
        c.useForContact = swContact.isChecked();
        c.useForUnknown = swUnknown.isChecked();
        c.manualTakeover = swManualTakeover.isChecked();
        c.manualIgnoreCategory = swManualIgnore.isChecked();
        // Copies the fields that only dialogs edit, so a main-form save does not wipe them.
        if (mCfg != null) {
            c.openingAcquaintance = mCfg.openingAcquaintance;
            c.openingStranger = mCfg.openingStranger;
        }
        if (mCfg != null) c.prompts.putAll(mCfg.prompts);
        // An empty persona text is replaced by the built-in call-answering persona before saving.
        if (TextUtils.isEmpty(c.systemPrompt)) {
            c.systemPrompt = Config.DEF_SYSTEM_PROMPT;
        }
        // A blank endpoint or model falls back to the built-in default.
        if (TextUtils.isEmpty(c.baseUrl)) c.baseUrl = Config.DEF_BASE_URL;
        if (TextUtils.isEmpty(c.model)) c.model = Config.DEF_MODEL;
        return c;
    }

    /**
     * Built from collect(), so the summary reflects the form as currently edited, not the last
     * saved config.
     */
    private String currentSummary() {
        Config c = collect();
        String key = TextUtils.isEmpty(c.apiKey) ? "未填 Key" : "Key 已填";
        return (c.enabled ? "接管开启" : "接管关闭") + " · " + c.model + " · " + key;
    }

    /**
     * Tests the form's current values without saving them. The request is skipped when no API key
     * is entered.
     */
    private void onTest(View btn) {
        Config c = collect();
        if (TextUtils.isEmpty(c.apiKey)) {
            setStatus("请先填写 API Key", true);
            return;
        }
        // The button stays disabled until the posted callback re-enables it, which prevents
        // overlapping tests.
        btn.setEnabled(false);
        setStatus("正在测试 " + c.model + " ...", false);
        new Thread(() -> {
            String result;
            boolean ok;
            // The measured time covers the whole chat call, including network time.
            long t0 = System.currentTimeMillis();
            try {
                String reply = LlmClient.chat(c, Collections.EMPTY_LIST, "你好，请用一句话回复我，确认链路正常。");
                long t = System.currentTimeMillis() - t0;
                if (reply == null) {
                    ok = false;
                    result = "返回为空";
                } else {
                    ok = true;
                    result = "连通正常（" + t + "ms）\n模型回复：" + reply;
                }
            } catch (Throwable e) {
                ok = false;
                result = "失败：" + e.getMessage();
            }
            // Final copies so the posted lambda can capture them.
            final boolean finalOk = ok;
            final String finalResult = result;
            main.post(() -> {
                btn.setEnabled(true);
                setStatus(finalResult, !finalOk);
            });
        }).start();
    }

    private void setStatus(String s, boolean error) {
        tvStatus.setText(s);
        tvStatus.setTextColor(error ? 0xFFD33A2C : 0xFF6B7280);
        // An empty message hides the status view instead of leaving a blank line.
        tvStatus.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
    }

    /**
     * Any exception, including one raised for null input, returns def.
     */
    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Throwable t) { return def; }
    }
}
