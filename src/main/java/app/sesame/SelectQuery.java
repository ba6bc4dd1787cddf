package app.sesame;

/**
 * The SELECT part of a query: the given columns, or every column when none is given.
 */
public class SelectQuery {
    private final Property[] columns;

    public SelectQuery(Property... columns) {
        this.columns = columns;
    }

    @Override
    public String toString() {
        if (columns.length == 0) {
            return "SELECT *";
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "" : ",").append(columns[i].getName());
        }
        return sql.toString();
    }
}
