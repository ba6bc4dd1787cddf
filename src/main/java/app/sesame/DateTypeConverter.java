package app.sesame;

import java.util.Date;

/**
 * Stores a Date as epoch milliseconds; null stays null.
 */
public class DateTypeConverter extends TypeConverter<Long, Date> {

    @Override
    public Long getDBValue(Date modelValue) {
        return modelValue == null ? null : modelValue.getTime();
    }

    @Override
    public Date getModelValue(Long dbValue) {
        return dbValue == null ? null : new Date(dbValue);
    }
}
