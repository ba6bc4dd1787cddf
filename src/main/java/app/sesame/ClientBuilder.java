/*
 * Produces ApiClient3.ClientSettings, using a DefaultExceptionMapper and the main looper for any
 * value not set beforehand.
 */
package app.sesame;

import android.os.Looper;

public final class ClientBuilder {
    private Looper looper;
    private ApiExceptionMapper exceptionMapper;

    /**
     * Passes the mapper through Preconditions.checkNotNull with a message before storing it, and
     * returns this so calls can be chained.
     */
    public final ClientBuilder setExceptionMapper(ApiExceptionMapper statusExceptionMapper) {
        Preconditions.checkNotNull(statusExceptionMapper, "StatusExceptionMapper must not be null.");
        this.exceptionMapper = statusExceptionMapper;
        return this;
    }

    /**
     * Defaults are written back into the builder's fields, so a second build call reuses the same
     * DefaultExceptionMapper instance.
     */
    public final ApiClient3.ClientSettings build() {
        if (this.exceptionMapper == null) {
            this.exceptionMapper = new DefaultExceptionMapper();
        }
        if (this.looper == null) {
            this.looper = Looper.getMainLooper();
        }
        return new ApiClient3.ClientSettings(this.exceptionMapper, null, this.looper, null);
    }
}
