/*
 * Converts Android Bundle entries into ContentValues and reads a typed value from a Cursor column.
 * toContentValues walks every key and hands each value to putValue, which picks the ContentValues
 * overload that matches the value's boxed runtime type. getCursorValue picks the Cursor getter
 * from a column type code that the caller supplies.
 */
package com.brirorel.sdk.code;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

public class BundleUtil {
    public static ContentValues toContentValues(Bundle bundle) {
        // The capacity is only a sizing hint, since keys with null values are skipped later and
        // the result can hold fewer entries than the bundle.
        ContentValues contentValues = new ContentValues(bundle.size());
        for (String key : bundle.keySet()) {
            putValue(contentValues, key, bundle.get(key));
        }
        return contentValues;
    }

    public static Object getCursorValue(int type, Cursor cursor, int columnIndex) {
        switch (type) {
            case Cursor.FIELD_TYPE_INTEGER:
                return Long.valueOf(cursor.getLong(columnIndex));
            // Floating columns are read with getFloat, so a stored double is narrowed to float
            // precision.
            case Cursor.FIELD_TYPE_FLOAT:
                return Float.valueOf(cursor.getFloat(columnIndex));
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(columnIndex);
            default:
                return cursor.getString(columnIndex);
        }
    }

    public static void putValue(ContentValues contentValues, String key, Object value) {
        // A null value adds nothing, so the key stays absent instead of being stored as SQL null.
        if (value != null) {
            if (value instanceof Byte) {
                contentValues.put(key, (Byte) value);
            } else if ((value instanceof String) || (value instanceof Character)) {
                contentValues.put(key, String.valueOf(value));
            } else if (value instanceof Short) {
                contentValues.put(key, (Short) value);
            } else if (value instanceof Integer) {
                contentValues.put(key, (Integer) value);
            } else if (value instanceof Long) {
                contentValues.put(key, (Long) value);
            } else if (value instanceof Float) {
                contentValues.put(key, (Float) value);
            } else if (value instanceof Double) {
                contentValues.put(key, (Double) value);
            } else if (!(value instanceof CharSequence) && (value instanceof byte[])) {
                contentValues.put(key, (byte[]) value);
            } else {
                contentValues.put(key, String.valueOf(value));
            }
        }
    }
}
