package app.sesame;

/**
 * 轉換器
 *
 * @param <R> the input type parameter
 * @param <T> the output type parameter
 */
public interface Converter<R extends ApiResult, T> {
    /**
     * Converts an API result into the target type.
     */
    T convert(R from);
}
