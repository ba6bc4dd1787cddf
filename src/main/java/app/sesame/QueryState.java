package app.sesame;

import android.database.sqlite.SQLiteDatabase;

/**
 * The open database a query runs on.
 */
public class QueryState {
    public final SQLiteDatabase database;

    public QueryState(SQLiteDatabase database) {
        this.database = database;
    }
}
