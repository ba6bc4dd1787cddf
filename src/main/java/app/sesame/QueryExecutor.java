/*
 * Builds a SELECT or SET statement from a leading part, WHERE conditions and ORDER BY terms, and
 * runs it. appendSql writes the SQL and collects argument values in ? order. queryList and
 * querySingle run the query on the table's writable database and turn each row into a model object
 * through the EntityInfo registered for the table's class. count wraps the same SQL in a COUNT(*)
 * subquery and runs it on the caller's database.
 */
package app.sesame;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A query or SET clause with its WHERE conditions (joined with AND unless conditionGroup is given
 * other separators) and ORDER BY terms. Rows come back as model objects.
 */
public class QueryExecutor<T> extends Statement {
    /**
     * Writes the leading SQL and names the table whose EntityInfo maps the rows.
     */
    private final Statement from;
    public final WhereClause conditionGroup = WhereClause.create();
    public final List<OrderClause> orderByList = new ArrayList<>();

    public QueryExecutor(EntityQuery<T> from, QueryCondition... conditions) {
        this((Statement) from, conditions);
    }

    public QueryExecutor(SetClause<T> set, QueryCondition... conditions) {
        this((Statement) set, conditions);
    }

    /**
     * Each given condition is ANDed into conditionGroup, in order; with none, the query has no
     * WHERE.
     */
    private QueryExecutor(Statement from, QueryCondition[] conditions) {
        this.from = from;
        for (QueryCondition condition : conditions) {
            conditionGroup.and(condition);
        }
    }

    @Override
    Class<?> getTable() {
        return from.getTable();
    }

    @Override
    void appendSql(StringBuilder out, List<Object> args) {
        from.appendSql(out, args);
        // WHERE is written only when there is a condition, so an empty group matches every row.
        if (!conditionGroup.conditions.isEmpty()) {
            out.append(" WHERE ");
            conditionGroup.appendTo(out, args);
        }
        for (int i = 0; i < orderByList.size(); i++) {
            // Two terms a and b give " ORDER BY a,b"; each term is written through its string
            // form.
            out.append(i == 0 ? " ORDER BY " : ",").append(orderByList.get(i));
        }
    }

    public List<T> queryList() {
        return query("");
    }

    /**
     * The first row, or null when none matches.
     */
    public T querySingle() {
        // LIMIT 1 follows any ORDER BY, so the result is the first row in that order.
        List<T> rows = query(" LIMIT 1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count(QueryState state) {
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM (");
        List<Object> args = new ArrayList<>();
        appendSql(sql, args);
        // The subquery lets ORDER BY stay inside; for example, SELECT COUNT(*) FROM (SELECT ...
        // WHERE `email`=?).
        return DatabaseUtils.longForQuery(state.database, sql.append(')').toString(), toStrings(args));
    }

    @SuppressWarnings("unchecked")
    private List<T> query(String limit) {
        StringBuilder sql = new StringBuilder();
        List<Object> args = new ArrayList<>();
        appendSql(sql, args);
        // The EntityInfo is looked up by the class of the leading part, which fixes how rows are
        // created and read.
        EntityInfo<T> table = (EntityInfo<T>) EntityInfo.forClass(getTable());
        SQLiteDatabase database = table.getWritableDatabase();
        List<T> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when reading a row throws.
        try (Cursor cursor = database.rawQuery(sql.append(limit).toString(), toStrings(args))) {
            CursorHolder holder = new CursorHolder(cursor);
            while (cursor.moveToNext()) {
                T row = table.createEntity();
                table.readFromCursor(holder, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Query parameters are text; SQLite compares them by the column's type. Booleans are stored
     * as 1 and 0.
     */
    private static String[] toStrings(List<Object> args) {
        String[] strings = new String[args.size()];
        for (int i = 0; i < strings.length; i++) {
            Object arg = args.get(i);
            // true becomes "1" and 5 becomes "5"; a null argument becomes the text "null", not SQL
            // NULL.
            strings[i] = arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg);
        }
        return strings;
    }
}
