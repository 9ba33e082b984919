package com.brirorel.sdk.code;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.brirorel.sdk.utils.provider.BriroRelProvider;

import java.util.ArrayList;

/**
 * String values by key in one table ("key", "value") of the SDK's database, reached through
 * BriroRelProvider. getValueAs converts the stored text to String, int or long.
 */
public abstract class KeyValueProvider {

    private final String table;

    protected KeyValueProvider(String table) {
        this.table = table;
    }

    protected String getTableName() {
        return table;
    }

    private Uri tableUri(ContentResolver resolver, Context context) {
        Uri uri = BriroRelProvider.buildUri(context, getTableName());
        resolver.call(uri, "execSQL", "CREATE TABLE IF NOT EXISTS " + getTableName()
                + " (key TEXT PRIMARY KEY, value TEXT)", null);
        return uri;
    }

    public ArrayList<String> getKeys() {
        ArrayList<String> keys = new ArrayList<>();
        Context context = SpinEnvironment.Singleton.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(tableUri(resolver, context), new String[]{"key"}, null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                keys.add(cursor.getString(0));
            }
        } finally {
            IoUtil.closeQuietly(cursor);
        }
        return keys;
    }

    private String getValue(String key, boolean[] found) {
        Context context = SpinEnvironment.Singleton.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(tableUri(resolver, context), new String[]{"value"}, "key=?", new String[]{key}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                found[0] = true;
                return cursor.getString(0);
            }
            return null;
        } finally {
            IoUtil.closeQuietly(cursor);
        }
    }

    public boolean hasKey(String key) {
        boolean[] found = new boolean[1];
        getValue(key, found);
        return found[0];
    }

    /**
     * Null when the key is absent, or its text is not a number for int and long.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValueAs(String key, Class<T> type) {
        String value = getValue(key, new boolean[1]);
        if (value == null || type == String.class) {
            return (T) value;
        }
        try {
            if (type == int.class || type == Integer.class) {
                return (T) Integer.valueOf(value);
            }
            if (type == long.class || type == Long.class) {
                return (T) Long.valueOf(value);
            }
        } catch (NumberFormatException e) {
            ErrorLogger.getInstance().report(e);
        }
        return null;
    }

    public void putValue(String key, Object value) {
        Context context = SpinEnvironment.Singleton.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Uri uri = tableUri(resolver, context);
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", String.valueOf(value));
        if (resolver.update(uri, values, "key=?", new String[]{key}) <= 0) {
            resolver.insert(uri, values);
        }
    }

    public void removeValue(String key) {
        Context context = SpinEnvironment.Singleton.getApplication();
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(tableUri(resolver, context), "key=?", new String[]{key});
    }
}
