package app.sesame;

import co.elvotor.sesame.network.response.ErrorResponse;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends a typed call and posts one ResultEvent with the given request code on the event bus: the
 * parsed answer on success, an app error code and the server's message on failure.
 */
public class ApiCallback<T> implements Callback<T> {
    private final Class<T> type;
    private final ResultEvent<T> result = new ResultEvent<>();
    /** The record the request was sent for, kept with the callback. */
    public final Object tag;

    public ApiCallback(Class<T> type, int requestCode) {
        this(type, requestCode, null);
    }

    public ApiCallback(Class<T> type, int requestCode, Object tag) {
        this.type = type;
        this.tag = tag;
        result.requestCode = requestCode;
    }

    /** A null call (the caller had nothing to ask, e.g. no e-mails to check) is an empty success. */
    public void enqueue(Call<T> call) {
        if (call == null) {
            result.success = true;
            EventBus.getDefault().post(result);
            return;
        }
        call.enqueue(this);
    }

    /** Runs the call on the calling thread. */
    public void execute(Call<T> call) {
        try {
            onResponse(call, call.execute());
        } catch (IOException | RuntimeException e) {
            onFailure(call, e);
        }
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        result.requestInfo = call.request().toString();
        if (response.isSuccessful()) {
            result.success = true;
            result.result = type.cast(response.body());
        } else {
            result.success = false;
            switch (response.code()) {
                case 401:
                    result.errorCode = 1331;
                    break;
                case 403:
                    result.errorCode = 1338;
                    break;
                default:
                    result.errorCode = 1316;
                    break;
            }
            ResponseBody errorBody = response.errorBody();
            try {
                ErrorResponse error = errorBody == null ? null
                        : new GsonParser().fromJson(errorBody.charStream(), ErrorResponse.class);
                result.errorMessage = error == null ? response.message() : error.getErrorMessage();
            } catch (RuntimeException e) {
                result.errorMessage = response.message();
            }
            Logger.e("ApiCallback", "Request: " + result.requestInfo + ", response: " + response.code());
        }
        EventBus.getDefault().post(result);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        result.requestInfo = call.request().toString();
        result.success = false;
        result.errorCode = 1326;
        result.errorMessage = String.valueOf(t);
        Logger.e("ApiCallback", "Request: " + result.requestInfo + ", error: " + t);
        EventBus.getDefault().post(result);
    }
}
