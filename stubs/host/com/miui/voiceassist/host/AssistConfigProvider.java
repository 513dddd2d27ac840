/*
 * Stand-in for the phone assistant's config provider (authority ai-assist-call-config): an insert
 * of content://ai-assist-call-config/settings/KEY with key and value stores the value.
 */
package com.miui.voiceassist.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AssistConfigProvider extends ContentProvider {

    public static final String AUTHORITY = "ai-assist-call-config";

    public final Map<String, String> settings = new ConcurrentHashMap<>();

    @Override public boolean onCreate() { return true; }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        settings.put(values.getAsString("key"), values.getAsString("value"));
        return uri;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    @Override public String getType(Uri uri) { return null; }
}
