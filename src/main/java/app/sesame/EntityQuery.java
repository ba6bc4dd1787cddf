/*
 * Renders the head of a SELECT or DELETE once, at construction. It appends FROM and the table
 * name, which it looks up through the model's EntityInfo each time SQL is built. No arguments are
 * added to args.
 */
package app.sesame;

import java.util.List;

/**
 * A SELECT or DELETE from the table of one model class.
 */
public class EntityQuery<T> extends Statement {
    private final String head;
    private final Class<T> table;

    public EntityQuery(SelectQuery select, Class<T> table) {
        this.head = select.toString();
        this.table = table;
    }

    public EntityQuery(DeleteQuery delete, Class<T> table) {
        this.head = delete.toString();
        this.table = table;
    }

    @Override
    Class<?> getTable() {
        return table;
    }

    @Override
    void appendSql(StringBuilder out, List<Object> args) {
        out.append(head).append(" FROM ").append(EntityInfo.forClass(table).getTableName());
    }
}
