/*
 * A thin wrapper over an Android Cursor that reads a row's columns by index.
 */
package app.sesame;

import android.database.Cursor;

/**
 * The cursor a table reads a row from.
 */
public class CursorHolder {
    public final Cursor cursor;

    public CursorHolder(Cursor cursor) {
        this.cursor = cursor;
    }

    public int getColumnIndex(String column) {
        return cursor.getColumnIndex(column);
    }

    public boolean isNull(int index) {
        return cursor.isNull(index);
    }

    /**
     * Boxes the cursor's long, so it is never null; use isNull to tell a NULL column apart.
     */
    public Long getLong(int index) {
        return cursor.getLong(index);
    }
}
