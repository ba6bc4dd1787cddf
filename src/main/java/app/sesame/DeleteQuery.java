package app.sesame;

/**
 * The DELETE part of a query.
 */
public class DeleteQuery {

    /**
     * Deletes every row of the model class's table.
     */
    public static void clear(Class<?> table) {
        new QueryExecutor<>(new EntityQuery<>(new DeleteQuery(), table)).execute();
    }

    @Override
    public String toString() {
        return "DELETE";
    }
}
