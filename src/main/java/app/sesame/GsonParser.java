/*
 * Wraps a single Gson instance. It serves both as a direct JSON helper and as a Retrofit converter
 * factory. Response bodies are parsed into the type Retrofit asks for, and request objects are
 * written as UTF-8 JSON bodies.
 */
package app.sesame;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;

/**
 * The app's JSON parser (Gson), also the Retrofit converter that turns request bodies into JSON
 * and JSON answers into the response classes.
 */
public final class GsonParser extends retrofit2.Converter.Factory {
    /**
     * This one instance is shared by the helper methods and by every converter this factory
     * creates.
     */
    private final Gson gson = new Gson();

    public <T> T fromJson(Reader json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object src, Type type) {
        return gson.toJson(src, type);
    }

    @Override
    public retrofit2.Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
        return new retrofit2.Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                try {
                    return gson.fromJson(value.charStream(), type);
                } finally {
                    // The body is closed in finally, so the response is released even when parsing
                    // throws.
                    value.close();
                }
            }
        };
    }

    @Override
    public retrofit2.Converter<?, RequestBody> requestBodyConverter(final Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        return new retrofit2.Converter<Object, RequestBody>() {
            @Override
            public RequestBody convert(Object value) {
                // The object is serialised with the parameter's declared type, not its runtime
                // class.
                return RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), gson.toJson(value, type));
            }
        };
    }
}
