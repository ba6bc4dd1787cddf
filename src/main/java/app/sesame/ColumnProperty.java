/*
 * Builds SQL condition fragments for one column: the column's name is written into the text and
 * each value becomes a "?" bound alongside it. A null passed to eq or notEqualTo turns into an IS
 * NULL or IS NOT NULL test with no parameter.
 */
package app.sesame;

/**
 * A column whose conditions take values of type T. Values go to the SQL as parameters.
 */
public class ColumnProperty<T> extends Property {

    public ColumnProperty(Class<?> table, String name) {
        super(table, name);
    }

    private ValueCondition<T> compare(String operator, T value) {
        // Example: a column named "age" with ">" and 5 gives "age > ?" with 5 bound.
        return new ValueCondition<>(getName() + " " + operator + " ?", value);
    }

    /**
     * A null value tests the column for NULL.
     */
    public ValueCondition<T> eq(T value) {
        return value == null ? isNull() : compare("=", value);
    }

    public ValueCondition<T> is(T value) {
        return eq(value);
    }

    public ValueCondition<T> equalTo(T value) {
        return eq(value);
    }

    public ValueCondition<T> notEqualTo(T value) {
        return value == null ? isNotNull() : compare("!=", value);
    }

    public ValueCondition<T> isNull() {
        return new ValueCondition<>(getName() + " IS NULL");
    }

    public ValueCondition<T> isNotNull() {
        return new ValueCondition<>(getName() + " IS NOT NULL");
    }

    public ValueCondition<T> greaterThan(T value) {
        return compare(">", value);
    }

    public ValueCondition<T> greaterThanOrEq(T value) {
        return compare(">=", value);
    }

    public ValueCondition<T> lessThan(T value) {
        return compare("<", value);
    }

    public ValueCondition<T> lessThanOrEq(T value) {
        return compare("<=", value);
    }

    @SafeVarargs
    public final ValueCondition<T> isIn(T first, T... rest) {
        // The first value is taken apart from the rest, so the list always has at least one
        // placeholder. Example: isIn(1, 2, 3) gives "name IN (?,?,?)" with values [1, 2, 3].
        Object[] values = new Object[rest.length + 1];
        values[0] = first;
        System.arraycopy(rest, 0, values, 1, rest.length);
        StringBuilder sql = new StringBuilder(getName()).append(" IN (?");
        for (int i = 0; i < rest.length; i++) {
            sql.append(",?");
        }
        return new ValueCondition<>(sql.append(")").toString(), values);
    }

    /**
     * This column equal to another column of the same row.
     */
    public ValueCondition<T> matchingColumn(Property other) {
        // Both names go straight into the SQL; no value is bound.
        return new ValueCondition<>(getName() + " = " + other.getName());
    }
}
