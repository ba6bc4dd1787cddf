package app.sesame;

/**
 * One ORDER BY term: a column, ascending or descending.
 */
public class OrderClause {
    private final String column;
    private final boolean ascending;

    public OrderClause(String column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    @Override
    public String toString() {
        return column + (ascending ? " ASC" : " DESC");
    }
}
