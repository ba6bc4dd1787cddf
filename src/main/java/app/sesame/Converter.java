package app.sesame;

import com.google.android.gms.common.api.Result;

/**
 * 轉換器
 *
 * @param <R> the input type parameter
 * @param <T> the output type parameter
 */
public interface Converter<R extends Result, T> {
    /**
     * Converts an API result into the target type.
     */
    T convert(R from);
}
