/*
 * Builds the UPDATE text for the model class's table, writing each condition of conditionGroup as
 * one assignment and letting each add its values to args.
 */
package app.sesame;

import java.util.List;

/**
 * UPDATE ... SET: each condition of conditionGroup (column = value) is one assignment.
 */
public class SetClause<T> extends Statement {
    public final WhereClause conditionGroup = WhereClause.create();
    private final Class<T> table;

    public SetClause(UpdateQuery<T> update, Class<T> table) {
        this.table = table;
    }

    @Override
    Class<?> getTable() {
        return table;
    }

    @Override
    void appendSql(StringBuilder out, List<Object> args) {
        out.append("UPDATE ").append(EntityInfo.forClass(table).getTableName()).append(" SET ");
        for (int i = 0; i < conditionGroup.conditions.size(); i++) {
            // Commas go only between assignments: two conditions give "UPDATE t SET first,second".
            if (i > 0) {
                out.append(',');
            }
            conditionGroup.conditions.get(i).appendTo(out, args);
        }
    }
}
