package app.sesame;

import java.util.Collections;
import java.util.List;

/**
 * One column condition or assignment: its SQL with ? in place of each value.
 */
public class ValueCondition<T> implements QueryCondition {
    private final String sql;
    private final Object[] values;

    ValueCondition(String sql, Object... values) {
        this.sql = sql;
        this.values = values;
    }

    @Override
    public void appendTo(StringBuilder out, List<Object> args) {
        out.append(sql);
        Collections.addAll(args, values);
    }
}
