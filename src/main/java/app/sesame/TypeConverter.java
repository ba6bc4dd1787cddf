package app.sesame;

/**
 * Converts a model value to the value stored in its column, and back.
 */
public abstract class TypeConverter<D, M> {

    public abstract D getDBValue(M modelValue);

    public abstract M getModelValue(D dbValue);
}
