package app.sesame;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The type converters the tables use, by model value class.
 */
public class DatabaseHolder {
    private final Map<Class<?>, TypeConverter<?, ?>> typeConverters = new HashMap<>();

    public DatabaseHolder() {
        typeConverters.put(Date.class, new DateTypeConverter());
    }

    public TypeConverter<?, ?> getTypeConverterForClass(Class<?> valueClass) {
        return typeConverters.get(valueClass);
    }
}
