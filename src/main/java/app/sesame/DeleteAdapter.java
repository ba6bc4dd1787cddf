package app.sesame;

/**
 * Deletes the row that has a model's key.
 */
public interface DeleteAdapter<T> {
    void delete(T model);
}
