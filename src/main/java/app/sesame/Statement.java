package app.sesame;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL built for one model class's table; execute() runs it on that table's database.
 */
public abstract class Statement {

    abstract Class<?> getTable();

    abstract void appendSql(StringBuilder out, List<Object> args);

    public void execute() {
        executeOn(EntityInfo.forClass(getTable()).getWritableDatabase());
    }

    void executeOn(SQLiteDatabase database) {
        StringBuilder sql = new StringBuilder();
        List<Object> args = new ArrayList<>();
        appendSql(sql, args);
        database.execSQL(sql.toString(), args.toArray());
    }
}
