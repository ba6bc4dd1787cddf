package app.sesame;

/**
 * An UPDATE of the table of one model class; SetClause gives its assignments.
 */
public class UpdateQuery<T> {
    public final Class<T> table;

    public UpdateQuery(Class<T> table) {
        this.table = table;
    }
}
