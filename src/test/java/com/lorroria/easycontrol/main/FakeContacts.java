/*
 * Content provider fake registered under both the call-log and the contacts authorities, answering
 * queries from static tables that tests fill before a read is triggered. query picks the table
 * from the URI's first path segment. It returns every call-log number for calls, the stored
 * contact row for a phone_lookup whose last segment is the number, and the photo bytes for data
 * when the first selection argument is a known photo id. Any other query gets an empty cursor with
 * the caller's projection.
 */
package com.lorroria.easycontrol.main;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.lorroria.easycontrol.main.util.CommonUtil;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: the call log (newest call first) and the contacts, as the system's providers
 * answer CommonUtil's queries.
 */
public class FakeContacts extends ContentProvider {

    /**
     * Numbers in the order they were added; query returns them in this order.
     */
    static final List<String> calls = new ArrayList<String>();
    /** number -> {contact id, name, photo id} */
    static final Map<String, Object[]> contacts = new HashMap<String, Object[]>();
    static final Map<Long, byte[]> photos = new HashMap<Long, byte[]>();

    /** Registers both providers with empty data, and lets the app keep no recent contacts. */
    static void install() {
        // Clearing CommonUtil's cached recent contacts and the static tables keeps one test's data
        // out of the next. Both authorities map to this class, so they share these tables.
        CommonUtil.sRecentContacts = null;
        calls.clear();
        contacts.clear();
        photos.clear();
        Robolectric.setupContentProvider(FakeContacts.class, "call_log");
        Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts");
    }

    static void contact(String number, long id, String name, long photoId) {
        // Calling it again with the same number replaces the row, which is how a test renames a
        // contact.
        contacts.put(number, new Object[] { id, name, photoId });
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Rows are filled by position, so the caller's projection must list columns in the order
        // of these arrays: the number for calls; id, name and photo id for a lookup; the photo
        // bytes for data.
        MatrixCursor cursor = new MatrixCursor(projection);
        String table = uri.getPathSegments().get(0);
        if (table.equals("calls")) {
            for (String number : calls) {
                cursor.addRow(new Object[] { number });
            }
        } else if (table.equals("phone_lookup") && contacts.containsKey(uri.getLastPathSegment())) {
            cursor.addRow(contacts.get(uri.getLastPathSegment()));
        } else if (table.equals("data") && photos.containsKey(Long.valueOf(args[0]))) {
            cursor.addRow(new Object[] { photos.get(Long.valueOf(args[0])) });
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes change nothing; the tables change only through the static fields.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
