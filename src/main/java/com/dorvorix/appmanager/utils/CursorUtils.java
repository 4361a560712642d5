package com.dorvorix.appmanager.utils;

import android.database.Cursor;

/**
 * Cursor helpers.
 */
public class CursorUtils {

    /**
     * @return The storage class of the value in the current row, one of Cursor.FIELD_TYPE_*.
     */
    public static int getColumnType(Cursor cursor, int columnIndex) {
        return cursor.getType(columnIndex);
    }
}
