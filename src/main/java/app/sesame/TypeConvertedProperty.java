package app.sesame;

/**
 * A column whose model value is stored through a TypeConverter, found by the getter for the
 * model class.
 */
public class TypeConvertedProperty<D, M> extends Property {
    private final TypeConverterGetter typeConverterGetter;

    public TypeConvertedProperty(Class<?> table, String name, TypeConverterGetter typeConverterGetter) {
        super(table, name);
        this.typeConverterGetter = typeConverterGetter;
    }

    public interface TypeConverterGetter {
        TypeConverter getTypeConverter(Class<?> modelClass);
    }
}
