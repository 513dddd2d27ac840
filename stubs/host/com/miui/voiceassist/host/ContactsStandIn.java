/*
 * Stand-in for the device's contacts provider, which Robolectric does not have: answers
 * ContactsContract.PhoneLookup queries from a number→name table that the run fills.
 */
package com.miui.voiceassist.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContactsStandIn extends ContentProvider {

    public final Map<String, String> names = new ConcurrentHashMap<>();

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection
                : new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
        // Matches the last path segment as exact text, so 138-0000-0000 misses 13800000000.
        // Android's PhoneLookup matches numbers across such separators.
        String name = names.get(uri.getLastPathSegment());
        if (name != null) {
            Object[] row = new Object[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                if (ContactsContract.PhoneLookup.DISPLAY_NAME.equals(c.getColumnName(i))) row[i] = name;
            }
            c.addRow(row);
        }
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    @Override public String getType(Uri uri) { return null; }
}
