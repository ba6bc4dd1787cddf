package app.sesame;

/**
 * Inserts a model's row.
 */
public interface InsertAdapter<T> {
    void insert(T model);
}
