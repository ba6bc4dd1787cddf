package app.sesame;

/**
 * One column of a model's table, named as in the table SQL.
 */
public class Property {
    public final Class<?> table;
    public final String name;

    public Property(Class<?> table, String name) {
        this.table = table;
        this.name = name;
    }

    /**
     * The quoted column name, as it stands in the SQL.
     */
    public String getName() {
        return "`" + name + "`";
    }

    public String getNameAlias() {
        return getName();
    }

    public String getAlias() {
        return getName();
    }
}
