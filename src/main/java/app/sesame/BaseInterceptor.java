/*
 * Logs an OkHttp exchange in stages. buildRequest picks the request to send, intercept logs it,
 * passes it down the chain and logs the response, and each stage is gated on the mode. The levels
 * are cumulative, so a higher one prints everything a lower one does and more.
 */
package app.sesame;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs each request and its response through a listener, as much as the mode asks for.
 * Subclasses may rewrite the request before it is sent by overriding buildRequest.
 */
public class BaseInterceptor implements Interceptor {

    public interface Listener {
        void log(String message);
    }

    /** The logging modes, from nothing to headers and bodies. */
    public static final class Level {
        public static final int NONE = 1;
        public static final int BASIC = 2;
        public static final int HEADERS = 3;
        public static final int FULL = 4;
    }

    public static final class Builder {
        final Listener listener;
        int mode = Level.NONE;

        public Builder(Listener listener) {
            this.listener = listener;
        }
    }

    private final Listener listener;
    public int mode = Level.NONE;

    public BaseInterceptor(Listener listener) {
        this.listener = listener;
    }

    public BaseInterceptor(Builder builder) {
        this.listener = builder.listener;
        this.mode = builder.mode;
    }

    protected Request buildRequest(Interceptor.Chain chain) {
        return chain.request();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = buildRequest(chain);
        // Levels compare as numbers: HEADERS (3) passes the BASIC and HEADERS checks but not FULL,
        // so it logs the request line and headers without the body.
        if (mode >= Level.BASIC) {
            listener.log("--> " + request.method() + " " + request.url());
        }
        if (mode >= Level.HEADERS) {
            listener.log(request.headers().toString());
        }
        if (mode >= Level.FULL && request.body() != null) {
            // The body is written into a separate buffer so it can be read back as UTF-8 text for
            // the log.
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            listener.log(buffer.readUtf8());
        }
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        if (mode >= Level.BASIC) {
            // Elapsed nanoseconds are divided by 1,000,000 and truncated, so 2,500,000 ns logs as
            // 2ms.
            listener.log("<-- " + response.code() + " " + response.request().url() + " ("
                    + (System.nanoTime() - start) / 1000000L + "ms)");
        }
        if (mode >= Level.HEADERS) {
            listener.log(response.headers().toString());
        }
        if (mode >= Level.FULL && response.body() != null) {
            // peekBody copies at most 1 MiB without consuming the body, so the caller still reads
            // the whole response; a longer body is cut off in the log.
            listener.log(response.peekBody(1024 * 1024).string());
        }
        return response;
    }
}
