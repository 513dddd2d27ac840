/*
 * Shows the entries stored by CallLogStore in a ListView with the newest first. reload copies the
 * stored list in reverse into items, tells the adapter, switches the empty view and adds the count
 * to the title. It runs in onCreate, in every onResume and after the clear button; the Adapter
 * reads the same items list.
 */
package io.github.norlavo.aicallagent;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 应答日志页：按时间倒序显示 CallLogStore 里的记录。 */
public class LogActivity extends Activity {

    /**
     * Owned by the activity and rebuilt completely on each reload; the Adapter only reads it.
     */
    private final List<CallLogStore.Item> items = new ArrayList<>();
    private Adapter adapter;
    private View tvEmpty;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_log);

        tvEmpty = findViewById(R.id.tv_empty);
        tvTitle = findViewById(R.id.tv_title);
        ListView lv = findViewById(R.id.lv_log);
        // The adapter has to be set before any reload(), because reload calls notifyDataSetChanged
        // on it.
        lv.setAdapter(adapter = new Adapter());

        // Reloading right after clearing brings the list, empty view and title in line with the
        // empty store.
        findViewById(R.id.btn_clear).setOnClickListener(v -> {
            CallLogStore.clear(this);
            reload();
        });
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up entries written while the page was in the background.
        reload();
    }

    private void reload() {
        items.clear();
        List<CallLogStore.Item> list = CallLogStore.read(this);
        // 最新的在最上面
        for (int i = list.size() - 1; i >= 0; i--) items.add(list.get(i));
        adapter.notifyDataSetChanged();
        boolean empty = items.isEmpty();
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        // A non-empty log shows the count after the title, e.g. "title · 12".
        tvTitle.setText(empty ? getString(R.string.log_title)
                : getString(R.string.log_title) + " · " + items.size());
    }

    private final class Adapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int p) { return items.get(p); }
        @Override public long getItemId(int p) { return p; }

        @Override
        public View getView(int p, View convert, ViewGroup parent) {
            // Recycled rows are reused; a new row is inflated against the parent but not attached
            // to it.
            if (convert == null) {
                convert = LayoutInflater.from(LogActivity.this)
                        .inflate(R.layout.item_log, parent, false);
            }
            CallLogStore.Item it = items.get(p);
            TextView tag = convert.findViewById(R.id.tv_tag);
            TextView time = convert.findViewById(R.id.tv_time);
            TextView text = convert.findViewById(R.id.tv_text);

            // L, R and E get their own labels and ARGB colours; any other type, including the
            // provider's default "I", shows as 信息 in grey.
            switch (it.type) {
                case "L":
                    tag.setText("我说");
                    tag.setTextColor(0xFF1FAA59);
                    break;
                case "R":
                    tag.setText("对方");
                    tag.setTextColor(0xFFE8890C);
                    break;
                case "E":
                    tag.setText("错误");
                    tag.setTextColor(0xFFD33A2C);
                    break;
                default:
                    tag.setText("信息");
                    tag.setTextColor(0xFF6B7280);
            }
            time.setText(it.timeString());
            text.setText(it.text);
            return convert;
        }
    }
}
