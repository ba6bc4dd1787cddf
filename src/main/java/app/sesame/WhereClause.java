package app.sesame;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of conditions. setSeparator sets the word (AND, OR) that joins the last condition to
 * the next one added; a group inside another group is put in brackets.
 */
public class WhereClause implements QueryCondition {
    public final List<QueryCondition> conditions = new ArrayList<>();
    private final List<String> separators = new ArrayList<>();
    public boolean changed;

    public static WhereClause create() {
        return new WhereClause();
    }

    public void setSeparator(String separator) {
        if (conditions.isEmpty()) {
            return;
        }
        while (separators.size() < conditions.size()) {
            separators.add("AND");
        }
        separators.set(conditions.size() - 1, separator);
    }

    public WhereClause and(QueryCondition condition) {
        setSeparator("AND");
        conditions.add(condition);
        changed = true;
        return this;
    }

    @Override
    public void appendTo(StringBuilder out, List<Object> args) {
        out.append('(');
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) {
                out.append(' ').append(i - 1 < separators.size() ? separators.get(i - 1) : "AND").append(' ');
            }
            conditions.get(i).appendTo(out, args);
        }
        out.append(')');
    }
}
