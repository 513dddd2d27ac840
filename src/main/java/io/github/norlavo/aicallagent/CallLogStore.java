/*
 * Keeps a bounded call log as a tab-separated text file in the app's private files directory:
 * append writes one timestamped, typed line, read parses the lines back into Item objects, and
 * clear deletes the file. The three public methods are synchronized on the class, so appends,
 * reads and trims within one process never interleave. I/O and parse errors are swallowed, so
 * logging never throws to callers and a failed read yields fewer or no items.
 */
package io.github.norlavo.aicallagent;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Bounded local call log.
 */
public final class CallLogStore {
    private static final String FILE = "calllog.tsv";
    private static final int MAX_LINES = 400;
    private static final int MAX_BYTES = 256 * 1024;

    public static final String TYPE_LOCAL = "L";
    public static final String TYPE_REMOTE = "R";
    public static final String TYPE_INFO = "I";
    public static final String TYPE_ERROR = "E";

    private CallLogStore() {
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE);
    }

    public static synchronized void append(Context context, String type, String text) {
        if (context == null || text == null) return;
        // Tabs, carriage returns and newlines in the text become spaces, so the text cannot add
        // fields or lines to the layout read splits on; text that is empty after trimming is not
        // logged.
        String clean = text.replace("\t", " ").replace("\r", " ").replace("\n", " ").trim();
        if (clean.isEmpty()) return;
        // Each record is epoch millis, type and text, separated by tabs, e.g.
        // "1700000000000\tL\thello\n".
        String line = System.currentTimeMillis() + "\t" + type + "\t" + clean + "\n";

        File file = file(context);
        try {
            // Once the file grows too large, keep only the newest half of the line budget.
            if (file.exists() && file.length() > MAX_BYTES) {
                List<String> old = readLines(file);
                int keep = Math.max(0, old.size() - MAX_LINES / 2);
                // false truncates the file so only the kept lines remain.
                try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8)) {
                    for (int i = keep; i < old.size(); i++) {
                        writer.write(old.get(i));
                        writer.write('\n');
                    }
                }
            }
            // true opens in append mode, so the new line lands after any trimmed content.
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                writer.write(line);
            }
        } catch (Throwable ignored) {
        }
    }

    public static synchronized List<Item> read(Context context) {
        List<Item> out = new ArrayList<>();
        File file = file(context);
        if (!file.exists()) return out;

        List<String> lines = readLines(file);
        for (String line : lines) {
            // The limit of 3 keeps everything after the second tab in the text field.
            String[] parts = line.split("\t", 3);
            // Lines without two tabs are skipped, as are lines whose time field is not a valid
            // long.
            if (parts.length < 3) continue;
            try {
                out.add(new Item(Long.parseLong(parts[0]), parts[1], parts[2]));
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    public static synchronized void clear(Context context) {
        File file = file(context);
        if (file.exists()) file.delete();
    }

    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are dropped; a read error returns whatever lines were read before
                // it.
                if (!line.trim().isEmpty()) lines.add(line);
            }
        } catch (Throwable ignored) {
        }
        return lines;
    }

    public static final class Item {
        public final long time;
        public final String type;
        public final String text;

        Item(long time, String type, String text) {
            this.time = time;
            this.type = type;
            this.text = text;
        }

        public String timeString() {
            // Uses the device's default locale and time zone and omits the year.
            return new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
        }
    }
}
