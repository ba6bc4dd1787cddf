package app.sesame;

import com.google.android.gms.common.api.Result;

/**
 * Converts any result to nothing, for tasks that only report success or failure.
 */
final class IdentityMapper<R extends Result> implements Converter<R, Void> {
    @Override
    public final Void convert(R result) {
        return null;
    }
}
