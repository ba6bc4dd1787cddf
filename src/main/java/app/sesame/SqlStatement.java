/*
 * Forwards values to a SQLiteStatement by parameter index, turning null strings and numbers into
 * bindNull; ints go through bindLong.
 */
package app.sesame;

import android.database.sqlite.SQLiteStatement;

/**
 * A compiled statement the tables bind a model's values to; a null value binds SQL NULL.
 */
public class SqlStatement {
    private final SQLiteStatement statement;

    public SqlStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    /**
     * Same as bindString, which already handles null.
     */
    public void bindStringOrNull(int index, String value) {
        bindString(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    /**
     * SQLite binds integers as 64-bit, so an int widens to long without loss.
     */
    public void bindInt(int index, int value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindNumberOrNull(int index, Number value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            // Any Number is bound through longValue, so a Double of 2.7 binds as 2.
            statement.bindLong(index, value.longValue());
        }
    }
}
