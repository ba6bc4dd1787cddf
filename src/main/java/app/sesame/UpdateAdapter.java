package app.sesame;

/**
 * Updates the row that has a model's key.
 */
public interface UpdateAdapter<T> {
    void update(T model);
}
