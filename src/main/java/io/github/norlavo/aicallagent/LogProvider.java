/*
 * A ContentProvider used only through call(): the hooked process sends log entries with
 * appendFromHook, and this process stores them with CallLogStore. call also hands a config
 * snapshot to CALLER_PKG, and dumps or clears the log for CALLER_PKG or this package. The query,
 * insert, update, delete and getType methods return null or 0. Errors are swallowed on both sides,
 * so a failed call only loses one entry or returns null.
 */
package io.github.norlavo.aicallagent;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/**
 * 日志跨进程桥。
 *
 * Hook 所在进程通过 call() 把日志写回模块进程，也通过它读取模块的配置快照。
 */
public class LogProvider extends ContentProvider {

    public static final String AUTHORITY = "io.github.norlavo.aicallagent.log";
    static final String METHOD_APPEND  = "append";   // args: type, text
    static final String METHOD_CLEAR   = "clear";
    static final String METHOD_DUMP    = "dump";     // 返回全部日志文本
    static final String METHOD_CONFIG  = "config";   // 返回当前配置快照

    public static Uri uri() {
        return Uri.parse("content://" + AUTHORITY + "/");
    }

    /** 在 Hook 进程里调用：把一条日志塞回模块进程 */
    public static void appendFromHook(Context ctx, String type, String text) {
        // With no context the entry is dropped silently.
        if (ctx == null) return;
        try {
            Bundle b = new Bundle();
            b.putString("type", type);
            b.putString("text", text);
            // Data travels only in the extras Bundle; any Throwable, such as the provider being
            // unreachable, is caught here.
            ctx.getContentResolver().call(uri(), METHOD_APPEND, null, b);
        } catch (Throwable ignored) {
            // 跨进程写失败最多丢一条日志
        }
    }

    /**
     * Nothing is set up here; each call fetches getContext() itself.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Context ctx = getContext();
        if (ctx == null) return null;
        try {
            // Branch order sets access: append is accepted from any caller, with type defaulting
            // to "I" and text to "", and config goes only to CALLER_PKG, before the package check
            // that follows.
            if (METHOD_APPEND.equals(method) && extras != null) {
                CallLogStore.append(ctx,
                        extras.getString("type", "I"),
                        extras.getString("text", ""));
            } else if (METHOD_CONFIG.equals(method)) {
                // 配置只交给 CALLER_PKG
                return CALLER_PKG.equals(getCallingPackage()) ? Config.snapshot(ctx) : null;
            } else if (!CALLER_PKG.equals(getCallingPackage()) && !ctx.getPackageName().equals(getCallingPackage())) {
                // This check comes after append and config, so it only covers clear, dump and
                // unknown methods; unknown methods from allowed callers also fall through to null.
                return null; // 读日志、清日志只交给本模块和 CALLER_PKG
            } else if (METHOD_CLEAR.equals(method)) {
                CallLogStore.clear(ctx);
            } else if (METHOD_DUMP.equals(method)) {
                // Each entry becomes "time  [type] text", in the order CallLogStore returns them.
                List<CallLogStore.Item> list = CallLogStore.read(ctx);
                StringBuilder sb = new StringBuilder();
                for (CallLogStore.Item it : list) {
                    sb.append(it.timeString()).append("  [").append(it.type).append("] ")
                            .append(it.text).append('\n');
                }
                Bundle r = new Bundle();
                r.putString("text", sb.toString());
                return r;
            }
        } catch (Throwable ignored) {
            // 任何异常都别让 Provider 自己崩
        }
        // Append, clear, unknown methods and caught errors all return null, so callers cannot tell
        // success from failure.
        return null;
    }

    /**
     * No table access is offered; these stubs return null or 0.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    @Override public String getType(Uri uri) { return null; }

    /** 只有这个包能读取配置 */
    static final String CALLER_PKG = "com.miui.voiceassist";
}
